/*
 * Public class that adds nothing to SensorCadenceStatusPrivate, which it extends.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control.sensor;

import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.SensorCadenceStatusPrivate;

public class SensorCadenceStatus extends SensorCadenceStatusPrivate {
}
