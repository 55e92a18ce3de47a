/*
 * Turns a sensor settings payload into an array of 16-bit setting property IDs and links the
 * settings-status value to its get jobs and event. parseSettingsStatusFrom reads the response
 * bytes two at a time through Utils.convertUint16ToInt. createStatusFromResponse builds a public
 * SensorSettingsStatus and has it run that parsing. The provide methods return a new element or
 * group job on each call.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor;

import com.belrinor.bluetoothmesh.adk.functionality_control.sensor.SensorSettingsStatus;
import com.belrinor.bluetoothmesh.adk.internal.adapters.sensor.SensorClientResponse;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.base.ControlValueGetSensorModelPrivate;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlElementSensorGetSettingsJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.ControlGroupSensorGetSettingsJob;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlElementSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk.internal.functionality_control.sensor.jobs.base.ControlGroupSensorGetJobBase;
import com.belrinor.bluetoothmesh.adk.internal.util.Utils;
import com.belrinor.bluetoothmesh.adk_low.SensorCallback;

public class SensorSettingsStatusPrivate implements ControlValueGetSensorModelPrivate {

    private static final int SIZE_OF_SENSOR_SETTING = 2;

    /**
     * Null until parseSettingsStatusFrom runs; each parse replaces the array instead of appending
     * to it.
     */
    protected Integer[] sensorSettingsPropertyIDs;

    public void parseSettingsStatusFrom(SensorClientResponse response) {
        byte[] responseData = response.getData();
        // A trailing odd byte is dropped: 5 bytes give 2 IDs read at offsets 0 and 2, and byte 4
        // is ignored. An empty payload gives an empty array.
        int sensorSettingsCount = responseData.length / SIZE_OF_SENSOR_SETTING;
        sensorSettingsPropertyIDs = new Integer[sensorSettingsCount];

        for (int i = 0; i < sensorSettingsCount; i++) {
            // The byte order of each pair is whatever convertUint16ToInt applies at that offset.
            sensorSettingsPropertyIDs[i] = Utils.convertUint16ToInt(responseData, i * SIZE_OF_SENSOR_SETTING);
        }
    }

    @Override
    public ControlElementSensorGetJobBase provideElementJob() {
        return new ControlElementSensorGetSettingsJob();
    }

    @Override
    public ControlGroupSensorGetJobBase provideGroupJob() {
        return new ControlGroupSensorGetSettingsJob();
    }

    @Override
    public SensorCallback.SENSOR_EVENT_TYPE getEventType() {
        return SensorCallback.SENSOR_EVENT_TYPE.MESH_SENSOR_EVENT_SETTINGS_STATUS;
    }

    @Override
    public SensorSettingsStatus createStatusFromResponse(SensorClientResponse response) {
        SensorSettingsStatus sensorSettingsStatus = new SensorSettingsStatus();
        sensorSettingsStatus.parseSettingsStatusFrom(response);
        return sensorSettingsStatus;
    }
}
