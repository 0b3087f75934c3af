/*
 * Provides two fixed thread pools for background tasks: thirty threads for general work and two
 * for the secondary queue.
 */
package com.selmera.jushaadsdk.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务的主线程池
 */
public class TaskThreadPool {

    // 任务线程池，以供重复利用
    static ExecutorService mainPool = Executors.newFixedThreadPool(30);
    static ExecutorService secondaryPool = Executors.newFixedThreadPool(2);

    public static void executeRunnable(Runnable runnable) {
        mainPool.execute(runnable);
    }

    public static void executeOnSecondaryPool(Runnable runnable) {
        secondaryPool.execute(runnable);
    }

    /**
     * Only mainPool is shut down; later executeRunnable calls are rejected, while secondaryPool
     * keeps accepting work.
     */
    public static void shutDown() {
        mainPool.shutdown();
    }
}
