/*
 * Describes a settable SIG model state: the model identifiers that support it, its state type, the
 * request carrying the new value, and how a status answer becomes a T.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control.base.set;

import com.belrinor.bluetoothmesh.adk.data_model.model.ModelIdentifier;
import com.belrinor.bluetoothmesh.adk_low.GenericRequest;
import com.belrinor.bluetoothmesh.adk_low.GenericState;
import com.belrinor.bluetoothmesh.adk_low.GenericStateType;

import java.util.Set;

/**
 * A state of a SIG model that can be set.
 */
public interface ControlValueSetSigModel<T> {
    Set<ModelIdentifier> getSupportedModelIdentifiers();

    ModelIdentifier getModelIdentifier();

    GenericStateType getGenericStateType();

    GenericRequest createGenericRequest();

    /**
     * Receives the current state, the target state and the remaining time from a status.
     */
    T updateModel(GenericState currentState, GenericState targetState, Integer timeToProcess);
}
