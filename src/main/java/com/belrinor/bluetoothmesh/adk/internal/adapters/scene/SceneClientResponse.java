package com.belrinor.bluetoothmesh.adk.internal.adapters.scene;

/**
 * A scene status message: its source address and parameters.
 */
public class SceneClientResponse {
    private final int src;
    private final byte[] data;

    public SceneClientResponse(int src, byte[] data) {
        this.src = src;
        this.data = data;
    }

    public int getSrc() {
        return src;
    }

    public byte[] getData() {
        return data;
    }
}
