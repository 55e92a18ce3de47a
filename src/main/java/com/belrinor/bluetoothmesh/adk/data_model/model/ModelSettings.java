/*
 * Mutable settings of a model: a replaceable PublicationSettings and an insertion-ordered set of
 * subscribed addresses. The set drops any Address equal to one it already holds.
 */
package com.belrinor.bluetoothmesh.adk.data_model.model;

import com.belrinor.bluetoothmesh.adk.notification_control.settings.PublicationSettings;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Where a model publishes and the addresses it is subscribed to.
 */
public class ModelSettings {
    private PublicationSettings publish = new PublicationSettings();
    private final Set<Address> subscriptions = new LinkedHashSet<>();

    public PublicationSettings getPublish() {
        return publish;
    }

    public void setPublish(PublicationSettings publish) {
        this.publish = publish;
    }

    /**
     * Returns the live set, so callers change the subscriptions by editing it directly.
     */
    public Set<Address> getSubscriptions() {
        return subscriptions;
    }
}
