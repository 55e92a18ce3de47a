/*
 * Holds the SceneCallback given when created inside this package.
 */
package com.belrinor.bluetoothmesh.adk_low;

public class SceneClient {
    private final SceneCallback callback;

    SceneClient(SceneCallback callback) {
        this.callback = callback;
    }
}
