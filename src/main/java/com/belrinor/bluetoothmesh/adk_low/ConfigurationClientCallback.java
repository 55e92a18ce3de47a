package com.belrinor.bluetoothmesh.adk_low;

public interface ConfigurationClientCallback {
    /**
     * A configuration status message (opcode, then parameters) from the node at the address.
     */
    void status(int source, byte[] message);
}
