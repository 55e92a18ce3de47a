/*
 * Links the sensor series status value to its get jobs and event. Each provide method returns a
 * new element or group job, and getEventType names the series-status sensor event.
 * createStatusFromResponse passes the response's bytes unchanged into a new public
 * SensorSeriesStatus, leaving the interpretation of the series data to that type.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor;

import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorSeriesStatus;
import com.belrinor.bluetoothmesh.adk.internal.adapters.sensor.SensorClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.base.ControlValueGetSensorModelPrivate;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlElementSensorGetSeriesStatusJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlGroupSensorGetSeriesStatusJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlElementSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlGroupSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk_low.SensorCallback;

public class SensorSeriesStatusPrivate implements ControlValueGetSensorModelPrivate {

    /**
     * Payload reference kept exactly as setData received it.
     */
    protected byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public ControlElementSensorGetJobBase provideElementJob() {
        return new ControlElementSensorGetSeriesStatusJob();
    }

    @Override
    public ControlGroupSensorGetJobBase provideGroupJob() {
        return new ControlGroupSensorGetSeriesStatusJob();
    }

    @Override
    public SensorCallback.SENSOR_EVENT_TYPE getEventType() {
        return SensorCallback.SENSOR_EVENT_TYPE.MESH_SENSOR_EVENT_SERIES_STATUS;
    }

    @Override
    public SensorSeriesStatus createStatusFromResponse(SensorClientResponse response) {

        // The response must be non-null, since its data is read unconditionally and handed over
        // without copying or parsing here.
        SensorSeriesStatus sensorSeriesStatus = new SensorSeriesStatus();
        sensorSeriesStatus.setData(response.getData());
        return sensorSeriesStatus;
    }
}
