/*
 * Adds to a readable SIG state a way to build the GenericState that is sent with the read.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control.base.get;

import com.belrinor.bluetoothmesh.adk_low.GenericState;

/**
 * A state read with parameters.
 */
public interface ControlValueGetWithParamsSigModel<T> extends ControlValueGetSigModel<T> {
    GenericState createGenericState();
}
