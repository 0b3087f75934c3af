package com.lorsalix.myreader.cache;

import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.Driver.JNIHttpDriver;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs server requests on worker threads, higher priority first, and reports each through its
 * listener. With Wi-Fi only set, nothing goes to the network off Wi-Fi.
 */
public class Downloader {
    public enum FetchError { SUCCESS, FAIL_EXCEPTION, FAIL_LOGIC_ERROR, NEED_HIGHLEVEL_VERSION }

    public enum Priority { HIGH, NORMAL, LOW }

    /** The server answers 426 when the app is too old for the request. */
    static final int HTTP_UPGRADE_REQUIRED = 426;

    private static volatile boolean wifiOnly;
    private static final AtomicLong order = new AtomicLong();

    public static void setWifiOnly(boolean b) {
        wifiOnly = b;
    }

    private final CacheManager cache;
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

    public Downloader(CacheManager cache) {
        this.cache = cache;
    }

    private abstract static class Task implements Runnable, Comparable<Task> {
        final Priority priority;
        final long seq = order.incrementAndGet();

        Task(Priority priority) {
            this.priority = priority;
        }

        @Override
        public int compareTo(Task o) {
            int c = priority.compareTo(o.priority);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    /**
     * readCache: a cached reply (of at most maxAgeSec seconds, any age when &lt;= 0) is given
     * first, with fromCache set; writeCache: a network reply is kept when the listener takes it;
     * cacheOnly: the network is never asked.
     */
    public void enqueue(final CacheBase.ChapterListResult req, final CacheBase.NetResponseListener l,
                        final boolean readCache, final boolean writeCache, final boolean cacheOnly,
                        final int maxAgeSec, Priority priority) {
        executor.execute(new Task(priority) {
            @Override
            public void run() {
                CacheBase.ChapterListResult[] reqs = {req};
                l.onStart(reqs, 0);
                byte[] cached = readCache || cacheOnly ? cache.read(req.key(), maxAgeSec <= 0 ? -1 : maxAgeSec * 1000L) : null;
                if (cached != null) {
                    l.onEnd(reqs, 0);
                    l.onResponse(reqs, 0, FetchError.SUCCESS, 200, cached, true);
                } else if (cacheOnly || (wifiOnly && !AppUtils.isWifi())) {
                    l.onEnd(reqs, 0);
                    l.onResponse(reqs, 0, FetchError.FAIL_LOGIC_ERROR, 0, null, false);
                } else {
                    download(reqs, l, writeCache);
                }
                l.onFinished(reqs);
            }
        });
    }

    private void download(CacheBase.ChapterListResult[] reqs, CacheBase.NetResponseListener l, boolean writeCache) {
        int code = 0;
        byte[] data = null;
        FetchError err;
        try (Response r = JNIHttpDriver.GetHttpClient().newCall(new Request.Builder().url(reqs[0].url).build()).execute()) {
            code = r.code();
            data = r.body().bytes();
            err = r.isSuccessful() ? FetchError.SUCCESS
                    : code == HTTP_UPGRADE_REQUIRED ? FetchError.NEED_HIGHLEVEL_VERSION : FetchError.FAIL_LOGIC_ERROR;
        } catch (Exception e) {
            err = FetchError.FAIL_EXCEPTION;
        }
        l.onEnd(reqs, 0);
        if (l.onResponse(reqs, 0, err, code, data, false) && writeCache && err == FetchError.SUCCESS)
            cache.write(reqs[0].key(), reqs[0].cacheInfo, data);
    }
}
