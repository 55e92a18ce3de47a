package com.philips.lighting.easyairble.communication.bluetooth.utils;

import java.nio.ByteBuffer;

/**
 * This helper allows to convert byte[] to Hex format string
 */
public class StringHelper
{

    /**
     * Converts the Unique id to string.
     *
     * @param uniqueId the value to be converted.
     * @return the returned string.
     */
    public static String uniqueIdToString(final long uniqueId)
    {
        return byteArrayToHexString(ByteBuffer.allocate(8).putLong(uniqueId).array());
    }

    /**
     * Converts the unique id string format.
     * @param uniqueId the value to be converted.
     * @return the returned string format.
     */
    public static String uniqueIdToFormattedString(final String uniqueId)
    {
        return uniqueId.replaceAll("..(?!$)", "$0 ");
    }

    public static String byteArrayToHexString(byte[] data)
    {
        final StringBuilder stringBuilder = new StringBuilder();
        for (byte byteChar : data)
        {
            stringBuilder.append(String.format("%02x", byteChar & 0xFF));
        }
        return stringBuilder.toString().toUpperCase();
    }

}
