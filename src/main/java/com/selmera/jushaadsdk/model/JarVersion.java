/*
 * Parses a JSON string into a download URL and a version code. Empty input, bad JSON or a missing
 * key leave the fields null, and the exception is only printed.
 */
package com.selmera.jushaadsdk.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JarVersion {

    private String url;
    private String versionCode;

    public JarVersion(){}

    public JarVersion(String jarContent){
        if(!TextUtils.isEmpty(jarContent)){
            try {
                JSONObject jsonObject=new JSONObject(jarContent);
                // If SDKNewJarUrl is present but SDKNewJarVersion is missing, url stays set while
                // versionCode stays null.
                url=jsonObject.getString("SDKNewJarUrl");
                versionCode=jsonObject.getString("SDKNewJarVersion");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }
}
