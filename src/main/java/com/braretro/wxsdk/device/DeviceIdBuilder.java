package com.braretro.wxsdk.device;

import android.content.Context;
import android.os.Build;

/**
 * Builds the device's unique id from its Android id, Wi-Fi MAC address and model (not the IMEI,
 * which apps may no longer read).
 */
public class DeviceIdBuilder {
    private final Context context;

    public DeviceIdBuilder(Context context) {
        this.context = context;
    }

    public UniqueId build() {
        return new UniqueId(DeviceInfo.getAndroidId(context) + "|" + DeviceInfo.getWifiMacAddress(context)
                + "|" + Build.MANUFACTURER + "|" + Build.MODEL);
    }
}
