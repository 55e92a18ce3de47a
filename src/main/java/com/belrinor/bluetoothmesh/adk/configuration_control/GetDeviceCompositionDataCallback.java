/*
 * Delivers a node's composition data and elements once the status has been stored on the node. If
 * the request fails, it delivers the node with an ErrorType instead.
 */
package com.belrinor.bluetoothmesh.adk.configuration_control;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.data_model.dcd.DeviceCompositionData;
import com.belrinor.bluetoothmesh.adk.data_model.element.Element;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;

public interface GetDeviceCompositionDataCallback {
    void success(Node node, DeviceCompositionData deviceCompositionData, Element[] elements);

    void error(Node node, ErrorType errorType);
}
