/*
 * Holds two fixed thread pools created at class load: thirty threads used by executeRunnable and
 * two by executeOnSecondaryPool. shutDown stops only the larger pool, after which executeRunnable
 * throws RejectedExecutionException.
 */
package com.selmera.jushaadsdk.jar.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskThreadPool {

	static ExecutorService pool = Executors.newFixedThreadPool(3*10);
	static ExecutorService secondaryPool = Executors.newFixedThreadPool(2);
	public static void executeRunnable(Runnable runnable) {
		pool.execute(runnable);
	}
	
	public static void executeOnSecondaryPool(Runnable runnable) {
		secondaryPool.execute(runnable);
	}

	public static void shutDown() {
		// 关闭线程池
		pool.shutdown();
	}
}
