package com.selmera.jushaadsdk.jar.callback;

import com.selmera.jushaadsdk.net.HttpCallBack;

/**
 * The ad server's reply: success with Data, or fail with Status and Info.
 */
public interface ResultCallback extends HttpCallBack {
}
