/*
 * Declares an empty class, with no fields or methods.
 */
package com.belrinor.bluetoothmesh.adk.functionality_control.scene.request;

public class SceneRegisterGet {
}
