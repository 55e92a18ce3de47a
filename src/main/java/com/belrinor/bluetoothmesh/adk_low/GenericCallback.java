/*
 * Callback type that a Generic instance is constructed with, inside this package.
 */
package com.belrinor.bluetoothmesh.adk_low;

public interface GenericCallback {
}
