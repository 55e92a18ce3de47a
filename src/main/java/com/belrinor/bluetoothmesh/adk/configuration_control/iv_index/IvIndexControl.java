package com.belrinor.bluetoothmesh.adk.configuration_control.iv_index;

import com.belrinor.bluetoothmesh.adk.BluetoothMeshException;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.util.Logger;
import com.belrinor.bluetoothmesh.adk_low.ApiException;
import com.belrinor.bluetoothmesh.adk_low.Stack;

/**
 * The IV index of the network the stack runs, and its update and recovery procedures.
 */
public class IvIndexControl {
    private static final String TAG = "IvIndexControl";
    private static UpdateHandler updateHandler;
    private static RecoveryNeededHandler recoveryNeededHandler;

    private Stack stack() {
        return BluetoothMeshImpl.getInstance().getMesh().getStack();
    }

    public int getValue() {
        return stack().mesh_stack_iv_index_get();
    }

    public void setValue(int ivIndex) {
        try {
            stack().mesh_stack_iv_index_set(ivIndex);
        } catch (ApiException e) {
            Logger.e(TAG, "setValue: " + e.getMessage());
        }
        BluetoothMeshImpl.getInstance().saveDatabaseOrLog();
    }

    public void setUpdateHandler(UpdateHandler handler) {
        updateHandler = handler;
    }

    /**
     * The handler is told when a node is found on an IV index this device cannot follow alone.
     */
    public void setRecoveryNeededHandler(RecoveryNeededHandler handler) {
        recoveryNeededHandler = handler;
    }

    /**
     * Starts an IV update; the update handler is told the new IV index and state.
     */
    public void requestUpdate() throws BluetoothMeshException {
        try {
            stack().mesh_stack_iv_update_request();
        } catch (ApiException e) {
            throw new BluetoothMeshException(e);
        }
        BluetoothMeshImpl.getInstance().saveDatabaseOrLog();
        if (updateHandler != null) {
            updateHandler.handle(getValue(), IvUpdateState.values()[stack().mesh_stack_iv_update_state()]);
        }
    }

    /**
     * In test mode the IV update procedure skips its waiting times.
     */
    public void setUpdateTestModeEnabled(boolean enabled) {
        try {
            stack().mesh_stack_iv_test_mode_set(enabled);
        } catch (ApiException e) {
            Logger.e(TAG, "setUpdateTestModeEnabled: " + e.getMessage());
        }
    }

    public void setRecoveryModeEnabled(boolean enabled) throws BluetoothMeshException {
        try {
            stack().mesh_stack_iv_recovery_set(enabled);
        } catch (ApiException e) {
            throw new BluetoothMeshException(e);
        }
    }

    public boolean isRecoveryModeEnabled() {
        return stack().mesh_stack_iv_recovery_get();
    }

    public interface UpdateHandler {
        void handle(int ivIndex, IvUpdateState state);
    }

    public interface RecoveryNeededHandler {
        void handle(int nodeIvIndex, int networkIvIndex);
    }
}
