/*
 * Receives a request's result: the Data string, or a failure code and message.
 */
package com.selmera.jushaadsdk.net;

public interface HttpCallBack {

    void success(String data);

    void fail(int code, String errorMsg);

}
