/*
 * Collects sensor descriptors from a response payload and links the descriptor value to its get
 * jobs and event. parseDescriptorsFrom splits the response bytes into fixed eight-byte records and
 * adds a DescriptorImpl for each one to a set. createStatusFromResponse creates a public
 * SensorDescriptors and has it run that parsing on the response. The provide methods return a new
 * element or group job on each call.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor;

import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorDescriptors;
import com.belrinor.bluetoothmesh.adk.internal.adapters.sensor.SensorClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.data_model.model.DescriptorImpl;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.base.ControlValueGetSensorModelPrivate;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlElementSensorGetDescriptionsJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlGroupSensorGetDescriptionsJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlElementSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlGroupSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk_low.SensorCallback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SensorDescriptorsPrivate implements ControlValueGetSensorModelPrivate {

    /**
     * Length in bytes of one descriptor record in the payload.
     */
    private static final int SIZE_OF_DESCRIPTOR = 8;

    /**
     * Starts empty and is never cleared here, so repeated parse calls on one object accumulate
     * entries; whether equal descriptors merge depends on DescriptorImpl's equals and hashCode.
     */
    protected Set<DescriptorImpl> descriptors = new HashSet<>();

    /**
     * Returns the live set itself, so changes made by the caller are visible in this object.
     */
    public Set<DescriptorImpl> getDescriptorsImpl() {
        return descriptors;
    }

    public void parseDescriptorsFrom(SensorClientResponse response) {

        // Integer division drops a trailing partial record. For example, 20 bytes give 2
        // descriptors from bytes 0–7 and 8–15, and the last 4 bytes are ignored; an empty payload
        // gives none.
        int descriptorsCount = response.getData().length / SIZE_OF_DESCRIPTOR;

        for (int i = 0; i < descriptorsCount; i++) {

            // The end index (i + 1) * 8 stays within the payload because i stays below the count
            // of whole records.
            byte[] descriptorData = Arrays.copyOfRange(response.getData(), i * SIZE_OF_DESCRIPTOR, (i + 1) * SIZE_OF_DESCRIPTOR);

            descriptors.add(new DescriptorImpl(descriptorData));
        }
    }

    @Override
    public ControlElementSensorGetJobBase provideElementJob() {
        return new ControlElementSensorGetDescriptionsJob();
    }

    @Override
    public ControlGroupSensorGetJobBase provideGroupJob() {
        return new ControlGroupSensorGetDescriptionsJob();
    }

    @Override
    public SensorCallback.SENSOR_EVENT_TYPE getEventType() {
        return SensorCallback.SENSOR_EVENT_TYPE.MESH_SENSOR_EVENT_DESCRIPTOR_STATUS;
    }

    @Override
    public SensorDescriptors createStatusFromResponse(SensorClientResponse response) {
        SensorDescriptors sensorDescriptors = new SensorDescriptors();
        sensorDescriptors.parseDescriptorsFrom(response);
        return sensorDescriptors;
    }
}
