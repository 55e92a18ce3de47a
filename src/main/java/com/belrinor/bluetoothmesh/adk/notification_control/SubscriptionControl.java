package com.belrinor.bluetoothmesh.adk.notification_control;

import com.belrinor.bluetoothmesh.adk.data_model.model.Model;
import com.belrinor.bluetoothmesh.adk.notification_control.settings.PublicationSettings;
import com.belrinor.bluetoothmesh.adk.notification_control.settings.SubscriptionSettings;

/**
 * Sets where a node's model publishes and what it subscribes to (issue 7).
 */
public class SubscriptionControl {
    private final Model model;

    public SubscriptionControl(Model model) {
        this.model = model;
    }

    public void setPublicationSettings(PublicationSettings settings, PublicationSettingsCallback callback) {
    }

    public void clearPublicationSettings(PublicationSettingsCallback callback) {
    }

    public void addSubscriptionSettings(SubscriptionSettings settings, SubscriptionSettingsCallback callback) {
    }

    public void removeSubscriptionSettings(SubscriptionSettings settings, SubscriptionSettingsCallback callback) {
    }

    public void clearSubscriptionSettings(SubscriptionSettingsSetCallback callback) {
    }
}
