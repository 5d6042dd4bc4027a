/*
 * Filters chat on the Paper async chat event. Players with the bypass permission pass untouched,
 * and shadow-muted players' messages reach only themselves. Everything else goes through the spam
 * manager's checks. A blocked message is cancelled, the sender is told why, and the block is then
 * passed to statistics, the auto-learner and progressive punishment in that order. On quit the
 * spam manager's per-player tracking is dropped, so a rejoining player starts with empty cooldown,
 * flood and history state.
 */
package com.obviria.antispam.listeners;

import com.obviria.antispam.AsAntiSpam;
import com.obviria.antispam.managers.SpamManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class ChatListener implements Listener {

    private final AsAntiSpam plugin;

    public ChatListener(AsAntiSpam plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority with ignoreCancelled means this runs after lower-priority listeners and
     * skips messages they have already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();

        // Admin bypass
        if (player.hasPermission("asantispam.bypass")) {
            return;
        }

        // The checks, the block record and the log line all use this plain-text form, so styling
        // in the chat component plays no part in detection.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        String worldName = player.getWorld().getName();

        // Check if player is shadow-muted
        if (plugin.getShadowMuteManager().isShadowMuted(player.getUniqueId())) {
            // Remove all other viewers from this message (only sender sees it)
            event.viewers().removeIf(viewer -> !viewer.equals(player));
            // Returning before the spam checks means shadow-muted messages are never recorded in
            // the spam history and never count as violations.
            return;
        }

        // Run spam checks
        SpamManager.SpamCheckResult result = plugin.getSpamManager().checkMessage(
                player.getUniqueId(), message, worldName);

        if (result.blocked()) {
            event.setCancelled(true);

            // Send localized block message to player
            String blockMessage = plugin.getMessage(result.messageKey());
            player.sendMessage(blockMessage);

            // Record block
            plugin.getStatsManager().recordBlock(
                    player.getUniqueId(),
                    player.getName(),
                    message
            );

            // Record pattern for auto-learning; cooldown and flood blocks say nothing of the content
            if (!result.messageKey().equals("cooldown-blocked") && !result.messageKey().equals("flood-blocked")) {
                plugin.getAutoLearnManager().recordPattern(message);
            }

            // Process progressive punishment
            plugin.getPunishmentManager().processViolation(player, result.reason());

            plugin.getLogger().info("[BLOCKED] " + player.getName() + ": \"" +
                    message + "\" — Reason: " + result.reason());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getSpamManager().clearPlayerData(event.getPlayer().getUniqueId());
    }
}
