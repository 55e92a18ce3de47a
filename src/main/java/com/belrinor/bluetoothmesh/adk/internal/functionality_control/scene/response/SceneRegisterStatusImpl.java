/*
 * Parses a Scene Register Status payload once, in the constructor, into a status code and the list
 * of stored scene numbers.
 */
package com.belrinor.bluetoothmesh.adk.internal.functionality_control.scene.response;

import com.belrinor.bluetoothmesh.adk.functionality_control.scene.SceneStatusCode;
import com.belrinor.bluetoothmesh.adk.functionality_control.scene.response.SceneRegisterStatus;
import com.belrinor.bluetoothmesh.adk.internal.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A Scene Register Status: status code, current scene, then the stored scenes, 16 bits each.
 */
public class SceneRegisterStatusImpl implements SceneRegisterStatus {
    private final SceneStatusCode statusCode;
    private final List<Integer> scenes = new ArrayList<>();

    public SceneRegisterStatusImpl(byte[] data) {
        // The status code is the enum constant whose ordinal is the first byte.
        statusCode = SceneStatusCode.values()[data[0]];
        // Bytes 1 and 2 are skipped, and only full pairs are read, so a 7-byte payload yields two
        // scenes, from bytes 3 and 5.
        for (int i = 3; i + 1 < data.length; i += 2) {
            scenes.add(Utils.convertUint16ToInt(data, i));
        }
    }

    @Override
    public SceneStatusCode getStatusCode() {
        return statusCode;
    }

    @Override
    public List<Integer> getScenes() {
        return scenes;
    }
}
