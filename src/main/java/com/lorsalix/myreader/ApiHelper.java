package com.lorsalix.myreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.lorsalix.myreader.Act.ActBookRead;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.cache.Downloader;
import com.lorsalix.myreader.support.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.InflaterInputStream;

/**
 * The app's calls on the book server and the cover store, and its small shared helpers.
 */
public class ApiHelper {
    /** Where covers are fetched by book name and author. */
    static final String COVER_URL = "http://cover-store.example/res/cover?book=%s&author=%s";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static boolean refreshState;

    public abstract static class CoverCallback {
        /** inUiThread: called inline, so the view may be set at once. */
        public void onCover(Bitmap cover, boolean inUiThread) {
        }

        public void onFail() {
        }
    }

    /** Every method may be left out; onFinished comes last, after success or error. */
    public abstract static class ChapterListCallback {
        public void onChapterList(CacheBase.ChapterListResult result, ArrayList<Pair<String, String>> chapters, boolean fromCache) {
        }

        public void onError(Downloader.FetchError error, int httpCode) {
        }

        public void onFinished() {
        }
    }

    private static String encode(Object o) {
        try {
            return URLEncoder.encode(String.valueOf(o), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request to the book server (serverUrl when null) with the path's %s filled, url-encoded. */
    public static CacheBase.ChapterListResult buildRequest(String path, String server, Object... args) {
        Object[] enc = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            enc[i] = encode(args[i]);
        String base = server != null ? server : Config.serverUrl;
        return new CacheBase.ChapterListResult(base + String.format(Locale.ENGLISH, path, enc));
    }

    /** Unpacks a fmt=ztext reply (deflate) into the text that BinaryReader reads. */
    public static byte[] unpack(byte[] data) throws IOException {
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Whether there is a network; without one, and with showToast, says so. */
    public static boolean checkNetwork(boolean showToast) {
        boolean ok = AppUtils.isNetworkAvailable();
        if (!ok && showToast)
            AppUtils.showToast(R.string.toast_no_network);
        return ok;
    }

    /** Tells the shelf that its books changed. */
    public static void notifyBookshelfChanged(Activity activity) {
        AppMain.getInstance().sendBroadcast(new Intent("cacheBookComplete").setPackage(AppMain.getInstance().getPackageName()));
    }

    /** Whether the server took the book off its shelf; shows so on the activity, where one is given. */
    public static boolean isBookOffShelf(String name, String author, Activity activity) {
        boolean off = AppMain.getInstance().isBlocked(name, author);
        if (off && activity != null)
            AppUtils.showToast(R.string.toast_book_off_shelf);
        return off;
    }

    /** Opens the reader at the book's last-read chapter. */
    public static void openBook(Activity activity, String name, String author) {
        AppUtils.BookInfo book = AppMain.getInstance().getBook(name, author, false);
        Intent intent = new Intent(activity, ActBookRead.class);
        intent.putExtra("BookName", name);
        intent.putExtra("BookAuthor", author);
        intent.putExtra("ChapterIndex", book != null && book.lastReadChapter != null ? book.lastReadChapter.chapterIndex : 0);
        intent.putExtra("ChapterCount", book != null ? book.chapterCount : -1);
        activity.startActivity(intent);
    }

    /** The book's own cover if it has one (given inline), else the cover store's (kept for maxAge ms). */
    public static void loadCover(String name, String author, final CoverCallback cb, long maxAge, Downloader.Priority priority) {
        AppUtils.BookInfo book = AppMain.getInstance().getBook(name, author, true);
        if (book != null && book.cover != null) {
            cb.onCover(book.cover, true);
            return;
        }
        CacheBase.ChapterListResult req = new CacheBase.ChapterListResult(String.format(COVER_URL, encode(name), encode(author == null ? "" : author)));
        AppMain.getInstance().getDataManager().fetch(req, new CacheBase.NetResponseListener() {
            @Override
            public boolean onResponse(CacheBase.ChapterListResult[] requests, int index, Downloader.FetchError error, int httpCode, byte[] data, boolean fromCache) {
                Bitmap bmp = error == Downloader.FetchError.SUCCESS ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                if (bmp == null) {
                    cb.onFail();
                    return false;
                }
                cb.onCover(bmp, false);
                return true;
            }
        }, false, maxAge, priority);
    }

    /**
     * The book's chapters as (title, id) pairs: the stored list unless refresh is asked or none is
     * stored (or useStored is false), else the server's (host, or the default server), then kept.
     */
    public static void loadChapterList(String host, final String name, final String author, final ChapterListCallback cb,
                                       boolean refresh, boolean useStored, Downloader.Priority priority) {
        final AppMain app = AppMain.getInstance();
        String server = "http://" + (host == null ? Config.defaultHost : host.contains("://") ? Config.extractHost(host) : host) + "/";
        final CacheBase.ChapterListResult req = TextUtils.isEmpty(author)
                ? buildRequest("negchapterlist?book=%s&fmt=text", server, name)
                : buildRequest("negchapterlist?book=%s&author=%s&fmt=text", server, name, author);
        req.cacheInfo = AppUtils.makeChapterKey(name, author, "");
        ArrayList<Pair<String, String>> stored = refresh || !useStored ? null : app.getChapterList(name, author);
        if (stored != null && !stored.isEmpty()) {
            cb.onChapterList(req, stored, true);
            cb.onFinished();
            return;
        }
        app.getDownloader().enqueue(req, new CacheBase.NetResponseListener() {
            @Override
            public boolean onResponse(CacheBase.ChapterListResult[] requests, int index, Downloader.FetchError error, int httpCode, byte[] data, boolean fromCache) {
                if (error == Downloader.FetchError.SUCCESS) {
                    ArrayList<Pair<String, String>> chapters = new ArrayList<>();
                    try {
                        AppUtils.BinaryReader r = new AppUtils.BinaryReader(data);
                        int n = Integer.parseInt(r.readString());
                        for (int i = 0; i < n; i++)
                            chapters.add(new Pair<>(r.readString(), r.readString()));
                    } catch (Exception e) {
                        cb.onError(Downloader.FetchError.FAIL_EXCEPTION, httpCode);
                        return false;
                    }
                    app.saveChapterList(name, author, chapters);
                    cb.onChapterList(req, chapters, false);
                } else {
                    if (httpCode == AppMain.HTTP_UNAVAILABLE_FOR_LEGAL_REASONS)
                        app.setBlocked(name, author);
                    cb.onError(error, httpCode);
                }
                return false;
            }

            @Override
            public void onFinished(CacheBase.ChapterListResult[] requests) {
                cb.onFinished();
            }
        }, false, false, false, 0, priority);
    }

    /** The request for one chapter's text (a (title, id) pair), kept in the cache under its chapter key. */
    public static CacheBase.ChapterListResult chapterRequest(String name, String author, Pair<String, String> chapter) {
        CacheBase.ChapterListResult req = TextUtils.isEmpty(author)
                ? buildRequest("negchapter?book=%s&chapter=%s&fmt=ztext", null, name, chapter.second)
                : buildRequest("negchapter?book=%s&author=%s&chapter=%s&fmt=ztext", null, name, author, chapter.second);
        req.cacheInfo = AppUtils.makeChapterKey(name, author, chapter.first);
        return req;
    }

    public static void saveSetting(String key, String value) {
        AppSettings.getInstance().setString(key, value);
    }

    /** The style of a UI.CurrentTheme value: 0 the default, 2 to 8 the seven others. */
    public static int themeRes(int theme) {
        int[] themes = {R.style.AppTheme1, R.style.AppTheme2, R.style.AppTheme3, R.style.AppTheme4,
                R.style.AppTheme5, R.style.AppTheme6, R.style.AppTheme7};
        return theme >= 2 && theme <= 8 ? themes[theme - 2] : R.style.AppThemeDefault;
    }

    /** Shows the activity again in the theme stored in UI.CurrentTheme. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(themeRes(AppSettings.getInstance().getInt("UI.CurrentTheme", 0)));
        activity.recreate();
    }

    /** A screen of 2:1 or longer, which has no room left for a system bar to hide. */
    public static boolean isFullscreenDevice() {
        DisplayMetrics dm = AppMain.getInstance().getResources().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels) >= 2 * Math.min(dm.widthPixels, dm.heightPixels);
    }

    /** Opens url with params (query string) appended. */
    public static void openPage(Activity activity, String url, String params) {
        openUrl(activity, TextUtils.isEmpty(params) ? url : url + (url.contains("?") ? "&" : "?") + params);
    }

    public static void openGroupLink(Activity activity, String link) {
        openUrl(activity, link);
    }

    /** Whether a shelf refresh brought new chapters since the last call; clear forgets it. */
    public static synchronized boolean consumeRefreshState(boolean clear) {
        boolean state = refreshState;
        if (clear)
            refreshState = false;
        return state;
    }

    static synchronized void setRefreshState() {
        refreshState = true;
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Parses a time written by formatTime; throws on anything else. */
    public static long parseTime(String s) throws ParseException {
        return new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).parse(s).getTime();
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).format(new Date(millis));
    }

    /** Whether the storage has less than the given bytes free. */
    public static boolean isLowDisk(long bytes) {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return fs.getAvailableBytes() < bytes;
    }

    /** How long the process has run, as h:mm:ss. */
    public static String getRunTime() {
        long s = (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) / 1000;
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public static void exitProcess(int code) {
        Activity act = AppMain.getInstance().getCurrentActivity();
        if (act != null)
            act.finishAffinity();
        Process.killProcess(Process.myPid());
        System.exit(code);
    }
}
