package com.belrinor.bluetoothmesh.adk.notification_control;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.data_model.model.Model;
import com.belrinor.bluetoothmesh.adk.notification_control.settings.SubscriptionSettings;

import java.util.Set;

public interface SubscriptionSettingsSetCallback {
    void success(Model model, Set<SubscriptionSettings> subscriptionSettings);

    void error(Model model, ErrorType errorType);
}
