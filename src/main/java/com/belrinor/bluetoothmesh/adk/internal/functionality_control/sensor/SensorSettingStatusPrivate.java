/*
 * Links the single sensor setting status value to its get jobs and event. The provide methods
 * create a new element or group setting-get job on each call, and getEventType names the
 * setting-status sensor event. createStatusFromResponse builds a public SensorSettingStatus and
 * gives it the response's raw bytes without decoding them.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor;

import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorSettingStatus;
import com.belrinor.bluetoothmesh.adk.internal.adapters.sensor.SensorClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.base.ControlValueGetSensorModelPrivate;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlElementSensorGetSettingJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlGroupSensorGetSettingJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlElementSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlGroupSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk_low.SensorCallback;

public class SensorSettingStatusPrivate implements ControlValueGetSensorModelPrivate {

    /**
     * Payload reference stored by setData as passed in.
     */
    protected byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public ControlElementSensorGetJobBase provideElementJob() {
        return new ControlElementSensorGetSettingJob();
    }

    @Override
    public ControlGroupSensorGetJobBase provideGroupJob() {
        return new ControlGroupSensorGetSettingJob();
    }

    @Override
    public SensorCallback.SENSOR_EVENT_TYPE getEventType() {
        return SensorCallback.SENSOR_EVENT_TYPE.MESH_SENSOR_EVENT_SETTING_STATUS;
    }

    @Override
    public SensorSettingStatus createStatusFromResponse(SensorClientResponse response) {
        // One new status per response; the response is dereferenced unconditionally, so null is
        // not accepted.
        SensorSettingStatus sensorSettingStatus = new SensorSettingStatus();
        sensorSettingStatus.setData(response.getData());
        return sensorSettingStatus;
    }
}
