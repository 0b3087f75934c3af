package stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velronor.core.AdLoadListener;
import com.velronor.core.AdShowListener;
import com.velronor.core.LVelroNorNative;
import com.velronor.kit.Http;
import com.velronor.kit.SystemEx;
import com.velronor.kit.TimerEx;
import com.velronor.kit.WeakRef;
import com.velronor.widget.AdView;
import com.velronor.widget.LVMediaView;
import com.velronor.widget.LVTextView;
import com.velronor.widget.LVView;
import com.velronor.widget.LVViewGroup;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the velronor SDK's engine, the ad VM in its native library (not rebuilt). The JNI
 * library built from stubs/native/velronor-lib.c accepts the event and destroy natives itself and
 * hands the others to these methods, which do for one plain ad what the VM would: initSDK,
 * excute and releaseSDK succeed; an ad is asked from the ad server (JVM property velronor.server,
 * the stand-in AdServer) with Http.AsyncRequest and built with LVelroNorNative's own setters; a
 * shown ad puts its title and description into the AdView, opens its page on a click and closes
 * when its TimerEx runs out; the app's click and exposure reports go to the ad server. Media
 * errors and finished downloads are kept in reported, as the VM takes them.
 */
public class VelroNorVm {
    private static volatile Context context;
    private static final Map<Http, Object[]> loads = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> ads = new ConcurrentHashMap<>();
    private static final Map<Object, Object[]> shown = new ConcurrentHashMap<>();
    /** "type code" of a media view's error, "code reason" of a download, by view or Http. */
    public static final Map<Object, String> reported = new ConcurrentHashMap<>();

    static boolean initSDK(Context ctx, String appkey) {
        context = ctx;
        return true;
    }

    static boolean releaseSDK() {
        loads.clear();
        ads.clear();
        shown.clear();
        return true;
    }

    static boolean loadAd(String adid, boolean isForBid, AdLoadListener listener) throws Exception {
        Http http = new Http();
        loads.put(http, new Object[]{adid, listener});
        return http.AsyncRequest(System.getProperty("velronor.server") + "/velronor/ad?adid=" + URLEncoder.encode(adid, "UTF-8"), "GET", "", null);
    }

    static void mediaError(LVMediaView player, int type, int code) {
        reported.put(player, type + " " + code);
    }

    static boolean downloadComplete(Http http, int code, String reason) {
        reported.put(http, code + " " + reason);
        return true;
    }

    /** A private member of the bridge, as the VM reaches it through JNI. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    static boolean requestComplete(Http http, int code, String reason, byte[] body) throws Exception {
        Object[] load = loads.remove(http);
        if (load == null)
            return true;
        String adid = (String) load[0];
        AdLoadListener listener = (AdLoadListener) load[1];
        if (code != 200) {
            listener.onAdLoadError(adid, code, reason);
            return true;
        }
        JSONObject ad = new JSONObject(new String(body, StandardCharsets.UTF_8));
        Constructor<LVelroNorNative> make = LVelroNorNative.class.getDeclaredConstructor();
        make.setAccessible(true);
        LVelroNorNative bridge = make.newInstance();
        call(bridge, "setAdid", adid);
        call(bridge, "setAdctx", ad.getString("adctx"));
        call(bridge, "setTitle", ad.getString("title"));
        call(bridge, "setDescription", ad.getString("description"));
        call(bridge, "setIconInfo", 64, 64, 1, ad.getString("icon"));
        call(bridge, "addMaterial", 640, 360, 1, ad.getString("image"));
        for (String event : new String[]{"setOnClickCallback", "setOnExposedCallback", "setOnTouchCallback"})
            call(bridge, event);
        ads.put(adid, ad);
        listener.onAdLoaded(adid, bridge.getNativeAd(), ad.getString("adctx"));
        return true;
    }

    static boolean showAd(WeakRef refContext, WeakRef refAdView, final String adid, final String adtplid, final AdShowListener listener) {
        final Context ctx = (Context) refContext.getObj();
        final AdView adView = (AdView) refAdView.getObj();
        final JSONObject ad = ads.get(adid);
        if (ctx == null || adView == null || ad == null) {
            listener.onAdShowError(adView, adid, adtplid, 1, "ad not loaded");
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LVViewGroup group = new LVViewGroup(ctx);
                LVTextView title = new LVTextView(ctx);
                LVTextView description = new LVTextView(ctx);
                title.setText(ad.optString("title"));
                title.setTextColor(0x212121FF);
                description.setText(ad.optString("description"));
                description.setTextColor(0x616161FF);
                group.addView(title);
                group.addView(description);
                description.setPosition(0, 60);
                adView.removeAllViews();
                adView.addView(group.getView());
                group.setOnClickCallback();
                Object[] show = {adView, adid, adtplid, listener, ad, group};
                shown.put(group, show);
                TimerEx close = new TimerEx();
                shown.put(close, show);
                close.start(ad.optLong("seconds", 5) * 1000, 1, false, 3);
                listener.onAdShow(adView, adid, adtplid);
            }
        });
        return true;
    }

    /** A click on a shown ad opens its page in the app and tells the listener. */
    static void onClick(LVView view) {
        Object[] show = shown.get(view);
        if (show == null)
            return;
        SystemEx.openUrl(context, ((JSONObject) show[4]).optString("url"), true);
        ((AdShowListener) show[3]).onAdClick((AdView) show[0], (String) show[1], (String) show[2]);
    }

    /** The ad's time is up: it leaves the AdView. */
    static void onTick(TimerEx timer) {
        Object[] show = shown.remove(timer);
        if (show == null)
            return;
        shown.remove(show[5]);
        ((AdView) show[0]).removeAllViews();
        ((AdShowListener) show[3]).onAdClose((AdView) show[0], (String) show[1], (String) show[2]);
    }

    /** The app's report of a click or exposure goes to the ad server. */
    static void report(String event, LVelroNorNative bridge) throws Exception {
        String adctx = (String) call(bridge, "getAdctx");
        new Http().AsyncRequest(System.getProperty("velronor.server") + "/velronor/event", "POST", "",
                ("type=" + event + "&adctx=" + URLEncoder.encode(adctx, "UTF-8")).getBytes(StandardCharsets.UTF_8));
    }
}
