package com.belrinor.bluetoothmesh.adk.notification_control.settings;

import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.model.Address;

/**
 * A group address a model subscribes to.
 */
public class SubscriptionSettings {
    private final Address address;

    public SubscriptionSettings(Group group) {
        this.address = new Address(group.getAddress());
    }

    public Address getAddress() {
        return address;
    }
}
