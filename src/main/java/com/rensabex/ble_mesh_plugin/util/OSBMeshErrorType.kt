package com.rensabex.ble_mesh_plugin.util

import com.belrinor.bluetoothmesh.adk.ErrorType

/**
 * The plugin's errors: the mesh SDK's error types and the plugin's own.
 */
class OSBMeshErrorType(val type: TYPE, val errorCode: Int? = null, val message: String? = null) {

    enum class TYPE {
        UNKNOWN,
        TIMEOUT,
        API_ERROR,
        COULD_NOT_CONNECT_TO_DEVICE,
        COULD_NOT_SUBSCRIBE_TO_CHARACTERISTIC,
        COULD_NOT_READ_SERVICE_DATA,
        DISCONNECTED_FROM_DEVICE,
        PROVISIONING_ALREADY_PENDING,
        MAX_CONNECTIONS_ACTIVE,
        COULD_NOT_PROVISION,
        CANNOT_SAVE_TO_DATABASE,
        PUBLISH_SETTINGS_FAILED,
        SUBSCRIPTION_SETTINGS_FAILED,
        DEVICE_ALREADY_PROVISIONED,
        BINDING_MODEL_FAILED,
        REMOVE_DUMMY_GROUP_FAILED
    }

    companion object {
        /**
         * Keeps the SDK error's type where the plugin has it, else UNKNOWN, with its code and text.
         */
        fun convertMeshErrorToPluginError(error: ErrorType?): OSBMeshErrorType {
            val type = TYPE.values().firstOrNull { it.name == error?.type?.name } ?: TYPE.UNKNOWN
            return OSBMeshErrorType(type, error?.errorCode, error?.message)
        }
    }
}
