/*
 * Immutable holder of one flag, set at construction: whether a sensor message needs
 * acknowledgement.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control.sensor;

public class SensorMessageFlags {
    private final boolean acknowledgeRequired;

    public SensorMessageFlags(boolean acknowledgeRequired) {
        this.acknowledgeRequired = acknowledgeRequired;
    }

    public boolean getAcknowledgeRequired() {
        return acknowledgeRequired;
    }
}
