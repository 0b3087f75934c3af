package com.selmera.jushaadsdk.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Forwards its start intents to the library, as AdReceiver does its broadcasts. Before init has
 * run in this process, they are dropped.
 */
public class AdService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SDKMananger.getInstance().adService(this, intent);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
