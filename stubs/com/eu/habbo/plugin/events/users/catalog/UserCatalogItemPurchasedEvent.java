// Stand-in for the host's event.
package com.eu.habbo.plugin.events.users.catalog;

import com.eu.habbo.habbohotel.users.Habbo;
import com.eu.habbo.plugin.events.users.UserEvent;

public class UserCatalogItemPurchasedEvent extends UserEvent {

    public UserCatalogItemPurchasedEvent(Habbo habbo) {
        super(habbo);
    }
}
