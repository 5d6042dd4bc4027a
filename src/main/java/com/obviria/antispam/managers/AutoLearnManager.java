/*
 * Learns recurring spam text from blocked messages. Each block is normalized to lowercase ASCII
 * letters, digits and single spaces, then counted per normalized key with a last-seen time. A key
 * starts blocking only once its hit count reaches the learn threshold. After that, any message
 * whose normalized form contains the key is treated as spam and counts as another hit. Entries
 * expire after the configured hours without activity. The map is capped by evicting the least
 * recently seen keys and is saved to and loaded from a YAML file in the data folder. Recording,
 * matching, saving and loading do nothing when disabled.
 */
package com.obviria.antispam.managers;

import com.obviria.antispam.AsAntiSpam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class AutoLearnManager {

    private final AsAntiSpam plugin;
    private final boolean enabled;
    private final int learnThreshold;
    private final int maxPatterns;
    private final long patternExpiryMillis;
    private final Map<String, PatternData> patterns;
    private final File patternsFile;

    public AutoLearnManager(AsAntiSpam plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("auto-learn.enabled", true);
        this.learnThreshold = plugin.getConfig().getInt("auto-learn.learn-threshold", 5);
        this.maxPatterns = plugin.getConfig().getInt("auto-learn.max-patterns", 500);
        // Hours to milliseconds: the default 168 gives 168 × 3,600,000 = 604,800,000 ms, seven
        // days. Zero or a negative value turns expiry off, because both expiry checks require a
        // positive value.
        this.patternExpiryMillis = plugin.getConfig().getLong("auto-learn.pattern-expiry-hours", 168) * 60 * 60 * 1000L;
        this.patterns = new ConcurrentHashMap<>();
        this.patternsFile = new File(plugin.getDataFolder(), "learned_patterns.yml");

        if (enabled) {
            loadPatterns();
        }
    }

    /**
     * Normalize a message for pattern comparison.
     */
    private String normalize(String message) {
        // Lowercasing happens first, so uppercase letters survive while accented and other
        // non-ASCII characters are removed: "Free GOLD!!  now " becomes "free gold now", and a
        // symbol-only message becomes empty.
        return message.toLowerCase()
                .replaceAll("[^a-z0-9\\s]", "") // Remove special chars
                .replaceAll("\\s+", " ")         // Normalize whitespace
                .trim();
    }

    /**
     * Record a blocked message pattern.
     * ALWAYS updates the timestamp so recently-seen patterns survive eviction.
     */
    public void recordPattern(String message) {
        if (!enabled) return;

        String normalized = normalize(message);
        // Keys shorter than three characters are never stored, which also rejects messages that
        // normalize to empty. A very short key would otherwise match inside almost any message
        // through the contains check.
        if (normalized.length() < 3) return;

        // compute runs atomically per key on the concurrent map, so two chat threads recording the
        // same text both count.
        patterns.compute(normalized, (key, existing) -> {
            if (existing == null) {
                return new PatternData(1, System.currentTimeMillis());
            }
            existing.hitCount++;
            existing.lastSeen = System.currentTimeMillis();
            return existing;
        });

        // Enforce max size
        if (patterns.size() > maxPatterns) {
            // The size is checked after insertion, so the map goes one over the cap before
            // evictOldest trims it back.
            evictOldest();
        }
    }

    /**
     * Check if a message matches a learned spam pattern.
     */
    public boolean isLearnedSpam(String message) {
        if (!enabled) return false;

        String normalized = normalize(message);
        long now = System.currentTimeMillis();

        // ConcurrentHashMap iterators are weakly consistent, so removing entries during this loop
        // does not throw.
        for (Map.Entry<String, PatternData> entry : patterns.entrySet()) {
            PatternData data = entry.getValue();

            // Drop expired patterns
            if (patternExpiryMillis > 0 && (now - data.lastSeen) > patternExpiryMillis) {
                patterns.remove(entry.getKey());
                continue;
            }

            // Only actively block if this pattern has reached the learn threshold
            if (data.hitCount >= learnThreshold) {
                // Check if the message contains or matches the spam pattern
                if (normalized.equals(entry.getKey()) || normalized.contains(entry.getKey())) {
                    // computeIfPresent does nothing if the entry was evicted meanwhile. Otherwise
                    // each match adds a hit and refreshes lastSeen, keeping active patterns alive.
                    patterns.computeIfPresent(entry.getKey(), (key, existing) -> {
                        existing.hitCount++;
                        existing.lastSeen = now;
                        return existing;
                    });
                    // The scan stops at the first match, so expired entries later in iteration
                    // order wait for a later scan.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Remove the oldest patterns (by last-seen time) that exceed the limit.
     */
    private void evictOldest() {
        List<Map.Entry<String, PatternData>> sorted = new ArrayList<>(patterns.entrySet());
        // Sorted ascending by lastSeen, so the first toRemove entries are the least recently seen.
        // With maxPatterns 500 and 501 entries, exactly one is removed.
        sorted.sort(Comparator.comparingLong(e -> e.getValue().lastSeen));
        int toRemove = patterns.size() - maxPatterns;
        // i is also bounded by the copy's size, since the live map may have grown after the copy
        // was taken.
        for (int i = 0; i < toRemove && i < sorted.size(); i++) {
            patterns.remove(sorted.get(i).getKey());
        }
    }

    /**
     * Save patterns to file.
     */
    public void savePatterns() {
        if (!enabled) return;

        FileConfiguration config = new YamlConfiguration();
        int index = 0;
        for (Map.Entry<String, PatternData> entry : patterns.entrySet()) {
            // Entries are written under sequential keys p0, p1, … plus a total count, the layout
            // loadPatterns reads back by index.
            String path = "patterns.p" + index;
            config.set(path + ".text", entry.getKey());
            config.set(path + ".hits", entry.getValue().hitCount);
            config.set(path + ".last-seen", entry.getValue().lastSeen);
            index++;
        }
        config.set("count", index);

        try {
            config.save(patternsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save learned patterns: " + e.getMessage());
        }
    }

    /**
     * Load patterns from file.
     * Patterns older than patternExpiryMillis are skipped.
     */
    private void loadPatterns() {
        if (!patternsFile.exists()) return;

        FileConfiguration config = YamlConfiguration.loadConfiguration(patternsFile);
        int count = config.getInt("count", 0);
        long now = System.currentTimeMillis();
        int loaded = 0;

        for (int i = 0; i < count; i++) {
            String path = "patterns.p" + i;
            String text = config.getString(path + ".text");
            int hits = config.getInt(path + ".hits", 0);
            // A missing last-seen defaults to the load time, so such an entry is treated as
            // freshly seen and not expired.
            long lastSeen = config.getLong(path + ".last-seen", now);

            // Missing or empty texts are skipped and not counted in the loaded total.
            if (text != null && !text.isEmpty()) {
                // Skip patterns that have already expired
                if (patternExpiryMillis > 0 && (now - lastSeen) > patternExpiryMillis) {
                    continue;
                }
                patterns.put(text, new PatternData(hits, lastSeen));
                loaded++;
            }
        }

        plugin.getLogger().info("Loaded " + loaded + " learned patterns.");
    }

    public int getPatternCount() {
        return patterns.size();
    }

    public int getActivePatternCount() {
        // Counts only patterns that can currently block. Expired entries still in the map are
        // included until a scan removes them.
        return (int) patterns.values().stream()
                .filter(p -> p.hitCount >= learnThreshold)
                .count();
    }

    public boolean isEnabled() {
        return enabled;
    }

    private static class PatternData {
        int hitCount;
        long lastSeen;

        PatternData(int hitCount, long lastSeen) {
            this.hitCount = hitCount;
            this.lastSeen = lastSeen;
        }
    }
}
