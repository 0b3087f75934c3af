package com.braretro.wxsdk.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceIdProviderTest {
    @Test
    public void readsBothSimSlotsThroughThePerSlotMethod() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(0, "860000000000001");
        shadowOf(tm).setDeviceId(1, "860000000000002");

        DeviceIdProvider ids = DeviceIdProvider.getInstance(app);

        assertEquals("860000000000001", ids.getDeviceId());
        assertEquals("860000000000002", ids.getSecondDeviceId());
    }
}
