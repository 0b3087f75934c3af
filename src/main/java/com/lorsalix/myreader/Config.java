package com.lorsalix.myreader;

import java.net.URI;

/**
 * Where the book server is. The setting is the JVM property "myreader.server" (a host and port);
 * the update server is reached by its own address.
 */
public class Config {
    public static String defaultHost = System.getProperty("myreader.server", "127.0.0.1:8710");
    public static String serverUrl = "http://" + defaultHost + "/";
    public static String updateUrl = "http://update.example/myreader/version";

    /** "host[:port]" of a url, or null when it has none. */
    public static String extractHost(String url) {
        try {
            return URI.create(url).getRawAuthority();
        } catch (Exception e) {
            return null;
        }
    }
}
