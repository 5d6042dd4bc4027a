/*
 * Resolves per-world overrides for the chat checks' numeric settings, falling back to the global
 * config. The constructor reads per-world.enabled once and, only when it is true, copies each
 * world's overrides from per-world.worlds into a map of WorldSettings. Every getter follows the
 * same chain: the world's own value if set, else the global key, else a hard-coded default.
 * Overrides are captured once at construction, while the global fallbacks are read from
 * plugin.getConfig() on every call.
 */
package com.obviria.antispam.managers;

import com.obviria.antispam.AsAntiSpam;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class WorldRulesManager {

    private final AsAntiSpam plugin;
    /**
     * When false the map stays empty and every getter returns the global value.
     */
    private final boolean enabled;
    /**
     * Keyed by the exact section key under per-world.worlds, so the world name passed to the
     * getters must match it case for case.
     */
    private final Map<String, WorldSettings> worldSettings;

    public WorldRulesManager(AsAntiSpam plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("per-world.enabled", false);
        this.worldSettings = new HashMap<>();

        if (enabled) {
            loadWorldSettings();
        }
    }

    private void loadWorldSettings() {
        // Each world section repeats the global key paths, e.g.
        // per-world.worlds.world_nether.message-cooldown.cooldown-seconds.
        ConfigurationSection worldsSection = plugin.getConfig().getConfigurationSection("per-world.worlds");
        if (worldsSection == null)
            return;

        for (String worldName : worldsSection.getKeys(false)) {
            ConfigurationSection ws = worldsSection.getConfigurationSection(worldName);
            // A world key whose value is not a section, such as a plain number, is skipped.
            if (ws == null)
                continue;

            WorldSettings settings = new WorldSettings();

            // contains is checked first because getInt returns 0 for a missing key, which would
            // turn every unset override into an explicit zero instead of a fallback.
            if (ws.contains("message-cooldown.cooldown-seconds")) {
                settings.cooldownSeconds = ws.getInt("message-cooldown.cooldown-seconds");
            }
            if (ws.contains("flood-detection.max-messages")) {
                settings.floodMaxMessages = ws.getInt("flood-detection.max-messages");
            }
            if (ws.contains("flood-detection.time-window")) {
                settings.floodTimeWindow = ws.getInt("flood-detection.time-window");
            }
            if (ws.contains("caps-block.max-caps-percent")) {
                settings.maxCapsPercent = ws.getInt("caps-block.max-caps-percent");
            }
            if (ws.contains("caps-block.min-message-length")) {
                settings.capsMinLength = ws.getInt("caps-block.min-message-length");
            }
            if (ws.contains("similar-message.similarity-threshold")) {
                settings.similarityThreshold = ws.getInt("similar-message.similarity-threshold");
            }
            if (ws.contains("similar-message.history-size")) {
                settings.historySize = ws.getInt("similar-message.history-size");
            }

            // A section with no recognised keys still gets an entry with all fields null, so every
            // lookup for it falls through to the global values.
            worldSettings.put(worldName, settings);
            plugin.getLogger().info("Loaded per-world rules for: " + worldName);
        }
    }

    public int getCooldownSeconds(String worldName) {
        // Example: with cooldown-seconds 1 set only for "arena", getCooldownSeconds("arena")
        // returns 1, while any other world gets the global message-cooldown.cooldown-seconds, or 3
        // if that is absent too.
        if (!enabled || !worldSettings.containsKey(worldName)) {
            return plugin.getConfig().getInt("message-cooldown.cooldown-seconds", 3);
        }
        // The world is known but may not override this key, so a null field falls back exactly as
        // an unknown world does.
        Integer val = worldSettings.get(worldName).cooldownSeconds;
        return val != null ? val : plugin.getConfig().getInt("message-cooldown.cooldown-seconds", 3);
    }

    public int getFloodMaxMessages(String worldName) {
        // The remaining getters repeat this pattern with their own key and default: 5 max
        // messages, 10 time window, 70 caps percent, 5 minimum length, 80 similarity, 5 history
        // size.
        if (!enabled || !worldSettings.containsKey(worldName)) {
            return plugin.getConfig().getInt("flood-detection.max-messages", 5);
        }
        Integer val = worldSettings.get(worldName).floodMaxMessages;
        return val != null ? val : plugin.getConfig().getInt("flood-detection.max-messages", 5);
    }

    public int getFloodTimeWindow(String worldName) {
        if (!enabled || !worldSettings.containsKey(worldName)) {
            return plugin.getConfig().getInt("flood-detection.time-window", 10);
        }
        Integer val = worldSettings.get(worldName).floodTimeWindow;
        return val != null ? val : plugin.getConfig().getInt("flood-detection.time-window", 10);
    }

    public int getMaxCapsPercent(String worldName) {
        if (!enabled || !worldSettings.containsKey(worldName)) {
            return plugin.getConfig().getInt("caps-block.max-caps-percent", 70);
        }
        Integer val = worldSettings.get(worldName).maxCapsPercent;
        return val != null ? val : plugin.getConfig().getInt("caps-block.max-caps-percent", 70);
    }

    public int getCapsMinLength(String worldName) {
        if (!enabled || !worldSettings.containsKey(worldName)) {
            return plugin.getConfig().getInt("caps-block.min-message-length", 5);
        }
        Integer val = worldSettings.get(worldName).capsMinLength;
        return val != null ? val : plugin.getConfig().getInt("caps-block.min-message-length", 5);
    }

    public int getSimilarityThreshold(String worldName) {
        if (!enabled || !worldSettings.containsKey(worldName)) {
            return plugin.getConfig().getInt("similar-message.similarity-threshold", 80);
        }
        Integer val = worldSettings.get(worldName).similarityThreshold;
        return val != null ? val : plugin.getConfig().getInt("similar-message.similarity-threshold", 80);
    }

    public int getHistorySize(String worldName) {
        if (!enabled || !worldSettings.containsKey(worldName)) {
            return plugin.getConfig().getInt("similar-message.history-size", 5);
        }
        Integer val = worldSettings.get(worldName).historySize;
        return val != null ? val : plugin.getConfig().getInt("similar-message.history-size", 5);
    }

    public boolean isEnabled() {
        return enabled;
    }

    // A null field means the world falls back to the global setting
    private static class WorldSettings {
        /**
         * Boxed Integer so that an unset value (null) is distinguishable from an explicit 0.
         */
        Integer cooldownSeconds;
        Integer floodMaxMessages;
        Integer floodTimeWindow;
        Integer maxCapsPercent;
        Integer capsMinLength;
        Integer similarityThreshold;
        Integer historySize;
    }
}
