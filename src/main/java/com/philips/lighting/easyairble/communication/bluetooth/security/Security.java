/*
 * Bridges to native crypto routines from the library loaded as "encrypt" and holds shared static
 * key state. make_keys derives the 16-byte SK and 13-byte SN from a counting key 0..15 and the
 * current day. It writes into those final arrays in place, so every holder of them sees the new
 * contents. The day comes from UTC.UTC_time_compensated, so keys change at local midnight, not UTC
 * midnight.
 */
package com.philips.lighting.easyairble.communication.bluetooth.security;

import android.util.Log;

public class Security {

    private static final String TAG = "upc.Communication";

    private static int ecounter = 0;

    public static byte[] RND = { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
		 				   0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
	public static final byte[] SK = new byte[16];
	public static final byte[] SN = new byte[13];
	public static boolean valid_code = false;
	public static boolean keys_loaded = false;

	static {
		// Runs once when the class is first initialized; every native method below depends on this
		// library.
		System.loadLibrary("encrypt");
	}

    public static native void hashsha256(byte[] inbuf, byte[] outbuf, int lengte);
	public static native void CCMencrypt(byte[] AES1a, byte[] SN, byte[] SK, int M_len, int L_len, byte[] encrypted, byte[] result, byte[] ekey);

	public static native void CCMencryptHelloWorld(byte[] AES1a, byte[] SN, byte[] SK, int M_len, int L_len,byte[] LED_status, byte[] decrypted_result);

	public static native boolean CCMdecrypt(byte[] AES1a, byte[] SN, byte[] SK, int M_len, int L_len, byte[] EF, byte[] TT, byte[] ekey);

	public static native long getdevid();

	public static native void encryptdatafile(byte [] input, byte[] output);

	public static native void decryptdatafile(byte [] input, byte[] output);

	public static native void encryptUTC(long timei, byte[] output);

	public static native long decryptUTC(byte [] input);

    public static void make_keys()
    {
    	byte[] shred = new byte[32];
		byte[] input = new byte[32];
		byte[] key = new byte[16];

		byte[] time = new byte[4];

		Log.d(TAG, "Creating keys");
		for(int b=0;b<16;b++){
            key[b] = (byte)b;
        }

		// Round the compensated time down to the start of the day
		long utcTime = UTC.UTC_time_compensated();
		// Integer division drops the seconds into the day, so 100000 becomes 86400.
		utcTime = (utcTime/(24*3600)) * (24*3600);
		// Keeps the low 32 bits in little-endian order; 86400 is 0x15180, giving bytes 80 51 01
		// 00.
		time[0] = (byte)((utcTime >> 0) & 0xff);
		time[1] = (byte)((utcTime >> 8) & 0xff);
		time[2] = (byte)((utcTime >> 16) & 0xff);
		time[3] = (byte)((utcTime >> 24) & 0xff);

		// Bytes 0-15 hold the key and 16-19 the day; bytes 20-31 stay zero but are still hashed.
		for(int i=0;i<16;i++) input[i] = key[i];
		for(int i=0;i<4;i++) input[i+16] = time[i];

		hashsha256(input, shred, 32);
		// The first 16 output bytes become SK and the next 13 become SN; bytes 29-31 are not
		// copied.
		for(int i=0;i<16;i++)
        {
			SK[i] = shred[i];
		}

		for(int b=0;b<13;b++)
        {
			SN[b] = shred[b+16];
		}
		Log.d(TAG, "Keys made");
    }
    
    public static int getECounter() {
      return ecounter;
    }
    public static void setECounter(int i) {
      ecounter = i;
    }

}
