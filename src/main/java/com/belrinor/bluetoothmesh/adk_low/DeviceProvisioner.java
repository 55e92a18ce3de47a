package com.belrinor.bluetoothmesh.adk_low;

public class DeviceProvisioner {
    private final DeviceProvisionerCallback callback;

    DeviceProvisioner(DeviceProvisionerCallback callback) {
        this.callback = callback;
    }
}
