package com.belrinor.bluetoothmesh.adk.configuration_control.iv_index;

/**
 * The IV update procedure's state, in the order the stack numbers them.
 */
public enum IvUpdateState {
    NORMAL_OPERATION,
    IV_UPDATE_IN_PROGRESS
}
