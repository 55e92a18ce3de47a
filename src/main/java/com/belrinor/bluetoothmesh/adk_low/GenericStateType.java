/*
 * Kinds of generic state that a GenericState is tagged with: level and four property lists.
 */
package com.belrinor.bluetoothmesh.adk_low;

public enum GenericStateType {
    LEVEL, PROPERTY_LIST_USER, PROPERTY_LIST_ADMIN, PROPERTY_LIST_MANUF, PROPERTY_LIST_CLIENT
}
