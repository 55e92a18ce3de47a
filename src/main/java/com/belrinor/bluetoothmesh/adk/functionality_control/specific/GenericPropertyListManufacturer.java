/*
 * Reads the list of property ids reported by a manufacturer property server. updateModel takes a
 * reply only when its current state is present and of the PROPERTY_LIST_MANUF kind. It then passes
 * that state's data to the inherited single-argument updateModel, which fills propertyIds, while
 * the target state and time to process are ignored. getPropertyIds returns the result read-only.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control.specific;

import com.belrinor.bluetoothmesh.adk.data_model.model.ModelIdentifier;
import com.belrinor.bluetoothmesh.adk.functionality_control.base.get.ControlValueGetSigModel;
import com.belrinor.bluetoothmesh.adk.internal.util.Logger;
import com.belrinor.bluetoothmesh.adk_low.GenericState;
import com.belrinor.bluetoothmesh.adk_low.GenericStateType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model class representing functionality of Generic Property Manufacturer Server and Client
 * <p>
 * Following structure values are supported by this class:
 * <u>Get</u>
 * <ul>
 * <li>int[] propertyIds</li>
 * </ul>
 * <p>
 */
public class GenericPropertyListManufacturer extends GenericPropertyList implements ControlValueGetSigModel<GenericPropertyListManufacturer> {
    private static final String TAG = GenericPropertyListManufacturer.class.getSimpleName();

    @Override
    public Set<ModelIdentifier> getSupportedModelIdentifiers() {
        Set<ModelIdentifier> ids = new HashSet<>();
        // Client is also a "Server"
        ids.add(ModelIdentifier.GenericPropertyClient);
        ids.add(ModelIdentifier.GenericManufacturerPropertyServer);

        return ids;
    }


    // CLIENT methods
    @Override
    public ModelIdentifier getModelIdentifier() {
        // Always reports the client model, even though the supported set also lists the
        // manufacturer server.
        return ModelIdentifier.GenericPropertyClient;
    }

    @Override
    public GenericStateType getGenericStateType() {
        return GenericStateType.PROPERTY_LIST_MANUF;
    }

    @Override
    public GenericPropertyListManufacturer updateModel(GenericState currentState, GenericState targetState, Integer timeToProcess) {
        Logger.v(TAG, "updateModel: with generic state " + currentState);
        if (currentState != null && currentState.getKind() == getGenericStateType()) {
            // Returns this only when the inherited updateModel reports success; otherwise control
            // falls through to null.
            if (updateModel(currentState.getData()))
                return this;
        }
        return null;
    }

    public List<Integer> getPropertyIds() {
        // Read-only view, so callers cannot edit the ids through it.
        return Collections.unmodifiableList(propertyIds);
    }
}
