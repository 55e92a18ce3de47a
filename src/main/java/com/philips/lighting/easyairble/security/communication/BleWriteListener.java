package com.philips.lighting.easyairble.security.communication;

/**
 * Interface to communicate the states and results of a BLE write operation
 */
public interface BleWriteListener {

    /**
     * Callback when auth write operation is successful.
     *
     * @param receivedMessage ake message received in response to the message sent by GATT Write Operation (can be null if notification is not returning anything)
     */
    void onWriteSuccess(byte[] receivedMessage);

    /**
     * Callback when auth write operation returns error.
     *
     * @param error        status code received in response to write operation
     * @param errorMessage error respective message (e.g. on error)
     */
    void onError(int error, String errorMessage);
}
