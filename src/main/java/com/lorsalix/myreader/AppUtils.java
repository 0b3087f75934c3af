package com.lorsalix.myreader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.lorsalix.myreader.Service.CommonService;
import com.lorsalix.myreader.support.AppSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The app's shared types (books, chapters, reading habits), toasts from any thread, directories,
 * version fields and network state.
 */
public class AppUtils {
    public static String dataDir = "";
    public static String rootDir = "";
    public static String rootDirSlash = "/";
    public static String userKey = "";
    public static int versionCode;
    public static int dcVersion;
    public static int rcVersion;
    public static boolean isBetaTest;
    public static boolean enableReport;
    public static boolean debugMode;
    public static boolean perfMode;
    public static boolean allowDebugFlagFile;

    /** Fills the directories, version and debug flags; called once by AppMain. */
    static void init(Context ctx) {
        dataDir = ctx.getFilesDir().getAbsolutePath() + "/";
        rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        rootDirSlash = rootDir + "/";
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        allowDebugFlagFile = true;
        debugMode = new File(dataDir + "debug").exists();
        perfMode = new File(dataDir + "perf").exists();
    }

    public static class LastReadChapter {
        public int chapterIndex;
        public String chapterName;
        public long updateTime;
    }

    /** A shelf book. In an update, -1 counts and time and null fields leave the stored value. */
    public static class BookInfo {
        public String name;
        public String author;
        public String brief;
        public String lastChapter;
        public int chapterCount = -1;
        public int newChapterCount = -1;
        public long updateTime = -1;
        public Bitmap cover;
        public byte[] coverData;
        public String url;
        public BookState bookState = BookState.INVALID;
        public LastReadChapter lastReadChapter;
        public BookDetail detail;
    }

    public static class BookDetail {
        public String name;
        public String author;
        public String host;
        public LastReadChapter lastReadChapter;
    }

    public enum BookState {
        INVALID, OVER, WRITING, NOJJ;

        public static BookState fromCode(int code) {
            return code > 0 && code < values().length ? values()[code] : INVALID;
        }
    }

    public enum TurnPageMode { HORIZONTAL, HORIZONTAL_NO_ANI, HORIZONTAL_SCROLL, VERTICAL_SCROLL, VERTICAL_FREE }

    public enum ClickAreaMode { RIGHT_HAND, LEFT_HAND, ALL_AREA_NEXT }

    /** Work for the UI thread: subclasses override run() or execute(). */
    public abstract static class UiTask implements Runnable {
        @Override
        public void run() {
            execute();
        }

        public void execute() {
        }
    }

    /** Reads the server's text replies: UTF-8 strings, one a line. */
    public static class BinaryReader {
        private final byte[] data;
        private int pos;

        public BinaryReader(byte[] data) {
            this.data = data;
        }

        public boolean isEnd() {
            return pos >= data.length;
        }

        public String readString() {
            if (isEnd())
                throw new IndexOutOfBoundsException("no more strings");
            int end = pos;
            while (end < data.length && data[end] != '\n')
                end++;
            String s = new String(data, pos, end - pos, StandardCharsets.UTF_8);
            pos = end + 1;
            return s;
        }

        public String readLine() {
            return readString();
        }
    }

    public static String makeChapterKey(String name, String author, String chapter) {
        return name + "\u0001" + (author == null ? "" : author) + "\u0001" + chapter;
    }

    public static void showToast(int resId) {
        showToast(AppMain.getInstance().getString(resId));
    }

    public static void showToast(String msg) {
        showToast(msg, false);
    }

    public static void showToast(String msg, boolean bLong) {
        CommonService.showToast(msg, bLong);
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AppMain.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo ni = activeNetwork();
        return ni != null && ni.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo ni = activeNetwork();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkUnstable() {
        NetworkInfo ni = activeNetwork();
        return ni != null && ni.isConnectedOrConnecting() && !ni.isConnected();
    }

    public static boolean isNetworkSlow() {
        NetworkInfo ni = activeNetwork();
        if (ni == null || ni.getType() != ConnectivityManager.TYPE_MOBILE)
            return false;
        int t = ni.getSubtype();
        return t == TelephonyManager.NETWORK_TYPE_GPRS || t == TelephonyManager.NETWORK_TYPE_EDGE || t == TelephonyManager.NETWORK_TYPE_CDMA;
    }

    /** Whether the gender prompt is still to be offered to this user. */
    public static boolean needsSelectSex() {
        return AppSettings.getInstance().getInt("UI.Sex" + userKey, -1) < 0;
    }

    public static String getLauncherName(Context ctx) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private static int unitIndex(long bytes) {
        int i = 0;
        for (double v = Math.abs(bytes); v >= 1024 && i < UNITS.length - 1; v /= 1024)
            i++;
        return i;
    }

    public static String sizeUnit(long bytes) {
        return UNITS[unitIndex(bytes)];
    }

    /** The size in its unit, with two decimals, or one when short. */
    public static String formatSizeValue(long bytes, boolean shortForm) {
        double v = bytes / Math.pow(1024, unitIndex(bytes));
        return String.format(Locale.ENGLISH, shortForm ? "%.1f" : "%.2f", v);
    }

    public static String formatSize(long bytes, boolean shortForm, boolean withUnit) {
        return formatSizeValue(bytes, shortForm) + (withUnit ? sizeUnit(bytes) : "");
    }
}
