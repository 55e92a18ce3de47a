/*
 * Static native functions that SensorClient forwards to with the same argument lists. Only init
 * receives a callback. Every function here returns void and reports failure by throwing
 * ApiException, so there is no result code to check.
 */
package com.belrinor.bluetoothmesh.adk_low;

class SensorClientNative {
    /**
     * Receives the SensorCallback; none of the other functions takes a callback parameter.
     */
    static native void mesh_sensor_client_init(SensorCallback callback) throws ApiException;

    static native void mesh_sensor_client_get(Model model, int server, int appKeyIndex, int propertyId) throws ApiException;

    static native void mesh_sensor_client_get_descriptor(Model model, int server, int appKeyIndex, int propertyId) throws ApiException;

    static native void mesh_sensor_client_get_cadence(Model model, int server, int appKeyIndex, int propertyId) throws ApiException;

    static native void mesh_sensor_client_get_settings(Model model, int server, int appKeyIndex, int propertyId) throws ApiException;

    /**
     * The column and columns byte arrays of the next two functions arrive exactly as SensorClient
     * received them.
     */
    static native void mesh_sensor_client_get_column(Model model, int server, int appKeyIndex, int propertyId, byte[] column) throws ApiException;

    static native void mesh_sensor_client_get_series(Model model, int server, int appKeyIndex, int propertyId, byte[] columns) throws ApiException;

    static native void mesh_sensor_client_get_setting(Model model, int server, int appKeyIndex, int propertyId, int settingId) throws ApiException;

    static native void mesh_sensor_client_set_cadence(Model model, int server, int appKeyIndex, int flags, int propertyId, byte[] cadence) throws ApiException;

    static native void mesh_sensor_client_set_setting(Model model, int server, int appKeyIndex, int flags, int propertyId, int settingId, byte[] value) throws ApiException;
}
