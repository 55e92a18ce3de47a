package com.belrinor.bluetoothmesh.adk.functionality_control.specific;

import com.belrinor.bluetoothmesh.adk_low.GenericState;
import com.belrinor.bluetoothmesh.adk_low.GenericStateType;

/**
 * The Generic Level state: a signed 16-bit level.
 */
public abstract class GenericLevelStatus {
    protected Integer level;

    /**
     * Takes the present level from a Generic Level status.
     *
     * @return false when the status is not a level status
     */
    protected boolean tryUpdatingModel(GenericState currentState, GenericState targetState, Integer timeToProcess) {
        if (currentState == null || currentState.getKind() != GenericStateType.LEVEL) {
            return false;
        }
        byte[] data = currentState.getData();
        level = (int) (short) ((data[0] & 0xFF) | (data[1] & 0xFF) << 8);
        return true;
    }
}
