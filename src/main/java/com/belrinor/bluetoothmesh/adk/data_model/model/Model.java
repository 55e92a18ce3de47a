package com.belrinor.bluetoothmesh.adk.data_model.model;

import com.belrinor.bluetoothmesh.adk.data_model.element.Element;
import com.belrinor.bluetoothmesh.adk.data_model.group.Group;

import java.util.Set;

public interface Model {
    /**
     * The groups whose application key the model is bound to.
     */
    Set<Group> getBoundGroups();

    ModelSettings getModelSettings();

    Element getMeshElement();
}
