package com.belrinor.bluetoothmesh.adk_low;

/**
 * Message queue the platform offers the native stack.
 */
public interface MessageQueueCallback {
}
