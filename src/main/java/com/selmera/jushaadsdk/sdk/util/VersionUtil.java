package com.selmera.jushaadsdk.sdk.util;

import android.content.Context;

import com.selmera.jushaadsdk.jar.util.Constant;

public class VersionUtil {
    /**
     * The version of the SDK jar that runs here, the one built in.
     */
    public static String getVersionCode(Context context) {
        return Constant.Devicefo.sdkVersion;
    }
}
