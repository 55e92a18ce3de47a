/*
 * Asks a client property server for its property ids and reads the reply. Unlike the other
 * property list classes it sends a parameter: setPropertyId stores an id, and createGenericState
 * encodes it with Utils.convertIntToUint16 into a PROPERTY_LIST_CLIENT state. updateModel later
 * accepts a current state of that kind and passes its data to the inherited updateModel, which
 * fills propertyIds.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control.specific;

import com.belrinor.bluetoothmesh.adk.data_model.model.ModelIdentifier;
import com.belrinor.bluetoothmesh.adk.functionality_control.base.get.ControlValueGetWithParamsSigModel;
import com.belrinor.bluetoothmesh.adk.internal.util.Logger;
import com.belrinor.bluetoothmesh.adk.internal.util.Utils;
import com.belrinor.bluetoothmesh.adk_low.GenericState;
import com.belrinor.bluetoothmesh.adk_low.GenericStateType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model class representing functionality of Generic Property Client Server and Client
 * <p>
 * Following structure values are supported by this class:
 * <u>Get</u>
 * <ul>
 * <li>int[] propertyIds</li>
 * </ul>
 * <p>
 */
public class GenericPropertyListClient extends GenericPropertyList implements ControlValueGetWithParamsSigModel<GenericPropertyListClient> {
    private static final String TAG = GenericPropertyListClient.class.getSimpleName();

    /**
     * Null until setPropertyId is called; the setter takes a primitive int, so once set the id
     * cannot be cleared back to null.
     */
    private Integer propertyId;


    @Override
    public Set<ModelIdentifier> getSupportedModelIdentifiers() {
        Set<ModelIdentifier> ids = new HashSet<>();
        ids.add(ModelIdentifier.GenericPropertyClient);
        ids.add(ModelIdentifier.GenericClientPropertyServer);

        return ids;
    }


    // CLIENT methods
    @Override
    public ModelIdentifier getModelIdentifier() {
        return ModelIdentifier.GenericPropertyClient;
    }

    @Override
    public GenericStateType getGenericStateType() {
        return GenericStateType.PROPERTY_LIST_CLIENT;
    }

    @Override
    public GenericPropertyListClient updateModel(GenericState currentState, GenericState targetState, Integer timeToProcess) {
        Logger.v(TAG, "updateModel: with generic state " + currentState);
        // A null current state or a reply of any other kind is rejected; the target state and time
        // are ignored.
        if (currentState != null && currentState.getKind() == getGenericStateType()) {
            if (updateModel(currentState.getData()))
                return this;
        }
        return null;
    }

    @Override
    public GenericState createGenericState() {
        Logger.d(TAG, "createGenericState" + "propertyId="+propertyId);
        // Without an id there are no parameters to send, so no state is built and the caller gets
        // null.
        if (propertyId == null) return null;

        byte[] params = Utils.convertIntToUint16(propertyId);

        return new GenericState(getGenericStateType(), params);
    }

    public List<Integer> getPropertyIds() {
        // Read-only view, so the caller cannot change the stored ids through it.
        return Collections.unmodifiableList(propertyIds);
    }

    public void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }
}
