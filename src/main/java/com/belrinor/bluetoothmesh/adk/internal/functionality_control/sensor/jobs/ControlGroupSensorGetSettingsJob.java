package com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs;

import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlGroupSensorGetJobBase;

public class ControlGroupSensorGetSettingsJob extends ControlGroupSensorGetJobBase {
}
