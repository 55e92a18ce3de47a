/*
 * Registers a StorageCallback with the native stack through a static native call.
 */
package com.belrinor.bluetoothmesh.adk_low;

class StorageCallbackNative {
    static native void setStorageCallback(StorageCallback callback);
}
