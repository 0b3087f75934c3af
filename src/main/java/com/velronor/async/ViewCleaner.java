/*
 * Polls registered objects on a background thread and fires their destroy callbacks once the
 * object each one wraps is gone. register() hands objects over, and the cleaner thread checks them
 * in batches about every half second, putting back any that are still alive. A lock guards the
 * pending list shared between callers and the thread. A semaphore counts the queued work so the
 * thread blocks while nothing is pending.
 */
package com.velronor.async;

import com.velronor.core.LVelroNorNative;
import com.velronor.kit.WeakRef;
import com.velronor.widget.LVDialog;
import com.velronor.widget.LVView;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class ViewCleaner {
    private static ViewCleaner instance;
    private CleanerThread thread;
    private Semaphore permits = new Semaphore(0);
    /**
     * Guarded by lock. The cleaner thread copies and clears it in one locked step.
     */
    private ArrayList<Object> pending = new ArrayList<>();
    private ReentrantLock lock = new ReentrantLock();

    private ViewCleaner() {
    }

    public static synchronized ViewCleaner getInstance() {
        if (instance == null) {
            instance = new ViewCleaner();
        }
        return instance;
    }

    /**
     * Each registration adds one permit, released while the lock is held.
     */
    public void register(Object object) {
        try {
            lock.lock();
            pending.add(object);
            permits.release();
        } finally {
            lock.unlock();
        }
    }

    public void start() {
        thread = new CleanerThread();
        thread.start();
    }

    /**
     * Works only after start(). An interrupt while waiting or sleeping ends the thread; otherwise
     * the next acquire throws and ends it.
     */
    public void stop() {
        thread.interrupt();
    }

    public class CleanerThread extends Thread {
        @Override
        public void run() {
            super.run();
            ArrayList<Object> posterList = new ArrayList<>();
            for (;;) {
                try {
                    permits.acquire();
                    // The delay spaces out the checks. Surviving objects are rechecked about every
                    // 500 ms, and registrations made meanwhile join the same batch.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
                posterList.clear();
                try {
                    lock.lock();
                    posterList.addAll(pending);
                    pending.clear();
                } finally {
                    lock.unlock();
                }
                // The list is walked backwards so that remove(i) never shifts entries not yet
                // visited.
                for (int i = posterList.size()-1; i >= 0; i--) {
                    boolean destroyed = false;
                    Object object = posterList.get(i);
                    if (object instanceof LVView) {
                        Object view = ((LVView)object).getView();
                        if (view == null) {
                            ((LVView)object).l_onDestroy((LVView)object);
                            destroyed = true;
                        }
                    } else if (object instanceof LVDialog) {
                        Object dialog = ((LVDialog)object).getDialog();
                        if (dialog == null) {
                            ((LVDialog)object).l_onDestroyback((LVDialog)object);
                            destroyed = true;
                        }
                    } else if (object instanceof LVelroNorNative) {
                        Object nativeAd = ((LVelroNorNative)object).getNativeAd();
                        if (nativeAd == null) {
                            ((LVelroNorNative)object).l_onDestroy((LVelroNorNative)object);
                            destroyed = true;
                        }
                    } else if (object instanceof WeakRef) {
                        Object obj = ((WeakRef)object).getObj();
                        if (obj == null) {
                            destroyed = true;
                        }
                    }
                    if (destroyed) {
                        posterList.remove(i);
                    }
                }
                // Objects still alive are queued again for the next check
                int count = posterList.size();
                if (count > 0) {
                    try {
                        lock.lock();
                        pending.addAll(posterList);
                    } finally {
                        lock.unlock();
                    }
                    // One permit per survivor keeps the thread waking while any survivors remain.
                    permits.release(count);
                }
            }
        }
    }
}
