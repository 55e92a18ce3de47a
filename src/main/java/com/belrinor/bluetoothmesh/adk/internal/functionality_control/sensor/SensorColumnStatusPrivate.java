/*
 * Links the sensor column status value to its get jobs and event. The provide methods return a new
 * element or group job on each call, and getEventType names the column-status sensor event.
 * createStatusFromResponse wraps the response's bytes in a new public SensorColumnStatus, leaving
 * any decoding of the data to that type.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor;

import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorColumnStatus;
import com.belrinor.bluetoothmesh.adk.internal.adapters.sensor.SensorClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.base.ControlValueGetSensorModelPrivate;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlElementSensorGetColumnStatusJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlGroupSensorGetColumnStatusJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlElementSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlGroupSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk_low.SensorCallback;

public class SensorColumnStatusPrivate implements ControlValueGetSensorModelPrivate {

    /**
     * Holds the payload reference that setData was given.
     */
    protected byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public ControlElementSensorGetJobBase provideElementJob() {
        return new ControlElementSensorGetColumnStatusJob();
    }

    @Override
    public ControlGroupSensorGetJobBase provideGroupJob() {
        return new ControlGroupSensorGetColumnStatusJob();
    }

    @Override
    public SensorCallback.SENSOR_EVENT_TYPE getEventType() {
        return SensorCallback.SENSOR_EVENT_TYPE.MESH_SENSOR_EVENT_COLUMN_STATUS;
    }

    @Override
    public SensorColumnStatus createStatusFromResponse(SensorClientResponse response) {
        // A fresh status is made per response; the response is dereferenced without a check, so it
        // must not be null.
        SensorColumnStatus sensorColumnStatus = new SensorColumnStatus();
        sensorColumnStatus.setData(response.getData());
        return sensorColumnStatus;
    }

}
