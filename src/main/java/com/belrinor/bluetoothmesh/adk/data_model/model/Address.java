/*
 * Value object for a mesh address. Two Address objects are equal when their values are equal, so
 * they work as set members, as in the subscriptions in ModelSettings.
 */
package com.belrinor.bluetoothmesh.adk.data_model.model;

/**
 * A mesh address; 0 is the unassigned address.
 */
public class Address {
    private final int value;

    public Address(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Address && ((Address) o).value == value;
    }

    @Override
    public int hashCode() {
        // The value itself serves as the hash, which keeps it consistent with equals.
        return value;
    }
}
