/*
 * Runs the plug-in end to end on a StandInServer. start writes an optional config.yml and enables
 * the plug-in, and run feeds chat lines and commands, then returns everything the server printed
 * for them. Assertions match printed lines of the form "[to name] <sender> text" or call the
 * managers' getters directly. The server and out fields are shared across calls within a test, so
 * start must come before run, and calling start again in the same test reuses the same data
 * folder.
 */
package com.obviria.antispam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.WebhookStandIn;

/**
 * Each test loads the plug-in on the stand-in server, through plugin.yml, AsAntiSpam.onEnable and
 * the registered ChatListener, and reads what the players see.
 */
class AsAntiSpamTest {

    /**
     * Setting the cooldown to zero lets back-to-back messages from one player reach the other
     * rules. The trailing newline lets further YAML be appended, as the per-world test does.
     */
    private static final String NO_COOLDOWN = "message-cooldown:\n  cooldown-seconds: 0\n";

    /**
     * JUnit gives each test a fresh folder, so saved config, stats and patterns never carry over
     * between tests.
     */
    @TempDir
    Path dir;

    private StandInServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Enables the plug-in, with config.yml written into its data folder when config is not null.
     */
    private AsAntiSpam start(String config) throws Exception {
        // This is the folder the plug-in uses for its data; the first test checks config.yml and
        // the saved files at this same path.
        Path dataFolder = dir.resolve("plugins/AsAntiSpam");
        if (config != null) {
            Files.createDirectories(dataFolder);
            Files.writeString(dataFolder.resolve("config.yml"), config);
        }
        // Auto-flush is on, so whatever the server prints is already in out when run reads it.
        server = new StandInServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        return (AsAntiSpam) server.enable();
    }

