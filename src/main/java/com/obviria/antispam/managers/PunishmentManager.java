/*
 * Escalates repeated spam blocks per player. Each processViolation call adds one to the player's
 * count, then applies the punishment for the highest threshold reached: a warning, a timed shadow
 * mute, a kick, or a name ban. A count restarts from zero when the previous violation is older
 * than the reset window, and a ban removes the player's record entirely. Each punishment sends an
 * alert through the webhook manager. Kick and ban are scheduled onto the main server thread, since
 * processViolation is reached from the async chat event.
 */
package com.obviria.antispam.managers;

import com.obviria.antispam.AsAntiSpam;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.BanList;
import org.bukkit.entity.Player;

public class PunishmentManager {

    private final AsAntiSpam plugin;
    private final boolean enabled;
    private final int warnThreshold;
    private final int muteThreshold;
    private final int kickThreshold;
    private final int banThreshold;
    private final int muteDurationMinutes;
    private final int banDurationMinutes;
    private final long resetAfterMillis;

    private final Map<UUID, ViolationData> violations;

    public PunishmentManager(AsAntiSpam plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("progressive-punishment.enabled", true);
        this.warnThreshold = plugin.getConfig().getInt("progressive-punishment.warn-threshold", 3);
        this.muteThreshold = plugin.getConfig().getInt("progressive-punishment.mute-threshold", 6);
        this.kickThreshold = plugin.getConfig().getInt("progressive-punishment.kick-threshold", 9);
        this.banThreshold = plugin.getConfig().getInt("progressive-punishment.ban-threshold", 12);
        this.muteDurationMinutes = plugin.getConfig().getInt("progressive-punishment.mute-duration-minutes", 10);
        this.banDurationMinutes = plugin.getConfig().getInt("progressive-punishment.ban-duration-minutes", 60);
        // Minutes to milliseconds: the default 30 gives 1,800,000 ms. Zero or a negative value
        // turns resets off.
        this.resetAfterMillis = plugin.getConfig().getLong("progressive-punishment.reset-after-minutes", 30) * 60 * 1000;
        this.violations = new ConcurrentHashMap<>();
    }

    /**
     * Process a spam violation and apply progressive punishment.
     */
    public void processViolation(Player player, String reason) {
        if (!enabled) return;

        UUID uuid = player.getUniqueId();
        // A new record starts with count 0 and lastViolation 0, which the reset check below treats
        // as having no earlier violation.
        ViolationData data = violations.computeIfAbsent(uuid, k -> new ViolationData());

        // Reset if enough time has passed since last violation
        if (resetAfterMillis > 0 && data.lastViolation > 0) {
            // With defaults, a player at count 5 whose last violation was 31 minutes ago restarts
            // at 0, and this violation makes the count 1.
            if ((System.currentTimeMillis() - data.lastViolation) > resetAfterMillis) {
                data.count = 0;
            }
        }

        data.count++;
        // The window is measured from the most recent violation, so a player who keeps spamming
        // within 30 minutes never resets.
        data.lastViolation = System.currentTimeMillis();

        // Apply punishment based on count
        if (data.count >= banThreshold) {
            applyBan(player, reason, data.count);
        } else if (data.count >= kickThreshold) {
            applyKick(player, reason, data.count);
        } else if (data.count >= muteThreshold) {
            applyMute(player, reason, data.count);
        } else if (data.count >= warnThreshold) {
            applyWarn(player, reason, data.count);
        }
    }

    private void applyWarn(Player player, String reason, int count) {
        // The threshold shown is the mute threshold, the count at which muting starts.
        String message = plugin.getMessage("warn-message",
                "{count}", String.valueOf(count),
                "{threshold}", String.valueOf(muteThreshold));
        player.sendMessage(message);
        plugin.getDiscordWebhookManager().sendPunishmentAlert(
                player.getName(), player.getUniqueId().toString(),
                "warn", reason, count);
    }

    private void applyMute(Player player, String reason, int count) {
        // While the timed shadow mute lasts, the player's messages are delivered only to
        // themselves.
        plugin.getShadowMuteManager().shadowMuteTemporary(
                player.getUniqueId(), muteDurationMinutes);

        String message = plugin.getMessage("mute-message",
                "{time}", String.valueOf(muteDurationMinutes));
        player.sendMessage(message);

        plugin.getDiscordWebhookManager().sendPunishmentAlert(
                player.getName(), player.getUniqueId().toString(),
                "mute", reason, count);

        plugin.getLogger().info("Player " + player.getName() +
                " has been muted for " + muteDurationMinutes + " minutes (violations: " + count + ")");
    }

    private void applyKick(Player player, String reason, int count) {
        plugin.getDiscordWebhookManager().sendPunishmentAlert(
                player.getName(), player.getUniqueId().toString(),
                "kick", reason, count);

        // Kick on main thread
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            String kickMessage = plugin.getRawMessage("kick-message");
            player.kick(Component.text(kickMessage));
        });

        plugin.getLogger().info("Player " + player.getName() +
                " has been kicked (violations: " + count + ")");
    }

    private void applyBan(Player player, String reason, int count) {
        plugin.getDiscordWebhookManager().sendPunishmentAlert(
                player.getName(), player.getUniqueId().toString(),
                "ban", reason, count);

        String banMessage = plugin.getRawMessage("ban-message",
                "{time}", String.valueOf(banDurationMinutes));

        // A ban duration of zero or less leaves expiry null, which the ban list treats as
        // permanent, matching the log text below.
        Date expiry = null;
        if (banDurationMinutes > 0) {
            expiry = Date.from(Instant.now().plus(Duration.ofMinutes(banDurationMinutes)));
        }
        // The scheduled lambda needs an effectively final variable, hence this copy.
        final Date finalExpiry = expiry;

        // Ban on main thread
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The ban is by player name, with the reason prefixed and the plugin name recorded as
            // the source.
            plugin.getServer().getBanList(BanList.Type.NAME)
                    .addBan(player.getName(), "AntiSpam: " + reason, finalExpiry, "AsAntiSpam");
            player.kick(Component.text(banMessage));
        });

        // Reset violations after ban
        violations.remove(player.getUniqueId());

        plugin.getLogger().info("Player " + player.getName() +
                " has been banned for " + (banDurationMinutes > 0 ? banDurationMinutes + " minutes" : "permanently") +
                " (violations: " + count + ")");
    }

    public int getViolationCount(UUID uuid) {
        ViolationData data = violations.get(uuid);
        // Unknown players report zero. A stored count is returned unchanged even after the reset
        // window has passed, because resets happen only inside processViolation.
        return data != null ? data.count : 0;
    }

    public void resetViolations(UUID uuid) {
        violations.remove(uuid);
    }

    public boolean isEnabled() {
        return enabled;
    }

    private static class ViolationData {
        int count = 0;
        long lastViolation = 0;
    }
}
