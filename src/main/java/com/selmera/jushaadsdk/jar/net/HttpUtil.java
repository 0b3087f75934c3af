/*
 * Sends form POSTs to the server and turns the JSON reply into a ResultCallback outcome. post
 * creates a Handler on the calling thread and hands the request to ExecuteTask, which runs a
 * ServerTask on the pool. The ServerTask callbacks post messages back, so parseResponse and the
 * ResultCallback run on the caller's Looper thread. parseResponse reads Status, Info and Data and
 * treats only status 2001 as success. postData is a separate blocking POST whose reply is only
 * logged.
 */
package com.selmera.jushaadsdk.jar.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selmera.jushaadsdk.jar.callback.ResultCallback;
import com.selmera.jushaadsdk.jar.param.KeyValuePair;
import com.selmera.jushaadsdk.jar.util.LogManager;
import com.selmera.jushaadsdk.net.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PS：根据返回的不同，分情况去解析
 */
public class HttpUtil {
    static void parseResponse(final String uri, String response, final ResultCallback callback, final KeyValuePair... args) {

        // An empty body or a bare empty object fails with code 0 before any parsing.
        if (TextUtils.isEmpty(response) || response.equals("{}")) {
            callback.fail(0, "返回数据为空！");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);

            // getInt throws JSONException if Status is missing or not a number; that lands in the
            // catch below and reports code 0.
            int status = jsonObject.getInt("Status");

            LogUtil.e("HttpUtil", "Url：" + uri + "，Status：" + status);

            String info = "";
            if (jsonObject.has("Info")) {
                info = jsonObject.getString("Info");
            }
            LogUtil.e("HttpUtil", "info：" + info);

            String data = "";

            if (jsonObject.has("Data")) {
                LogUtil.e("HttpUtil","Data：" + jsonObject.getString("Data"));
                // getString returns nested objects or arrays as their JSON text, so callers
                // receive Data as a string to parse themselves; it stays empty when absent.
                data = jsonObject.getString("Data");
            }
            //根据返回的不同，分情况去解析
            switch (status) {
                // Only 2001 counts as success; for example, a status of 500 with Info "busy" calls
                // fail(500, "busy").
                case 2001:
                    callback.success(data);
                    break;
                default:
                    callback.fail(status, info);
                    break;
            }
        } catch (JSONException e) {
            callback.fail(0, "返回数据格式错误！");
            LogManager.printException(e);
        }
    }

    /**
     * The no-argument Handler binds to the current thread's Looper, so post must be called from a
     * thread that has one, such as the main thread; otherwise the constructor throws.
     */
    public static void post(final String uri, final ResultCallback callback, final KeyValuePair... args) {

        // 消息类型：1 表示请求成功，-1 表示请求失败
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 1:
                        // String concatenation turns the response object into text; a null would
                        // become "null", which the JSON parser rejects.
                        parseResponse(uri, msg.obj + "", callback, args);
                        break;
                    case -1: {

                        Bundle bundle = msg.getData();

                        LogUtil.e("HttpUtil", "获取数据失败：" + bundle.getInt("code") + "------" + bundle.getString("error"));

                        // The code comes from ServerTask, which always passes -1, and the error
                        // text is the fixed message set in OnError.
                        callback.fail(bundle.getInt("code"), bundle.getString("error"));
                    }
                    break;
                }
            }
        };

        ExecuteTask.post(uri, new ServerTask.CallBack() {

            @Override
            public void OnResponse(String response) {

                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = response;
                msg.sendToTarget();
            }

            @Override
            public void OnError(int code, String error) {

                Message msg = handler.obtainMessage();
                msg.what = -1;

                Bundle bundle = new Bundle();
                bundle.putInt("code", code);
                // The server or exception text is dropped here; only this fixed message reaches
                // the callback.
                bundle.putString("error", "网络异常");
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }, args);
    }

    /**
     * Blocks the calling thread for the whole exchange, so it cannot run on the main thread; the
     * response is only logged and nothing is returned or reported.
     */
    public static void postData(String path, String params) {
        BufferedReader reader = null;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(path);
            LogManager.i("HttpUtil", "url = " + path + "?" + params);
            //打开连接
            httpURLConnection = (HttpURLConnection) url
                    .openConnection();
            //设置请求方式
            httpURLConnection.setRequestMethod("POST");
            //设置超时时间
            httpURLConnection.setConnectTimeout(5000);
            // Connect and read each wait at most 5000 ms before throwing, which is caught and
            // logged below.
            httpURLConnection.setReadTimeout(5000);
            //是否打开输出流 true表示要
            httpURLConnection.setDoOutput(true);
            //是否打开输入流 true表示要
            httpURLConnection.setDoInput(true);
            //写出流
            PrintWriter printWriter = new PrintWriter(httpURLConnection.getOutputStream());
            printWriter.write(params);
            //刷新
            printWriter.flush();
            LogUtil.e("ServerTask", "httpURLConnection.getResponseCode()：" + httpURLConnection.getResponseCode());
            // For status 400 or above getInputStream throws, so such replies end in the catch and
            // are only logged.
            BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
                bos.flush();
            }
            bos.close();
            LogManager.i("zhazha", "result = " + bos.toString("utf-8"));

            if (httpURLConnection.getResponseCode() == 200) {
                // 请求成功
            } else {
                //请求失败
            }
        } catch (Exception e) {
            LogManager.printException(e);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogManager.printException(e);
                }
            }
        }
    }
}
