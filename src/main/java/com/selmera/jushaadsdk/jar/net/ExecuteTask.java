/*
 * Joins key/value pairs into a form-style body and queues a ServerTask carrying it on the shared
 * network pool. The task is returned at once, without waiting for the request.
 */
package com.selmera.jushaadsdk.jar.net;

import com.selmera.jushaadsdk.jar.param.KeyValuePair;
import com.selmera.jushaadsdk.jar.util.LogManager;

/**
 * 网络请求：参数以key=value的形式用&拼接后，交给ServerTask提交
 */
public class ExecuteTask {

	public static ServerTask post(String api, ServerTask.CallBack callback,
			KeyValuePair... args) {

		StringBuilder postBody = new StringBuilder();
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				KeyValuePair params = args[i];

				if (i != 0) {
					postBody.append("&");
				}
				// Pairs (a,1),(b,2) give "a=1&b=2"; keys and values are appended as given, with no
				// encoding.
				postBody.append(params.getKey() + "=" + params.getValue());
			}
		}

		ServerTask task = new ServerTask(api, postBody.toString(), callback);
		try {
			TaskThreadPool.executeRunnable(task);
		} catch (Exception e) {
			LogManager.printException(e);
		}

		return task;
	}
}
