package com.belrinor.bluetoothmesh.adk.provisioning;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDevice;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.element.ElementImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl;
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException;
import com.belrinor.bluetoothmesh.adk_low.ApiException;
import com.belrinor.bluetoothmesh.adk_low.ConnectionCallback.CONNECTION_SERVICE;
import com.belrinor.bluetoothmesh.adk_low.DeviceProvisioner;
import com.belrinor.bluetoothmesh.adk_low.DeviceProvisionerCallback;

import java.util.UUID;

/**
 * Provisioning of a device over its GATT connection into a subnet: the stack runs it on the
 * device's bearer, the OOB control answers for authentication, and the new node goes into the
 * subnet and the database. The callback hears once.
 */
public class ProvisionerConnection implements DeviceProvisionerCallback {
    public static final UUID MESH_UNPROVISIONED_SERVICE = CONNECTION_SERVICE.PROVISIONING.getService();
    public static final UUID MESH_UNPROVISIONED_DATA_OUT = CONNECTION_SERVICE.PROVISIONING.getDataOut();

    private final ConnectableDevice connectableDevice;
    private final SubnetImpl subnet;
    private ProvisionerOOBControl oobControl;
    private DeviceProvisioner deviceProvisioner;
    private ConnectableDevice.ConnectionListener listener;
    private ProvisioningCallback callback;

    public ProvisionerConnection(ConnectableDevice connectableDevice, Subnet subnet) {
        this.connectableDevice = connectableDevice;
        this.subnet = (SubnetImpl) subnet;
    }

    public void setProvisionerOOBControl(ProvisionerOOBControl oobControl) {
        this.oobControl = oobControl;
        oobControl.connection = this;
    }

    /**
     * Connects the device if it is not, then provisions it.
     */
    public void provision(ProvisioningCallback callback) {
        this.callback = callback;
        if (connectableDevice.getUUID() == null) {
            callback.error(connectableDevice, subnet, new ErrorType(ErrorType.TYPE.COULD_NOT_READ_SERVICE_DATA));
            return;
        }
        listener = new ConnectableDevice.ConnectionListener() {
            @Override
            public void onConnected() {
                start();
            }

            @Override
            public void onDisconnected() {
                failed(new ErrorType(ErrorType.TYPE.DISCONNECTED_FROM_DEVICE));
            }

            @Override
            public void onError(ErrorType error) {
                failed(error);
            }
        };
        connectableDevice.addConnectionListener(listener);
        if (connectableDevice.isConnected()) {
            start();
        } else {
            connectableDevice.connect();
        }
    }

    private void start() {
        try {
            deviceProvisioner = BluetoothMeshImpl.getInstance().getMesh().createDeviceProvisioner(this);
            deviceProvisioner.mesh_prov_provision(connectableDevice.getGattHandle(), connectableDevice.getUUID(),
                    subnet.getNetKey().getKeyIndex());
        } catch (ApiException e) {
            failed(new ErrorType(e));
        }
    }

    /**
     * The OOB control's answer to its authRequest.
     */
    void provideAuthData(byte[] authData) {
        try {
            deviceProvisioner.mesh_prov_auth_data(connectableDevice.getGattHandle(), authData);
        } catch (ApiException e) {
            failed(new ErrorType(e));
        }
    }

    @Override
    public void staticOobRequest(int handle, byte[] uuid) {
        if (oobControl != null && oobControl.getAllowedAuthMethods().contains(ProvisionerOOB.AUTH_METHODS_ALLOWED.STATIC_OBB)) {
            oobControl.authRequest(uuid);
        }
    }

    @Override
    public int addressRequest(int handle, byte[] uuid, int elements) {
        return subnet.getNetworkImpl().nextUnicastAddress(elements);
    }

    @Override
    public void provisioned(int handle, byte[] uuid, int address, int elements, byte[] deviceKey) {
        ElementImpl[] nodeElements = new ElementImpl[elements];
        for (int i = 0; i < elements; i++) {
            nodeElements[i] = new ElementImpl(i, address + i);
        }
        NodeImpl node = new NodeImpl(uuid, connectableDevice.getName(), address, deviceKey, nodeElements, null);
        node.getSubnetsImpl().add(subnet);
        subnet.getNodesImpl().add(node);
        try {
            BluetoothMeshImpl.getInstance().saveDatabase();
        } catch (DatabaseException e) {
            failed(new ErrorType(ErrorType.TYPE.CANNOT_SAVE_TO_DATABASE));
            return;
        }
        if (finish()) {
            callback.success(connectableDevice, subnet, node);
        }
    }

    @Override
    public void failed(int handle, byte[] uuid, int reason) {
        failed(new ErrorType(ErrorType.TYPE.COULD_NOT_PROVISION));
    }

    private void failed(ErrorType error) {
        if (finish()) {
            connectableDevice.disconnect();
            callback.error(connectableDevice, subnet, error);
        }
    }

    /**
     * False when the callback has already heard.
     */
    private boolean finish() {
        if (listener == null) {
            return false;
        }
        connectableDevice.removeConnectionListener(listener);
        listener = null;
        if (oobControl != null) {
            oobControl.connection = null;
        }
        return true;
    }
}
