/*
 * Tracks how long each user stays online and how much of that time they spend acting, and posts
 * login and logout messages through Discord webhooks. When the emulator is ready, checkDatabase
 * adds a permission column and registers default config values and texts. Login stores three
 * values in the user's stats cache: login time, last counted action time and active seconds
 * (zero). Room, chat, walking, furniture and purchase events pass through updateActivity to grow
 * the active total, and disconnect reads all three to build the logout message. Only users holding
 * acc_track_discord get webhook messages, but every logged-in user's cache is filled.
 */
package com.pridaza.discordusertrack;

import com.eu.habbo.Emulator;
import com.eu.habbo.habbohotel.users.Habbo;
import com.eu.habbo.plugin.EventHandler;
import com.eu.habbo.plugin.EventListener;
import com.eu.habbo.plugin.HabboPlugin;
import com.eu.habbo.plugin.events.emulator.EmulatorLoadedEvent;
import com.eu.habbo.plugin.events.furniture.FurnitureMovedEvent;
import com.eu.habbo.plugin.events.furniture.FurniturePlacedEvent;
import com.eu.habbo.plugin.events.furniture.FurnitureRotatedEvent;
import com.eu.habbo.plugin.events.users.UserDisconnectEvent;
import com.eu.habbo.plugin.events.users.UserEnterRoomEvent;
import com.eu.habbo.plugin.events.users.UserLoginEvent;
import com.eu.habbo.plugin.events.users.UserTakeStepEvent;
import com.eu.habbo.plugin.events.users.UserTalkEvent;
import com.eu.habbo.plugin.events.users.catalog.UserCatalogItemPurchasedEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Registered as its own event listener, so the static handlers below receive emulator events once
 * onEnable has run.
 */
public class DiscordUserTrack extends HabboPlugin implements EventListener {

    /**
     * Set in onEnable; the static onEmulatorLoaded handler reaches checkDatabase through it, so it
     * must not be called before the plugin is enabled.
     */
    public static DiscordUserTrack INSTANCE = null;

    /**
     * Cache keys in each user's HabboStats cache: login time, time of the last counted action, and
     * accumulated active seconds.
     */
    public static String DISCORD_TRACK_KEY = "discord.track.key";
    public static String DISCORD_ACTIVITY_KEY = "discord.activity.key";
    public static String DISCORD_ACTIVITY_TIME_KEY = "discord.activity.time.key";
    /**
     * Fires when plugin is fully enabled, added to plugin queue and ready
     */
    @Override
    public void onEnable() {
        INSTANCE = this;

        Emulator.getPluginManager().registerEvents(this, this);

        // If the emulator is already loaded, the EmulatorLoadedEvent has passed, so the database
        // setup runs here instead.
        if (Emulator.isReady) {
            this.checkDatabase();
        }

        Emulator.getLogging().logStart("[DiscordUserTrack] Started Discord User Track Plugin!");
    }

    /**
     * Fires when the emulator shuts down
     */
    @Override
    public void onDisable() {
        Emulator.getLogging().logShutdownLine("[DiscordUserTrack] Stopped Discord User Track Plugin!");
    }

    /**
     * Fires once the emulator has finished loading
     */
    @EventHandler
    public static void onEmulatorLoaded(EmulatorLoadedEvent event) {
        INSTANCE.checkDatabase();
    }

    @Override
    public boolean hasPermission(Habbo habbo, String key) {
        // Returns false for every user and key.
        return false;
    }

    /**
     * Widens the emulator texts value column, registers the webhook config values and texts
     * and adds the tracking permission column
     */
    private void checkDatabase() {
        // Becomes true only if a permission column was newly added, so the permission manager is
        // reloaded just in that case.
        boolean reloadPermissions = false;

        // Any SQLException from this ALTER is swallowed, so a failure leaves the column unchanged
        // and setup carries on.
        try (Connection connection = Emulator.getDatabase().getDataSource().getConnection()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("ALTER TABLE  `emulator_texts` CHANGE  `value`  `value` VARCHAR( 4096 ) CHARACTER SET latin1 COLLATE latin1_swedish_ci NOT NULL");
            }
        } catch (SQLException e) {
        }

        // Defaults for the webhook URL, avatar, sender name and message templates; %user%, %ip%,
        // %days%, %hours%, %minutes% and %seconds% are replaced when messages are built.
        Emulator.getConfig().register("discordtrack.webhooks.login.url", "https://discord.com/api/webhooks/WEBHOOK_ID/WEBHOOK_TOKEN");
        Emulator.getConfig().register("discordtrack.webhooks.login.avatar.url", "https://i.imgur.com/O5kafm9.png");
        Emulator.getTexts().register("discordtrack.webhooks.login.username", "Webhooks!");
        Emulator.getTexts().register("discordtrack.webhooks.login.text", "%user% has logged in on IP %ip%");

