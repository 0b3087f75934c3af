/*
 * Prints each DeviceInfo value and both DeviceIdProvider ids for Robolectric's default device. It
 * asserts nothing, so it passes whatever the values are.
 */
package com.braretro.wxsdk.device;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Example of a caller (not a test): prints what DeviceInfo and DeviceIdProvider return on the
 * Robolectric device. Run: mvn -q test -Dtest=DeviceInfoExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("DeviceInfo.getUniqueId: " + DeviceInfo.getUniqueId(app));
        System.out.println("DeviceInfo.getAndroidId: " + DeviceInfo.getAndroidId(app));
        System.out.println("DeviceInfo.getNetworkType: " + DeviceInfo.getNetworkType(app));
        // getScreenSize returns an array, so Arrays.toString is used to print its elements.
        System.out.println("DeviceInfo.getScreenSize: " + Arrays.toString(DeviceInfo.getScreenSize(app)));
        System.out.println("DeviceInfo.getVersionName: " + DeviceInfo.getVersionName(app));
        System.out.println("DeviceInfo.getWifiMacAddress: " + DeviceInfo.getWifiMacAddress(app));
        // Unlike DeviceIdProviderTest, this class grants no READ_PHONE_STATE, so a
        // SecurityException from the provider is caught and printed instead of failing the run.
        try {
            DeviceIdProvider ids = DeviceIdProvider.getInstance(app);
            System.out.println("DeviceIdProvider: " + ids.getDeviceId() + ", " + ids.getSecondDeviceId());
        } catch (SecurityException e) {
            System.out.println("DeviceIdProvider: no READ_PHONE_STATE right (" + e.getMessage() + ")");
        }
    }
}
