package com.belrinor.bluetoothmesh.adk_low;

/**
 * Wrapper for provisioning data and memory configuration.
 */
public class ProvisionerConfig {
    /**
     * Read by Mesh when the DCD is built; setting it to null makes that read throw
     * NullPointerException.
     */
    private MemoryConfig memoryConfig = new MemoryConfig();
    /**
     * These defaults are used as-is unless a setter replaces them before Mesh.init_mesh.
     */
    private int flags = -90;
    private byte[] pUuid = new byte[16];
    private int oobLocation = 0x01;
    private int oobPublicKey;
    private int oobAuthMethods;
    private int oobAuthOutputActions;
    private int oobAuthOutputSize = 76;
    private int oobAuthInputActions = 97;
    private int oobAuthInputSize = 60;

    /**
     * Returns the live object, so changes made through it are seen by later reads.
     */
    public MemoryConfig getMemoryConfig() {
        return memoryConfig;
    }

    public void setMemoryConfig(MemoryConfig memoryConfig) {
        this.memoryConfig = memoryConfig;
    }

    /**
     * Parameter for building provisioning capabilities
     * Flags to indicate provisioning and security capabilities:
     * bit 0:  OOB_PUBLIC_KEY
     * bit 1:  OOB_AUTH
     * bit 2:  INPUT_OOB_AUTHENTICATION
     * bit 3:  OUTPUT_OOB_AUTHENTICATION
     * bit 4:  STATIC OOB INFORMATION
     * bit 5:  ENABLE_PROV_LINK_OPEN_GENERIC
     * bit 6:  ENABLE_PROV_LINK_OPEN_GATT
     * bit 7:  DISABLE_ADVERTISE_AFTER_PROVISIONING
     */
    public int getFlags() {
        return flags;
    }

    /**
     * No range check; every setter in this class stores its value exactly as given.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Parameter for building provisioning capabilities
     * Device UUID which is used in advertising and identifies the device.
     * Most significant byte is first (big-endian).
     */
    public byte[] getpUuid() {
        return pUuid;
    }

    /**
     * Stores the caller's array without copying or checking its length, though the default holds
     * 16 bytes; later edits to that array show through getpUuid.
     */
    public void setpUuid(byte[] pUuid) {
        this.pUuid = pUuid;
    }

    /**
     * Parameter for building provisioning capabilities
     * If device supports OOB location
     * 0 - not supported
     * 1 - OOB_LOCATION_LIST
     */
    public int getOobLocation() {
        return oobLocation;
    }

    public void setOobLocation(int oobLocation) {
        this.oobLocation = oobLocation;
    }

    /**
     * Parameter for building provisioning capabilities
     * If OOB_PUBLIC_KEY bit in flags is set then this parameter specifies storage location of
     * public key
     */
    public int getOobPublicKey() {
        return oobPublicKey;
    }

    public void setOobPublicKey(int oobPublicKey) {
        this.oobPublicKey = oobPublicKey;
    }

    /**
     * Parameter for building provisioning capabilities
     * If OOB_AUTH is set in flags then this parameter sets authentication algorithm
     */
    public int getOobAuthMethods() {
        return oobAuthMethods;
    }

    public void setOobAuthMethods(int oobAuthMethods) {
        this.oobAuthMethods = oobAuthMethods;
    }

    /**
     * Parameter for building provisioning capabilities
     * If OOB output acts is OOB id enabled the this parameter sets what actions are available for output
     */
    public int getOobAuthOutputActions() {
        return oobAuthOutputActions;
    }

    public void setOobAuthOutputActions(int oobAuthOutputActions) {
        this.oobAuthOutputActions = oobAuthOutputActions;
    }

    /**
     * Parameter for building provisioning capabilities
     * If OOB output acts is OOB id enabled the this parameter max size of OOB BLOB.
     * If actions is output string then max size of those string.
     */
    public int getOobAuthOutputSize() {
        return oobAuthOutputSize;
    }

    public void setOobAuthOutputSize(int oobAuthOutputSize) {
        this.oobAuthOutputSize = oobAuthOutputSize;
    }

    /**
     * Parameter for building provisioning capabilities
     * If OOB input acts is OOB id enabled the this parameter sets available actions for input
     */
    public int getOobAuthInputActions() {
        return oobAuthInputActions;
    }

    public void setOobAuthInputActions(int oobAuthInputActions) {
        this.oobAuthInputActions = oobAuthInputActions;
    }

    /**
     * Parameter for building provisioning capabilities
     * If OOB input acts is OOB id enabled the this parameter sets max size for OOB BLOB.
     * If actions is output string then max size of those string.
     */
    public int getOobAuthInputSize() {
        return oobAuthInputSize;
    }

    public void setOobAuthInputSize(int oobAuthInputSize) {
        this.oobAuthInputSize = oobAuthInputSize;
    }
}
