/*
 * Stateless static helpers for the BLE layer. They look up GATT services and characteristics by
 * UUID string, reverse the byte order of arrays and hex strings, and convert between ints, longs,
 * shorts, byte arrays and hex text. They also produce random hex short addresses. A few methods
 * chain: the endian-reversal helpers hand off to StringHelper for hex, and the random address
 * methods build on bytesToHex. Only isBluetoothAvailable reaches outside, through the manager held
 * by DependencyInjectorUtils.INSTANCE.
 */
package com.philips.lighting.easyairble.communication.bluetooth.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.philips.lighting.easyairble.log.FileLogger;
import com.philips.lighting.easyairble.security.utils.DependencyInjectorUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleUtil
{

    private static final String TAG = "BleUtil";

    public static boolean isBluetoothAvailable()
    {
        // Nothing is cached here; every call asks the injected manager again.
        return DependencyInjectorUtils.INSTANCE.getBluetoothManager().isBluetoothAvailable();
    }

    /**
     * Verifies existence of characterstic within the given list
     *
     * @param bluetoothGattServices list of {@link BluetoothGattService}
     * @param serviceUUID Service UUID
     * @param characteristicUUID Characterstic UUID
     * @return existence true if characterstic exists else false
     */
    public static boolean isBleCharacteristicExists(List<BluetoothGattService> bluetoothGattServices,
                                                    final String serviceUUID, final String characteristicUUID)
    {
        boolean existence = false;
        // Unlike isBleServiceExists, bad input throws IllegalArgumentException here instead of
        // returning false.
        if (bluetoothGattServices == null || bluetoothGattServices.isEmpty())
        {
            throw new IllegalArgumentException("BluetoothGattService list should not be empty.");
        }
        if (serviceUUID == null || serviceUUID.isEmpty())
        {
            throw new IllegalArgumentException("Service UUID should not be null");
        }
        if (characteristicUUID == null || characteristicUUID.isEmpty())
        {
            throw new IllegalArgumentException("Characteristic UUID should not be null");
        }
        for (BluetoothGattService service : bluetoothGattServices)
        {
            FileLogger.d(TAG, "serviceID :: " + service.getUuid().toString());
            // Services match by case-insensitive string, while characteristics are compared as
            // parsed UUID objects, so upper or lower case works for both.
            if (service.getUuid().toString().equalsIgnoreCase(serviceUUID))
            {
                List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : characteristicList)
                {
                    FileLogger.d(TAG, "CharID :: " + gattCharacteristic.getUuid().toString());

                    // characteristicUUID is parsed again for each characteristic, so a malformed
                    // string throws IllegalArgumentException only once a matching service is
                    // reached.
                    if (gattCharacteristic.getUuid()
                                          .equals(UUID.fromString(characteristicUUID)))
                    {
                        existence = true;
                        FileLogger.d(TAG, "isCharacteristicExists :: " + existence);
                        break;
                    }
                }
            }

            // The inner break leaves only the characteristic loop; this check also ends the
            // service loop. When several services share the UUID, later ones are still searched
            // until a match is found.
            if (existence)
            {
                break;
            }
        }
        return existence;
    }

    public static boolean isBleServiceExists(List<BluetoothGattService> serviceList, String serviceID)
    {
        FileLogger.d(TAG, "Checking existence of service uuid :: " +serviceID);
        // Any null or empty argument gives false rather than an exception.
        if (serviceList == null || serviceList.isEmpty() || serviceID == null || serviceID.isEmpty())
        {
            return false;
        }

        for (BluetoothGattService service : serviceList)
        {
            String uuid = service.getUuid().toString();
            FileLogger.d(TAG, "serviceID :: " +uuid);
            if (uuid.equalsIgnoreCase(serviceID))
            {
                FileLogger.d(TAG, "service uuid is present.");
                return true;
            }
        }
        FileLogger.d(TAG, "service uuid is not present.");
        return false;
    }

    public static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, String serviceId,
                                                                String characteristicId)
    {
        // Gives null when the service is absent; a malformed UUID string makes UUID.fromString
        // throw IllegalArgumentException.
        BluetoothGattService bluetoothGattService = gatt.getService(UUID.fromString(serviceId));
        if (bluetoothGattService != null)
        {
            return bluetoothGattService.getCharacteristic(UUID.fromString(characteristicId));
        }
        return null;
    }

    public static String littleToBigEndianByteArrayToHexString(byte[] bytes)
    {

        // Null or empty input gives null, not an empty string.
        if (bytes == null || bytes.length <= 0)
        {
            return null;
        }

        byte[] newData = new byte[bytes.length];
        int newOffset = 0;

        // Reverses the whole array, so {0x01, 0x0A} becomes {0x0A, 0x01}, which StringHelper
        // renders as uppercase "0A01".
        for (int oldOffset = bytes.length - 1; oldOffset >= 0; oldOffset--)
        {
            newData[newOffset] = bytes[oldOffset];
            newOffset++;
        }

        return StringHelper.byteArrayToHexString(newData);
    }

    public static byte[] littleToBigEndianByteArray(byte[] bytes)
    {
        // Same reversal as above without the hex step; a new array is returned and the input is
        // left unchanged.
        if (bytes == null || bytes.length <= 0)
        {
            return null;
        }

        byte[] newData = new byte[bytes.length];
        int newOffset = 0;

        for (int oldOffset = bytes.length - 1; oldOffset >= 0; oldOffset--)
        {
            newData[newOffset] = bytes[oldOffset];
            newOffset++;
        }

        return newData;
    }

    public static byte[] convertIntToByteArray(int src, ByteOrder order, int byteSize)
    {
        // The int fills four bytes in the given order; fewer bytes keep its low-order ones, more
        // bytes extend it with its sign.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(order);
        // putLong widens the int with sign extension, so -1 fills all eight bytes with 0xFF.
        buffer.putLong(src);
        byte[] bytes = buffer.array();
        // Take src 0x01020304 and byteSize 2: the big-endian buffer 00 00 00 00 01 02 03 04 keeps
        // its last two bytes, 03 04. The little-endian buffer 04 03 02 01 00 00 00 00 keeps its
        // first two, 04 03. Above 8, big-endian gets a negative start and throws, while
        // little-endian pads with zeros.
        return order == ByteOrder.LITTLE_ENDIAN ? Arrays.copyOf(bytes, byteSize) : Arrays.copyOfRange(bytes, 8 - byteSize, 8);
    }

    public static int convertByteArrayToInt(byte[] data, ByteOrder order)
    {
        // Reads only the first four bytes; fewer than four throws BufferUnderflowException, and
        // any extra bytes are ignored.
        return ByteBuffer.wrap(data).order(order).getInt();
    }

    public static long convertByteArrayToLong(byte[] data, ByteOrder order)
    {
        // Same rule as above, with eight bytes.
        return ByteBuffer.wrap(data).order(order).getLong();
    }

    public static int convertByeArrayToIntWithCharsetConversion(byte[] data, String charsetName) throws UnsupportedEncodingException
    {
        // Parses the bytes as decimal text, so ASCII bytes '4','2' give 42; non-numeric text
        // throws NumberFormatException.
        return Integer.parseInt(new String(data, charsetName));
    }

    public static String littleToBigEndianHexString(String uniqueIdStr)
    {

        // Null, empty or odd-length input is returned as it is.
        if (uniqueIdStr != null && !uniqueIdStr.isEmpty() && uniqueIdStr.length() % 2 == 0)
        {
            StringBuffer sb = new StringBuffer(uniqueIdStr.length());

            // Walks from the end two characters at a time, keeping each pair in order, so "A1B2C3"
            // gives "C3B2A1".
            for (int oldOffset = uniqueIdStr.length() - 1; oldOffset >= 0; oldOffset -= 2)
            {
                sb.append(uniqueIdStr.charAt(oldOffset - 1)).append(uniqueIdStr.charAt(oldOffset));
            }

            uniqueIdStr = new String(sb);
        }

        return uniqueIdStr;
    }

    public static short convertByteArrayToShort(byte[] byteArray)
    {
        // ByteBuffer defaults to big-endian, so {0x01, 0x02} gives 0x0102 = 258; only the first
        // two bytes are read.
        return ByteBuffer.wrap(byteArray).getShort();
    }

    public static String bytesToHex(byte[] bytes)
    {
        if (null == bytes)
        {
            // Null gives an empty string here, whereas printHexBinary throws on null.
            return "";
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking with 0xFF turns a negative byte such as -1 into 255 before it is split into
            // high and low nibbles, giving "FF".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String generateUniqueRandomShortAddress(int length, List<String> bleAddressList)
    {
        String bleAddress;
        // Draws again until the hex string is absent from the list. The check is exact and
        // bytesToHex gives uppercase, so lowercase entries never count as taken.
        do
        {
            bleAddress = generateRandomShortAddressString(length);
        }
        while (bleAddressList.contains(bleAddress));
        return bleAddress;
    }

    public static String generateRandomShortAddressString(int length)
    {
        // The result has 2 × length uppercase hex characters.
        return bytesToHex(generateRandomShortAddress(length));
    }

    public static byte[] generateRandomShortAddress(int length)
    {
        byte[] bytes = new byte[length];
        // A new SecureRandom is created on each call and fills all length bytes.
        new SecureRandom().nextBytes(bytes);

        return bytes;
    }

    public static String printHexBinary(byte[] data)
    {
        // Lowercase counterpart of bytesToHex; null input throws NullPointerException instead of
        // giving "".
        char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[data.length * 2];
        int v;
        for (int j = 0; j < data.length; j++)
        {
            v = data[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] getByteArrayFromByteList(List<Byte> byteList)
    {
        byte[] byteData = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++)
        {
            // Unboxing a null element throws NullPointerException.
            byteData[i] = byteList.get(i).byteValue();
        }
        return byteData;
    }

    public static List<Byte> getByteListFromByteArray(byte[] byteArray)
    {
        List<Byte> byteList = new ArrayList<Byte>();
        for (byte b : byteArray)
        {
            byteList.add(b);
        }
        return byteList;
    }

    public static byte[] getSliceOfArray(byte[] data, final int start, final int end)
    {
        // end is inclusive, so start 2 and end 5 copy data[2] through data[5], four bytes. end =
        // start - 1 gives an empty array, and indices past data's length throw
        // ArrayIndexOutOfBoundsException.
        int length = (end - start) + 1;
        byte[] cipherWithoutHeader = new byte[length];
        for (int i = 0; i < length; i++)
        {
            cipherWithoutHeader[i] = data[i + start];
        }
        return cipherWithoutHeader;
    }
}
