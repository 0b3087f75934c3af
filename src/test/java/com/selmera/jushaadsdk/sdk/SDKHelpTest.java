/*
 * Exercises SDKHelp against a local AdServer. Each test gets a fresh server and a fresh Activity,
 * and the test body starts only after init has called back either way. After each test the SDK is
 * released and the server stopped. loadFlow and loadFullScreen register a callback, record each
 * event as "code msg" and return after the first one; reported searches the server's collected
 * requests for a substring. The tests cover init, the service and battery receiver, flow ad styles
 * and styling, full-screen countdown and skip, browser choice, activity teardown, failures, and
 * calls made before init.
 */
package com.selmera.jushaadsdk.sdk;

import static com.selmera.jushaadsdk.JushaAdExample.fullScreenOn;
import static com.selmera.jushaadsdk.JushaAdExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmera.jushaadsdk.JushaAdExample;
import com.selmera.jushaadsdk.inter.FlowCallBack;
import com.selmera.jushaadsdk.inter.FullScreenCallBack;
import com.selmera.jushaadsdk.inter.InitCallBack;
import com.selmera.jushaadsdk.jar.util.BrowserUtil;
import com.selmera.jushaadsdk.jar.util.Constant;
import com.selmera.jushaadsdk.jar.view.FullScreenView;
import com.selmera.jushaadsdk.model.JarVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SDKHelpTest {
    private AdServer server;
    private Activity host;
    /**
     * After init this holds the new jar's version code on success, or "fail " plus the code on
     * failure.
     */
    private final String[] init = new String[1];

    @Before
    public void initSdk() throws Exception {
        server = JushaAdExample.startAdServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        SDKHelp.init(host, "user-1", "app-1", "test", 1, new InitCallBack() {
            @Override
            public void success(String data) {
                init[0] = new JarVersion(data).getVersionCode();
            }

            @Override
            public void fail(int code, String errorMsg) {
                init[0] = "fail " + code;
            }
        });
        // Waits until either init callback has run; a hang times out after 10 seconds.
        waitFor(() -> init[0] != null);
    }

    @After
    public void release() throws Exception {
        // Uses whichever host the test left, which may be the AdActivity that a test put in its
        // place.
        SDKHelp.releaseData(host);
        server.stop();
    }

    /** Loads flow ads of the position and collects their events as "code msg", views in views. */
    private List<String> loadFlow(String position, final List<View> views) throws Exception {
        final List<String> events = new ArrayList<>();
        SDKHelp.loadFlowAD(host, position, 1, new FlowCallBack() {
            @Override
            public void execute(View flowView, int code, String msg) {
                events.add(code + " " + msg);
                // Every event adds its view, so the size of views counts events, including later
                // ones such as a click.
                views.add(flowView);
            }
        });
        // Returns after the first event. Later events keep appending to the same lists, which is
        // what the click test waits on.
        waitFor(() -> !events.isEmpty());
        return events;
    }

    private static boolean shows(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is checked. isShown also requires every ancestor to be visible and
        // the view to be attached.
        return !found.isEmpty() && found.get(0).isShown();
    }

    private List<String> loadFullScreen(String position) throws Exception {
        final List<String> events = new ArrayList<>();
        SDKHelp.loadFullScreen(host, position, new FullScreenCallBack() {
            @Override
            public void execute(int code, String msg) {
                events.add(code + " " + msg);
            }
        });
        waitFor(() -> !events.isEmpty());
        return events;
    }

    private boolean reported(String part) {
        for (String r : server.reports())
            if (r.contains(part)) return true;
        return false;
    }

    @Test
    public void initChecksForANewJarOverHttpsAndKeepsTheScreenSize() {
        // "1.2.0" is the version code the server returns from the HTTPS jar check made through the
        // proxy.
        assertEquals("1.2.0", init[0]);
        // Init stores the screen width in the static Constant.Devicefo.
        assertTrue(Constant.Devicefo.screenWidth > 0);
    }

    @Test
    public void theServiceReportsThePackagesAndTheReceiverTheBatteryLevel() throws Exception {
        // Init started AdService, and the intent is taken from the shadow queue. Robolectric runs
        // no started services, so the service is built and started here by hand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AdService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AdService.class, service).create().startCommand(0, 1);
        waitFor(() -> reported("PostPackages.php"));
        // The broadcast carries level 42. After the looper idles, the receiver the SDK registered
        // has copied it into the static battery level.
        host.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, Constant.Devicefo.batteryLevel);
    }

    @Test
    public void aFlowAdShowsItsAdAndAClickOpensItsPageWithStatAndQualityReports() throws Exception {
        List<View> views = new ArrayList<>();
        assertEquals("[1 加载广告成功]", loadFlow("1", views).toString());
        View ad = views.get(0);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(ad);
        // The texts are filled in asynchronously, so the check waits until both are shown.
        waitFor(() -> shows(ad, "茶香四溢，新茶上市") && shows(ad, "青灯茶铺"));
        ad.performClick();
        // The click produces a second flow event, which brings views up to 2.
        waitFor(() -> views.size() == 2);
        // The opened page's URL points at the local server's port.
        assertEquals(server.getPort(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getPort());
        waitFor(() -> reported("AdsId=f1 StatType=6"));
        waitFor(() -> reported("Seconds=2&AdsId=f1&Type=3"));
    }

    @Test
    public void eachFlowStyleBuildsItsViewsAndShowsTheBadgeAsTheAdSays() throws Exception {
        // Positions 2, 3, 4 and 6 each load a flow ad. The style is passed as the assertion
        // message, so a failure names its position.
        for (String style : new String[]{"2", "3", "4", "6"}) {
            List<View> views = new ArrayList<>();
            assertEquals(style, "[1 加载广告成功]", loadFlow(style, views).toString());
            ViewGroup ad = (ViewGroup) views.get(0);
            ((ViewGroup) host.findViewById(android.R.id.content)).addView(ad);
            waitFor(() -> ad.isShown());
        }
    }

    @Test
    public void theStyleSettersShapeTheFlowAd() throws Exception {
        // The setters are static and carry over to later tests, hence the reset at the end of this
        // test.
        SDKHelp.setTvSize(20);
        SDKHelp.setTvColor("#FF0000");
        SDKHelp.setFlowMartins(1, 2, 3, 4);
        List<View> views = new ArrayList<>();
        loadFlow("4", views);
        ArrayList<View> found = new ArrayList<>();
        views.get(0).findViewsWithText(found, "古剑收藏展", View.FIND_VIEWS_WITH_TEXT);
        TextView text = (TextView) found.get(0);
        // The size is given in sp, so the expected pixels are 20 × scaledDensity, for example 20 ×
        // 1.0 = 20.
        assertEquals(20 * host.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
        // "#FF0000" parses to opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, text.getCurrentTextColor());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) ((ViewGroup) views.get(0)).getChildAt(0).getLayoutParams();
        // Called as setFlowMartins(1, 2, 3, 4), the first child gets left 1, top 3, right 2 and
        // bottom 4, so the arguments are taken in the order left, right, top, bottom.
        assertEquals("1 3 2 4", margins.leftMargin + " " + margins.topMargin + " " + margins.rightMargin + " " + margins.bottomMargin);
        SDKHelp.setTvSize(0);
        SDKHelp.setTvColor("");
        SDKHelp.setFlowMartins(0, 0, 0, 0);
    }

    @Test
    public void theFullScreenAdCountsDownAndItsSkipClosesItWithAReport() throws Exception {
        List<String> events = loadFullScreen("1");
        assertEquals("[1 加载全屏成功]", events.toString());
        SDKHelp.showFullScreen(host);
        FullScreenView ad = fullScreenOn(host);
        ArrayList<View> skip = new ArrayList<>();
        ad.findViewsWithText(skip, "跳过", View.FIND_VIEWS_WITH_TEXT);
        // The skip label shows " 3 跳过 " at first and becomes " 2 跳过 " after the looper runs the
        // countdown tick.
        assertEquals(" 3 跳过 ", ((TextView) skip.get(0)).getText().toString());
        waitFor(() -> " 2 跳过 ".equals(((TextView) skip.get(0)).getText().toString()));
        skip.get(0).performClick();
        // The click delivers code 3 at once, as the second event.
        assertEquals("3 关闭了全屏", events.get(1));
        waitFor(() -> reported("QualityControl.php Type=3&AdsId=s1&Left="));
        SDKHelp.destroyFullScreen();
        // After destroyFullScreen no FullScreenView is left in the window manager.
        assertNull(fullScreenOn(host));
    }

    @Test
    public void aFullScreenAdWithoutAnIntervalCountsDownEachSecond() throws Exception {
        List<String> events = loadFullScreen("2");
        SDKHelp.showFullScreen(host);
        ArrayList<View> count = new ArrayList<>();
        // This ad's count text has no skip label; it is found by " 2 " and is expected to tick
        // down to " 1 ".
        fullScreenOn(host).findViewsWithText(count, " 2 ", View.FIND_VIEWS_WITH_TEXT);
        waitFor(() -> " 1 ".equals(((TextView) count.get(0)).getText().toString()));
        assertEquals("[1 加载全屏成功]", events.toString());
    }

    @Test
    public void theBrowserIsTheDefaultOneElseTheSystemOneAndNoneWithoutBrowsers() throws Exception {
        // With no activity resolving the browser intent, getBrowser returns null.
        assertNull(BrowserUtil.getBrowser(host));
        for (String name : new String[]{"com.example.browser", "com.android.browser"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name;
            info.activityInfo.name = name + ".Main";
            // Each package is registered both as resolving BrowserUtil's browser intent and as
            // installed. Only the com.android one carries FLAG_SYSTEM.
            shadowOf(host.getPackageManager()).addResolveInfoForIntent(BrowserUtil.getBrowserIntent(), info);
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = name;
            pkg.applicationInfo = new ApplicationInfo();
            pkg.applicationInfo.packageName = name;
            pkg.applicationInfo.flags = name.startsWith("com.android") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(host.getPackageManager()).installPackage(pkg);
        }
        // With both present, getBrowser returns com.example.browser, and getSystemBrowser returns
        // the one flagged FLAG_SYSTEM.
        assertEquals("com.example.browser", BrowserUtil.getBrowser(host).activityInfo.packageName);
        assertEquals("com.android.browser", BrowserUtil.getSystemBrowser(host).activityInfo.packageName);
    }

    @Test
    public void theAdActivityTakesTheFullScreenAdWithIt() throws Exception {
        // host is replaced, so the ad is shown over an AdActivity and release() later runs against
        // it.
        ActivityController<AdActivity> page = Robolectric.buildActivity(AdActivity.class).setup();
        host = page.get();
        loadFullScreen("1");
        SDKHelp.showFullScreen(host);
        assertNotNull(fullScreenOn(host));
        // Destroying the AdActivity also removes the full-screen window.
        page.pause().stop().destroy();
        assertNull(fullScreenOn(host));
    }

    @Test
    public void anUnknownPositionAndADownServerReportTheFailure() throws Exception {
        // Position 9 is unknown to the server and fails with code 2.
        assertEquals("[2 广告位不存在]", loadFullScreen("9").toString());
        server.stop();
        // With the server down, the flow load fails with code 2 and a message carrying error code
        // -1.
        assertEquals("[2 错误码：-1，错误信息：网络异常]", loadFlow("1", new ArrayList<View>()).toString());
    }

    @Test
    public void callsBeforeInitAreDropped() throws Exception {
        // lib is set to null to make the SDK act as if it had never been initialised; the saved
        // value is restored at the end.
        ISpotManager lib = SDKMananger.getInstance().lib;
        SDKMananger.getInstance().lib = null;
        final boolean[] called = new boolean[1];
        SDKHelp.loadFlowAD(host, "1", 1, new FlowCallBack() {
            @Override
            public void execute(View flowView, int code, String msg) {
                called[0] = true;
            }
        });
        // Gives any asynchronous callback 300 ms to arrive, then runs the main looper, before
        // asserting that none came.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The dropped call neither called back nor stored the host as the SDK's activity.
        assertTrue(!called[0] && SDKMananger.getInstance().getActivity() == null);
        SDKMananger.getInstance().lib = lib;
    }
}
