package com.selmera.jushaadsdk.inter;

import com.selmera.jushaadsdk.jar.callback.EventCallback;

/**
 * Events of the full-screen ad: 1 loaded, 2 failed, 3 closed, 4 clicked.
 */
public interface FullScreenCallBack extends EventCallback {
}
