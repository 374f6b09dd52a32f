// Stand-in for the host's event.
package com.eu.habbo.plugin.events.furniture;

import com.eu.habbo.habbohotel.users.Habbo;
import com.eu.habbo.plugin.events.users.UserEvent;

public class FurnitureRotatedEvent extends UserEvent {

    public FurnitureRotatedEvent(Habbo habbo) {
        super(habbo);
    }
}
