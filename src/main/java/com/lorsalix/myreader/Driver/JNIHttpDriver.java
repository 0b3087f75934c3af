/*
 * Lazily builds a single OkHttpClient with a 15-second connect and 30-second read timeout, then
 * hands that same client to every caller.
 */
package com.lorsalix.myreader.Driver;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The app's one shared HTTP client.
 */
public class JNIHttpDriver {
    private static OkHttpClient client;

    public static synchronized OkHttpClient GetHttpClient() {
        // The method is synchronized, so concurrent first calls build only one client.
        if (client == null)
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        return client;
    }
}
