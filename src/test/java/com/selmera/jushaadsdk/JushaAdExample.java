/*
 * Drives the ad SDK from start to finish against a local AdServer. startAdServer redirects the
 * SDK's static endpoint URLs to the server and routes the JVM's HTTPS traffic through the server's
 * proxy with its trust store. The run then inits, loads a flow ad, loads, shows, clicks and
 * destroys the full-screen ad, and releases. Each asynchronous step is followed by waitFor, which
 * pumps the main looper until a flag set by a callback turns true. startAdServer, waitFor and
 * fullScreenOn are static and reused by SDKHelpTest.
 */
package com.selmera.jushaadsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selmera.jushaadsdk.inter.FlowCallBack;
import com.selmera.jushaadsdk.inter.FullScreenCallBack;
import com.selmera.jushaadsdk.inter.InitCallBack;
import com.selmera.jushaadsdk.jar.util.Constant;
import com.selmera.jushaadsdk.jar.view.FullScreenView;
import com.selmera.jushaadsdk.model.JarVersion;
import com.selmera.jushaadsdk.sdk.SDKHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.AdServer;

/**
 * Example of a host app's part (not a test): starts the ad-server stand-in, initialises the SDK,
 * puts a flow ad on an Activity, loads, shows and clicks the full-screen ad, destroys it and
 * releases, printing what each callback reports. Run: mvn -q test -Dtest=JushaAdExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JushaAdExample {
    /** Starts the stand-in and points the SDK's addresses and the JVM's https settings at it. */
    public static AdServer startAdServer() throws Exception {
        AdServer server = new AdServer(new File("stubs"), 0);
        String base = "http://127.0.0.1:" + server.getPort() + "/android/1_0_4/";
        // Constant.URL fields are static, so these redirections stay in force for every later SDK
        // call in the same JVM.
        Constant.URL.infoFlowUrl = base + "InitInfoFlow.php";
        Constant.URL.fullSpotUrl = base + "InitFullSpot.php";
        Constant.URL.qualityUrl = base + "QualityControl.php";
        Constant.URL.packagesUrl = base + "PostPackages.php";
        // HTTPS requests to hosts not redirected above go through the server's separate proxy
        // port, not getPort().
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getProxyPort()));
        // The server's trust store lets TLS through the proxy verify. Its type must match the
        // PKCS12 declared below.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return server;
    }

    /** Runs the main looper until the condition holds (replies come on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is measured in wall-clock time. A condition already true on entry returns
        // at once, without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Runs the tasks that network threads posted to the main looper, so their callbacks
            // fire. The sleep then gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        AdServer server = startAdServer();
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout page = new LinearLayout(host);
        host.setContentView(page);
        // A one-element array, because the anonymous callbacks and lambdas can only capture
        // effectively final locals but still need to set the flag.
        final boolean[] done = new boolean[1];

        SDKHelp.init(host, "user-1", "app-1", "example", 1, new InitCallBack() {
            @Override
            public void success(String data) {
                // The same data is parsed into a JarVersion twice, once for the version code and
                // once for the URL.
                System.out.println("init: success, new jar " + new JarVersion(data).getVersionCode() + " at " + new JarVersion(data).getUrl());
                done[0] = true;
            }

            @Override
            public void fail(int code, String errorMsg) {
                System.out.println("init: fail " + code + " " + errorMsg);
                // Failure also sets the flag, so the example goes on after a failed init instead
                // of timing out.
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);

        // Reset before each new step; otherwise waitFor would return immediately on the previous
        // step's true.
        done[0] = false;
        SDKHelp.loadFlowAD(host, "1", 1, new FlowCallBack() {
            @Override
            public void execute(View flowView, int code, String msg) {
                System.out.println("flow ad: event " + code + " " + msg);
                // Code 1 is the success event, and only then is the view added to the page, full
                // width and wrapping its height.
                if (code == 1)
                    page.addView(flowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);

        // Holds the latest event code. The wait below ends only on code 1, so other codes are just
        // printed, and without a 1 the wait times out after 10 seconds.
        final int[] last = new int[1];
        SDKHelp.loadFullScreen(host, "1", new FullScreenCallBack() {
            @Override
            public void execute(int code, String msg) {
                System.out.println("full-screen ad: event " + code + " " + msg);
                last[0] = code;
            }
        });
        waitFor(() -> last[0] == 1);
        SDKHelp.showFullScreen(host);
        // fullScreenOn idles the looper first, so a window added by a posted task is already
        // there.
        FullScreenView shown = fullScreenOn(host);
        System.out.println("full-screen ad shown over the activity: " + (shown != null));
        // Clicks the ad's first child. The browser intent this starts is then read from the
        // application's started-activity queue.
        shown.getChildAt(0).performClick();
        System.out.println("browser opened: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        SDKHelp.destroyFullScreen();
        System.out.println("full-screen ad still shown after destroy: " + (fullScreenOn(host) != null));
        SDKHelp.releaseData(host);
        // The server is kept running until at least three reports have reached it. Each report is
        // printed cut to its first 100 characters.
        waitFor(() -> server.reports().size() >= 3);
        for (String report : server.reports())
            System.out.println("report: " + report.substring(0, Math.min(100, report.length())));
        server.stop();
    }

    /** The full-screen ad in the activity's window manager, or null. */
    public static FullScreenView fullScreenOn(Activity host) {
        shadowOf(Looper.getMainLooper()).idle();
        // The full-screen ad is added as its own window, not inside the activity's content. The
        // window manager's shadow lists those windows, and the first FullScreenView among them is
        // returned.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews())
            if (view instanceof FullScreenView)
                return (FullScreenView) view;
        return null;
    }
}
