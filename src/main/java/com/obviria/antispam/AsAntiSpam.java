/*
 * Bootstraps the plug-in. onEnable copies the default config.yml into the data folder when it is
 * absent, builds one of each manager, and then registers ChatListener, which is handed this
 * plug-in and its getters. onDisable writes stats and learned patterns back to disk. getMessage
 * and getRawMessage turn messages.* entries from the configuration into player-facing text.
 */
package com.obviria.antispam;

import com.obviria.antispam.listeners.ChatListener;
import com.obviria.antispam.managers.AutoLearnManager;
import com.obviria.antispam.managers.DiscordWebhookManager;
import com.obviria.antispam.managers.PunishmentManager;
import com.obviria.antispam.managers.ShadowMuteManager;
import com.obviria.antispam.managers.SpamManager;
import com.obviria.antispam.managers.StatsManager;
import com.obviria.antispam.managers.WorldRulesManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates the managers from config.yml and registers the chat listener. Stats and learned patterns
 * are saved on disable.
 */
public class AsAntiSpam extends JavaPlugin {

    private WorldRulesManager worldRulesManager;
    private ShadowMuteManager shadowMuteManager;
    private AutoLearnManager autoLearnManager;
    private StatsManager statsManager;
    private PunishmentManager punishmentManager;
    private SpamManager spamManager;
    private DiscordWebhookManager discordWebhookManager;

    @Override
    public void onEnable() {
        // This must run before the managers are built. DiscordWebhookManager, for one, reads
        // getConfig in its constructor, and getConfig loads and caches the file on its first call.
        saveDefaultConfig();

        this.worldRulesManager = new WorldRulesManager(this);
        this.shadowMuteManager = new ShadowMuteManager(this);
        this.autoLearnManager = new AutoLearnManager(this);
        this.statsManager = new StatsManager(this);
        this.punishmentManager = new PunishmentManager(this);
        this.spamManager = new SpamManager(this);
        this.discordWebhookManager = new DiscordWebhookManager(this);

        // Registered only after every manager field above is assigned, so a listener reaching the
        // managers through the getters finds them set.
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
    }

    @Override
    public void onDisable() {
        // Saved here so that the next enable can load the violation totals and learned patterns
        // again.
        statsManager.saveStats();
        autoLearnManager.savePatterns();
    }

    /**
     * The text at messages.<key> with messages.prefix in front.
     */
    public String getMessage(String key, String... replacements) {
        // A missing prefix counts as empty, so the result is then just the raw message.
        return getConfig().getString("messages.prefix", "") + getRawMessage(key, replacements);
    }

    /**
     * The text at messages.<key>, with each placeholder and value pair replaced, e.g. "{count}", "4".
     */
    public String getRawMessage(String key, String... replacements) {
        // A missing key falls back to the key text itself, so an absent entry shows its own name
        // instead of null.
        String message = getConfig().getString("messages." + key, key);
        // Replacements are read as placeholder and value pairs. The i + 1 < length test drops a
        // trailing unpaired element, and each pair works on the result of the one before. For
        // example, ("{count}", "4") turns "At {count}" into "At 4".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        return message;
    }

    public SpamManager getSpamManager() {
        return spamManager;
    }

    public ShadowMuteManager getShadowMuteManager() {
        return shadowMuteManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public AutoLearnManager getAutoLearnManager() {
        return autoLearnManager;
    }

    public PunishmentManager getPunishmentManager() {
        return punishmentManager;
    }

    public WorldRulesManager getWorldRulesManager() {
        return worldRulesManager;
    }

    public DiscordWebhookManager getDiscordWebhookManager() {
        return discordWebhookManager;
    }
}
