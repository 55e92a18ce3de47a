package com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base;

/**
 * A sensor get sent to an element.
 */
public abstract class ControlElementSensorGetJobBase {
}
