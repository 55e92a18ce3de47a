/*
 * Mutable holder filled through setters when a sensor message arrives. It holds the receiving
 * model, the source and destination addresses, the application key index, the message flags, the
 * event type, the property identifier and the raw parameters. Only some of the fields have
 * getters.
 */
package com.belrinor.bluetoothmesh.adk.internal.adapters.sensor;

import com.belrinor.bluetoothmesh.adk_low.Model;
import com.belrinor.bluetoothmesh.adk_low.SensorCallback;

/**
 * A sensor message as the stack delivered it.
 */
public class SensorClientResponse {
    private Model model;
    private int src;
    private int dst;
    private int appKeyIndex;
    private int messageFlags;
    private SensorCallback.SENSOR_EVENT_TYPE meshSensorEventType;
    private int propertyId;
    private byte[] data;

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public int getSrc() {
        return src;
    }

    public void setSrc(int src) {
        this.src = src;
    }

    public void setDst(int dst) {
        this.dst = dst;
    }

    public int getAppKeyIndex() {
        return appKeyIndex;
    }

    public void setAppKeyIndex(int appKeyIndex) {
        this.appKeyIndex = appKeyIndex;
    }

    public void setMessageFlags(int messageFlags) {
        this.messageFlags = messageFlags;
    }

    public SensorCallback.SENSOR_EVENT_TYPE getMeshSensorEventType() {
        return meshSensorEventType;
    }

    public void setMeshSensorEventType(SensorCallback.SENSOR_EVENT_TYPE meshSensorEventType) {
        this.meshSensorEventType = meshSensorEventType;
    }

    public void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Stores the given array reference as is.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}
