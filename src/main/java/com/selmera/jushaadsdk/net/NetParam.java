/*
 * Holds one key and value sent as a request parameter; the fields are package-visible, so net code
 * can read them without getters.
 */
package com.selmera.jushaadsdk.net;

public class NetParam {
    String key;
    String value;

    public NetParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
