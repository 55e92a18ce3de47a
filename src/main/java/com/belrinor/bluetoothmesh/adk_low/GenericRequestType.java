/*
 * Kinds of generic level set request that a GenericRequest is tagged with.
 */
package com.belrinor.bluetoothmesh.adk_low;

public enum GenericRequestType {
    LEVEL, LEVEL_DELTA, LEVEL_MOVE, LEVEL_HALT
}
