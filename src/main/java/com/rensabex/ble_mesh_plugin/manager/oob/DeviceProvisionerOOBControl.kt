/*
 * Sets a provisioner's out-of-band policy: no OOB public key, static OOB as the only
 * authentication method, alphanumeric and numeric input and output actions, and OOB data bounds of
 * 0 to 8. authRequest is the one callback that acts, passing the authData bytes from the
 * constructor to the inherited provideAuthData. The other request callbacks only log and return
 * SUCCESS, and inputOobDisplay only logs.
 */
package com.rensabex.ble_mesh_plugin.manager.oob

import com.belrinor.bluetoothmesh.adk.provisioning.ProvisionerOOB.AUTH_METHODS_ALLOWED
import com.belrinor.bluetoothmesh.adk.provisioning.ProvisionerOOB.INPUT_ACTIONS
import com.belrinor.bluetoothmesh.adk.provisioning.ProvisionerOOB.INPUT_ACTIONS_ALLOWED
import com.belrinor.bluetoothmesh.adk.provisioning.ProvisionerOOB.OUTPUT_ACTIONS
import com.belrinor.bluetoothmesh.adk.provisioning.ProvisionerOOB.OUTPUT_ACTIONS_ALLOWED
import com.belrinor.bluetoothmesh.adk.provisioning.ProvisionerOOB.PUBLIC_KEY_ALLOWED
import com.belrinor.bluetoothmesh.adk.provisioning.ProvisionerOOB.RESULT
import com.belrinor.bluetoothmesh.adk.provisioning.ProvisionerOOBControl

import java.util.HashSet

import timber.log.Timber

/**
 * authData is stored as given and sent unchanged for every device that asks, whatever its uuid.
 */
class DeviceProvisionerOOBControl(val authData: ByteArray) : ProvisionerOOBControl() {
    val TAG = "ProvisionerOOBControl"

    override fun isPublicKeyAllowed(): PUBLIC_KEY_ALLOWED {
        Timber.d("isPublicKeyAllowed == PUBLIC_KEY_ALLOWED.NO")
        return PUBLIC_KEY_ALLOWED.NO
    }

    override fun getAllowedAuthMethods(): Set<AUTH_METHODS_ALLOWED> {
        Timber.d("getAllowedAuthMethods == AUTH_METHODS_ALLOWED.STATIC_OBB")

        // A new one-element set is built on each call, so a caller changing it affects no later
        // call.
        return HashSet<AUTH_METHODS_ALLOWED>().also {
            it.add(AUTH_METHODS_ALLOWED.STATIC_OBB)
        }
    }

    override fun getAllowedOutputActions(): Set<OUTPUT_ACTIONS_ALLOWED> {

        Timber.d("getAllowedOutputActions")

        val result = HashSet<OUTPUT_ACTIONS_ALLOWED>()
        result.add(OUTPUT_ACTIONS_ALLOWED.ALPHA)
        result.add(OUTPUT_ACTIONS_ALLOWED.NUMERIC)

        return result
    }

    override fun getAllowedInputActions(): Set<INPUT_ACTIONS_ALLOWED> {
        Timber.d("getAllowedInputActions")
        val result = HashSet<INPUT_ACTIONS_ALLOWED>()
        result.add(INPUT_ACTIONS_ALLOWED.ALPHA)
        result.add(INPUT_ACTIONS_ALLOWED.NUMERIC)

        return result
    }

    override fun minLengthOfOOBData(): Int {
        // determines minimum length of the OOB data
        Timber.d("minLengthOfOOBData - 1")
        return 0
    }

    override fun maxLengthOfOOBData(): Int {
        // determines maximum length of the OOB data
        Timber.d("maxLengthOfOOBData - 16")
        // Together with the 0 above, this gives an upper bound of 8 on the OOB data.
        return 8
    }

    override fun oobPublicKeyRequest(
        uuidBytes: ByteArray?,
        alogorithm: Int,
        publicKeyType: Int
    ): RESULT {

        Timber.d("oobPublicKeyRequest")

        // Reports success without using the uuid, alogorithm or key type.
        return RESULT.SUCCESS
    }

    override fun outputRequest(
        uuidBytes: ByteArray?,
        outputActions: OUTPUT_ACTIONS?,
        outputSize: Int
    ): RESULT {

        Timber.d("outputRequest")

        // Success is reported though no output action is carried out here.
        return RESULT.SUCCESS
    }

    override fun authRequest(uuidBytes: ByteArray?): RESULT {
        // answers with the static OOB data given at construction
        Timber.d("authRequest & AuthData length = ${authData.size}")

        // uuidBytes may be null and is passed on unchanged along with the data.
        provideAuthData(uuidBytes, authData)

        return RESULT.SUCCESS
    }

    override fun inputOobDisplay(
        uuidBytes: ByteArray?,
        inputAction: INPUT_ACTIONS?,
        inputSize: Int,
        data: ByteArray?
    ) {
        Timber.d("inputOobDisplay & AuthData = $authData")
    }
}
