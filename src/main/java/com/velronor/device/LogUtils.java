/*
 * Sends messages to Android's error log, all under one fixed tag.
 */
package com.velronor.device;

import android.util.Log;

public class LogUtils {
    public static void logError(String msg) {
        Log.e("VelroNor", msg);
    }
}
