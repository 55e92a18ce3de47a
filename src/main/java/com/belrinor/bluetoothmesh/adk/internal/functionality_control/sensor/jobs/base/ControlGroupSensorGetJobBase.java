package com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base;

/**
 * A sensor get sent to a group.
 */
public abstract class ControlGroupSensorGetJobBase {
}
