package com.belrinor.bluetoothmesh.adk.internal.util;

import android.util.Log;

public class Logger {
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
