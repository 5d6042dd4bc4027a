/*
 * Turns a punishment into a one-line text message and posts it as JSON to the configured Discord
 * webhook through one shared java.net.http client, without waiting for the reply. The response or
 * error is looked at later only to log a warning.
 */
package com.obviria.antispam.managers;

import com.obviria.antispam.AsAntiSpam;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Posts punishment alerts to a Discord webhook. Nothing is sent unless discord.enabled is true and
 * discord.webhook-url is set.
 */
public class DiscordWebhookManager {

    private final AsAntiSpam plugin;
    private final boolean enabled;
    private final String webhookUrl;
    private final HttpClient httpClient;

    public DiscordWebhookManager(AsAntiSpam plugin) {
        this.plugin = plugin;
        // Both settings are read once, when the manager is built, and the fields are final, so
        // this instance never sees later changes.
        this.enabled = plugin.getConfig().getBoolean("discord.enabled", false);
        this.webhookUrl = plugin.getConfig().getString("discord.webhook-url", "");
        this.httpClient = HttpClient.newHttpClient();
    }

    /**
     * Sends asynchronously, so the chat thread is not held up; a failure is only logged.
     */
    public void sendPunishmentAlert(String playerName, String uuid, String action, String reason, int count) {
        if (!enabled || webhookUrl.isEmpty()) return;

        // With action "warn", player alice, reason "Caps spam (100% uppercase)" and count 1, this
        // gives "AntiSpam warn: alice (<uuid>), reason: Caps spam (100% uppercase), violations:
        // 1".
        String content = "AntiSpam " + action + ": " + playerName + " (" + uuid + "), reason: "
                + reason + ", violations: " + count;
        String body = "{\"content\": \"" + escapeJson(content) + "\"}";

        // URI.create throws IllegalArgumentException for a malformed webhook-url, on the caller's
        // thread and before anything is sent.
        HttpRequest request = HttpRequest.newBuilder(URI.create(webhookUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> {
                    if (error != null) {
                        plugin.getLogger().warning("Failed to send Discord alert: " + error.getMessage());
                    } else if (response.statusCode() / 100 != 2) {
                        plugin.getLogger().warning("Discord webhook answered HTTP " + response.statusCode());
                    }
                });
    }

    private static String escapeJson(String text) {
        // Backslashes are escaped first; the other order would double the backslash just put in
        // front of each quote.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
