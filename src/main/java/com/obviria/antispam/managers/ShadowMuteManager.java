package com.obviria.antispam.managers;

import com.obviria.antispam.AsAntiSpam;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set holds the muted players, and a map holds each mute's expiry in milliseconds, where -1
 * means permanent.
 */
public class ShadowMuteManager {

    private final AsAntiSpam plugin;
    private final boolean enabled;
    private final Set<UUID> shadowMutedPlayers;
    private final Map<UUID, Long> timedMutes; // UUID -> expiry time (millis)

    public ShadowMuteManager(AsAntiSpam plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("shadowmute.enabled", true);
        this.shadowMutedPlayers = ConcurrentHashMap.newKeySet();
        this.timedMutes = new ConcurrentHashMap<>();
    }

    /**
     * Check if a player is shadow-muted.
     */
    public boolean isShadowMuted(UUID playerUuid) {
        // When disabled, this reports nobody as muted, although stored mutes remain.
        if (!enabled) return false;

        // Check timed mutes first
        Long expiry = timedMutes.get(playerUuid);
        if (expiry != null) {
            // Expired timed mutes are only cleared lazily, the next time this check runs.
            if (expiry != -1 && System.currentTimeMillis() >= expiry) {
                timedMutes.remove(playerUuid);
                shadowMutedPlayers.remove(playerUuid);
                return false;
            }
        }

        return shadowMutedPlayers.contains(playerUuid);
    }

    /**
     * Shadow-mute a player permanently (until unmuted).
     */
    public boolean shadowMute(UUID playerUuid) {
        if (isShadowMuted(playerUuid) && timedMutes.getOrDefault(playerUuid, -1L) == -1L) {
            return false; // Already muted permanently; a timed mute becomes permanent below
        }
        shadowMutedPlayers.add(playerUuid);
        // -1 keeps isShadowMuted from ever expiring this entry.
        timedMutes.put(playerUuid, -1L); // -1 = permanent
        return true;
    }

    /**
     * Shadow-mute a player for a specific duration.
     */
    public void shadowMuteTemporary(UUID playerUuid, int durationMinutes) {
        // This overwrites any existing mute, including a permanent one, with the new expiry.
        shadowMutedPlayers.add(playerUuid);
        // Uses long arithmetic: 10 minutes becomes 600,000 ms, with no int overflow for large
        // durations.
        long expiry = System.currentTimeMillis() + (durationMinutes * 60L * 1000L);
        timedMutes.put(playerUuid, expiry);
    }

    /**
     * Remove shadow-mute for a player.
     */
    public boolean unmute(UUID playerUuid) {
        timedMutes.remove(playerUuid);
        return shadowMutedPlayers.remove(playerUuid);
    }

    /**
     * Get all shadow-muted player UUIDs.
     */
    public Set<UUID> getMutedPlayers() {
        // A read-only view that reflects later mutes and unmutes.
        return Collections.unmodifiableSet(shadowMutedPlayers);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
