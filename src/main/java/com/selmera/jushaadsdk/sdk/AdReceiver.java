/*
 * Passes every broadcast it receives to SDKMananger, which drops it unless a library has been
 * bound by init.
 */
package com.selmera.jushaadsdk.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SDKMananger.getInstance().adReceiver(context,intent);
    }
}
