package com.selmera.jushaadsdk.jar.param;

import com.selmera.jushaadsdk.net.NetParam;

/**
 * One form field of an ad-server request.
 */
public class KeyValuePair extends NetParam {
    public KeyValuePair(String key, String value) {
        super(key, value);
    }
}
