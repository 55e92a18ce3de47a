/*
 * Result of reading a node's on/off behaviour: the reported state, or why the read failed.
 */
package com.belrinor.bluetoothmesh.adk.configuration_control;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;

public interface CheckNodeBehaviourCallback {
    void success(Node node, boolean enabled);

    void error(Node node, ErrorType errorType);
}
