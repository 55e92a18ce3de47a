/*
 * Mutable holder of three table sizes with defaults of 32 replay entries, 7 network keys and 8
 * application keys. Each setter stores its value as given, so a caller that wants other sizes must
 * set them before the object is handed over.
 */
package com.belrinor.bluetoothmesh.adk_low;

/**
 * Table sizes the native stack is started with.
 */
public class MemoryConfig {
    private int replaySize = 32;
    private int maxNetKeys = 7;
    private int maxAppKeys = 8;

    public int getReplaySize() {
        return replaySize;
    }

    public void setReplaySize(int replaySize) {
        this.replaySize = replaySize;
    }

    public int getMaxNetKeys() {
        return maxNetKeys;
    }

    public void setMaxNetKeys(int maxNetKeys) {
        this.maxNetKeys = maxNetKeys;
    }

    public int getMaxAppKeys() {
        return maxAppKeys;
    }

    public void setMaxAppKeys(int maxAppKeys) {
        this.maxAppKeys = maxAppKeys;
    }
}
