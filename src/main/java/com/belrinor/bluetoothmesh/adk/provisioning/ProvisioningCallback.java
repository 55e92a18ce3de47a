/*
 * Reports how provisioning of a connectable device into a subnet ended: success comes with the
 * resulting node, and error comes with its ErrorType.
 */
package com.belrinor.bluetoothmesh.adk.provisioning;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.connectable_device.ConnectableDevice;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;

public interface ProvisioningCallback {
    void success(ConnectableDevice device, Subnet subnet, Node node);

    void error(ConnectableDevice device, Subnet subnet, ErrorType error);
}
