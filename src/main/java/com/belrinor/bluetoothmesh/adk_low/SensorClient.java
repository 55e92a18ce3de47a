/*
 * Wraps the native sensor client. The callback is kept at construction and reaches the native side
 * only when mesh_sensor_client_init runs, so replies cannot come through it before then. Each get
 * or set method then forwards one request, addressed by a local Model, a server address, an
 * application key index and a property ID. A method returns once the native call returns; a
 * failure is thrown as ApiException.
 */
package com.belrinor.bluetoothmesh.adk_low;

/**
 * Sensor client model of the native stack; answers come through the SensorCallback.
 */
public class SensorClient {
    /**
     * Nothing in this class uses this field except mesh_sensor_client_init, which hands it to the
     * native side.
     */
    private final SensorCallback callback;

    SensorClient(SensorCallback callback) {
        this.callback = callback;
    }

    /**
     * Until this runs, the callback held here has not been given to the native side by this class.
     */
    public void mesh_sensor_client_init() throws ApiException {
        SensorClientNative.mesh_sensor_client_init(callback);
    }

    public void mesh_sensor_client_get(Model model, int server, int appKeyIndex, int propertyId) throws ApiException {
        SensorClientNative.mesh_sensor_client_get(model, server, appKeyIndex, propertyId);
    }

    public void mesh_sensor_client_get_descriptor(Model model, int server, int appKeyIndex, int propertyId) throws ApiException {
        SensorClientNative.mesh_sensor_client_get_descriptor(model, server, appKeyIndex, propertyId);
    }

    public void mesh_sensor_client_get_cadence(Model model, int server, int appKeyIndex, int propertyId) throws ApiException {
        SensorClientNative.mesh_sensor_client_get_cadence(model, server, appKeyIndex, propertyId);
    }

    public void mesh_sensor_client_get_settings(Model model, int server, int appKeyIndex, int propertyId) throws ApiException {
        SensorClientNative.mesh_sensor_client_get_settings(model, server, appKeyIndex, propertyId);
    }

    /**
     * The column bytes are passed as given; this class checks neither their length nor whether
     * they are null.
     */
    public void mesh_sensor_client_get_column(Model model, int server, int appKeyIndex, int propertyId, byte[] column) throws ApiException {
        SensorClientNative.mesh_sensor_client_get_column(model, server, appKeyIndex, propertyId, column);
    }

    /**
     * The columns array goes to the native side unchanged, with no length check here.
     */
    public void mesh_sensor_client_get_series(Model model, int server, int appKeyIndex, int propertyId, byte[] columns) throws ApiException {
        SensorClientNative.mesh_sensor_client_get_series(model, server, appKeyIndex, propertyId, columns);
    }

    public void mesh_sensor_client_get_setting(Model model, int server, int appKeyIndex, int propertyId, int settingId) throws ApiException {
        SensorClientNative.mesh_sensor_client_get_setting(model, server, appKeyIndex, propertyId, settingId);
    }

    /**
     * The flags and the raw cadence bytes are forwarded untouched; this class does not interpret
     * either of them.
     */
    public void mesh_sensor_client_set_cadence(Model model, int server, int appKeyIndex, int flags, int propertyId, byte[] cadence) throws ApiException {
        SensorClientNative.mesh_sensor_client_set_cadence(model, server, appKeyIndex, flags, propertyId, cadence);
    }

    /**
     * The settingId selects the setting within the property, and value carries its raw bytes
     * unchanged.
     */
    public void mesh_sensor_client_set_setting(Model model, int server, int appKeyIndex, int flags, int propertyId, int settingId, byte[] value) throws ApiException {
        SensorClientNative.mesh_sensor_client_set_setting(model, server, appKeyIndex, flags, propertyId, settingId, value);
    }
}
