/*
 * Reports that connecting to a device succeeded, or the ErrorType it failed with.
 */
package com.belrinor.bluetoothmesh.adk.connectable_device;

import com.belrinor.bluetoothmesh.adk.ErrorType;

public interface ConnectionCallback {
    void success(ConnectableDevice device);

    void error(ConnectableDevice device, ErrorType error);
}
