/*
 * Declares an empty interface, with no methods.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control.sensor;

public interface SensorGroupPublicationHandler {
}
