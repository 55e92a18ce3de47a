/*
 * Groups the enumerations ProvisionerOOBControl uses to state the allowed out-of-band key,
 * authentication, input and output options, and request results.
 */
package com.belrinor.bluetoothmesh.adk.provisioning;

/**
 * Out-of-band options of provisioning.
 */
public class ProvisionerOOB {
    public enum PUBLIC_KEY_ALLOWED {NO}

    public enum AUTH_METHODS_ALLOWED {STATIC_OBB}

    public enum OUTPUT_ACTIONS_ALLOWED {NUMERIC, ALPHA}

    public enum INPUT_ACTIONS_ALLOWED {NUMERIC, ALPHA}

    public enum OUTPUT_ACTIONS {}

    public enum INPUT_ACTIONS {}

    public enum RESULT {SUCCESS}
}