        Emulator.getConfig().register("discordtrack.webhooks.logout.url", "https://discord.com/api/webhooks/WEBHOOK_ID/WEBHOOK_TOKEN");
        Emulator.getConfig().register("discordtrack.webhooks.logout.avatar.url", "https://i.imgur.com/O5kafm9.png");
        Emulator.getTexts().register("discordtrack.webhooks.logout.username", "Webhooks!");
        Emulator.getTexts().register("discordtrack.webhooks.logout.text", "%user% has logged out after %days% days, %hours% hours, %minutes% minutes and %seconds% seconds");
        Emulator.getTexts().register("discordtrack.webhooks.logout.active", "%user% has been active for %days% days, %hours% hours, %minutes% minutes and %seconds% seconds");

        // Largest gap in seconds between two actions that still counts toward the active time in
        // updateActivity.
        Emulator.getConfig().register("discordtrack.activity.seconds", "30");

        reloadPermissions = registerPermission("acc_track_discord", "'0', '1'", "1", reloadPermissions);

        if (reloadPermissions) {
            Emulator.getGameEnvironment().getPermissionsManager().reload();
        }
    }

    /**
     * Returns true when the ALTER succeeds; on any SQLException, such as when the column already
     * exists, it returns defaultReturn, so chaining calls keeps an earlier true.
     */
    private boolean registerPermission(String name, String options, String defaultValue, boolean defaultReturn) {
        try (Connection connection = Emulator.getDatabase().getDataSource().getConnection()) {
            // The name, options and default are joined straight into the SQL text; a prepared
            // statement cannot bind identifiers or type definitions.
            try (PreparedStatement statement = connection.prepareStatement("ALTER TABLE  `permissions` ADD  `" + name + "` ENUM(  " + options + " ) NOT NULL DEFAULT  '" + defaultValue + "'")) {
                statement.execute();
            }
            return true;
        } catch (SQLException e) {
            return defaultReturn;
        }
    }

    @EventHandler
    public static void onUserLoginEvent(UserLoginEvent event) {
        if (event.habbo == null) {
            return;
        }

        // Written before the permission check so that time is tracked for every user, whatever the
        // permission.
        event.habbo.getHabboStats().cache.put(DISCORD_TRACK_KEY, Emulator.getIntUnixTimestamp());
        event.habbo.getHabboStats().cache.put(DISCORD_ACTIVITY_KEY, Emulator.getIntUnixTimestamp());
        event.habbo.getHabboStats().cache.put(DISCORD_ACTIVITY_TIME_KEY, 0);

        // Users without this permission still have their times cached, but no login message is
        // sent.
        if (!event.habbo.hasPermission("acc_track_discord")) {
            return;
        }

        DiscordWebhook webhook = new DiscordWebhook(Emulator.getConfig().getValue("discordtrack.webhooks.login.url"));
        webhook.setContent(Emulator.getTexts().getValue("discordtrack.webhooks.login.text").replace("%user%", event.habbo.getHabboInfo().getUsername()).replace("%ip%", event.habbo.getHabboInfo().getIpLogin()));
        webhook.setAvatarUrl(Emulator.getConfig().getValue("discordtrack.webhooks.login.avatar.url"));
        webhook.setUsername(Emulator.getTexts().getValue("discordtrack.webhooks.login.username"));
        try {
            // Any exception from sending the webhook is ignored, so a failed post does not
            // interrupt the login event.
            webhook.execute();
        } catch (Exception e) {
        }
    }

    @EventHandler
    public static void onUserDisconnectEvent(UserDisconnectEvent event) {
        if (event.habbo == null) {
            return;
        }

        if (!event.habbo.hasPermission("acc_track_discord")) {
            return;
        }


        // Whole seconds since login, stored as an int at login; 0 for a user who logged in before
        // the plugin was enabled.
        int timeOnline = Emulator.getIntUnixTimestamp() - (int)event.habbo.getHabboStats().cache.getOrDefault(DISCORD_TRACK_KEY, Emulator.getIntUnixTimestamp());
        // Splits the seconds into parts; for example 93784 seconds gives 1 day (86400), 2 hours
        // (7384 / 3600), 3 minutes (184 / 60) and 4 seconds. Math.floor changes nothing here,
        // since integer division already truncates.
        int daysOnline = (int)Math.floor(timeOnline / 86400);
        int hoursOnline = (int)Math.floor(timeOnline % 86400 / 3600);
        int minutesOnline = (int)Math.floor(timeOnline % 3600 / 60);
        int secondsOnline = (int)Math.floor(timeOnline % 60);

        // Sum of the counted gaps between actions; within the online time above if the login was seen.
        int timeActive = (int)event.habbo.getHabboStats().cache.getOrDefault(DISCORD_ACTIVITY_TIME_KEY, 0);
        int daysActive = (int)Math.floor(timeActive / 86400);
        int hoursActive = (int)Math.floor(timeActive % 86400 / 3600);
        int minutesActive = (int)Math.floor(timeActive % 3600 / 60);
        int secondsActive = (int)Math.floor(timeActive % 60);

        DiscordWebhook webhook = new DiscordWebhook(Emulator.getConfig().getValue("discordtrack.webhooks.logout.url"));
        // The two templates are joined by the two characters backslash and n, not a Java newline
        // character.
        webhook.setContent(Emulator.getTexts()
                .getValue("discordtrack.webhooks.logout.text")
                .replace("%user%", event.habbo.getHabboInfo().getUsername())
                .replace("%days%", daysOnline + "")
                .replace("%hours%", hoursOnline + "")
                .replace("%minutes%", minutesOnline + "")
                .replace("%seconds%", secondsOnline + "")
                + "\\n" +
                Emulator.getTexts()
                        .getValue("discordtrack.webhooks.logout.active")
                        .replace("%user%", event.habbo.getHabboInfo().getUsername())
                        .replace("%days%", daysActive + "")
                        .replace("%hours%", hoursActive + "")
                        .replace("%minutes%", minutesActive + "")
                        .replace("%seconds%", secondsActive + "")
        );
        webhook.setAvatarUrl(Emulator.getConfig().getValue("discordtrack.webhooks.logout.avatar.url"));
        webhook.setUsername(Emulator.getTexts().getValue("discordtrack.webhooks.logout.username"));
        try {
            // As at login, a failed post is ignored.
            webhook.execute();
        } catch (Exception e) {
        }
    }

    @EventHandler
    public static void furnitureMovedEvent(FurnitureMovedEvent event) throws Exception {
        if (event.habbo == null) {
            return;
        }

        // Each of these handlers skips events without a user and otherwise counts the event as an
        // action through updateActivity.
        updateActivity(event.habbo);
    }

    @EventHandler
    public static void furniturePlacedEvent(FurniturePlacedEvent event) throws Exception {
        if (event.habbo == null) {
            return;
        }

        updateActivity(event.habbo);
    }

    @EventHandler
    public static void userTalkEvent(UserTalkEvent event) throws Exception {
        if (event.habbo == null) {
            return;
        }

        updateActivity(event.habbo);
    }

    @EventHandler
    public static void userEnterRoomEvent(UserEnterRoomEvent event) throws Exception {
        if (event.habbo == null) {
            return;
        }

        updateActivity(event.habbo);
    }

    @EventHandler
    public static void userCatalogItemPurchasedEvent(UserCatalogItemPurchasedEvent event) throws Exception {
        if (event.habbo == null) {
            return;
        }

        updateActivity(event.habbo);
    }

    @EventHandler
    public static void userTakeStepEvent(UserTakeStepEvent event) throws Exception {
        if (event.habbo == null) {
            return;
        }

        updateActivity(event.habbo);
    }

    @EventHandler
    public static void furnitureRotated(FurnitureRotatedEvent event) throws Exception {
        if (event.habbo == null) {
            return;
        }

        updateActivity(event.habbo);
    }

    /**
     * Adds the time since the last recorded action to the active time when it falls within the configured window
     */
    public static void updateActivity(Habbo habbo) {
        // Seconds since the last counted action; for a user who logged in before the plugin was
        // enabled, the first action only sets the timestamp.
        int timeSinceLastUpdate = Emulator.getIntUnixTimestamp() - (int)habbo.getHabboStats().cache.getOrDefault(DISCORD_ACTIVITY_KEY, 0);
        // Actions less than 5 seconds after the last counted one are ignored and do not move the
        // timestamp; with the last counted action at 1000, an action at 1002 is skipped and one at
        // 1008 counts a gap of 8.
        if (timeSinceLastUpdate >= 5) {
            habbo.getHabboStats().cache.put(DISCORD_ACTIVITY_KEY, Emulator.getIntUnixTimestamp());

            // A gap larger than the window, 30 seconds by default, only resets the timestamp: with
            // the last action at 1000, an action at 1012 adds 12 seconds, but one at 1045 adds
            // nothing.
            if (timeSinceLastUpdate <= Emulator.getConfig().getInt("discordtrack.activity.seconds")) {
                habbo.getHabboStats().cache.put(DISCORD_ACTIVITY_TIME_KEY, ((int)habbo.getHabboStats().cache.getOrDefault(DISCORD_ACTIVITY_TIME_KEY, 0) + timeSinceLastUpdate));
            }
        }
    }

    /**
     * Do NOT attempt to run this jar on its own
     */
    public static void main(String[] args) {
        // Only prints a warning, since the jar is meant to be loaded by the emulator as a plugin.
        System.out.println("Don't run this seperately");
    }
}
