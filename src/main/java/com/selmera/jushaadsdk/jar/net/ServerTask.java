/*
 * Performs one form POST on a pool thread and reports the outcome through CallBack. A 200 reply
 * passes its UTF-8 body to OnResponse. Any other status or thrown exception goes to OnError with
 * code -1 and the body or exception text.
 */
package com.selmera.jushaadsdk.jar.net;

import com.selmera.jushaadsdk.jar.util.LogManager;
import com.selmera.jushaadsdk.net.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class ServerTask implements Runnable {
	public String url;
	private String postBody = "";
	public CallBack callBack;

	public ServerTask(String url, String postBody, CallBack callBack) {
		super();
		this.url = url;
		this.postBody = postBody;
		this.callBack = callBack;
	}

	/**
	 * Both methods are called on the pool thread running the task, not on the thread that created
	 * it.
	 */
	interface CallBack {
		void OnResponse(String response);

		void OnError(int code, String error);
	}

	// statusCode：1 表示成功，0 表示失败
	private void notifyResult(int statusCode, String result) {
		// A null callBack drops the result, and status codes other than 1 or 0 are ignored.
		if (callBack != null) {
			switch (statusCode) {
			case 1:
				callBack.OnResponse(result);
				break;
			case 0:
				callBack.OnError(-1, result);
				break;
			}
		}
	}

	public static boolean isNull(String input) {
		// The literal text "null" counts as empty, along with null and "".
		return input == null || input.equals("")
				|| input.equals("null");
	}

	public static String decode(String enString) {
		String result = enString;
		if (!isNull(result)) {
			try {
				// For example "a%20b%2Bc" decodes to "a b+c"; on failure the input is returned
				// unchanged.
				result = URLDecoder.decode(enString, "utf-8");
			} catch (Exception e) {
				LogManager.printException(e);
			}
		}
		return result;
	}

	@Override
	public void run() {

		BufferedReader reader = null;
		HttpURLConnection httpURLConnection = null;
		try {
			URL urlVal = new URL(url);
			
			LogManager.i("ServerTask", "url = " + url + "?isget=1&" + postBody);
			//创建连接
			httpURLConnection = (HttpURLConnection) urlVal
					.openConnection();
			//设置请求方式
			httpURLConnection.setRequestMethod("POST");
			//设置超时时间
			httpURLConnection.setConnectTimeout(5000);
			httpURLConnection.setReadTimeout(5000);
			//是否打开输出流 true表示要
			httpURLConnection.setDoOutput(true);
			//是否打开输入流 true表示要
			httpURLConnection.setDoInput(true);
			//写出流
			PrintWriter printWriter = new PrintWriter(httpURLConnection.getOutputStream());
			printWriter.write(postBody);
			//刷新
			printWriter.flush();
			LogUtil.e("ServerTask", "httpURLConnection.getResponseCode()：" + httpURLConnection.getResponseCode());
			// A status of 400 or more makes getInputStream throw, so those replies reach the catch
			// and report the exception text rather than the body.
			BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, length);
				bos.flush();
			}
			bos.close();
			String result = bos.toString("utf-8");
			LogManager.i("zhazha", "result = " + result);

			// Only exactly 200 counts as success; any other 2xx reply is passed to OnError with
			// its body.
			if (httpURLConnection.getResponseCode() == 200) {
				// 请求成功
				notifyResult(1, result);
			} else {
				//请求失败
				notifyResult(0, result);
			}
		} catch (Exception e) {
			LogManager.printException(e);
			notifyResult(0, e.toString());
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
