/*
 * Declares a public class in the BLE package that has no fields, constructors or methods of its
 * own.
 */
package com.philips.lighting.easyairble.communication.bluetooth.ble;

public class BluetoothLESecurityDelegator {
}
