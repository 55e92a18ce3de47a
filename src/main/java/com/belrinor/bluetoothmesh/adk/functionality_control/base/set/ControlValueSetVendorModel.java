package com.belrinor.bluetoothmesh.adk.functionality_control.base.set;

import com.belrinor.bluetoothmesh.adk.configuration.LocalVendorModel;

/**
 * A vendor message: the local model that sends it, its bytes and how it is sent.
 */
public interface ControlValueSetVendorModel {
    LocalVendorModel getLocalVendorModel();

    byte[] getData();

    FLAGS getFlags();

    enum FLAGS {
        TTL0
    }
}
