package com.selmera.jushaadsdk.jar.common;

import android.content.Context;

import com.braretro.wxsdk.device.DeviceInfo;

/**
 * Device and app facts for the ad requests, and dp/px conversion.
 */
public class DeviceIdHelper {
    public static String getDeviceId(Context context) {
        return DeviceInfo.getUniqueId(context);
    }

    /** "wifi" on Wi-Fi; else "4G", "3G", "2G" or "nono_connect". */
    public static String getNetworkType(Context context) {
        return DeviceInfo.getNetworkType(context);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppVersion(Context context) {
        return DeviceInfo.getVersionName(context);
    }

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int px2dp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
