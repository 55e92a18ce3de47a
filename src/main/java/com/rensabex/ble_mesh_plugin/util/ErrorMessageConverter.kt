/*
 * Turns mesh error objects into one user-facing string built from Android string resources. There
 * are two parallel pipelines, one for ErrorType and one for OSBMeshErrorType. In each, a private
 * mapper first turns the error's type enum into resource text, the public method then appends the
 * error's message, and finally it picks a resource template based on which of code and text are
 * present. Nothing is stored between calls, so they can come in any order, but each needs a
 * Context that can resolve the R.string entries.
 */
package com.rensabex.ble_mesh_plugin.util

import android.content.Context
import com.rensabex.ble_mesh_plugin.R
import com.belrinor.bluetoothmesh.adk.ErrorType

class ErrorMessageConverter {
    /**
     * Holds only stateless functions, so callers use ErrorMessageConverter.convert(...) without
     * creating an instance.
     */
    companion object {
        /**
         * Builds one display string from the error's type, code and message. It never returns null
         * because every branch below ends in a getString result. A null
         * type with a null code yields the generic unknown text.
         */
        fun convert(context: Context, errorType: ErrorType): String {

            val errorCode = errorType.errorCode

            // errorContent is null only when the type is null, since the mapper returns text for
            // every non-null type. The message is appended after a colon unless it already
            // contains the code's text: with TIMEOUT, code 5 and message "status 5", only the
            // timeout text is kept; with message "link lost" the result is the timeout text, a
            // colon and "link lost".
            var errorContent = convertErrorType(context, errorType.type)?.let {
                it + (errorType.message?.let {
                    if (it.contains(errorCode.toString())) null else it
                }?.let { ": " + it } ?: "")
            }

            // Picks a resource template by which of code and text are present; the
            // code_and_content template receives the code and the text as format arguments, in
            // that order.
            errorContent =
                when {
                    errorCode != null && errorContent != null -> {
                        context.getString(
                            R.string.error_message_code_and_content,
                            errorCode,
                            errorContent
                        )
                    }
                    // Reached when the type is null but a code exists, so only the code is shown.
                    errorCode != null && errorContent == null -> {
                        context.getString(R.string.error_message_code, errorCode)
                    }
                    errorCode == null && errorContent != null -> {
                        errorContent
                    }
                    else -> {
                        context.getString(R.string.error_message_unknown)
                    }
                }
            return errorContent

        }

        /**
         * Returns null only for a null type, which lets convert tell a missing type apart from
         * UNKNOWN: with a code, UNKNOWN goes through the code_and_content template while a null
         * type goes through the code-only one.
         */
        private fun convertErrorType(context: Context, errorType: ErrorType.TYPE?): String? {
            if(errorType == null) return null

            return when (errorType) {
                ErrorType.TYPE.TIMEOUT -> context.getString(R.string.error_message_timeout)
                ErrorType.TYPE.UNKNOWN -> context.getString(R.string.error_message_unknown)
                ErrorType.TYPE.API_ERROR -> context.getString(R.string.error_message_api_error)
                ErrorType.TYPE.COULD_NOT_CONNECT_TO_DEVICE -> context.getString(R.string.error_message_could_not_connect_to_device)
                ErrorType.TYPE.COULD_NOT_SUBSCRIBE_TO_CHARACTERISTIC -> context.getString(R.string.error_message_could_not_subscribe_to_characteristic)
                ErrorType.TYPE.COULD_NOT_READ_SERVICE_DATA -> context.getString(R.string.error_message_could_not_read_service_data)
                ErrorType.TYPE.DISCONNECTED_FROM_DEVICE -> context.getString(R.string.error_message_disconnected_from_device)
                ErrorType.TYPE.PROVISIONING_ALREADY_PENDING -> context.getString(R.string.error_message_provisioning_already_pending)
                ErrorType.TYPE.MAX_CONNECTIONS_ACTIVE -> context.getString(R.string.error_message_max_connections_active)
                ErrorType.TYPE.COULD_NOT_PROVISION -> context.getString(R.string.error_message_could_not_provision)
                ErrorType.TYPE.CANNOT_SAVE_TO_DATABASE -> context.getString(R.string.error_message_cannot_save_to_database)
                else -> {
                    // Covers any constant not listed above, so a type without its own entry still
                    // yields text rather than null.
                    context.getString(R.string.error_message_unknown)
                }
            }
        }

        /**
         * Runs the same steps as convert on OSBMeshErrorType, which also exposes errorCode, type
         * and message; the two bodies differ only in which mapper they call.
         */
        fun convertOSBErrorMessage(context: Context, errorType: OSBMeshErrorType): String {
            val errorCode = errorType.errorCode

            var errorContent = convertOSBErrorType(context, errorType.type)?.let {
                it + (errorType.message?.let {
                    if (it.contains(errorCode.toString())) null else it
                }?.let { ": " + it } ?: "")
            }

            errorContent =
                when {
                    errorCode != null && errorContent != null -> {
                        context.getString(
                            R.string.error_message_code_and_content,
                            errorCode,
                            errorContent
                        )
                    }
                    errorCode != null && errorContent == null -> {
                        context.getString(R.string.error_message_code, errorCode)
                    }
                    errorCode == null && errorContent != null -> {
                        errorContent
                    }
                    else -> {
                        context.getString(R.string.error_message_unknown)
                    }
                }
            return errorContent

        }

        /**
         * Same mapping as convertErrorType, plus three types (publish settings, subscription
         * settings and already provisioned) that have their own resources.
         */
        private fun convertOSBErrorType(
            context: Context,
            errorType: OSBMeshErrorType.TYPE?
        ): String? {
            if (errorType == null) return null

            return when (errorType) {
                OSBMeshErrorType.TYPE.TIMEOUT -> context.getString(R.string.error_message_timeout)
                OSBMeshErrorType.TYPE.UNKNOWN -> context.getString(R.string.error_message_unknown)
                OSBMeshErrorType.TYPE.API_ERROR -> context.getString(R.string.error_message_api_error)
                OSBMeshErrorType.TYPE.COULD_NOT_CONNECT_TO_DEVICE -> context.getString(R.string.error_message_could_not_connect_to_device)
                OSBMeshErrorType.TYPE.COULD_NOT_SUBSCRIBE_TO_CHARACTERISTIC -> context.getString(R.string.error_message_could_not_subscribe_to_characteristic)
                OSBMeshErrorType.TYPE.COULD_NOT_READ_SERVICE_DATA -> context.getString(R.string.error_message_could_not_read_service_data)
                OSBMeshErrorType.TYPE.DISCONNECTED_FROM_DEVICE -> context.getString(R.string.error_message_disconnected_from_device)
                OSBMeshErrorType.TYPE.PROVISIONING_ALREADY_PENDING -> context.getString(R.string.error_message_provisioning_already_pending)
                OSBMeshErrorType.TYPE.MAX_CONNECTIONS_ACTIVE -> context.getString(R.string.error_message_max_connections_active)
                OSBMeshErrorType.TYPE.COULD_NOT_PROVISION -> context.getString(R.string.error_message_could_not_provision)
                OSBMeshErrorType.TYPE.CANNOT_SAVE_TO_DATABASE -> context.getString(R.string.error_message_cannot_save_to_database)
                OSBMeshErrorType.TYPE.PUBLISH_SETTINGS_FAILED -> context.getString(R.string.error_message_cannot_publish)
                OSBMeshErrorType.TYPE.SUBSCRIPTION_SETTINGS_FAILED -> context.getString(R.string.error_message_cannot_subscribe)
                OSBMeshErrorType.TYPE.DEVICE_ALREADY_PROVISIONED -> context.getString(R.string.error_message_device_already_provisioned)
                else -> {
                    context.getString(R.string.error_message_unknown)
                }
            }
        }
    }
}
