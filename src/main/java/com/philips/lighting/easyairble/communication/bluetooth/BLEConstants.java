/*
 * Holds the fixed UUID strings for the lighting, secure-device and security services and
 * characteristics, along with a timeout value and a label. It also keeps process-wide on/off
 * switches behind static getters and setters. Every member is static, so all callers share one
 * copy of the switches.
 */
package com.philips.lighting.easyairble.communication.bluetooth;

public class BLEConstants {
    /**
     * The private constructor stops instances from being made, so the class is used only through
     * its static members.
     */
    private BLEConstants() {

    }

    public static final String SERVICE_UUID = "01234567-89ab-cdef-0123-456789abcdef";
    public static final String CHARACTERISTIC_UUID_ON_OFF_READ = "932C32BD-0002-47A2-835A-A8D455B859DD";
    public static final String CHARACTERISTIC_UUID_DIM_READ = "932C32BD-0003-47A2-835A-A8D455B859DD";

    /**
     * CHARACTERISTIC_UUID_READ and CHARACTERISTIC_UUID_WRITE hold the same UUID. The ON_OFF and
     * DIM read/write pairs also match. A read and a write through either name therefore reach the
     * same characteristic.
     */
    public static final String CHARACTERISTIC_UUID_READ = "9144db21-87b4-11e5-ac6c-2c768ae5fc1a";
    public static final String CHARACTERISTIC_UUID_WRITE = "9144db21-87b4-11e5-ac6c-2c768ae5fc1a";
    public static final String CHARACTERISTIC_UUID_ON_OFF_WRITE = "932C32BD-0002-47A2-835A-A8D455B859DD";
    public static final String CHARACTERISTIC_UUID_DIM_WRITE = "932C32BD-0003-47A2-835A-A8D455B859DD";
    public static final String LIGHTING_INFORMATION_SERVICE_SHORT_UUID = "0xfe4b";
    public static final String CHARACTERISTIC_UUID_BLINK_WRITE = "931adfa9-87b4-11e5-ac6c-2c768ae5fc1a";
    public static final String CHARACTERISTIC_UUID_UTC_WRITE = "2a9edd8e-6915-11e6-8b77-86f30ca893d3";
    public static final String CHARACTERISTIC_UUID_HELLO_WORLD_WRITE = "2a9edf50-6915-11e6-8b77-86f30ca893d3";

    /**
     * These three switches start false. A single setter call changes what the matching getter
     * returns for every later caller in the process.
     */
    private static boolean isBlinkWrite;
    private static boolean isWriteUtc;
    private static boolean isWriteHello;
    /**
     * Only this class can change this private flag, and none of its methods assign it. As a
     * result, requiredSecureCommunication always returns true.
     */
    private static boolean enableSecureCommunication = true;


    public static final String SERVICE_UUID_SECURE_DEVICE = "2a9ed956-6915-11e6-8b77-86f30ca893d3";
    public static final String CHARACTERISTIC_UUID_SECURE_DEVICE_RND = "2a9ee05e-6915-11e6-8b77-86f30ca893d3";

    public static final String DEVICE_KEY = "0123456789ABCDEF0123456789ABCDEF";
    public static final int BLE_DEFAULT_TIMEOUT = 5;
    public static final String SECURITY_SERVICE_UUID = "340826A1-0000-4884-BCA0-8211D8508034";
    public static final String SECURITY_CHARACTERISTIC_UUID = "340826A1-0003-4884-BCA0-8211D8508034";
    public static final String AT_LABEL = "PHL-BLE-Access-Key-Label";


    public static boolean requiredSecureCommunication() {
        return enableSecureCommunication;
    }

    public static boolean isBlinkWrite() {
        return isBlinkWrite;
    }

    public static void setIsBlinkWrite(boolean isBlinkWrite) {
        BLEConstants.isBlinkWrite = isBlinkWrite;
    }

    public static boolean isWriteUtc() {
        return isWriteUtc;
    }

    public static void setIsWriteUtc(boolean isWriteUtc) {
        BLEConstants.isWriteUtc = isWriteUtc;
    }

    public static boolean isWriteHello() {
        return isWriteHello;
    }

    public static void setIsWriteHello(boolean isWriteHello) {
        BLEConstants.isWriteHello = isWriteHello;
    }
}
