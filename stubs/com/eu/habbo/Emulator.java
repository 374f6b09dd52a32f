// Stand-in for the host; its game environment is its own permissions manager.
package com.eu.habbo;

import com.eu.habbo.habbohotel.users.Habbo;
import com.eu.habbo.plugin.HabboPlugin;
import com.eu.habbo.plugin.PluginManager;
import com.eu.habbo.plugin.events.emulator.EmulatorLoadedEvent;
import com.eu.habbo.plugin.events.users.UserDisconnectEvent;
import com.eu.habbo.plugin.events.users.UserLoginEvent;
import com.eu.habbo.plugin.events.users.UserTakeStepEvent;
import com.eu.habbo.plugin.events.users.UserTalkEvent;
import discord.DiscordServer;
import org.mariadb.jdbc.MariaDbDataSource;

import javax.sql.DataSource;
import java.io.FileReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Emulator {

    public static boolean isReady = false;

    private static final Settings config = new Settings();
    private static final Settings texts = new Settings();
    private static final Logging logging = new Logging();
    private static final GameEnvironment gameEnvironment = new GameEnvironment();
    private static Database database;
    private static PluginManager pluginManager;

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static Logging getLogging() {
        return logging;
    }

    public static Database getDatabase() {
        return database;
    }

    public static Settings getConfig() {
        return config;
    }

    public static Settings getTexts() {
        return texts;
    }

    public static GameEnvironment getGameEnvironment() {
        return gameEnvironment;
    }

    public static int getIntUnixTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static void start() throws Exception {
        try (Reader reader = new FileReader("stubs/config.ini")) {
            config.load(reader);
        }
        database = new Database();
        database.setUrl("jdbc:mariadb://" + config.getValue("db.hostname") + ":" + config.getValue("db.port") + "/" + config.getValue("db.database")
                + "?user=" + config.getValue("db.username") + "&password=" + config.getValue("db.password") + "&allowMultiQueries=true");
        try (Connection connection = database.getDataSource().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(new String(Files.readAllBytes(Paths.get("stubs/database.sql"))));
        }
        gameEnvironment.getPermissionsManager().reload();
        pluginManager = new PluginManager();
        pluginManager.loadPlugins();
        isReady = true;
        pluginManager.fireEvent(new EmulatorLoadedEvent());
    }

    public static void stop() {
        for (HabboPlugin plugin : pluginManager.plugins) {
            plugin.onDisable();
        }
    }

    /** One visit of a user: name and login IP */
    public static void main(String[] args) throws Exception {
        start();
        DiscordServer.start(new URL(config.getValue("discordtrack.webhooks.login.url")).getPort());

        Habbo habbo = new Habbo(args[0], args[1], 1);
        pluginManager.fireEvent(new UserLoginEvent(habbo));
        Thread.sleep(6000);
        pluginManager.fireEvent(new UserTalkEvent(habbo));
        Thread.sleep(6000);
        pluginManager.fireEvent(new UserTakeStepEvent(habbo));
        pluginManager.fireEvent(new UserDisconnectEvent(habbo));

        stop();
        DiscordServer.stop();
    }

    public static class Settings extends Properties {

        public void register(String key, String value) {
            this.putIfAbsent(key, value);
        }

        public String getValue(String key) {
            return this.getProperty(key);
        }

        public int getInt(String key) {
            return Integer.parseInt(this.getProperty(key));
        }
    }

    public static class Logging {

        public void logStart(String line) {
            System.out.println(line);
        }

        public void logShutdownLine(String line) {
            System.out.println(line);
        }
    }

    public static class Database extends MariaDbDataSource {

        /**
         * Each getConnection here opens a new MariaDB connection, where the host hands out pooled
         * connections.
         */
        public DataSource getDataSource() {
            return this;
        }
    }

    public static class GameEnvironment {

        public Map<String, String> ranks = new HashMap<>();

        public void reload() {
            Map<String, String> ranks = new HashMap<>();
            try (Connection connection = database.getDataSource().getConnection(); Statement statement = connection.createStatement(); ResultSet set = statement.executeQuery("SELECT * FROM permissions")) {
                while (set.next()) {
                    for (int column = 1; column <= set.getMetaData().getColumnCount(); column++) {
                        ranks.put(set.getInt("id") + "." + set.getMetaData().getColumnLabel(column), set.getString(column));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            this.ranks = ranks;
        }

        /**
         * Returns the environment itself, which holds the ranks, where the host returns a separate
         * permissions manager.
         */
        public GameEnvironment getPermissionsManager() {
            return this;
        }
    }
}
