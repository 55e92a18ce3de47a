/*
 * Callback contract for authentication steps: onProgress for intermediate states, onSuccess for
 * the final state, and onError with a BLEAuthenticationError.
 */
package com.philips.lighting.easyairble.security;

public interface BluetoothAuthenticationListener {

    void onProgress(BleAuthenticationState progressState);

    void onSuccess(BleAuthenticationState successState);

    void onError(BLEAuthenticationError errorCode);

    enum BleAuthenticationState {
        AUTHENTICATION_NOT_STARTED,
        CLAIMING_AKE_REQUIRED,
        OPERATIONAL_AKE_REQUIRED,
        AKE_IN_PROGRESS,
        AKE_SUCCESS,
        PROVISIONING_SUCCESS
    }
}
