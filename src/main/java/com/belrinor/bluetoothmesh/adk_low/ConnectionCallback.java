package com.belrinor.bluetoothmesh.adk_low;

import java.util.UUID;

/**
 * What the native stack asks of the platform's GATT bearer, by GATT handle, and the services it
 * runs over.
 */
public interface ConnectionCallback {
    enum CONNECTION_SERVICE {
        PROVISIONING(0x1827, 0x2ADB, 0x2ADC),
        PROXY(0x1828, 0x2ADD, 0x2ADE);

        private final UUID service;
        private final UUID dataIn;
        private final UUID dataOut;

        CONNECTION_SERVICE(int service, int dataIn, int dataOut) {
            this.service = uuid16(service);
            this.dataIn = uuid16(dataIn);
            this.dataOut = uuid16(dataOut);
        }

        /**
         * A 16-bit Bluetooth UUID in the Bluetooth base UUID.
         */
        public static UUID uuid16(int value) {
            return new UUID(0x0000000000001000L | ((long) value << 32), 0x800000805F9B34FBL);
        }

        public UUID getService() {
            return service;
        }

        public UUID getDataIn() {
            return dataIn;
        }

        public UUID getDataOut() {
            return dataOut;
        }
    }

    /**
     * Subscribes to the service's data out; the platform answers with Connection.mesh_connection_opened.
     */
    void mesh_platform_gatt_connect(int handle, CONNECTION_SERVICE service);

    /**
     * Writes a proxy PDU to the data in of the service last connected.
     */
    boolean mesh_platform_gatt_send(int handle, byte[] data);

    void mesh_platform_gatt_close(int handle);

    int mesh_platform_gatt_mtu(int handle);
}
