package com.utils;

import android.util.Log;

/**
 * The project's logging helper.
 */
public class MyLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
