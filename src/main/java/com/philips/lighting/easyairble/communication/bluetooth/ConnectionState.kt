package com.philips.lighting.easyairble.communication.bluetooth

/**
 * States used to deliver the latest connection status
 */
enum class ConnectionState {
    /**
     * Indicating BLE connection is in progress
     */
    CONNECTING,

    /**
     * Indicating BLE connectivity has been established
     */
    CONNECTED,

    /**
     * Indicating BLE connection was encrypted
     */
    SECURELY_CONNECTED,

    /**
     * Indicating BLE disconnection is in progress
     */
    DISCONNECTING,

    /**
     * Indicating BLE connection has been disconnected
     */
    DISCONNECTED
}
