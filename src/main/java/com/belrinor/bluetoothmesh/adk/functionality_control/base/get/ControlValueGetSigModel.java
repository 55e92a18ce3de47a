package com.belrinor.bluetoothmesh.adk.functionality_control.base.get;

import com.belrinor.bluetoothmesh.adk.data_model.model.ModelIdentifier;
import com.belrinor.bluetoothmesh.adk_low.GenericState;
import com.belrinor.bluetoothmesh.adk_low.GenericStateType;

import java.util.Set;

/**
 * A state of a SIG model that can be read.
 */
public interface ControlValueGetSigModel<T> {
    Set<ModelIdentifier> getSupportedModelIdentifiers();

    ModelIdentifier getModelIdentifier();

    GenericStateType getGenericStateType();

    /**
     * Takes the state from a status message; null when the status is not of this state.
     */
    T updateModel(GenericState currentState, GenericState targetState, Integer timeToProcess);
}
