/*
 * Keeps only a back-reference to its subnet, set once by the package-private constructor and
 * marked @Exclude.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.subnet;

import com.belrinor.bluetoothmesh.adk.internal.util.Exclude;

/**
 * Security state of a subnet.
 */
public class SubnetSecurityImpl {
    @Exclude
    private final SubnetImpl subnet;

    SubnetSecurityImpl(SubnetImpl subnet) {
        this.subnet = subnet;
    }
}
