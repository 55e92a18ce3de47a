package com.belrinor.bluetoothmesh.adk.functionality_control.scene;

/**
 * Status codes of scene messages, in the order of their values.
 */
public enum SceneStatusCode {
    SUCCESS,
    SCENE_REGISTER_FULL,
    SCENE_NOT_FOUND
}
