/*
 * Reports the retransmission count and interval steps decoded from the node's status, or an
 * ErrorType on failure.
 */
package com.belrinor.bluetoothmesh.adk.configuration_control;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;

public interface NodeRetransmissionConfigurationCallback {
    void success(Node node, int retransmissionCount, int retransmissionIntervalSteps);

    void error(Node node, ErrorType errorType);
}
