/*
 * Runs the SDK once from start to end under Robolectric, the way a host app would drive it.
 * startServer brings the ad server up and sets the velronor.server property to its real port
 * before any SDK call. run then initialises, loads, shows and releases, in that order:
 * VelroNorTest shows that showAd on an id that was never loaded is refused. Loading and showing
 * finish asynchronously, so each step waits with JushaAdExample.waitFor on state set by a listener
 * or by the view tree. ShowLog is public so that VelroNorTest can reuse its event string.
 */
package com.velronor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.selmera.jushaadsdk.JushaAdExample;
import com.velronor.core.AdLoadListener;
import com.velronor.core.AdShowListener;
import com.velronor.core.VelroNor;
import com.velronor.core.VelroNorNative;
import com.velronor.widget.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.AdServer;

/**
 * Example of a host app's part (not a test): starts the ad-server stand-in (the native stand-in
 * asks it through the JVM property velronor.server), initialises the SDK on the main thread,
 * loads an ad, shows it in an AdView on an Activity, reports an exposure and a click through the
 * loaded VelroNorNative, clicks the shown ad, and releases, printing each listener callback.
 * Run: mvn -q test -Dtest=VelroNorExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VelroNorExample {
    /** Starts the ad-server stand-in and points the native stand-in at it. */
    public static AdServer startServer() throws Exception {
        // The address is built from the port the server actually reports. run calls this before
        // initialize, so the property is already set when the SDK loads an ad.
        AdServer server = JushaAdExample.startAdServer();
        System.setProperty("velronor.server", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Logs and keeps the show events. */
    public static class ShowLog implements AdShowListener {
        /**
         * Each event is appended with a trailing space. Callers compare whole sequences with
         * equals, for example "onAdShow onAdClick onAdClose ".
         */
        public final StringBuilder events = new StringBuilder();

        /**
         * Only the event text is kept, not the adid, so the kept string does not depend on which
         * ad was shown.
         */
        private void log(String event, String adid) {
            System.out.println("show: " + event + " " + adid);
            events.append(event).append(' ');
        }

        @Override
        public void onAdAction(AdView adView, String adid, String adtplid) {
            log("onAdAction", adid);
        }

        @Override
        public void onAdClick(AdView adView, String adid, String adtplid) {
            log("onAdClick", adid);
        }

        @Override
        public void onAdClose(AdView adView, String adid, String adtplid) {
            log("onAdClose", adid);
        }

        @Override
        public void onAdShow(AdView adView, String adid, String adtplid) {
            log("onAdShow", adid);
        }

        @Override
        public void onAdShowError(AdView adView, String adid, String adtplid, int errorcode, String errormessage) {
            // The code and message become part of the event text, so a refused show is kept as,
            // for example, "onAdShowError 1 ad not loaded ".
            log("onAdShowError " + errorcode + " " + errormessage, adid);
        }
    }

    @Test
    public void run() throws Exception {
        AdServer server = startServer();
        // setup() takes the Activity through create, start and resume, so its android.R.id.content
        // view exists for addView below.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("initialize: " + VelroNor.initialize(host, "example-key") + ", isInitialized: " + VelroNor.isInitialized());

        // This is a one-element array because the anonymous listener can capture only effectively
        // final locals. onAdLoaded writes the ad here, and waitFor polls for it.
        final VelroNorNative[] loaded = new VelroNorNative[1];
        VelroNor.loadAd("banner-1", new AdLoadListener() {
            @Override
            public void onAdLoadError(String adid, int errorcode, String errormessage) {
                System.out.println("load: onAdLoadError " + adid + " " + errorcode + " " + errormessage);
            }

            @Override
            public void onAdLoaded(String adid, VelroNorNative ad, String adctx) {
                System.out.println("load: onAdLoaded " + adid + " \"" + ad.getTitle() + "\" \"" + ad.getDescription() + "\" icon "
                        + ad.getIcon().w + "x" + ad.getIcon().h + " " + ad.getIcon().url + ", materials " + ad.getMaterialList().size() + ", adctx " + adctx);
                loaded[0] = ad;
            }
        });
        // An onAdLoadError callback leaves loaded[0] null, so this condition only becomes true on
        // a successful load.
        JushaAdExample.waitFor(() -> loaded[0] != null);

        AdView adView = new AdView(host);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(adView);
        ShowLog log = new ShowLog();
        System.out.println("showAd: " + VelroNor.showAd(adView, "banner-1", "tpl-1", log));
        // The ad's view is added to the AdView asynchronously. Waiting for a child guarantees that
        // getChildAt(0) below is not null.
        JushaAdExample.waitFor(() -> adView.getChildCount() > 0);
        // The host app reports exposure and click through the loaded ad. VelroNorTest shows these
        // reach the server as type=exposed and type=click reports that carry the ad's adctx.
        loaded[0].onExposed(adView);
        loaded[0].onClick(adView);
        // Clicking the shown ad starts AdViewAct with the landing url. Robolectric's shadow
        // Application records that intent, and getNextStartedActivity reads it back.
        adView.getChildAt(0).performClick();
        System.out.println("page opened: " + shadowOf(host.getApplication()).getNextStartedActivity());
        // Runs the tasks pending on the main looper before waiting for the server's reports.
        shadowOf(Looper.getMainLooper()).idle();
        // At least two reports are expected, matching the exposure and the click sent above.
        JushaAdExample.waitFor(() -> server.reports().size() >= 2);
        for (String report : server.reports())
            System.out.println("report: " + report);
        System.out.println("release: " + VelroNor.release() + ", isInitialized: " + VelroNor.isInitialized());
        server.stop();
    }
}
