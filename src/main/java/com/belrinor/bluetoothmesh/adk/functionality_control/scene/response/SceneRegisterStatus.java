package com.belrinor.bluetoothmesh.adk.functionality_control.scene.response;

import com.belrinor.bluetoothmesh.adk.functionality_control.scene.SceneStatusCode;

import java.util.List;

public interface SceneRegisterStatus {
    SceneStatusCode getStatusCode();

    /**
     * The scene numbers stored in the node.
     */
    List<Integer> getScenes();
}
