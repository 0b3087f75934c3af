package com.selmera.jushaadsdk.jar.callback;

/**
 * An ad view's event: its code and a message.
 */
public interface EventCallback {
    void execute(int code, String msg);
}
