/*
 * Pairs a GATT service UUID with one of its characteristic UUIDs.
 */
package com.philips.lighting.easyairble.security.communication

data class ServiceCharacteristicUUID(val serviceUUID: String, val characteristicUUID: String)
