package com.belrinor.bluetoothmesh.adk.notification_control;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.data_model.model.Model;
import com.belrinor.bluetoothmesh.adk.notification_control.settings.PublicationSettings;

public interface PublicationSettingsCallback {
    void success(Model model, PublicationSettings publicationSettings);

    void error(Model model, ErrorType errorType);
}
