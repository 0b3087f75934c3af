package com.selmera.jushaadsdk.net;

/**
 * 网络请求：参数以key=value的形式用&拼接后，交给ServerTask在线程池中提交
 */
public class ExecuteTask {
    /**
     * Builds the body "k1=v1&k2=v2" with no encoding and runs the request on the main pool.
     */
    public static ServerTask post(String url, ServerTask.CallBack callback, NetParam... params) {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                if (i != 0)
                    body.append("&");
                body.append(params[i].getKey()).append("=").append(params[i].getValue());
            }
        }
        ServerTask task = new ServerTask(url, body.toString(), callback);
        TaskThreadPool.executeRunnable(task);
        return task;
    }
}
