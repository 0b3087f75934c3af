package com.velronor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velronor.kit.AdxPreferences;

/**
 * 广告包监听: while started, keeps each app install, removal or update under "pkg_<package>" in the
 * SDK's preferences, where the native side reads whether an advertised app was installed.
 */
public class VelroNorReceiver extends BroadcastReceiver {
    private volatile boolean started;

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!started || intent.getData() == null)
            return;
        AdxPreferences.getInstance(context).putString("pkg_" + intent.getData().getSchemeSpecificPart(), intent.getAction());
    }
}
