package com.selmera.jushaadsdk.jar.callback;

/**
 * An asynchronous result, handed back on the caller's Looper.
 */
public interface AdCallback {
    void execute(Object... objs);
}
