/*
 * Registers a MessageQueueCallback with the native stack through a static native call.
 */
package com.belrinor.bluetoothmesh.adk_low;

class MessageQueueCallbackNative {
    static native void setMessageQueueCallback(MessageQueueCallback callback);
}
