/*
 * Ties the sensor cadence status value to its get machinery. provideElementJob and provideGroupJob
 * each create a new job for a single element or a group destination, and getEventType names the
 * cadence-status sensor event. createStatusFromResponse builds a public SensorCadenceStatus by
 * handing it the response's raw bytes, with no parsing done here.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor;

import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorCadenceStatus;
import com.belrinor.bluetoothmesh.adk.internal.adapters.sensor.SensorClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.base.ControlValueGetSensorModelPrivate;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlElementSensorGetCadenceStatusJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlGroupSensorGetCadenceStatusJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlElementSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlGroupSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk_low.SensorCallback;

public class SensorCadenceStatusPrivate implements ControlValueGetSensorModelPrivate {

    /**
     * Payload reference stored by setData exactly as passed in.
     */
    protected byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public ControlElementSensorGetJobBase provideElementJob() {
        return new ControlElementSensorGetCadenceStatusJob();
    }

    @Override
    public ControlGroupSensorGetJobBase provideGroupJob() {
        return new ControlGroupSensorGetCadenceStatusJob();
    }

    @Override
    public SensorCallback.SENSOR_EVENT_TYPE getEventType() {
        return SensorCallback.SENSOR_EVENT_TYPE.MESH_SENSOR_EVENT_CADENCE_STATUS;
    }

    @Override
    public SensorCadenceStatus createStatusFromResponse(SensorClientResponse response) {
        // A new status object is built for each response; getData is called on the response
        // unconditionally, so the response must not be null.
        SensorCadenceStatus sensorCadenceStatus = new SensorCadenceStatus();
        sensorCadenceStatus.setData(response.getData());
        return sensorCadenceStatus;
    }
}
