package com.philips.lighting.easyairble.communication.bluetooth.utils;

import java.util.UUID;

/**
 * <p>
 * This class holds all constants required for BLE Connectivity.
 * </p>
 *
 */
public class BLEConnectivityConstants {

    private static boolean enableSecureCommunication = true;
    private static boolean isBlinkWrite = false;
    private static boolean isWriteUtc = false;
    private static boolean isWriteHello = false;

    /**
     * Empty Constructor
     */
    private BLEConnectivityConstants() {
    }

    public static final long STOP_TIME_INTERVAL = 8000;

    /**
     * Service UUID to read Device information
     */
    public static final String SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";

    public static final String DEVICE_KEY = "0123456789ABCDEF0123456789ABCDEF";

    /**
     * AT Label to read Device Name
     */
    public static final String AT_LABEL = "PHL-BLE-Access-Key-Label";
    public static final String DEVICE = "device";

    /**
     * Service UUID for Security
     */
    public static final String SECURITY_SERVICE_UUID = "340826A1-0000-4884-BCA0-8211D8508034";

    /**
     * Characteristic UUID for AKE Write
     */
    public static final String CHARACTERISTIC_UUID_AKE_WRITE = "340826A1-1001-4884-BCA0-8211D8508034";

    public static final String UPC = "UPC ";

    /**
     * Security Protocol Version 0
     */
    public static final String BLE_SECURITY_PROTOCOL_VERSION_ZERO = "0";


    /**
     * Characteristic UUID to write data.
     */
    public static final String CHARACTERISTIC_UUID_WRITE = "9144db21-87b4-11e5-ac6c-2c768ae5fc1a";

    /**
     * Characteristic UUID to read data.
     */
    public static final String CHARACTERISTIC_UUID_READ = "9144db21-87b4-11e5-ac6c-2c768ae5fc1a";

    /**
     * Characteristic UUID for ON/ Off Read
     */
    public static final String CHARACTERISTIC_UUID_ON_OFF_READ = "932C32BD-0002-47A2-835A-A8D455B859DD";

    /**
     * Characteristic UUID for ON/ Off Write
     */
    public static final String CHARACTERISTIC_UUID_ON_OFF_WRITE = "932C32BD-0002-47A2-835A-A8D455B859DD";

    /**
     * Characteristic UUID for DIM Read
     */
    public static final String CHARACTERISTIC_UUID_DIM_READ = "932C32BD-0003-47A2-835A-A8D455B859DD";

    /**
     * Characteristic UUID for DIM Write
     */
    public static final String CHARACTERISTIC_UUID_DIM_WRITE = "932C32BD-0003-47A2-835A-A8D455B859DD";

    /**
     * Characteristic UUID for UTC Write
     */
    public static final String CHARACTERISTIC_UUID_UTC_WRITE = "2a9edd8e-6915-11e6-8b77-86f30ca893d3";


    public static final String CHARACTERISTIC_UUID_HELLO_WORLD_WRITE = "2a9edf50-6915-11e6-8b77-86f30ca893d3";
    /**
     * Short service UUID for Lighting Information
     */
    public static final String LIGHTING_INFORMATION_SERVICE_SHORT_UUID = "0xfe4b";

    public static final String SECURITY_CHARACTERISTIC_UUID = "340826A1-0003-4884-BCA0-8211D8508034";

    /**
     * Characteristic UUID for Blink Write
     */
    public static final String CHARACTERISTIC_UUID_BLINK_WRITE = "931adfa9-87b4-11e5-ac6c-2c768ae5fc1a";

    public static final int BLUETOOTH_SETTINGS_REQUEST_CODE = 0;


    public static final String SERVICE_UUID_SECURE_DEVICE = "2a9ed956-6915-11e6-8b77-86f30ca893d3";

    public static final String CHARACTERISTIC_UUID_SECURE_DEVICE_RND = "2a9ee05e-6915-11e6-8b77-86f30ca893d3";

    /**
     * Generate UUID from given string
     *
     * @param uuid string from which UUID should be generated
     * @return UUID
     */
    public static UUID getUUIDFromString(final String uuid) {
        return UUID.fromString(uuid);
    }


    public static boolean requiredSecureCommunication() {
        return enableSecureCommunication;
    }

    public static boolean isBlinkWrite() {
        return isBlinkWrite;
    }

    public static void setIsBlinkWrite(boolean isBlinkWrite) {
        BLEConnectivityConstants.isBlinkWrite = isBlinkWrite;
    }

    public static boolean isWriteUtc() {
        return isWriteUtc;
    }

    public static void setIsWriteUtc(boolean isWriteUtc) {
        BLEConnectivityConstants.isWriteUtc = isWriteUtc;
    }

    public static boolean isWriteHello() {
        return isWriteHello;
    }

    public static void setIsWriteHello(boolean isWriteHello) {
        BLEConnectivityConstants.isWriteHello = isWriteHello;
    }
}
