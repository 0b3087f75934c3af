/*
 * Holds the user and app ids shared across the SDK, hashes strings to lowercase hex MD5, and posts
 * a signed version-check request. SDKHelp.init sets userID and appID before the SDK is
 * initialised. checkVersion reads them, hashes them with a fixed tag and the current time into
 * CheckKey, and hands all parameters to HttpUtil.post.
 */
package com.selmera.jushaadsdk.model;

import android.content.Context;

import com.selmera.jushaadsdk.jar.common.DeviceIdHelper;
import com.selmera.jushaadsdk.net.HttpCallBack;
import com.selmera.jushaadsdk.net.HttpUtil;
import com.selmera.jushaadsdk.net.NetParam;
import com.selmera.jushaadsdk.sdk.util.SharedpreferencesUtil;
import com.selmera.jushaadsdk.sdk.util.VersionUtil;

import java.security.MessageDigest;

public class ApiModel {

    public static String appID;
    public static String userID;
    public static String showType;

    /**
     * Returns an empty string if no MD5 digest is available; otherwise returns 32 lowercase hex
     * characters, two per digest byte.
     */
    public static String MD5(String s) {
        MessageDigest digest;
        String ret = "";
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return ret;
        }
        // Each char is narrowed to its low eight bits rather than encoded with a charset, so
        // characters above U+00FF lose their high byte.
        byte[] data = new byte[s.toCharArray().length];
        for (int i = 0; i < s.toCharArray().length; i++) {
            data[i] = (byte) s.toCharArray()[i];
        }
        byte[] b = digest.digest(data);

        StringBuffer hexstr = new StringBuffer();
        String hex = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" rather than
            // a sign-extended value.
            hex = Integer.toHexString(b[i] & 0xFF);
            // pad single hex digits with a leading zero
            if ((b[i] & 0xFF) < 16)
                hexstr.append(0);
            hexstr.append(hex);
        }
        ret = hexstr.toString();
        return ret;
    }

    public static void checkVersion(Context context, final HttpCallBack callBack) {
        // A null userID or appID is concatenated into the hashed key as the text "null".
        String currentTime = System.currentTimeMillis() + "";
        String checkKey = ApiModel.MD5(userID + appID + "js_android_sdk" + currentTime);
        String sdkJarVer = VersionUtil.getVersionCode(context);
        HttpUtil.post("https://appapisdk.adsdk.example/and/1_0_0/update.php", callBack,
                new NetParam("UserID", userID),
                new NetParam("AppID", appID),
                new NetParam("CurrentTime", currentTime),
                new NetParam("CheckKey", checkKey),
                new NetParam("SDKShellVer", SharedpreferencesUtil.sdkShellVer),
                new NetParam("SDKJarVer", sdkJarVer),
                new NetParam("DeviceID", DeviceIdHelper.getDeviceId(context)));
    }

}
