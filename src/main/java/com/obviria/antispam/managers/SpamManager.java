/*
 * Decides whether a chat message is blocked by running checks in a fixed order: a per-player
 * cooldown, a flood limit over a sliding time window, an uppercase ratio, similarity to the
 * player's recent messages, and learned patterns. The first failing check wins, and its reason and
 * message key are returned. Limits come per world from the world rules manager, while each check
 * is switched on or off by global config. Only messages that pass every check are recorded into
 * the three per-player maps, so a blocked message never restarts the cooldown, adds to the flood
 * count or enters the history.
 */
package com.obviria.antispam.managers;

import com.obviria.antispam.AsAntiSpam;
import com.obviria.antispam.util.LevenshteinUtil;

import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SpamManager {

    private final AsAntiSpam plugin;
    private final boolean cooldownEnabled;
    private final boolean floodEnabled;
    private final boolean capsEnabled;
    private final boolean similarEnabled;

    // Per-player tracking maps
    private final Map<UUID, Long> lastMessageTime;
    /**
     * Send times of accepted messages, oldest first. They are added by recordMessage and pruned
     * from the head only by checkFlood.
     */
    private final Map<UUID, LinkedList<Long>> messageTimestamps;
    /**
     * Accepted message texts, oldest first, trimmed to the history size in force at the last
     * recording.
     */
    private final Map<UUID, LinkedList<String>> messageHistory;

    public SpamManager(AsAntiSpam plugin) {
        this.plugin = plugin;
        this.cooldownEnabled = plugin.getConfig().getBoolean("message-cooldown.enabled", true);
        this.floodEnabled = plugin.getConfig().getBoolean("flood-detection.enabled", true);
        this.capsEnabled = plugin.getConfig().getBoolean("caps-block.enabled", true);
        this.similarEnabled = plugin.getConfig().getBoolean("similar-message.enabled", true);

        this.lastMessageTime = new ConcurrentHashMap<>();
        this.messageTimestamps = new ConcurrentHashMap<>();
        this.messageHistory = new ConcurrentHashMap<>();
    }

    /**
     * Result object for spam check.
     */
    public record SpamCheckResult(boolean blocked, String reason, String messageKey) {
        /**
         * Allowed results carry a null reason and key, so callers must check blocked() before
         * using either.
         */
        public static SpamCheckResult allowed() {
            return new SpamCheckResult(false, null, null);
        }

        public static SpamCheckResult blocked(String reason, String messageKey) {
            return new SpamCheckResult(true, reason, messageKey);
        }
    }

    /**
     * Check if a message should be blocked.
     *
     * @param playerUuid The player's UUID
     * @param message    The original message
     * @param worldName  The world the player is in
     * @return SpamCheckResult indicating whether the message should be blocked
     */
    public SpamCheckResult checkMessage(UUID playerUuid, String message, String worldName) {
        WorldRulesManager wrm = plugin.getWorldRulesManager();

        // 1. Cooldown check
        if (cooldownEnabled) {
            int cooldownSeconds = wrm.getCooldownSeconds(worldName);
            // Cooldown runs first. With a 2 s cooldown, a message 1.5 s after the last accepted
            // one is blocked, and the timer keeps counting from that accepted message.
            SpamCheckResult result = checkCooldown(playerUuid, cooldownSeconds);
            if (result.blocked()) return result;
        }

        // 2. Flood detection
        if (floodEnabled) {
            int maxMessages = wrm.getFloodMaxMessages(worldName);
            int timeWindow = wrm.getFloodTimeWindow(worldName);
            SpamCheckResult result = checkFlood(playerUuid, maxMessages, timeWindow);
            if (result.blocked()) return result;
        }

        // 3. Caps check
        if (capsEnabled) {
            int maxCapsPercent = wrm.getMaxCapsPercent(worldName);
            int minLength = wrm.getCapsMinLength(worldName);
            SpamCheckResult result = checkCaps(message, maxCapsPercent, minLength);
            if (result.blocked()) return result;
        }

        // 4. Similar message check
        if (similarEnabled) {
            int threshold = wrm.getSimilarityThreshold(worldName);
            int historySize = wrm.getHistorySize(worldName);
            SpamCheckResult result = checkSimilar(playerUuid, message, threshold, historySize);
            if (result.blocked()) return result;
        }

        // 5. Auto-learn check
        if (plugin.getAutoLearnManager().isEnabled()) {
            // Learned patterns are checked last, so a message that also trips an earlier check is
            // reported under that check's key.
            if (plugin.getAutoLearnManager().isLearnedSpam(message)) {
                return SpamCheckResult.blocked("Auto-learned spam pattern", "auto-learn-blocked");
            }
        }

        // Message passed all checks — record it
        recordMessage(playerUuid, message, wrm.getHistorySize(worldName));

        return SpamCheckResult.allowed();
    }

    /**
     * Check message cooldown.
     */
    private SpamCheckResult checkCooldown(UUID playerUuid, int cooldownSeconds) {
        long now = System.currentTimeMillis();
        Long lastTime = lastMessageTime.get(playerUuid);

        if (lastTime != null) {
            long elapsed = now - lastTime;
            // With a 3 s cooldown, a message after 2,999 ms is blocked and one after exactly 3,000
            // ms passes. A cooldown of 0 never blocks.
            if (elapsed < cooldownSeconds * 1000L) {
                return SpamCheckResult.blocked("Message cooldown (" + cooldownSeconds + "s)", "cooldown-blocked");
            }
        }

        return SpamCheckResult.allowed();
    }

    /**
     * Check for message flooding.
     */
    private SpamCheckResult checkFlood(UUID playerUuid, int maxMessages, int timeWindowSeconds) {
        long now = System.currentTimeMillis();
        // Example: a 10 s window at now = 60,000 ms gives windowStart 50,000, so older timestamps
        // are discarded.
        long windowStart = now - (timeWindowSeconds * 1000L);

        LinkedList<Long> timestamps = messageTimestamps.computeIfAbsent(
                playerUuid, k -> new LinkedList<>());

        // Remove timestamps outside the window
        while (!timestamps.isEmpty() && timestamps.peek() < windowStart) {
            // Timestamps are stored in send order, so popping from the head until one falls inside
            // the window removes every stale entry.
            timestamps.poll();
        }

        // If at limit, block
        if (timestamps.size() >= maxMessages) {
            // Only accepted messages in the window count. With maxMessages 5 the sixth message
            // inside the window is blocked, and a limit of 0 or less blocks every message.
            return SpamCheckResult.blocked("Flood detection (" + maxMessages + " msgs / " + timeWindowSeconds + "s)", "flood-blocked");
        }

        return SpamCheckResult.allowed();
    }

    /**
     * Check for excessive caps.
     */
    private SpamCheckResult checkCaps(String message, int maxCapsPercent, int minLength) {
        // Strip whitespace before the length check
        String stripped = message.replaceAll("\\s+", "");

        // The minimum length counts all non-whitespace characters, including digits and
        // punctuation.
        if (stripped.length() < minLength) {
            return SpamCheckResult.allowed();
        }

        long upperCount = stripped.chars().filter(Character::isUpperCase).count();
        // Uppercase is measured against letters only: "HELLO world!!" strips to 12 characters with
        // 10 letters, 5 of them uppercase, giving 50%.
        long letterCount = stripped.chars().filter(Character::isLetter).count();

        if (letterCount == 0) {
            // Letterless messages such as "!!!!!!" pass, which also keeps the division below from
            // dividing by zero.
            return SpamCheckResult.allowed();
        }

        double capsPercent = ((double) upperCount / letterCount) * 100.0;

        // The comparison is inclusive, so a limit of 70 blocks exactly 70%, and a limit of 0
        // blocks any long-enough message that has letters.
        if (capsPercent >= maxCapsPercent) {
            return SpamCheckResult.blocked("Caps spam (" + String.format("%.0f", capsPercent) + "% uppercase)", "caps-blocked");
        }

        return SpamCheckResult.allowed();
    }

    /**
     * Check if the message is too similar to recent messages.
     */
    private SpamCheckResult checkSimilar(UUID playerUuid, String message, int threshold, int historySize) {
        LinkedList<String> history = messageHistory.get(playerUuid);

        if (history == null || history.isEmpty()) {
            return SpamCheckResult.allowed();
        }

        // Only lowercasing and trimming are applied here, unlike auto-learn normalization, so
        // differences in punctuation and inner spacing still lower similarity.
        String normalizedNew = message.toLowerCase().trim();

        // Only the newest historySize messages, the world's history size, are compared.
        for (String previousMessage : history.subList(Math.max(0, history.size() - historySize), history.size())) {
            String normalizedOld = previousMessage.toLowerCase().trim();
            double similarity = LevenshteinUtil.similarity(normalizedNew, normalizedOld);

            // The similarity value is compared as a percentage, as the reason text shows. The
            // first history entry at or above the threshold blocks.
            if (similarity >= threshold) {
                return SpamCheckResult.blocked("Similar message detected (" +
                        String.format("%.0f", similarity) + "% similar)", "similar-blocked");
            }
        }

        return SpamCheckResult.allowed();
    }

    /**
     * Record a message for spam tracking (only called when message passes all checks).
     */
    private void recordMessage(UUID playerUuid, String message, int historySize) {
        long now = System.currentTimeMillis();

        // Update last message time
        lastMessageTime.put(playerUuid, now);

        // Update timestamps
        LinkedList<Long> timestamps = messageTimestamps.computeIfAbsent(
                playerUuid, k -> new LinkedList<>());
        // Timestamps are added here rather than in checkFlood, which is why blocked messages never
        // count toward the flood limit.
        timestamps.add(now);

        // Update message history, trimmed to the history size of the player's world
        LinkedList<String> history = messageHistory.computeIfAbsent(
                playerUuid, k -> new LinkedList<>());
        history.add(message);
        while (history.size() > historySize) {
            // Several old entries can be dropped at once when the player's current world has a
            // smaller history size. A size of 0 empties the history.
            history.poll();
        }
    }

    /**
     * Clear tracking data for a player (e.g., on disconnect).
     */
    public void clearPlayerData(UUID playerUuid) {
        lastMessageTime.remove(playerUuid);
        messageTimestamps.remove(playerUuid);
        messageHistory.remove(playerUuid);
    }
}
