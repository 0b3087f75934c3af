/*
 * Runnable that POSTs a prepared parameter string to one URL and reports the reply through a
 * CallBack. run writes the body and reads the whole response as UTF-8. It then calls notifyResult,
 * which maps SUCCESS to OnResponse and FAILURE to OnError with code -1, and drops the result if no
 * callback is set.
 */
package com.selmera.jushaadsdk.net;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * 完成http请求操作
 */
 public class ServerTask implements Runnable {

    public static final int STATUS_SUCCESS = 2001;
	/**
	 * FAILURE and SUCCESS are internal codes for notifyResult, not HTTP statuses.
	 */
	public static final int FAILURE = 0;
	public static final int SUCCESS = 1;

	public String url;
	private String params = "";
	public CallBack callback = null;

	public  ServerTask(String url, String params, CallBack callBack) {
		this.url = url;
		this.params = params;
		this.callback = callBack;
	}

	private void notifyResult(int msgCode, String responseString) {
		if (callback != null) {
			switch (msgCode) {
			case FAILURE:
				callback.OnError(-1, responseString);
				break;
			case SUCCESS:
				callback.OnResponse(responseString);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * urlEcode 解码
	 * @param s
	 * @return
	 */
	public static String decode(String s) {
		// Returns the input unchanged when it is null-like or when decoding fails, so "a%2Bb"
		// becomes "a+b" but a malformed escape comes back as is.
		String newString = s;
		if (!isNull(s)) {
			try {
				newString = URLDecoder.decode(s, "utf-8");
			} catch (Exception e) {
				LogUtil.printException(e);
			}
		}
		return newString;
	}
	/**
	 *  判断是否为null的字符串
	 * @param string 输入字符串
	 * @return
	 */
	public static boolean isNull(String string) {
		// The literal text "null" counts as null, as does the empty string.
		return string == null || string.equals("") || string.equals("null");
	}

	@Override
	public void run() {
		BufferedReader bufferedReader = null;
		HttpURLConnection conn = null;
		try {
			URL urlCon = new URL(url);
			conn = (HttpURLConnection) urlCon.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			PrintWriter printWriter = new PrintWriter(conn.getOutputStream());
			printWriter.write(params);
            // The logged URL with isget=1 is only a readable form for debugging; the request
            // itself carries params in its body.
            LogUtil.e("ServerTask", "url = " + url + "?isget=1&" + params);
			printWriter.flush();
			BufferedInputStream reader = new BufferedInputStream(conn.getInputStream());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int len; ((len = reader.read(buffer)) != -1);) {
				out.write(buffer, 0, len);			
				out.flush();
			}
			out.close();
            // The body is read before the status check. For HTTP errors of 400 and above,
            // getInputStream throws, so those reach the catch block, and only other non-200 codes
            // take the else branch.
            String responseString = out.toString("utf-8");
            if (conn.getResponseCode()==200) {
                LogUtil.i("ServerTask", "服务器验证成功：" + responseString);
                notifyResult(SUCCESS, responseString);
            } else {
                LogUtil.i("ServerTask", "服务器验证失败：" + responseString);
                notifyResult(FAILURE, responseString);
            }
		} catch (Exception e) {
			LogUtil.printException(e);
			// Any exception, including a 5000 ms connect or read timeout, is reported as code -1
			// with the exception's text.
			notifyResult(FAILURE, e.toString());
		} finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LogUtil.printException(e);
                }
            }
		}
	}
	/**
	 *  CallBack 回调方法 传参与类
	 */
	interface CallBack {
		void OnResponse(String responseString);

		void OnError(int errorCode, String errorString);
	}
}
