package com.belrinor.bluetoothmesh.adk.notification_control;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.data_model.model.Model;
import com.belrinor.bluetoothmesh.adk.notification_control.settings.SubscriptionSettings;

public interface SubscriptionSettingsCallback {
    void success(Model model, SubscriptionSettings subscriptionSettings);

    void error(Model model, ErrorType errorType);
}