    /**
     * Feeds the lines to the server and returns what it printed for them.
     */
    private String run(String... lines) {
        // Cleared first so the returned text covers only these lines.
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * A name-based UUID from "OfflinePlayer:" plus the name. Lookups such as
     * getViolationCount(uuid("alice")) depend on it matching the id the server gives that player.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void enableSavesConfigAndDisableKeepsStatsAndPatternsForNextEnable() throws Exception {
        // With null, no config.yml is written, so saveDefaultConfig has to create the one checked
        // just below.
        start(null);
        assertTrue(Files.exists(dir.resolve("plugins/AsAntiSpam/config.yml")));
        run("alice: HELLO EVERYONE");
        server.disable();
        assertTrue(Files.exists(dir.resolve("plugins/AsAntiSpam/stats.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/AsAntiSpam/learned_patterns.yml")));

        // A second start over the same folder loads what onDisable saved: one violation and one
        // pattern from the single all-caps line.
        AsAntiSpam restarted = start(null);
        assertEquals(1, restarted.getStatsManager().getTotalViolations());
        assertEquals(1, restarted.getAutoLearnManager().getPatternCount());
    }

    @Test
    void cooldownBlocksAQuickSecondMessage() throws Exception {
        start(null);
        // bob speaks first so that a second player is present, whose "[to bob]" lines show which
        // messages were delivered.
        String output = run("bob: hi", "alice: hello", "alice: how are you");
        assertTrue(output.contains("[to bob] <alice> hello"));
        assertTrue(output.contains("[to alice] [AntiSpam] Please wait a moment before sending another message."));
        assertFalse(output.contains("<alice> how are you"));
    }

    @Test
    void floodBlocksTheSixthMessageWithinTenSeconds() throws Exception {
        start(NO_COOLDOWN);
        // The six lines are all different, so the similar-message rule stays out of the way. Five
        // are delivered, and the sixth is refused.
        String output = run("bob: hi", "alice: apples", "alice: banana tree", "alice: cherry pie",
                "alice: dog house", "alice: elephant", "alice: fig jam");
        assertTrue(output.contains("[to bob] <alice> elephant"));
        assertTrue(output.contains("[to alice] [AntiSpam] You are sending messages too quickly."));
        assertFalse(output.contains("<alice> fig jam"));
    }

    @Test
    void capsBlocksShoutingOnly() throws Exception {
        start(null);
        // carol is a different player from alice, so the cooldown cannot be what blocks her line.
        String output = run("bob: hi", "alice: Hello Everyone", "carol: HELLO EVERYONE");
        assertTrue(output.contains("[to bob] <alice> Hello Everyone"));
        assertTrue(output.contains("[to carol] [AntiSpam] Please don't use so many capital letters."));
        assertFalse(output.contains("[to alice] [AntiSpam]"));
        assertFalse(output.contains("<carol> HELLO EVERYONE"));
    }

    @Test
    void similarMessageIsBlockedAndADifferentOnePasses() throws Exception {
        start(NO_COOLDOWN);
        // "hello everyone!" and "hello everyone" differ by one edit in 15 characters, which
        // LevenshteinUtil rates (1 - 1/15) * 100, about 93%.
        String output = run("bob: hi", "alice: hello everyone!", "alice: hello everyone", "alice: what time is it");
        assertTrue(output.contains("[to alice] [AntiSpam] Please don't repeat the same message."));
        // The newline keeps the delivered "<alice> hello everyone!" line from matching, since it
        // starts with the blocked text.
        assertFalse(output.contains("<alice> hello everyone\n"));
        assertTrue(output.contains("[to bob] <alice> what time is it"));
    }

    @Test
    void learnedPatternBlocksAMessageThatPassesTheRules() throws Exception {
        start(null);
        for (int i = 0; i < 5; i++) {
            // Five blocked copies of one line from alice. The test expects them to leave a pattern
            // behind.
            run("alice: BUY CHEAP GOLD");
        }
        // bob's line is lowercase and is his first message, so neither the caps check nor the
        // cooldown applies; only the learned pattern can block it.
        String output = run("bob: hey buy cheap gold here", "carol: hey there");
        assertTrue(output.contains("[to bob] [AntiSpam] Your message looks like spam."));
        assertFalse(output.contains("<bob> hey buy cheap gold here"));
        assertTrue(output.contains("[to carol] <carol> hey there"));

        // Blocks for timing alone teach no pattern
        for (int i = 0; i < 6; i++) {
            // With the default cooldown still on, dave's repeats are refused for timing.
            run("dave: see you soon");
        }
        // erin's line contains dave's text, and reaching bob shows that no pattern was learned
        // from it.
        assertTrue(run("erin: see you soon guys").contains("[to bob] <erin> see you soon guys"));
    }

    @Test
    void worldHistorySizeAppliesInItsWorldOnly() throws Exception {
        // Only the lobby world keeps a similar-message history of one message.
        start(NO_COOLDOWN + "per-world:\n  enabled: true\n  worlds:\n    lobby:\n"
                + "      similar-message:\n        history-size: 1\n");
        // Lines written as "name@world" put the player in that world. After "see you later", the
        // first "good morning" has left the one-message history, so the repeat is delivered.
        String lobby = run("alice@lobby: good morning", "alice@lobby: see you later", "alice@lobby: good morning");
        assertTrue(lobby.contains("see you later\n[to alice] <alice> good morning"));

        // The same three lines in the default world keep the longer history, and the repeat is
        // blocked.
        String world = run("bob: good morning", "bob: see you later", "bob: good morning");
        assertTrue(world.contains("[to bob] [AntiSpam] Please don't repeat the same message."));
    }

    @Test
    void bypassPermissionLetsSpamThrough() throws Exception {
        start(null);
        // After "/op carol", her all-caps line is expected to get past the caps check.
        String output = run("bob: hi", "/op carol", "carol: HELLO EVERYONE");
        assertTrue(output.contains("[to bob] <carol> HELLO EVERYONE"));
    }

    @Test
    void shadowMutedMessageReachesOnlyTheSender() throws Exception {
        AsAntiSpam plugin = start(NO_COOLDOWN);
        run("bob: hi");
        // shadowMute returns true when it adds a mute.
        assertTrue(plugin.getShadowMuteManager().shadowMute(uuid("alice")));
        String muted = run("alice: hello");
        // A shadow-muted player still sees their own message, so the mute is not visible to them.
        assertTrue(muted.contains("[to alice] <alice> hello"));
        assertFalse(muted.contains("[to bob] <alice> hello"));

        plugin.getShadowMuteManager().unmute(uuid("alice"));
        assertTrue(run("alice: hello").contains("[to bob] <alice> hello"));

        // A permanent mute asked for after a timed one ran out takes effect
        plugin.getShadowMuteManager().shadowMuteTemporary(uuid("alice"), 0);
        assertTrue(plugin.getShadowMuteManager().shadowMute(uuid("alice")));
        assertFalse(run("alice: anyone there").contains("[to bob] <alice>"));

        // A permanent mute asked for during a timed one replaces it
        plugin.getShadowMuteManager().unmute(uuid("alice"));
        plugin.getShadowMuteManager().shadowMuteTemporary(uuid("alice"), 10);
        // The permanent mute replaces the running timed one; asking again returns false, since
        // alice is now muted for good.
        assertTrue(plugin.getShadowMuteManager().shadowMute(uuid("alice")));
        assertFalse(plugin.getShadowMuteManager().shadowMute(uuid("alice")));
    }

    @Test
    void punishmentEscalatesThroughWarnMuteKickAndBan() throws Exception {
        // Thresholds of 1 to 4 make each all-caps line from alice move one step up: warn, mute,
        // kick, ban.
        AsAntiSpam plugin = start("progressive-punishment:\n  warn-threshold: 1\n  mute-threshold: 2\n"
                + "  kick-threshold: 3\n  ban-threshold: 4\n");
        run("bob: hi");
        assertTrue(run("alice: HELLO EVERYONE").contains(
                "[to alice] [AntiSpam] Warning: you have 1 spam violations. At 2 you will be muted."));
        assertTrue(run("alice: HELLO EVERYONE").contains(
                "[to alice] [AntiSpam] You have been muted for 10 minutes for spamming."));
        assertFalse(run("alice: hi there").contains("[to bob] <alice> hi there"));

        // This only lifts the mute; the violation count stays at 2, so the next line reaches the
        // kick threshold.
        plugin.getShadowMuteManager().unmute(uuid("alice"));
        String kick = run("alice: HELLO EVERYONE");
        assertTrue(kick.contains("alice was kicked: You have been kicked for spamming.\nalice left the game"));

        String ban = run("alice: HELLO EVERYONE", "alice: hello");
        // Only the leading digits of the printed expiry are matched, so the assertion does not
        // depend on the clock.
        assertTrue(ban.contains("Banned alice until 20"));
        assertTrue(ban.contains("by AsAntiSpam: AntiSpam: Caps spam (100% uppercase)"));
        assertTrue(ban.contains("alice was kicked: You have been banned for 60 minutes for spamming."));
        // The trailing "hello" shows that alice is refused once banned.
        assertTrue(ban.endsWith("alice is banned\n"));
    }

    @Test
    void banDurationZeroBansForGood() throws Exception {
        // A duration of 0 is expected to reach addBan with a null expiry, which BanList treats as
        // a ban for good.
        start("progressive-punishment:\n  ban-threshold: 1\n  ban-duration-minutes: 0\n");
        assertTrue(run("alice: HELLO EVERYONE").contains("Banned alice until forever"));
    }

    @Test
    void punishmentIsPostedToTheDiscordWebhook() throws Exception {
        CompletableFuture<String> body = new CompletableFuture<>();
        // Port 0 takes any free port, and the future completes with the first body posted.
        HttpServer webhook = WebhookStandIn.start(0, body::complete);
        try {
            // The URL is built from the port actually bound.
            start("discord:\n  enabled: true\n  webhook-url: http://localhost:" + webhook.getAddress().getPort()
                    + "/hook\nprogressive-punishment:\n  warn-threshold: 1\n");
            run("alice: HELLO EVERYONE");
            // The alert is sent asynchronously, so the test waits up to ten seconds for the body.
            String posted = body.get(10, TimeUnit.SECONDS);
            assertTrue(posted.startsWith("{\"content\": \"AntiSpam warn: alice (" + uuid("alice") + ")"));
            assertTrue(posted.contains("reason: Caps spam (100% uppercase)"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            webhook.stop(0);
        }
    }

    @Test
    void statsCountBlocksSpammersAndWords() throws Exception {
        AsAntiSpam plugin = start(null);
        // All three lines are blocked. Word counts come out as cheap 3, gold 3, buy 2 and here 1,
        // so the top two words are cheap and gold.
        run("alice: BUY CHEAP GOLD", "alice: BUY CHEAP GOLD", "bob: CHEAP GOLD HERE");
        assertEquals(3, plugin.getStatsManager().getBlockedToday());
        assertEquals(3, plugin.getStatsManager().getTotalViolations());
        assertEquals(List.of(Map.entry("alice", 2), Map.entry("bob", 1)), plugin.getStatsManager().getTopSpammers(5));
        // Words with equal counts come in no fixed order
        assertEquals(Set.of(Map.entry("cheap", 3), Map.entry("gold", 3)),
                Set.copyOf(plugin.getStatsManager().getCommonSpamWords(2)));
    }

    @Test
    void quittingClearsTrackingButKeepsViolations() throws Exception {
        AsAntiSpam plugin = start(null);
        // The default cooldown blocks alice's second line, which is her one violation.
        run("bob: hi", "alice: hello", "alice: hello again");
        assertEquals(1, plugin.getPunishmentManager().getViolationCount(uuid("alice")));

        // Quitting clears her cooldown, so the next "hello" reaches bob at once, but her violation
        // count remains 1.
        String output = run("/quit alice", "alice: hello");
        assertTrue(output.contains("[to bob] <alice> hello"));
        assertEquals(1, plugin.getPunishmentManager().getViolationCount(uuid("alice")));
    }

    @Test
    void capsCountsLettersOnlyAndSkipsShortMessages() throws Exception {
        start(NO_COOLDOWN);
        // "LOL" is expected to pass even though it is all capitals, and "12345 !!!" has no
        // letters. In "GG 12345678" both letters are capitals, which is 100% of the letters, so
        // only that line is blocked.
        String output = run("bob: hi", "alice: LOL", "carol: 12345 !!!", "dave: GG 12345678");
        assertTrue(output.contains("[to bob] <alice> LOL"));
        assertTrue(output.contains("[to bob] <carol> 12345 !!!"));
        assertTrue(output.contains("[to dave] [AntiSpam] Please don't use so many capital letters."));
    }

    @Test
    void expiredLearnedPatternIsDroppedOnLoad() throws Exception {
        long now = System.currentTimeMillis();
        Files.createDirectories(dir.resolve("plugins/AsAntiSpam"));
        // p0 was last seen 169 hours ago and p1 just now. The test expects only p0 to be dropped
        // when the patterns are loaded.
        Files.writeString(dir.resolve("plugins/AsAntiSpam/learned_patterns.yml"), "count: 2\npatterns:\n"
                + "  p0:\n    text: old spam\n    hits: 10\n    last-seen: " + (now - 169 * 3600_000L) + "\n"
                + "  p1:\n    text: new spam\n    hits: 10\n    last-seen: " + now + "\n");
        start(null);
        // Different players send these lines, so the cooldown plays no part in the outcome.
        String output = run("alice: some old spam", "bob: some new spam");
        assertTrue(output.contains("<alice> some old spam"));
        assertTrue(output.contains("[to bob] [AntiSpam] Your message looks like spam."));
    }
}
