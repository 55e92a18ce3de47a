package com.belrinor.bluetoothmesh.adk_low;

/**
 * Storage the platform offers the native stack.
 */
public interface StorageCallback {
}
