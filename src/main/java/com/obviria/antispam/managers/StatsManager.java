/*
 * Keeps in-memory counters of blocked chat messages and persists them to stats.yml in the plugin
 * data folder. The counters are a daily count, an all-time total, per-player totals with a display
 * name, and per-word frequencies. recordBlock is the only public method that increments them,
 * rolling the daily count over first whenever the local date has changed. The getters read the
 * same maps, sorting snapshots for the top-N lists. The constructor loads any existing file, and
 * saveStats writes a fresh YAML document over it, so blocks recorded after the last save are not
 * on disk.
 */
package com.obviria.antispam.managers;

import com.obviria.antispam.AsAntiSpam;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class StatsManager {

    private final AsAntiSpam plugin;

    /**
     * Counts blocks since the date held in currentDate; checkDateRollover resets it lazily, on the
     * first recordBlock or getBlockedToday call of a new day, not at midnight.
     */
    private final AtomicInteger blockedToday;
    private LocalDate currentDate;
    private final AtomicInteger totalViolations;
    private final Map<UUID, AtomicInteger> playerViolations;
    private final Map<UUID, String> playerNames;
    /**
     * Word frequencies across every blocked message, fed by the tokenising in recordBlock and
     * capped at the top 100 when saved.
     */
    private final Map<String, AtomicInteger> spamWordCounts;

    private final File statsFile;

    public StatsManager(AsAntiSpam plugin) {
        this.plugin = plugin;
        this.blockedToday = new AtomicInteger(0);
        this.currentDate = LocalDate.now();
        this.totalViolations = new AtomicInteger(0);
        this.playerViolations = new ConcurrentHashMap<>();
        this.playerNames = new ConcurrentHashMap<>();
        this.spamWordCounts = new ConcurrentHashMap<>();
        this.statsFile = new File(plugin.getDataFolder(), "stats.yml");

        // loadStats writes into the counters and maps created above, so it must stay after their
        // initialisation; a missing file leaves everything at zero.
        loadStats();
    }

    public void recordBlock(UUID playerUuid, String playerName, String blockedMessage) {
        // Rolls over first so a block on a new day lands in the fresh daily count instead of being
        // wiped by a later reset.
        checkDateRollover();

        blockedToday.incrementAndGet();
        totalViolations.incrementAndGet();

        // computeIfAbsent on the ConcurrentHashMap creates a new player's counter atomically, so
        // two first blocks for one UUID both count.
        playerViolations.computeIfAbsent(playerUuid, k -> new AtomicInteger(0)).incrementAndGet();
        playerNames.put(playerUuid, playerName);

        // Lowercases, strips everything but ASCII letters, digits and whitespace, then splits on
        // whitespace; "Buy CHEAP g0ld!!" yields buy, cheap and g0ld, and accented letters are
        // removed rather than kept.
        String[] words = blockedMessage.toLowerCase().replaceAll("[^a-z0-9\\s]", "").split("\\s+");
        for (String word : words) {
            // Drops words shorter than three characters, which also discards the empty token
            // produced when the cleaned text starts with whitespace; "ok go now" counts only
            // "now".
            if (word.length() >= 3) {
                spamWordCounts.computeIfAbsent(word, k -> new AtomicInteger(0)).incrementAndGet();
            }
        }
    }

    /**
     * Synchronized so only one caller performs the reset and updates currentDate when the day
     * changes.
     */
    private synchronized void checkDateRollover() {
        LocalDate now = LocalDate.now();
        if (!now.equals(currentDate)) {
            blockedToday.set(0);
            currentDate = now;
        }
    }

    public int getBlockedToday() {
        checkDateRollover();
        return blockedToday.get();
    }

    public int getTotalViolations() {
        return totalViolations.get();
    }

    public List<Map.Entry<String, Integer>> getTopSpammers(int limit) {
        // Sorts by count descending: counts {A:7, B:2, C:9} with limit 2 give C then A; equal
        // counts come out in no fixed order, and a negative limit makes Stream.limit throw
        // IllegalArgumentException.
        return playerViolations.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue().get(), a.getValue().get()))
                .limit(limit)
                .map(entry -> {
                    // Falls back to the UUID string when no name was recorded for that player.
                    String name = playerNames.getOrDefault(entry.getKey(), entry.getKey().toString());
                    // Map.entry captures the current int, so the returned list does not change
                    // with later blocks.
                    return Map.entry(name, entry.getValue().get());
                })
                .collect(Collectors.toList());
    }

    public List<Map.Entry<String, Integer>> getCommonSpamWords(int limit) {
        return spamWordCounts.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue().get(), a.getValue().get()))
                .limit(limit)
                .map(entry -> Map.entry(entry.getKey(), entry.getValue().get()))
                .collect(Collectors.toList());
    }

    public int getPlayerViolations(UUID playerUuid) {
        AtomicInteger count = playerViolations.get(playerUuid);
        return count != null ? count.get() : 0;
    }

    public void saveStats() {
        // Built from the in-memory state alone, so the file is replaced rather than merged.
        FileConfiguration statsConfig = new YamlConfiguration();

        statsConfig.set("total-violations", totalViolations.get());
        statsConfig.set("blocked-today", blockedToday.get());
        // Saved so loadStats can tell whether blocked-today still belongs to the current day.
        statsConfig.set("current-date", currentDate.toString());

        for (Map.Entry<UUID, AtomicInteger> entry : playerViolations.entrySet()) {
            String path = "players." + entry.getKey().toString();
            statsConfig.set(path + ".violations", entry.getValue().get());
            statsConfig.set(path + ".name", playerNames.getOrDefault(entry.getKey(), "Unknown"));
        }

        // Only the 100 most frequent words are written, so rarer words are gone after a
        // save-and-reload cycle.
        List<Map.Entry<String, Integer>> topWords = getCommonSpamWords(100);
        for (Map.Entry<String, Integer> entry : topWords) {
            statsConfig.set("spam-words." + entry.getKey(), entry.getValue());
        }

        try {
            statsConfig.save(statsFile);
        } catch (IOException e) {
            // A failed write is only logged; in-memory counters are unaffected.
            plugin.getLogger().warning("Failed to save stats: " + e.getMessage());
        }
    }

    private void loadStats() {
        if (!statsFile.exists()) {
            return;
        }

        FileConfiguration statsConfig = YamlConfiguration.loadConfiguration(statsFile);

        totalViolations.set(statsConfig.getInt("total-violations", 0));

        String savedDate = statsConfig.getString("current-date", "");
        // Restores the daily count only when it was saved today; otherwise blockedToday stays
        // zero, consistent with currentDate, which the constructor set to today.
        if (LocalDate.now().toString().equals(savedDate)) {
            blockedToday.set(statsConfig.getInt("blocked-today", 0));
        }

        if (statsConfig.contains("players")) {
            for (String uuidStr : statsConfig.getConfigurationSection("players").getKeys(false)) {
                try {
                    // A malformed key makes fromString throw IllegalArgumentException, which the
                    // catch below turns into skipping that entry.
                    UUID uuid = UUID.fromString(uuidStr);
                    int violations = statsConfig.getInt("players." + uuidStr + ".violations", 0);
                    String name = statsConfig.getString("players." + uuidStr + ".name", "Unknown");

                    playerViolations.put(uuid, new AtomicInteger(violations));
                    playerNames.put(uuid, name);
                } catch (IllegalArgumentException e) {
                    // Skip entries whose key is not a valid UUID
                }
            }
        }

        if (statsConfig.contains("spam-words")) {
            for (String word : statsConfig.getConfigurationSection("spam-words").getKeys(false)) {
                int count = statsConfig.getInt("spam-words." + word, 0);
                spamWordCounts.put(word, new AtomicInteger(count));
            }
        }

        plugin.getLogger().info("Loaded stats: " + totalViolations.get() + " total violations, "
                + playerViolations.size() + " tracked players.");
    }
}
