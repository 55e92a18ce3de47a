/*
 * Base of a chain of authentication steps, in which each action holds the next one and reports
 * through intermediateListener, which relays progress and errors to the outer listener. A success
 * from a step that has a next action is reported as progress and then starts that action, so only
 * the last step delivers onSuccess. An error is relayed and no further action runs.
 */
package com.philips.lighting.easyairble.security.actions;

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint;
import com.philips.lighting.easyairble.security.BLEAuthenticationError;
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener;
import com.philips.lighting.easyairble.security.communication.BleMessageSender;

public abstract class BaseAction {
    protected AccessPoint accessPoint;
    protected BleMessageSender bleMessageSender;
    protected final BluetoothAuthenticationListener bluetoothAuthenticationListener;
    /**
     * Null marks the last step of the chain.
     */
    protected BaseAction nextAction;

    public BaseAction(AccessPoint accessPoint, BleMessageSender bleMessageSender,
                      BluetoothAuthenticationListener bluetoothAuthenticationListener,
                      BaseAction nextAction) {
        this.accessPoint = accessPoint;
        this.bleMessageSender = bleMessageSender;
        this.bluetoothAuthenticationListener = bluetoothAuthenticationListener;
        this.nextAction = nextAction;
    }

    /**
     * Subclasses hand this to their services instead of bluetoothAuthenticationListener; otherwise
     * the chain would not advance on success.
     */
    BluetoothAuthenticationListener intermediateListener = new BluetoothAuthenticationListener() {
        @Override
        public void onProgress(BluetoothAuthenticationListener.BleAuthenticationState state) {
            bluetoothAuthenticationListener.onProgress(state);
        }

        @Override
        public void onSuccess(BluetoothAuthenticationListener.BleAuthenticationState state) {
            if (nextAction == null) {
                bluetoothAuthenticationListener.onSuccess(state);
            } else {
                bluetoothAuthenticationListener.onProgress(state);
                nextAction.execute();
            }
        }

        @Override
        public void onError(BLEAuthenticationError error) {
            bluetoothAuthenticationListener.onError(error);
        }
    };

    public abstract void execute();

}
