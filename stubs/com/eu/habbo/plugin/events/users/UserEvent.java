// Stand-in for the host's base of the events that a user causes.
package com.eu.habbo.plugin.events.users;

import com.eu.habbo.habbohotel.users.Habbo;

public abstract class UserEvent {

    public final Habbo habbo;

    public UserEvent(Habbo habbo) {
        this.habbo = habbo;
    }
}
