package com.philips.lighting.easyairble.communication.bluetooth;

import com.philips.lighting.easyairble.communication.bluetooth.utils.BleUtil;
import com.philips.lighting.easyairble.communication.bluetooth.utils.BluetoothSDKValidator;
import com.philips.lighting.easyairble.communication.bluetooth.utils.StringHelper;
import com.philips.lighting.easyairble.log.FileLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ScanHelper {

    private static final String TAG = "ScanHelper";

    /**
     * Bus ID for UPC light devices.
     */
    private static final String BUSINESS_ID_LUMINAIRE_DEVICE_TYPE = "0x01";

    /**
     * Device ID for UPC light devices.
     */
    private static final String DEVICE_ID_UPC_LUMINAIRE_DEVICE_TYPE = "0x00";

    /**
     * Bus ID for Hue lights devices.
     */
    private static final String BUSINESS_ID_HUE_LIGHT_DEVICE_TYPE = "0x00";

    /**
     * Device ID for Hue lights devices.
     */
    private static final String DEVICE_ID_HUE_LIGHT_DEVICE_TYPE = "0x00";

    /**
     * Bus ID for Home Luminaire devices.
     */
    private static final String BUSINESS_ID_HOME_LUMINAIRE_DEVICE_TYPE = "0x00";
    /**
     * Device ID for Home Luminaire devices.
     */
    private static final String DEVICE_ID_HOME_LUMINAIRE_DEVICE_TYPE = "0x01";

    /**
     * Bus ID for SNO devices.
     */
    private static final String BUSINESS_ID_SNO_DEVICE_TYPE = "0x00";

    /**
     * Device ID for SNO devices.
     */
    private static final String DEVICE_ID_SNO_DEVICE_TYPE = "0x30";

    /**
     * Index where the diagnostics data in Manufacturer Specific Data ends
     */
    private static final int END_OF_DIAGNOSTICS = 29;

    /**
     * Value of the 2 health bytes that indicates normal device operation.
     */
    private static final int DEVICE_HEALTH_OK = 0xFFFF;

    /**
     * Bit at index 0 and index 1 out of 1 byte indicates normal operation.
     */
    private static final byte DEVICE_STATE_OK_MASK = 0x03;

    /**
     * Manufacturer Specific Data AD Type
     */
    private static final String AD_TYPE_MANUFACTURER_SPECIFIC_DATA = "0xFF";

    /**
     * Device Name Specific Data AD Type
     */
    private static final String AD_TYPE_DEVICE_NAME_DATA = "0x16";

    /**
     * Index where Manufacturer Specific Data has UUID in 16 bytes
     */
    private static final int START_OF_UUID = 2;
    private static final int END_OF_UUID = 18;

    /**
     * Index where Manufacturer Specific Data has Signature in 8 bytes after UUID
     * */
    private static final int START_OF_SIGNATURE = 18;
    private static final int END_OF_SIGNATURE = 26;

    /**
     * Index where Manufacturer Specific Data has diagnostics data in 3 bytes after Signature
     */
    private static final int START_OF_DIAGNOSTICS = 26;

    /**
     * Index in Device Name Specific Data where the device name starts
     */
    private static final int START_OF_DEVICE_NAME = 6;

    /**
     * Variable will have the device name's last index
     */
    private static int endOfDeviceName = 11;

    /**
     * SNO device type
     */
    public static final String SNO_DEVICE_TYPE = "BLE SNO device";

    /**
     * Hue device type
     */
    private static final String HUE_LIGHT_DEVICE_TYPE = "Hue Light";

    /**
     * Home Luminaire device type
     */
    private static final String HOME_LUMINAIRE_DEVICE_TYPE = "Home Luminaire";

    /**
     * UPC Luminaire device type
     */
    private static final String UPC_LUMINAIRE_DEVICE_TYPE = "UPC Luminaire";

    private static final ConcurrentHashMap<String, String[]> deviceTypeMapping = new ConcurrentHashMap<>();

    static {
        // Hue lists the device ID first, unlike the other entries. Both Hue values are "0x00", so
        // the order does not change the match.
        deviceTypeMapping.put(HUE_LIGHT_DEVICE_TYPE,
                new String[]{DEVICE_ID_HUE_LIGHT_DEVICE_TYPE,
                        BUSINESS_ID_HUE_LIGHT_DEVICE_TYPE});

        deviceTypeMapping.put(HOME_LUMINAIRE_DEVICE_TYPE,
                new String[]{BUSINESS_ID_HOME_LUMINAIRE_DEVICE_TYPE,
                        DEVICE_ID_HOME_LUMINAIRE_DEVICE_TYPE});

        deviceTypeMapping.put(UPC_LUMINAIRE_DEVICE_TYPE,
                new String[]{BUSINESS_ID_LUMINAIRE_DEVICE_TYPE,
                        DEVICE_ID_UPC_LUMINAIRE_DEVICE_TYPE});

        deviceTypeMapping.put(SNO_DEVICE_TYPE,
                new String[]{BUSINESS_ID_SNO_DEVICE_TYPE,
                        DEVICE_ID_SNO_DEVICE_TYPE});
    }

    /**
     * Prevents instantiation of this helper class
     */
    private ScanHelper() {
    }

    static ConcurrentHashMap getDeviceTypeMapping() {
        return deviceTypeMapping;
    }

    /**
     * This method will match the scanned access point devices to the type of device requested.
     *
     * @param accessPoints The access points devices were scanned.
     * @param deviceType   The type of device to match, e.g. {@link #SNO_DEVICE_TYPE}.
     * @return a filtered list of {@link AccessPoint} that matches the device type asked.
     */
    public static List<AccessPoint> match(final List<AccessPoint> accessPoints, final String deviceType) {
        BluetoothSDKValidator.validateNotNull(accessPoints);

        BluetoothSDKValidator.validateNotEmpty(deviceType);

        List<AccessPoint> filteredList = new ArrayList<>();

        List<ScanHelper.AdvertisementPacket> advertisementPackets;

        boolean ok;

        for (AccessPoint accessPoint : accessPoints) {

            if (accessPoint == null) {
                continue;
            }

            advertisementPackets = parseScanRecord(accessPoint.getScanRecord());

            if (advertisementPackets == null) {
                continue;
            }

            // Packets are picked by position, not by AD type: the third structure in the record is
            // the one checked.
            if (2 < advertisementPackets.size()) {

                ok = isDeviceTypeFound(advertisementPackets.get(2).getData(), deviceType);

                if (ok) {
                    filteredList.add(accessPoint);
                }
            }
        }

        return filteredList;
    }

    private static boolean isDeviceTypeFound(final byte[] data, final String type) {

        // The cast is needed because getDeviceTypeMapping returns a raw map. An unknown type gives
        // null and never matches.
        final String[] expectedBytes = (String[]) getDeviceTypeMapping().get(type);

        if (expectedBytes == null || data == null || data.length < 4) {
            return false;
        }

        // data[2] and data[3] are signed bytes, so only expected values up to 0x7F can ever match.
        // All mapped values are 0x30 or less.
        return Integer.decode(expectedBytes[0]) == data[2]
                && Integer.decode(expectedBytes[1]) == data[3];
    }

    /**
     * Splits a raw record into AD structures in the order received. Returns null for a corrupted
     * record and an empty list for a record that starts with a zero length.
     */
    static List<AdvertisementPacket> parseScanRecord(final byte[] scanRecord) {
        final List<AdvertisementPacket> advertisedAdList = new ArrayList<>();

        // scanRecord must not be null. A null record fails here, before the corruption checks.
        final int size = scanRecord.length;

        int length;

        int type;

        byte[] writableAdData;

        int i = 0;

        while (i < size) {
            // The length byte counts the type byte plus the data. Bytes are signed, so a length
            // above 127 reads as negative and the whole record is rejected below.
            length = scanRecord[i++];

            // A zero length marks the padding after the last AD structure, so parsing stops and
            // the packets read so far are kept.
            if (length == 0) {
                break;
            }

            if (length < 0 || i >= size) {
                FileLogger.e(TAG, "Ignoring corrupted scan record..");
                return null;
            }

            type = scanRecord[i];

            // A zero type also ends parsing, with the packets read so far.
            if (type == 0) {
                break;
            }

            try {
                // ++i runs before i + length - 1 is read, so the copy is the length - 1 bytes
                // after the type byte. If the record ends early, copyOfRange pads the rest with
                // zeros. The exception only fires if the end falls before the start.
                writableAdData = Arrays.copyOfRange(scanRecord, ++i, i + length - 1);
            } catch (IllegalArgumentException iae) {
                FileLogger.e(TAG, "Ignoring corrupted scan record..");
                return null;
            }

            advertisedAdList.add(new AdvertisementPacket(length, type, writableAdData));

            // i points at the first data byte, so adding length - 1 lands on the next length byte.
            // For length 5, the data is 4 bytes and i moves 4 bytes past its start.
            i += length - 1;
        }

        return advertisedAdList;
    }

    private static AdvertisementPacket getADBasedOnType(byte[] scanRecord, int adType) {
        AdvertisementPacket advertisedADPacket = null;

        List<AdvertisementPacket> scanRecordPackets = parseScanRecord(scanRecord);

        if (scanRecordPackets == null) {
            return null;
        }

        for (AdvertisementPacket scanRecordPacket : scanRecordPackets) {
            // Returns the first packet of that type. Later ones are ignored.
            if (scanRecordPacket.getType() == adType) {
                advertisedADPacket = scanRecordPacket;
                break;
            }
        }

        return advertisedADPacket;
    }

    public static ScanData getScanData(AccessPoint accessPoint) {
        ScanData scanData = null;

        if (accessPoint != null) {
            // The record is parsed once per lookup. A corrupted record gives null for both lookups
            // and so a null result.
            AdvertisementPacket bleAdsPacket = getADBasedOnType(accessPoint.getScanRecord(),
                    getHexToByteValue(AD_TYPE_MANUFACTURER_SPECIFIC_DATA));

            AdvertisementPacket deviceNamePacket = getADBasedOnType(accessPoint.getScanRecord(),
                    getHexToByteValue(AD_TYPE_DEVICE_NAME_DATA));

            if (bleAdsPacket != null && deviceNamePacket != null) {
                final String deviceUUID = getRequiredData(bleAdsPacket, START_OF_UUID, END_OF_UUID);
                final String deviceSignature = getRequiredData(bleAdsPacket, START_OF_SIGNATURE,
                        END_OF_SIGNATURE);
                String deviceDiagnostics = getRequiredDataStringForDiagnostics(bleAdsPacket,
                        START_OF_DIAGNOSTICS, END_OF_DIAGNOSTICS);
                // Shared static state, overwritten on every call. The name always runs from
                // START_OF_DEVICE_NAME to the end of this packet's data.
                endOfDeviceName = deviceNamePacket.getData().length;
                String deviceName = getRequiredDataString(deviceNamePacket, START_OF_DEVICE_NAME,
                        endOfDeviceName);

                // Diagnostics and name may be missing, but a result is only built when both UUID
                // and signature were read.
                if (null != deviceUUID && null != deviceSignature) {
                    scanData = new ScanData(deviceUUID, deviceSignature,
                            deviceDiagnostics == null ? "" : deviceDiagnostics,
                            deviceName == null ? "" : deviceName);
                }
            }
        }

        return scanData;
    }

    private static byte getHexToByteValue(String adTypeValue) {
        // Takes the two hex digits after "0x". "0xFF" parses to 255 and casts to (byte) -1, which
        // equals the type parsed from the record for that byte. "0x16" gives 22.
        return (byte) (Integer.parseInt(adTypeValue.substring(2, 4), 16));
    }

    private static String getRequiredData(AdvertisementPacket bleAdsPacket, final int start,
                                          final int end) {
        // The start check keeps copyOfRange from throwing, but data shorter than end is
        // zero-padded. UUID is bytes 2..17 (16 bytes), signature is bytes 18..25 (8 bytes).
        if (bleAdsPacket.getLength() > 1 && bleAdsPacket.getData().length >= start) {
            final byte[] dataPart =
                    Arrays.copyOfRange(bleAdsPacket.getData(), start, end);

            return BleUtil.littleToBigEndianByteArrayToHexString(dataPart);
        }
        return null;
    }

    private static String getRequiredDataStringForDiagnostics(AdvertisementPacket bleAdsPacket,
                                                              final int start,
                                                              final int end) {
        if (bleAdsPacket.getLength() > 1 && bleAdsPacket.getData().length >= start) {
            final byte[] dataPart =
                    Arrays.copyOfRange(bleAdsPacket.getData(), start, end);

            // Health is big-endian: bytes FF FF give 0xFFFF.
            final int health = ((dataPart[0] & 0xFF) << 8) + (dataPart[1] & 0xFF);

            // Only the low two bits count. FF FF 07 gives health 0xFFFF and state 0x07 & 0x03 = 3,
            // so "OK".
            final int state = dataPart[2] & 0xFF & DEVICE_STATE_OK_MASK;

            FileLogger.d("Diagnostics data: ", Arrays.toString(dataPart));

            if (health == DEVICE_HEALTH_OK && state == DEVICE_STATE_OK_MASK) {
                return "OK";
            } else {
                return StringHelper.byteArrayToHexString(dataPart);
            }
        }
        return null;
    }

    private static String getRequiredDataString(AdvertisementPacket bleAdsPacket, final int start,
                                          final int end) {
        // end >= start rejects name packets shorter than 6 data bytes. The caller then stores ""
        // as the name.
        if (bleAdsPacket.getLength() > 1 && bleAdsPacket.getData().length >= start
                && end >= start) {
            final byte[] dataPart =
                    Arrays.copyOfRange(bleAdsPacket.getData(), start, end);

            // Decodes with the platform default charset.
            return new String(dataPart);
        }
        return null;
    }

    public static List<AccessPoint> matchIAPDevice(final List<AccessPoint> accessPoints) {
        BluetoothSDKValidator.validateNotNull(accessPoints);

        List<AccessPoint> filteredList = new ArrayList<>();

        List<AdvertisementPacket> advertisementPackets;

        boolean ok;

        for (AccessPoint accessPoint : accessPoints) {

            if (accessPoint == null) {
                continue;
            }

            advertisementPackets = parseScanRecord(accessPoint.getScanRecord());

            if (advertisementPackets == null) {
                continue;
            }

            if (2 < advertisementPackets.size()) {

                // As in match, the third packet is checked by position.
                ok = isIAPDeviceFound(advertisementPackets.get(2).getData());

                if (ok) {
                    filteredList.add(accessPoint);
                }
            }
        }

        return filteredList;
    }

    private static final int IAP_COMPANY_ID_INDEX_START = 0;
    private static final int IAP_COMPANY_ID_INDEX_END = 2;
    private static final int IAP_DEVICE_TYPE_INDEX_START = 2;
    private static final int IAP_DEVICE_TYPE_INDEX_END = 4;
    private static final int IAP_COMPANY_ID = 0xF06;
    private static final int IAP_DEVICE_TYPE = 0x403;

    private static boolean isIAPDeviceFound(final byte[] data) {
        // Data shorter than 4 bytes is zero-padded by copyOfRange rather than rejected.
        final byte[] companyIdBytes = Arrays.copyOfRange(data, IAP_COMPANY_ID_INDEX_START,
                IAP_COMPANY_ID_INDEX_END);

        final byte[] deviceTypeBytes = Arrays.copyOfRange(data, IAP_DEVICE_TYPE_INDEX_START,
                IAP_DEVICE_TYPE_INDEX_END);

        return BleUtil.convertByteArrayToShort(companyIdBytes) == IAP_COMPANY_ID
                && BleUtil.convertByteArrayToShort(deviceTypeBytes) == IAP_DEVICE_TYPE;
    }

    public static String getMacAddress(AccessPoint accessPoint) {
        if (accessPoint == null) {
            return null;
        }

        List<AdvertisementPacket> advertisementPackets = parseScanRecord(accessPoint.getScanRecord());

        if (advertisementPackets == null) {
            return null;
        }

        // Uses the fifth packet by position.
        if (4 < advertisementPackets.size()) {
            final String hex = bytesToHex(advertisementPackets.get(4).getData());
            // Drops the first two data bytes (four hex digits). Exactly two bytes give "", and
            // fewer give null.
            return hex.length() >= 4 ? hex.substring(4) : null;
        }

        return null;
    }

    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            // The high nibble comes first: 0xAB gives "AB". Masking with 0xFF keeps negative bytes
            // from indexing out of range.
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Simple data holder class for scan record data
     */
    public static class ScanData {

        private String deviceUUID;
        private String deviceSignature;
        private String deviceName;
        private String deviceDiagnostics;

        /**
         * Default parameterized constructor for internal use only.
         *
         * @param deviceUUID        The device UUID.
         * @param deviceSignature   The device signature.
         * @param deviceDiagnostics The device diagnostics.
         * @param deviceName        The device name.
         */
        ScanData(final String deviceUUID, final String deviceSignature, final String deviceDiagnostics, final String deviceName) {
            this.deviceUUID = deviceUUID;
            this.deviceSignature = deviceSignature;
            this.deviceDiagnostics = deviceDiagnostics;
            this.deviceName = deviceName;
        }

        /**
         * Retrieves the device name extracted from scanned result.
         *
         * @return The device name.
         */
        public String getDeviceName() {
            return deviceName;
        }
        /**
         * Retrieves the device UUID extracted from scanned result.
         *
         * @return The device UUID.
         */
        public String getDeviceUUID() {
            return deviceUUID;
        }

        /**
         * Retrieves the device signature extracted from scanned result.
         *
         * @return The device signature.
         */
        public String getDeviceSignature() {
            return deviceSignature;
        }

        /**
         * Retrieves the device diagnostics: "OK" for normal operation, otherwise the diagnostics bytes as hex.
         */
        public String getDeviceDiagnostics() {
            return deviceDiagnostics;
        }
    }

    /**
     * Simple data holder class for advertised packet
     */
    public static class AdvertisementPacket {

        /**
         * Counts the type byte too, so data holds length - 1 bytes. getLength() > 1 means data is
         * not empty.
         */
        private final int length;
        private final int type;
        private final byte[] data;

        AdvertisementPacket(final int length,
                            final int type,
                            final byte[] data) {
            this.length = length;
            this.type = type;
            this.data = data;
        }

        /**
         * Returns length of the data field
         */
        public int getLength() {
            return length;
        }

        /**
         * Returns AD type
         */
        public int getType() {
            return type;
        }

        /**
         * Returns AD data
         */
        public byte[] getData() {
            return data;
        }
    }
}
