package com.lorsalix.myreader.cache;

import java.net.URI;

/**
 * Server requests answered from the cache table where they may be, else by the downloader.
 */
public class CacheBase {
    /** A request: its url, and the summary its reply is kept under in the cache (may be null). */
    public static class ChapterListResult {
        public String url;
        public String cacheInfo;

        public ChapterListResult(String url) {
            this.url = url.contains("://") ? url : "http://" + url;
        }

        /** The cache key: the url's path and query, decoded. */
        public String key() {
            URI u = URI.create(url);
            return u.getPath() + (u.getQuery() == null ? "" : "?" + u.getQuery());
        }
    }

    /**
     * Events of one request, in this order: onStart, onEnd (the download is over), onResponse,
     * onFinished. onResponse returns whether a reply from the network may be kept in the cache.
     */
    public abstract static class NetResponseListener {
        public void onStart(ChapterListResult[] requests, int index) {
        }

        public abstract boolean onResponse(ChapterListResult[] requests, int index, Downloader.FetchError error, int httpCode, byte[] data, boolean fromCache);

        public void onEnd(ChapterListResult[] requests, int index) {
        }

        public void onFinished(ChapterListResult[] requests) {
        }
    }

    private final CacheManager cacheManager;
    private final Downloader downloader;

    public CacheBase(CacheManager cacheManager, Downloader downloader) {
        this.cacheManager = cacheManager;
        this.downloader = downloader;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /**
     * A reply cached less than maxAgeMs ago (&lt; 0: any age; 0: none) is used as it is; otherwise
     * the server is asked and its reply kept. With cacheOnly the server is never asked.
     */
    public void fetch(ChapterListResult req, NetResponseListener l, boolean cacheOnly, long maxAgeMs, Downloader.Priority priority) {
        fetch(req, l, maxAgeMs != 0, true, cacheOnly, maxAgeMs < 0 ? -1 : (int) (maxAgeMs / 1000), priority);
    }

    /** As Downloader.enqueue, through this data manager's downloader. */
    public void fetch(ChapterListResult req, NetResponseListener l, boolean readCache, boolean writeCache, boolean cacheOnly, int maxAgeSec, Downloader.Priority priority) {
        downloader.enqueue(req, l, readCache, writeCache, cacheOnly, maxAgeSec, priority);
    }
}
