/*
 * Sends form parameters through ExecuteTask and turns the raw reply into a success or failure
 * callback. parseResponse expects a JSON object with Status, Info and Data, and only Status 1001
 * counts as success.
 */
package com.selmera.jushaadsdk.net;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    static void parseResponse(String response, final HttpCallBack callBack) {
        LogUtil.e("HttpUtil", "parseJson: response="+ response);
        // An empty body or the literal "{}" fails with code 0 before any parsing.
        if (!TextUtils.isEmpty(response) && !response.equals("{}")) {
            try {
                final JSONObject jsonObject = new JSONObject(response);
                int status = jsonObject.getInt("Status");
                String info = jsonObject.getString("Info");
                // Data must be present even for failing statuses; otherwise getString throws and
                // the caller gets code 0 instead of the server's status.
                String data = jsonObject.getString("Data");
                switch (status) {
                    case 1001:
                        callBack.success(data);
                        break;
                    default:
                        callBack.fail(status, info);
                        break;
                }
            } catch (JSONException e) {
                callBack.fail(0, "返回数据格式错误！");
                LogUtil.printException(e);
            }
        } else {
            callBack.fail(0, "返回数据为空！");
        }
    }

    public static void post(String url, final HttpCallBack callBack, NetParam... params) {
        ExecuteTask.post(url, new ServerTask.CallBack() {
            @Override
            public void OnResponse(final String response) {
                parseResponse(response,callBack);
            }

            @Override
            public void OnError(int errorCode, String msg) {
                // Transport errors bypass parseResponse and pass their code and message straight
                // through.
                callBack.fail(errorCode, msg);
            }
        }, params);
    }
}
