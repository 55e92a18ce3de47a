/*
 * Links the plain sensor status value to its get jobs and event. The provide methods return a new
 * element or group sensor-get job on each call, and getEventType names the general sensor-status
 * event. createStatusFromResponse hands the response's raw bytes to a new public SensorStatus
 * without decoding them, so reading individual sensor values happens elsewhere.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor;

import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorStatus;
import com.belrinor.bluetoothmesh.adk.internal.adapters.sensor.SensorClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.base.ControlValueGetSensorModelPrivate;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlElementSensorGetJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlGroupSensorGetJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlElementSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlGroupSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk_low.SensorCallback;

public class SensorStatusPrivate implements ControlValueGetSensorModelPrivate {

    /**
     * Holds whatever payload reference setData last received.
     */
    protected byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public ControlElementSensorGetJobBase provideElementJob() {
        return new ControlElementSensorGetJob();
    }

    @Override
    public ControlGroupSensorGetJobBase provideGroupJob() {
        return new ControlGroupSensorGetJob();
    }

    @Override
    public SensorCallback.SENSOR_EVENT_TYPE getEventType() {
        return SensorCallback.SENSOR_EVENT_TYPE.MESH_SENSOR_EVENT_STATUS;
    }

    @Override
    public SensorStatus createStatusFromResponse(SensorClientResponse response) {
        // A fresh status is built for each response; getData is called without a null check, so
        // the response must be present.
        SensorStatus sensorStatus = new SensorStatus();
        sensorStatus.setData(response.getData());
        return sensorStatus;
    }
}
