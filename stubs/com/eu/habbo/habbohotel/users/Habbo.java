// Stand-in for the host's user, here its own info and stats.
package com.eu.habbo.habbohotel.users;

import com.eu.habbo.Emulator;

import java.util.HashMap;
import java.util.Map;

public class Habbo {

    public final Map<String, Object> cache = new HashMap<>();
    private final String username;
    private final String ipLogin;
    private final int rank;

    public Habbo(String username, String ipLogin, int rank) {
        this.username = username;
        this.ipLogin = ipLogin;
        this.rank = rank;
    }

    public Habbo getHabboInfo() {
        return this;
    }

    public Habbo getHabboStats() {
        return this;
    }

    public String getUsername() {
        return this.username;
    }

    public String getIpLogin() {
        return this.ipLogin;
    }

    /**
     * Only a 1 in the rank's column grants the key here, and no plugin's hasPermission is asked,
     * unlike the host, which also asks each plugin.
     */
    public boolean hasPermission(String key) {
        return "1".equals(Emulator.getGameEnvironment().getPermissionsManager().ranks.get(this.rank + "." + key));
    }
}
