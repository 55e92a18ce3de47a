package com.philips.lighting.easyairble.security.communication;

/**
 * Interface to communicate the states and results of a GATT Write with a notification reply message operation
 */
public interface BleWriteWithNotificationListener extends BleWriteListener {

    /**
     * Callback when data is received on notification channel
     *
     * @param receivedData data received on notification channel (can be null if notification is not returning anything)
     */
    void onDataReceived(byte[] receivedData);
}
