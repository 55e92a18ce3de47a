package com.belrinor.bluetoothmesh.adk.provisioning;

import java.util.Set;

/**
 * The app's answers to the out-of-band questions of provisioning.
 */
public abstract class ProvisionerOOBControl {
    /**
     * The provisioning this control answers for.
     */
    ProvisionerConnection connection;

    public abstract ProvisionerOOB.PUBLIC_KEY_ALLOWED isPublicKeyAllowed();

    public abstract Set<ProvisionerOOB.AUTH_METHODS_ALLOWED> getAllowedAuthMethods();

    public abstract Set<ProvisionerOOB.OUTPUT_ACTIONS_ALLOWED> getAllowedOutputActions();

    public abstract Set<ProvisionerOOB.INPUT_ACTIONS_ALLOWED> getAllowedInputActions();

    public abstract int minLengthOfOOBData();

    public abstract int maxLengthOfOOBData();

    public abstract ProvisionerOOB.RESULT oobPublicKeyRequest(byte[] uuid, int algorithm, int publicKeyType);

    public abstract ProvisionerOOB.RESULT outputRequest(byte[] uuid, ProvisionerOOB.OUTPUT_ACTIONS outputActions, int outputSize);

    public abstract ProvisionerOOB.RESULT authRequest(byte[] uuid);

    public abstract void inputOobDisplay(byte[] uuid, ProvisionerOOB.INPUT_ACTIONS inputAction, int inputSize, byte[] data);

    /**
     * The authentication value for the device being provisioned, handed to the stack.
     */
    public void provideAuthData(byte[] uuid, byte[] authData) {
        if (connection != null) {
            connection.provideAuthData(authData);
        }
    }
}
