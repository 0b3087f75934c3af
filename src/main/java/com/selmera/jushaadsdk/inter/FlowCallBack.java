package com.selmera.jushaadsdk.inter;

import android.view.View;

/**
 * Hands each flow ad to the host with its events: 1 loaded (put the view on screen), 2 failed
 * (the message tells why), 3 clicked.
 */
public interface FlowCallBack {
    void execute(View flowView, int code, String msg);
}
