package com.belrinor.bluetoothmesh.adk.internal.functionality_control.base;

import com.belrinor.bluetoothmesh.adk.internal.adapters.sensor.SensorClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlElementSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlGroupSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk_low.SensorCallback;

/**
 * One kind of sensor get: its jobs, the event type of its answer, and the status it makes.
 */
public interface ControlValueGetSensorModelPrivate {
    ControlElementSensorGetJobBase provideElementJob();

    ControlGroupSensorGetJobBase provideGroupJob();

    SensorCallback.SENSOR_EVENT_TYPE getEventType();

    ControlValueGetSensorModelPrivate createStatusFromResponse(SensorClientResponse response);
}
