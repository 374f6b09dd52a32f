// Stand-in for the host's event.
package com.eu.habbo.plugin.events.users;

import com.eu.habbo.habbohotel.users.Habbo;

public class UserTalkEvent extends UserEvent {

    public UserTalkEvent(Habbo habbo) {
        super(habbo);
    }
}
