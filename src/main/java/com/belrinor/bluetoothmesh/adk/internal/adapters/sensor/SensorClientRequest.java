/*
 * Carries one sensor client request as read-only state: what to send (model, target, key, property
 * identifiers, payload, flags), the event type expected in answer, and the handlers that receive
 * results. A request aimed at a group is marked by groupRequest. Such a request keeps a group
 * publication handler beside the element one, plus the private control-group handler. Fields are
 * reachable only through getters, so their values are fixed by whatever builds the object.
 */
package com.belrinor.bluetoothmesh.adk.internal.adapters.sensor;

import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorElementPublicationHandler;
import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorGroupPublicationHandler;
import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorMessageFlags;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.base.ControlGroupHandlerPrivate;
import com.belrinor.bluetoothmesh.adk_low.Model;
import com.belrinor.bluetoothmesh.adk_low.SensorCallback;

import java.util.List;

/**
 * A sensor message to send, and how its answers are matched and handled.
 */
public class SensorClientRequest {
    private Model model;
    private int serverAddress;
    private List<Integer> sourceAddresses;
    private int appKeyIndex;
    private int propertyId;
    /**
     * In sensor setting messages this identifies one setting of the sensor property given by
     * propertyId.
     */
    private int settingPropertyId;
    private byte[] data;
    private SensorMessageFlags flags;
    /**
     * The kind of sensor event this request expects back, from the same enum that
     * SensorClientResponse reports.
     */
    private SensorCallback.SENSOR_EVENT_TYPE sensorEventType;
    private boolean groupRequest;
    private SensorElementPublicationHandler elementPublicationHandler;
    private SensorGroupPublicationHandler groupPublicationHandler;
    private ControlGroupHandlerPrivate<?> handlerPrivate;

    public Model getModel() {
        return model;
    }

    public int getServerAddress() {
        return serverAddress;
    }

    /**
     * Further addresses whose answers the request takes; may be null.
     */
    public List<Integer> getSourceAddresses() {
        return sourceAddresses;
    }

    public int getAppKeyIndex() {
        return appKeyIndex;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public int getSettingPropertyId() {
        return settingPropertyId;
    }

    public byte[] getData() {
        return data;
    }

    public SensorMessageFlags getFlags() {
        return flags;
    }

    public SensorCallback.SENSOR_EVENT_TYPE getSensorEventType() {
        return sensorEventType;
    }

    public boolean isGroupRequest() {
        return groupRequest;
    }

    public SensorElementPublicationHandler getElementPublicationHandler() {
        return elementPublicationHandler;
    }

    public SensorGroupPublicationHandler getGroupPublicationHandler() {
        return groupPublicationHandler;
    }

    public ControlGroupHandlerPrivate<?> getHandlerPrivate() {
        return handlerPrivate;
    }
}
