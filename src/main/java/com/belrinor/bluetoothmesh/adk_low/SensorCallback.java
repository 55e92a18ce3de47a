/*
 * Sensor results arrive through a single method, in which eventType tells descriptor, status,
 * column, series, cadence, settings and setting status apart. Alongside it come the local model,
 * the addresses, the key index, the flags and the property ID, and data holds that message's
 * bytes.
 */
package com.belrinor.bluetoothmesh.adk_low;

/**
 * Sensor messages the native stack receives.
 */
public interface SensorCallback {
    enum SENSOR_EVENT_TYPE {
        MESH_SENSOR_EVENT_DESCRIPTOR_STATUS,
        MESH_SENSOR_EVENT_STATUS,
        MESH_SENSOR_EVENT_COLUMN_STATUS,
        MESH_SENSOR_EVENT_SERIES_STATUS,
        MESH_SENSOR_EVENT_CADENCE_STATUS,
        MESH_SENSOR_EVENT_SETTINGS_STATUS,
        MESH_SENSOR_EVENT_SETTING_STATUS
    }

    void message(Model model, int src, int dst, int appKeyIndex, int flags, SENSOR_EVENT_TYPE eventType, int propertyId, byte[] data);
}
