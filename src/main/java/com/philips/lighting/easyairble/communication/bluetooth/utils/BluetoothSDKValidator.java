package com.philips.lighting.easyairble.communication.bluetooth.utils;

import java.util.List;
import java.util.UUID;

/**
 * Utility class to validate inputs
 */
public final class BluetoothSDKValidator
{

    /**
     * Validates input for null
     *
     * @param o The object to be validated
     */
    public static void validateNotNull(Object o)
    {
        if (o == null)
        {
            throw new IllegalArgumentException(o + "can't be null");
        }
    }

    /**
     * Validates input for null or emtpy
     *
     * @param s The string to be validated
     */
    public static void validateNotEmpty(String s)
    {
        if (s == null || s.length() == 0)
        {
            throw new IllegalArgumentException(String.format("%s can't be %s", s,
                                                             (s == null) ? "null" : "empty"));
        }
    }

    /**
     * Validates Service UUID List.
     *
     * @param services the service UUIDs to be validated
     */
    public static void validateServiceUUIDs(List<UUID> services)
    {
        if (services == null || services.isEmpty())
        {
            throw new IllegalArgumentException("Service UUID list should not be null or empty.");
        }
    }

}
