/*
 * Robolectric tests of the device identity helpers. One test checks that DeviceIdProvider returns
 * the ids of both SIM slots once the phone-state right is granted. The other checks that
 * DeviceInfo.getUniqueId is stable and shaped like a UUID, and that getNetworkType names the
 * active connection.
 */
package com.braretro.wxsdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceIdProviderTest {
    @Test
    public void readsBothSimSlotsThroughThePerSlotMethod() {
        Application app = RuntimeEnvironment.getApplication();
        // The right is granted before the provider is built, so every read in this test runs with
        // READ_PHONE_STATE in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(0, "860000000000001");
        shadowOf(tm).setDeviceId(1, "860000000000002");

        DeviceIdProvider ids = DeviceIdProvider.getInstance(app);

        assertEquals("860000000000001", ids.getDeviceId());
        assertEquals("860000000000002", ids.getSecondDeviceId());
    }

    @Test
    public void deviceInfoGivesOneUniqueIdAndTellsWifi() {
        Application app = RuntimeEnvironment.getApplication();
        String id = DeviceInfo.getUniqueId(app);
        // A second call must give the same id, so the value is not regenerated on each call.
        assertEquals(id, DeviceInfo.getUniqueId(app));
        // Lowercase hex in groups of 8-4-4-4-12, the standard UUID string form.
        assertTrue(id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", DeviceInfo.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true, NetworkInfo.State.CONNECTED));
        // A mobile connection of type HSPA is expected to be reported as 3G.
        assertEquals("3G", DeviceInfo.getNetworkType(app));
        // Roaming is switched on before the LTE case, and the label is still expected to be 4G, so
        // roaming does not change it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4G", DeviceInfo.getNetworkType(app));
    }
}
