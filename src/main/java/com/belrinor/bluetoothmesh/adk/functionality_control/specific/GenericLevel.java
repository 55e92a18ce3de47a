/*
 * Turns a single level value into a Generic Level set request and takes level replies back in. A
 * caller stores the target with setLevel, then createGenericRequest packs it with
 * Utils.convertIntToInt16 under the LEVEL request type. Replies reach updateModel, which passes
 * both states and the time to the inherited tryUpdatingModel. The level field is inherited, not
 * declared here.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control.specific;

import com.belrinor.bluetoothmesh.adk.data_model.model.ModelIdentifier;
import com.belrinor.bluetoothmesh.adk.functionality_control.base.get.ControlValueGetSigModel;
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
 * <u>Get</u>
 * <ul>
 * <li>int level</li>
 * </ul>
 * <p>
 * <u>Set</u>
 * <ul>
 * <li>int level</li>
 * </ul>
 * <p>
 */
public class GenericLevel extends GenericLevelStatus implements ControlValueGetSigModel<GenericLevel>, ControlValueSetSigModel<GenericLevel> {

    private static final String TAG = GenericLevel.class.getSimpleName();
    /**
     * Selects the LEVEL request kind, while getGenericStateType reports LEVEL in all four level
     * classes shown here.
     */
    private final GenericRequestType genericRequestType = GenericRequestType.LEVEL;

    /**
     * Builds a new set on each call, so changes a caller makes to it do not carry over.
     */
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

    // SET state methods

    public void setLevel(Integer level) {
        this.level = level;
    }


    @Override
    public GenericRequest createGenericRequest() {
        Logger.v(TAG, "createGenericRequest: with level " + level);
        // A null level yields no request rather than a default value, so callers must check the
        // result for null.
        if (level == null) return null;
        byte[] data = Utils.convertIntToInt16(level);
        return new GenericRequest(genericRequestType, data);
    }

    @Override
    public GenericLevel updateModel(GenericState currentState, GenericState targetState, Integer timeToProcess) {
        Logger.v(TAG, "updateModel: with generic state " + currentState);
        // Returns this instance on success and null otherwise, so the caller can tell whether the
        // state was taken.
        if (tryUpdatingModel(currentState, targetState, timeToProcess)) {
            return this;
        }
        return null;
    }
}
