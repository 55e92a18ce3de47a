/*
 * Chain step that performs no exchange and only checks that the access point is connected before
 * passing control on.
 */
package com.philips.lighting.easyairble.security.actions;

import com.philips.lighting.easyairble.communication.bluetooth.AccessPoint;
import com.philips.lighting.easyairble.security.BLEAuthenticationError;
import com.philips.lighting.easyairble.security.BluetoothAuthenticationListener;
import com.philips.lighting.easyairble.security.communication.BleMessageSender;

public class EmptyAction extends BaseAction {
    public EmptyAction(AccessPoint accessPoint, BleMessageSender bleMessageSender,
                       BluetoothAuthenticationListener bluetoothAuthenticationListener,
                       BaseAction nextAction) {
        super(accessPoint, bleMessageSender, bluetoothAuthenticationListener, nextAction);
    }

    @Override
    public void execute() {
        // When connected, AUTHENTICATION_NOT_STARTED counts as success, so the next action starts
        // or, as the last step, the outer onSuccess fires. When not connected, code 4002 is not in
        // the error map, so the listener sees 4012 with "Unknown error".
        if (accessPoint.isConnected()) {
            intermediateListener.onSuccess(
                    BluetoothAuthenticationListener.BleAuthenticationState.AUTHENTICATION_NOT_STARTED);
        } else {
            intermediateListener.onError(new BLEAuthenticationError(
                    BLEAuthenticationError.FAILED_TO_CONNECT));
        }
    }
}
