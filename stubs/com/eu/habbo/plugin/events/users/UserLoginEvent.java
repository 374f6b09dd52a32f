// Stand-in for the host's event.
package com.eu.habbo.plugin.events.users;

import com.eu.habbo.habbohotel.users.Habbo;

public class UserLoginEvent extends UserEvent {

    public UserLoginEvent(Habbo habbo) {
        super(habbo);
    }
}
