package com.pridaza.discordusertrack;

import com.eu.habbo.Emulator;
import com.eu.habbo.habbohotel.users.Habbo;
import com.eu.habbo.plugin.events.furniture.FurnitureMovedEvent;
import com.eu.habbo.plugin.events.furniture.FurniturePlacedEvent;
import com.eu.habbo.plugin.events.furniture.FurnitureRotatedEvent;
import com.eu.habbo.plugin.events.users.UserDisconnectEvent;
import com.eu.habbo.plugin.events.users.UserEnterRoomEvent;
import com.eu.habbo.plugin.events.users.UserLoginEvent;
import com.eu.habbo.plugin.events.users.UserTakeStepEvent;
import com.eu.habbo.plugin.events.users.UserTalkEvent;
import com.eu.habbo.plugin.events.users.catalog.UserCatalogItemPurchasedEvent;
import discord.DiscordServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import static com.pridaza.discordusertrack.DiscordUserTrack.DISCORD_ACTIVITY_KEY;
import static com.pridaza.discordusertrack.DiscordUserTrack.DISCORD_ACTIVITY_TIME_KEY;
import static com.pridaza.discordusertrack.DiscordUserTrack.DISCORD_TRACK_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DiscordUserTrackTest {

    /**
     * Captures System.out from boot on, so the start and stop log lines can be searched. It is
     * never reset, so it holds the output of every test.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static int port;
    /**
     * Rank 1 makes hasPermission read the acc_track_discord column of the permissions row with id
     * 1. JUnit builds a new test instance for each test, so this user and its cache start fresh
     * each time.
     */
    private final Habbo alice = new Habbo("alice", "10.1.2.3", 1);
    /**
     * This is the same map object as alice's cache, so tests can seed the plugin's keys or read
     * them directly.
     */
    private final Map<String, Object> cache = this.alice.cache;

    @BeforeClass
    public static void boot() throws Exception {
        System.setOut(new PrintStream(printed, true));
        Emulator.start();
        port = new URL(Emulator.getConfig().getValue("discordtrack.webhooks.login.url")).getPort();
        // The server must use the same port as the configured webhook URL so that the plugin's
        // posts reach it.
        DiscordServer.start(port);
    }

    @AfterClass
    public static void stopLogsTheStopLine() {
        Emulator.stop();
        assertTrue(printed.toString().contains("[DiscordUserTrack] Stopped Discord User Track Plugin!"));
    }

    @Before
    public void clear() {
        // The message list is static and kept across tests, so clearing it makes index 0 the first
        // post of the current test.
        DiscordServer.messages.clear();
    }

    @Test
    public void bootSetsUpDatabaseAndSettings() throws Exception {
        assertTrue(Emulator.getPluginManager().plugins.get(0) instanceof DiscordUserTrack);
        assertTrue(printed.toString().contains("[DiscordUserTrack] Started Discord User Track Plugin!"));
        // GROUP_CONCAT of the two permission rows shows that each holds 1 in the column after
        // boot.
        assertEquals("1,1", query("SELECT GROUP_CONCAT(acc_track_discord) FROM permissions"));
        assertEquals("4096", query("SELECT CHARACTER_MAXIMUM_LENGTH FROM information_schema.COLUMNS WHERE TABLE_NAME = 'emulator_texts' AND COLUMN_NAME = 'value'"));
        assertEquals(30, Emulator.getConfig().getInt("discordtrack.activity.seconds"));
        assertTrue(this.alice.hasPermission("acc_track_discord"));
    }

    @Test
    public void enableWhenReadyDoesNotReloadPermissions() throws Exception {
        // The table is set to 0 without a reload, so alice still passing the check shows that
        // onEnable did not reload permissions. track("1") then restores the table and reloads it
        // for later tests.
        query("UPDATE permissions SET acc_track_discord = '0'");
        Emulator.getPluginManager().plugins.get(0).onEnable();
        assertTrue(this.alice.hasPermission("acc_track_discord"));
        track("1");
    }

    @Test
    public void mainSaysNotToRunIt() {
        DiscordUserTrack.main(null);
        assertTrue(printed.toString().contains("Don't run this seperately"));
    }

    @Test
    public void loginPostsTheLoginText() throws Exception {
        fire(new UserLoginEvent(this.alice));
        assertEquals("{\"content\":\"alice has logged in on IP 10.1.2.3\",\"username\":\"Webhooks!\",\"avatar_url\":\"https://i.imgur.com/O5kafm9.png\",\"url\":\"/api/webhooks/1/login\"}",
                DiscordServer.messages.get(0).toString());
    }

    @Test
    public void loginUntrackedOrUndeliveredStillSetsTheCache() throws Exception {
        // With tracking off, no post is sent, yet the cache still ends up with three entries.
        track("0");
        fire(new UserLoginEvent(this.alice));
        track("1");
        assertTrue(DiscordServer.messages.isEmpty());
        assertEquals(3, this.cache.size());
        // With the server stopped, the post cannot be delivered. The test passes only if firing
        // the event does not throw, and the finally block restarts the server on the same port for
        // the tests that follow.
        DiscordServer.stop();
        try {
            fire(new UserLoginEvent(this.alice));
        } finally {
            DiscordServer.start(port);
        }
    }

    @Test
    public void logoutPostsTimeOnlineAndActiveOnTwoLines() throws Exception {
        // A logout before any login still posts. That is why the logout checked below is message
        // 2, after this post and the login's post.
        fire(new UserDisconnectEvent(this.alice));
        fire(new UserLoginEvent(this.alice));
        // 90061 = 86400 + 3600 + 60 + 1, which gives 1 day, 1 hour, 1 minute and 1 second online.
        // 3661 = 3600 + 60 + 1, which gives 0 days, 1 hour, 1 minute and 1 second active.
        this.cache.put(DISCORD_TRACK_KEY, secondsAgo(90061));
        this.cache.put(DISCORD_ACTIVITY_TIME_KEY, 3661);
        fire(new UserDisconnectEvent(this.alice));
        assertEquals("alice has logged out after 1 days, 1 hours, 1 minutes and 1 seconds\nalice has been active for 0 days, 1 hours, 1 minutes and 1 seconds",
                DiscordServer.messages.get(2).get("content").getAsString());
        assertEquals("/api/webhooks/1/logout", DiscordServer.messages.get(2).get("url").getAsString());
    }

    @Test
    public void activityCountsGapsWithinTheWindow() throws Exception {
        fire(new UserTakeStepEvent(this.alice));
        this.cache.put(DISCORD_ACTIVITY_KEY, secondsAgo(20));
        fire(new UserTakeStepEvent(this.alice));
        // The login resets the active total: the loop's first event expects 20, which leaves out
        // the earlier 20-second step.
        fire(new UserLoginEvent(this.alice));
        Object[] events = {new FurnitureMovedEvent(this.alice), new FurniturePlacedEvent(this.alice), new FurnitureRotatedEvent(this.alice), new UserTalkEvent(this.alice),
                new UserEnterRoomEvent(this.alice), new UserCatalogItemPurchasedEvent(this.alice), new UserTakeStepEvent(this.alice)};
        for (int i = 0; i < events.length; i++) {
            // Each event type adds the 20-second gap since the last activity, so i = 0 gives 20
            // and i = 6, the seventh type, gives 140.
            this.cache.put(DISCORD_ACTIVITY_KEY, secondsAgo(20));
            fire(events[i]);
            assertEquals(20 * i + 20, this.cache.get(DISCORD_ACTIVITY_TIME_KEY));
        }
        // A 45-second gap is past the 30-second window, so the total stays at 140 but the
        // last-activity time moves to now.
        this.cache.put(DISCORD_ACTIVITY_KEY, secondsAgo(45));
        fire(new UserTalkEvent(this.alice));
        assertEquals(140, this.cache.get(DISCORD_ACTIVITY_TIME_KEY));
        assertEquals(Emulator.getIntUnixTimestamp(), this.cache.get(DISCORD_ACTIVITY_KEY));
        // A 3-second gap changes neither value: the total stays 140 and the last-activity time
        // stays 3 seconds back.
        this.cache.put(DISCORD_ACTIVITY_KEY, secondsAgo(3));
        fire(new UserTalkEvent(this.alice));
        assertEquals(140, this.cache.get(DISCORD_ACTIVITY_TIME_KEY));
        assertEquals(Emulator.getIntUnixTimestamp() - 3, this.cache.get(DISCORD_ACTIVITY_KEY));
    }

    private static void fire(Object event) throws Exception {
        Emulator.getPluginManager().fireEvent(event);
    }

    private static int secondsAgo(int seconds) throws InterruptedException {
        // Waits until the current second is under half over, so this timestamp and the one the
        // plugin reads during the next event fall in the same second and the exact equalities
        // hold.
        while (System.currentTimeMillis() % 1000 > 500) {
            Thread.sleep(10);
        }
        return Emulator.getIntUnixTimestamp() - seconds;
    }

    private static void track(String value) throws Exception {
        // Sets the column in every permissions row, then reloads so that hasPermission sees the
        // new value.
        query("UPDATE permissions SET acc_track_discord = '" + value + "'");
        Emulator.getGameEnvironment().getPermissionsManager().reload();
    }

    private static String query(String sql) throws Exception {
        try (Connection connection = Emulator.getDatabase().getDataSource().getConnection(); ResultSet set = connection.createStatement().executeQuery(sql)) {
            // Gives the first column of the first row as text, or null when there is no row.
            return set.next() ? set.getString(1) : null;
        }
    }
}
