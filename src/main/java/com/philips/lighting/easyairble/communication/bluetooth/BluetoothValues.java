package com.philips.lighting.easyairble.communication.bluetooth;

import java.util.UUID;

/**
 * Common constants used with the Bluetooth Modules.
 */
public interface BluetoothValues {

    /**
     * Common UUID to be used for Bluetooth communication
     */
    UUID BLUETOOTH_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Error code for SOF
     */
    String SOF_ERROR = "Packet does not start with start byte";

    /**
     * Error code for invalid number of bytes
     */
    String INVALID_BYTES = "Invalid number of bytes in packet";

    /**
     * Error code for incorrect command
     */
    String INCORRECT_COMMAND = "Command code is not correct";

    // Error codes for Common Modules (100-199)

    /**
     * Bluetooth is not supported on the device.
     */
    int BLUETOOTH_NOT_SUPPORTED = 100;

    /**
     * Bluetooth is turned off state.
     */
    int BLUETOOTH_IS_OFF = 101;

    /**
     * Device Connection failed.
     */
    int DEVICE_CONNECTION_FAILED = 102;

    /**
     * Service Discovery failed.
     */
    int SERVICE_DISCOVERY_FAILED = 103;

    /**
     * Error while writing value to device.
     */
    int DEVICE_WRITE_FAILED = 104;

    /**
     * Error while reading value from device.
     */
    int DEVICE_READ_FAILED = 105;

    /**
     * Device not found.
     */
    int DEVICE_NOT_FOUND = 106;

    /**
     * Service not found.
     */
    int SERVICE_NOT_FOUND = 107;

    /**
     * Characteristic not found.
     */
    int CHARACTERISTIC_NOT_FOUND = 108;

    /**
     * Packet timeout.
     */
    int PACKET_TIME_OUT = 109;

    /**
     * Connection time out.
     */
    int LE_DEVICE_CONNECTION_TIME_OUT = 110;

    /**
     * Error code if API is not supported.
     */
    String API_NOT_SUPPORTED = "API not supported.";

    /**
     * Error if Authentication fails.
     */
    int LE_DEVICE_AUTHENTICATION_FAILED = 111;
}
