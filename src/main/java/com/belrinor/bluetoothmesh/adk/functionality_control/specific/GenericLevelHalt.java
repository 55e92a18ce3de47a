/*
 * Sends a Generic Level halt request, which carries no value. createGenericRequest always builds a
 * LEVEL_HALT request with an empty payload, so unlike the other level classes it never returns
 * null. Replies go through updateModel to the inherited tryUpdatingModel, which decides whether
 * this instance is returned.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control.specific;

import com.belrinor.bluetoothmesh.adk.data_model.model.ModelIdentifier;
import com.belrinor.bluetoothmesh.adk.functionality_control.base.set.ControlValueSetSigModel;
import com.belrinor.bluetoothmesh.adk.internal.util.Logger;
import com.belrinor.bluetoothmesh.adk_low.GenericRequest;
import com.belrinor.bluetoothmesh.adk_low.GenericRequestType;
import com.belrinor.bluetoothmesh.adk_low.GenericState;
import com.belrinor.bluetoothmesh.adk_low.GenericStateType;

import java.util.HashSet;
import java.util.Set;

/**
 * Model class representing functionality of Generic Level Server and Client
 * <p>
 * Supports a <u>Set</u> request without any values.
 * <p>
 */
public class GenericLevelHalt extends GenericLevelStatus implements ControlValueSetSigModel<GenericLevelHalt> {

    private static final String TAG = GenericLevelHalt.class.getSimpleName();
    /**
     * The request type is the only thing that sets this request apart from the other level
     * requests, and there is no field for a value.
     */
    private final GenericRequestType genericRequestType = GenericRequestType.LEVEL_HALT;


    @Override
    public Set<ModelIdentifier> getSupportedModelIdentifiers() {
        Set<ModelIdentifier> ids = new HashSet<>();
        ids.add(ModelIdentifier.GenericLevelServer);
        ids.add(ModelIdentifier.GenericLevelClient);

        return ids;
    }

    @Override
    public ModelIdentifier getModelIdentifier() {
        return ModelIdentifier.GenericLevelClient;
    }

    @Override
    public GenericStateType getGenericStateType() {
        return GenericStateType.LEVEL;
    }


    @Override
    public GenericRequest createGenericRequest() {
        Logger.v(TAG, "createGenericRequest");
        // Passes an empty array rather than null as the payload, since the request has no fields.
        return new GenericRequest(genericRequestType, new byte[0]);
    }

    @Override
    public GenericLevelHalt updateModel(GenericState currentState, GenericState targetState, Integer timeToProcess) {
        Logger.v(TAG, "updateModel: with generic state " + currentState);
        // Null tells the caller the reported state was not taken.
        if (tryUpdatingModel(currentState, targetState, timeToProcess)) {
            return this;
        }
        return null;
    }
}
