/*
 * Checks the SDK and its helper classes against a local AdServer under Robolectric. Each test gets
 * a new server and a freshly initialised SDK from initialize, and release undoes both, so no test
 * inherits another's server or SDK state. load turns the asynchronous load listener into a return
 * value, and reported searches the report lines the server has kept. Robolectric shadows expose
 * started activities, notifications, web views and video listeners. VelroNorVm.reported shows what
 * the Http and widget classes passed back for a given object.
 */
package com.velronor.core;

import static com.selmera.jushaadsdk.JushaAdExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velronor.VelroNorExample;
import com.velronor.act.AdViewAct;
import com.velronor.kit.AdxPreferences;
import com.velronor.kit.Http;
import com.velronor.kit.SystemEx;
import com.velronor.widget.AdView;
import com.velronor.widget.LVMediaView;
import com.velronor.widget.LVTextView;
import com.velronor.widget.LVViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import stubs.AdServer;
import stubs.VelroNorVm;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VelroNorTest {
    private AdServer server;
    private Activity host;

    @Before
    public void initialize() throws Exception {
        // The server starts first, so velronor.server already holds this test's port when the SDK
        // initialises.
        server = VelroNorExample.startServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // A second initialize without a release returns false, so this assertion also confirms
        // that the previous test's release took effect.
        assertTrue(VelroNor.initialize(host, "test-key"));
    }

    @After
    public void release() throws Exception {
        VelroNor.release();
        // Every test starts a new server and resets velronor.server, so stopping this one leaves
        // no server behind between tests.
        server.stop();
    }

    /** Loads the ad and returns it, or the error as "code message". */
    private Object load(String adid) throws Exception {
        // got ends up holding either the VelroNorNative or an "errorcode errormessage" string.
        // Callers cast the result or compare it, for example with "404 Not Found".
        final Object[] got = new Object[1];
        // loadAd returns true even for an unknown id. The failure arrives through onAdLoadError,
        // not through the return value.
        assertTrue(VelroNor.loadAd(adid, new AdLoadListener() {
            @Override
            public void onAdLoadError(String id, int errorcode, String errormessage) {
                got[0] = errorcode + " " + errormessage;
            }

            @Override
            public void onAdLoaded(String id, VelroNorNative ad, String adctx) {
                got[0] = ad;
            }
        }));
        // The wait ends on either callback, since both set got.
        waitFor(() -> got[0] != null);
        return got[0];
    }

    /**
     * Each report is "path?query body", so a part such as "type=click&adctx=..." matches whether
     * it was sent in the query or in the body.
     */
    private boolean reported(String part) {
        for (String r : server.reports())
            if (r.contains(part)) return true;
        return false;
    }

    @Test
    public void initializeTakesOnlyOnceUntilRelease() {
        assertFalse(VelroNor.initialize(host, "test-key"));
        assertTrue(VelroNor.release());
        assertFalse(VelroNor.isInitialized());
        // Once released, loadAd returns false instead of throwing, even with a null listener, and
        // showAd is refused as well.
        assertFalse(VelroNor.loadAd("banner-1", null));
        assertFalse(VelroNor.showAd(new AdView(host), "banner-1", "tpl-1", new VelroNorExample.ShowLog()));
        // Initialising again leaves the SDK ready for the release in @After.
        assertTrue(VelroNor.initialize(host, "test-key"));
    }

    @Test
    public void initializeFailsWhenTheAssetCannotBePutInPlace() {
        // Releasing first is required, because initialize while already initialised returns false
        // whatever the directory.
        VelroNor.release();
        // Points adx_userdir at a directory under /proc, where no file can be created, so
        // initialize cannot put its asset in place.
        AdxPreferences.getInstance(host).putString("adx_userdir", "/proc/velronor/");
        assertFalse(VelroNor.initialize(host, "test-key"));
        // After the key is removed, the same initialize succeeds again.
        AdxPreferences.getInstance(host).delete("adx_userdir");
        assertTrue(VelroNor.initialize(host, "test-key"));
    }

    @Test
    public void aLoadedAdCarriesItsTextsIconAndImage() throws Exception {
        VelroNorNative ad = (VelroNorNative) load("banner-1");
        assertEquals("青灯书屋 万本好书，免费畅读", ad.getTitle() + " " + ad.getDescription());
        assertEquals("IMAGE 64x64", ad.getIcon().type + " " + ad.getIcon().w + "x" + ad.getIcon().h);
        VelroNorNative.Material image = ad.getMaterialList().get(0);
        // Only the path is compared, because the url carries the server's port in place of {base}.
        assertEquals("IMAGE 640x360 /ad.png", image.type + " " + image.w + "x" + image.h + " " + Uri.parse(image.url).getPath());
        // The JSON form gives the type as the number 1, while Material.type reads IMAGE for the
        // same image.
        assertTrue(ad.getMaterialListInfo().startsWith("[{\"type\":1,"));
    }

    @Test
    public void aShownAdShowsItsTextOpensItsPageOnAClickAndClosesWhenItsTimeIsUp() throws Exception {
        load("banner-1");
        AdView adView = new AdView(host);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(adView);
        VelroNorExample.ShowLog log = new VelroNorExample.ShowLog();
        assertTrue(VelroNor.showAd(adView, "banner-1", "tpl-1", log));
        // equals rather than contains: exactly one onAdShow and nothing else must have arrived
        // before the click.
        waitFor(() -> log.events.toString().equals("onAdShow "));
        // The title is the first child of the ad's root view.
        TextView title = (TextView) ((ViewGroup) adView.getChildAt(0)).getChildAt(0);
        assertEquals("青灯书屋", title.getText().toString());
        adView.getChildAt(0).performClick();
        // The click opens AdViewAct inside the app, and the landing url travels in the "url"
        // extra.
        Intent page = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(AdViewAct.class.getName(), page.getComponent().getClassName());
        assertEquals("/landing/v1", Uri.parse(page.getStringExtra("url")).getPath());
        // onAdClick must come before onAdClose. After the close, the AdView has no children left.
        waitFor(() -> log.events.toString().equals("onAdShow onAdClick onAdClose "));
        assertEquals(0, adView.getChildCount());
    }

    @Test
    public void theAppsExposureAndClickReachTheServerAndTheOtherEventsAreTaken() throws Exception {
        VelroNorNative ad = (VelroNorNative) load("banner-1");
        AdView view = new AdView(host);
        // Touch and video events are accepted without error. Only the exposure and click reports
        // are waited for.
        ad.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ad.onVideoPlay(view);
        ad.onVideoComplete(view);
        ad.onExposed(view);
        ad.onClick(view);
        waitFor(() -> reported("type=exposed&adctx=ctx-banner-1") && reported("type=click&adctx=ctx-banner-1"));
    }

    @Test
    public void unknownAdsAndBadShowRequestsAreRefused() throws Exception {
        // The server answers 404 for both an unknown id and an empty id, and the listener passes
        // that on as code and reason.
        assertEquals("404 Not Found", load("no-such-ad"));
        assertEquals("404 Not Found", load(""));
        AdView adView = new AdView(host);
        VelroNorExample.ShowLog log = new VelroNorExample.ShowLog();
        // Both calls return false, but the log must hold exactly one error event across the two of
        // them.
        assertFalse(VelroNor.showAd(adView, "", "tpl-1", log));
        assertFalse(VelroNor.showAd(adView, "not-loaded", "tpl-1", log));
        waitFor(() -> log.events.toString().equals("onAdShowError 1 ad not loaded "));
    }

    @Test
    public void httpRequestsDownloadsAndUploadsReachTheServer() throws Exception {
        String base = "http://127.0.0.1:" + server.getPort();
        Http http = new Http();
        // The flag is set before Request, then Request is called and ReadResp reads the reply,
        // before the code and body getters are used.
        http.SetNeedFullResponse(true);
        assertTrue(http.Request(base + "/velronor/ad?adid=banner-1", "GET", "Accept: application/json", null));
        assertTrue(http.ReadResp());
        assertEquals(200, http.GetRespHttpCode());
        assertTrue(new String(http.GetRespBody(), StandardCharsets.UTF_8).contains("ctx-banner-1"));

        File file = new File(host.getCacheDir(), "ad.json");
        // AsyncDownload returns before the transfer ends, so the test polls the file's length.
        new Http().AsyncDownload(base + "/velronor/ad?adid=banner-1", "GET", "", file.getPath(), null, false);
        waitFor(() -> file.length() > 0);
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("ctx-banner-1"));
        File upload = new File(host.getCacheDir(), "up.txt");
        Files.write(upload.toPath(), "type=upload".getBytes(StandardCharsets.UTF_8));
        // The server keeps the posted body after the path, so the file's text "type=upload"
        // appears in its reports.
        new Http().AsyncUpload(base + "/velronor/event", "POST", "", upload.getPath());
        waitFor(() -> reported("type=upload"));
    }

    @Test
    public void aSynchronousRequestKeepsTheServersErrorStatusAndADownloadLeavesNoFile() throws Exception {
        Http missing = new Http();
        // Request returns true because the connection was made. The 404 shows up as a false
        // ReadResp, and GetLastTcpErrCode carries the same status.
        assertTrue(missing.Request("http://127.0.0.1:" + server.getPort() + "/velronor/ad?adid=none", "GET", "", null));
        assertFalse(missing.ReadResp());
        assertEquals(404, missing.GetRespHttpCode());
        assertEquals(404, missing.GetLastTcpErrCode());
        File none = new File(host.getCacheDir(), "none.json");
        Http download = new Http();
        download.AsyncDownload("http://127.0.0.1:" + server.getPort() + "/velronor/ad?adid=none", "GET", "", none.getPath(), null, false);
        // The download's result is looked up in VelroNorVm.reported, keyed by the Http object.
        // After the 404, no file is left at the target path.
        waitFor(() -> VelroNorVm.reported.containsKey(download));
        assertEquals("404 Not Found", VelroNorVm.reported.get(download));
        assertFalse(none.exists());
    }

    @Test
    public void theReceiverKeepsTheAppsInstalledForTheEngine() {
        host.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // The broadcast is only delivered once the main looper runs.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The receiver stores the action under "pkg_" followed by the package name taken from the
        // package: URI.
        assertEquals(Intent.ACTION_PACKAGE_ADDED, AdxPreferences.getInstance(host).getString("pkg_com.example.game", null));
    }

    @Test
    public void systemExGivesAStableUserIdAndOpensPages() {
        String id = SystemEx.getUserId(host);
        assertTrue(Pattern.matches("^[A-Za-z0-9]{32}$", id));
        // With false as the last argument, openUrl starts an ACTION_VIEW intent.
        assertTrue(SystemEx.openUrl(host, "http://127.0.0.1/page", false));
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.getApplication()).getNextStartedActivity().getAction());
        assertTrue(SystemEx.getInstalledAppInfo(host, true, true).contains("\"name\":\"我的阅读\""));
    }

    @Test
    public void aNotificationTakesAnAdaptiveAppIcon() {
        // Gives this app an AdaptiveIconDrawable as its icon, so localPushNotify runs with an
        // adaptive icon.
        shadowOf(host.getPackageManager()).setApplicationIcon(host.getPackageName(),
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
        // The last argument, 7, is the notification id read back below.
        assertTrue(SystemEx.localPushNotify(host, "新书上架", "万本好书", null, "http://127.0.0.1/landing/v1", 7));
        Notification shown = shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("新书上架", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void theWidgetsTakeWhatTheEngineSets() {
        LVViewGroup group = new LVViewGroup(host);
        LVTextView text = new LVTextView(host);
        text.setText("广告");
        text.setTextColor(0x11223344);
        text.setBackgroundColor(0x55667788);
        text.setBorderWidth(2);
        group.addView(text);
        // Both colours have no leading zero nibble, so Integer.toHexString gives all eight digits.
        assertEquals("广告 11223344 55667788 2", text.getText() + " " + Integer.toHexString(text.getTextColor())
                + " " + Integer.toHexString(text.getBackgroundColor()) + " " + text.getBorderWidth());
        // getView() returns the Android ViewGroup, and the wrapper's addView and removeView change
        // its child count.
        assertEquals(1, ((ViewGroup) group.getView()).getChildCount());
        group.removeView(text);
        assertEquals(0, ((ViewGroup) group.getView()).getChildCount());
        // Gravity flags combine with OR. 1 | 2 is stored and read back as 3.
        text.setGravity(1 | 2);
        assertEquals(3, text.getGravity());
        LVMediaView media = new LVMediaView(host);
        // A path to a file that does not exist makes setResource return false.
        assertFalse(media.setResource(new File(host.getCacheDir(), "none.mp4").getPath()));
        media.setOnErrorCallBack();
        // The error listener is reached only after setOnErrorCallBack. The resulting report is
        // keyed by the LVMediaView, not by its VideoView.
        shadowOf((VideoView) media.getView()).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("1 5", VelroNorVm.reported.get(media));
    }

    @Test
    public void theAdPageShowsItsUrl() {
        AdViewAct page = Robolectric.buildActivity(AdViewAct.class, new Intent().putExtra("url", "http://127.0.0.1/landing/v1")).setup().get();
        // The WebView is the first child of the page's content view. Its last loaded url must
        // equal the "url" extra.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/landing/v1", shadowOf(web).getLastLoadedUrl());
    }
}
