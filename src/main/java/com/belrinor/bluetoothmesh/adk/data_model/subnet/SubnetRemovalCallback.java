/*
 * Receives the outcome of a subnet removal: success, or a result plus an error.
 */
package com.belrinor.bluetoothmesh.adk.data_model.subnet;

import com.belrinor.bluetoothmesh.adk.ErrorType;

public interface SubnetRemovalCallback {
    void success(Subnet subnet);

    void error(Subnet subnet, SubnetRemovalResult result, ErrorType error);
}
