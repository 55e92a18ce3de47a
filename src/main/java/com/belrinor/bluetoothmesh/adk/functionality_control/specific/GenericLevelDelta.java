/*
 * Carries a change to apply to the current level rather than an absolute value. The delta is held
 * in its own field, separate from the inherited level, and createGenericRequest encodes it with
 * Utils.convertIntToInt32. Status replies still flow through updateModel into the inherited
 * tryUpdatingModel, which decides whether this instance is returned.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control.specific;

import com.belrinor.bluetoothmesh.adk.data_model.model.ModelIdentifier;
import com.belrinor.bluetoothmesh.adk.functionality_control.base.set.ControlValueSetSigModel;
import com.belrinor.bluetoothmesh.adk.internal.util.Logger;
import com.belrinor.bluetoothmesh.adk.internal.util.Utils;
import com.belrinor.bluetoothmesh.adk_low.GenericRequest;
import com.belrinor.bluetoothmesh.adk_low.GenericRequestType;
import com.belrinor.bluetoothmesh.adk_low.GenericState;
import com.belrinor.bluetoothmesh.adk_low.GenericStateType;

import java.util.HashSet;
import java.util.Set;

/**
 * Model class representing functionality of Generic Level Server and Client
 * <p>
 * Following structure values are supported by this class:
 * <u>Set</u>
 * <ul>
 * <li>int delta</li>
 * </ul>
 * <p>
 */
public class GenericLevelDelta extends GenericLevelStatus implements ControlValueSetSigModel<GenericLevelDelta> {

    private static final String TAG = GenericLevelDelta.class.getSimpleName();
    private final GenericRequestType genericRequestType = GenericRequestType.LEVEL_DELTA;

    /**
     * Null until setDelta is called, and while null, createGenericRequest returns null.
     */
    private Integer delta;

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
        // Returns the same LEVEL state type as GenericLevel, so only genericRequestType tells the
        // two request kinds apart.
        return GenericStateType.LEVEL;
    }

    // SET state methods

    public Integer getDelta() {
        return delta;
    }

    public void setDelta(Integer delta) {
        this.delta = delta;
    }


    @Override
    public GenericRequest createGenericRequest() {
        Logger.v(TAG, "createGenericRequest: with delta " + delta);
        if (delta == null) return null;
        // Uses convertIntToInt32 rather than the convertIntToInt16 used for level, so the delta is
        // encoded at a wider size than an absolute level.
        byte[] data = Utils.convertIntToInt32(delta);
        return new GenericRequest(genericRequestType, data);
    }

    @Override
    public GenericLevelDelta updateModel(GenericState currentState, GenericState targetState, Integer timeToProcess) {
        Logger.v(TAG, "updateModel: with generic state " + currentState);
        // Success returns this instance with its inherited state updated, and failure returns
        // null.
        if (tryUpdatingModel(currentState, targetState, timeToProcess)) {
            return this;
        }
        return null;
    }
}
