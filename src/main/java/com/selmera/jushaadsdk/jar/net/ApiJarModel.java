package com.selmera.jushaadsdk.jar.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.selmera.jushaadsdk.jar.callback.ResultCallback;
import com.selmera.jushaadsdk.jar.param.KeyValuePair;
import com.selmera.jushaadsdk.jar.util.Constant;
import com.selmera.jushaadsdk.jar.util.LogManager;
import com.selmera.jushaadsdk.jar.util.QualityControlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad-server client: the ads (at Constant.URL, read through HttpUtil on the caller's Looper) and
 * the stat and quality reports, which are sent on the pool and whose replies are only logged.
 */
public class ApiJarModel {
    private static final ServerTask.CallBack REPORT = new ServerTask.CallBack() {
        @Override
        public void OnResponse(String response) {
            LogManager.i("ApiJarModel", "report: " + response);
        }

        @Override
        public void OnError(int code, String error) {
            LogManager.e("ApiJarModel", "report failed: " + error);
        }
    };

    /** A form field, its value encoded as ExecuteTask expects. */
    static KeyValuePair pair(String key, Object value) {
        try {
            return new KeyValuePair(key, URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyValuePair[] adRequest(Context context, String adPosition) {
        return new KeyValuePair[]{pair("AppID", Constant.AppInfo.appId), pair("Channel", Constant.AppInfo.appChannel),
                pair("AdPosition", adPosition), pair("DeviceID", QualityControlUtil.getDeviceID(context)),
                pair("Nt", QualityControlUtil.getNt(context)), pair("Os", QualityControlUtil.getOS()),
                pair("Sw", QualityControlUtil.getSw()), pair("Sh", QualityControlUtil.getSh())};
    }

    /** The flow ads of the position (its Data is an array). */
    public static void loadFlow(Context context, String flowType, ResultCallback callback) {
        HttpUtil.post(Constant.URL.infoFlowUrl, callback, adRequest(context, flowType));
    }

    /** The full-screen ad of the position (its Data is an object). */
    public static void loadFullScreen(Context context, String adPosition, ResultCallback callback) {
        HttpUtil.post(Constant.URL.fullSpotUrl, callback, adRequest(context, adPosition));
    }

    /**
     * Reports a stat to the ad's statistics address with the ad's parameters: "1" full-screen
     * click, "3" full-screen shown, "6" flow click, "7" flow seen.
     */
    public static void iStat(Context context, String statisticsUrl, String parameter, String statType) {
        if (TextUtils.isEmpty(statisticsUrl))
            return;
        String url = TextUtils.isEmpty(parameter) ? statisticsUrl : statisticsUrl + (statisticsUrl.contains("?") ? "&" : "?") + parameter;
        ExecuteTask.post(url, REPORT, pair("StatType", statType), pair("DeviceID", QualityControlUtil.getDeviceID(context)));
    }

    /** The quality report a number of seconds after an ad showed, with the device's facts. */
    public static void qualityControl(Context context, String seconds, String adsId, String type) {
        ExecuteTask.post(Constant.URL.qualityUrl, REPORT, pair("Seconds", seconds), pair("AdsId", adsId), pair("Type", type),
                pair("DeviceID", QualityControlUtil.getDeviceID(context)), pair("Mt", QualityControlUtil.getMt()),
                pair("Os", QualityControlUtil.getOS()), pair("Nt", QualityControlUtil.getNt(context)),
                pair("PackageName", QualityControlUtil.getPackageName(context)), pair("AppName", QualityControlUtil.getAppName(context)),
                pair("AppVersion", QualityControlUtil.getAppVersion(context)), pair("Sw", QualityControlUtil.getSw()),
                pair("Sh", QualityControlUtil.getSh()), pair("Pov", QualityControlUtil.getPov()),
                pair("HSize", QualityControlUtil.getHSize()), pair("Huse", QualityControlUtil.getHuse()),
                pair("SDKVersion", QualityControlUtil.getSDKVersion(context)));
    }

    /** Where and how an ad was closed. */
    public static void qualityClose(Context context, String type, String adsId, int left, int top, float x, float y, int width, int height) {
        ExecuteTask.post(Constant.URL.qualityUrl, REPORT, pair("Type", type), pair("AdsId", adsId), pair("Left", left),
                pair("Top", top), pair("X", x), pair("Y", y), pair("Width", width), pair("Height", height),
                pair("DeviceID", QualityControlUtil.getDeviceID(context)));
    }

    /** The packages installed on the device. */
    public static void postPackages(Context context) {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0))
            names.add(info.packageName);
        ExecuteTask.post(Constant.URL.packagesUrl, REPORT, pair("DeviceID", QualityControlUtil.getDeviceID(context)),
                pair("Packages", TextUtils.join(",", names)));
    }
}
