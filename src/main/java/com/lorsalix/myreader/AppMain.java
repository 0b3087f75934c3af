/*
 * Owns the app's SQLite database, which holds shelf books, each book's chapter list and the books
 * the server blocked, together with the cache manager, downloader and data manager built on it.
 * onCreate creates these in dependency order. Book reads go through queryBooks and book writes
 * through updateBook. Both are keyed by name and author, and a null author is stored as empty.
 * Chapter lists arrive through ApiHelper.loadChapterList, which calls back into saveChapterList
 * and setBlocked. Whole-book caching runs on its own thread, is tracked in the caching map and is
 * reported to the registered CacheListeners, while shelf reloads are counted in loading.
 */
package com.lorsalix.myreader;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.lorsalix.myreader.Act.ActivityEx;
import com.lorsalix.myreader.Service.CommonService;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.cache.CacheManager;
import com.lorsalix.myreader.cache.Downloader;
import com.lorsalix.myreader.codec.Md5Digest;
import com.lorsalix.myreader.support.AppSettings;
import com.lorsalix.myreader.support.CrashHandler;
import com.lorsalix.myreader.support.NamedThread;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Application: the app database (table book: shelf books with their details and last-read
 * chapter; table chapter: each book's chapter list), the book calls, the net cache and downloader,
 * chapter caching and the app-wide state.
 */
public class AppMain extends Application {
    /** The book server answers 451 for a book it took off its shelf. */
    static final int HTTP_UNAVAILABLE_FOR_LEGAL_REASONS = 451;

    /**
     * Set at the start of onCreate, so getInstance returns null before the Application is created.
     */
    private static AppMain instance;
    /** 0 when the book engine started; else why not (-1 net denied, -3 no library, -11, 22). */
    public static int engineState;
    /** 0: chapters are matched across sources. */
    public static int mode;

    /**
     * Pairs the database with the lock that the methods here hold around each database call after
     * onCreate, so reads and writes from the UI, download and caching threads do not interleave.
     */
    public static class DatabaseHolder {
        public SQLiteDatabase db;
        public final Lock lock = new ReentrantLock();
    }

    /**
     * The progress of one whole-book caching, shared by the caching thread and any listener or
     * caller of getCacheInfo.
     */
    public static class BookCacheInfo {
        public String bookName;
        public String bookAuthor;
        /**
         * Atomic because the caching thread raises it while listeners and getCacheInfo callers may
         * read it from other threads.
         */
        public final AtomicInteger cachedCount = new AtomicInteger();
        /**
         * Set once, before onCacheStart, from the clamped chapter range.
         */
        public int totalCount;
        /**
         * Volatile because stopCache sets it from another thread. The caching loop checks it
         * before each chapter, so a stop takes effect after the chapter in flight.
         */
        volatile boolean stopped;
    }

    /**
     * Each method may be left out. All of them are called on the caching thread, not on the UI
     * thread.
     */
    public abstract static class CacheListener {
        public void onCacheStart(BookCacheInfo info) {
        }

        public void onCacheProgress(BookCacheInfo info) {
        }

        public void onCacheFinished(BookCacheInfo info) {
        }

        public void onCacheStop(BookCacheInfo info) {
        }
    }

    /**
     * onLoaded runs only when a chapter list arrived. onFinished always comes last, even after an
     * error.
     */
    public interface ShelfRefreshCallback {
        void onLoaded(ArrayList<Pair<String, String>> chapters);

        void onFinished();
    }

    public interface OnReadyListener {
        void onReady();
    }

    private final DatabaseHolder database = new DatabaseHolder();
    private CacheManager cacheManager;
    private Downloader downloader;
    private CacheBase dataManager;
    /**
     * Copy-on-write, so the caching thread can iterate the listeners while others add or remove
     * them.
     */
    private final List<CacheListener> cacheListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by makeChapterKey(name, author, ""). An entry exists only while a book's caching
     * thread runs.
     */
    private final Map<String, BookCacheInfo> caching = new ConcurrentHashMap<>();
    /**
     * The number of loadBook reloads still pending. It rises on start and falls in onFinished.
     */
    private final AtomicInteger loading = new AtomicInteger();
    /**
     * Set by ActivityEx.onResume and cleared in its onDestroy. Volatile because other threads read
     * it.
     */
    private volatile ActivityEx currentActivity;
    /**
     * When false, hasNotice reports no notice, whatever is stored.
     */
    private volatile boolean noticeActive = true;

    public static AppMain getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that code run later in onCreate and anything after it finds the
        // Application through getInstance.
        instance = this;
        AppUtils.init(this);
        new CrashHandler();
        // The tables are created before the cache manager, downloader and data manager, which are
        // built in that order because each takes the one before.
        database.db = openOrCreateDatabase("app.db", Context.MODE_PRIVATE, null);
        // Book rows are keyed by (BookName, Author). OnShelf defaults to 1, and every query here
        // reads only rows with OnShelf=1.
        database.db.execSQL("CREATE TABLE IF NOT EXISTS book (BookName TEXT NOT NULL, Author TEXT NOT NULL, BookState INTEGER DEFAULT 0,"
                + " Brief TEXT, LastChapter TEXT, ChapterCount INTEGER DEFAULT 0, NewChapterCount INTEGER DEFAULT 0, UpdateTime INTEGER DEFAULT 0,"
                + " Cover BLOB, Host TEXT, ReadIndex INTEGER, ReadName TEXT, ReadTime INTEGER DEFAULT 0, OnShelf INTEGER DEFAULT 1,"
                + " PRIMARY KEY (BookName, Author))");
        // This table has no key. saveChapterList keeps each book's rows unique by deleting them
        // before inserting, and Idx holds the list position.
        database.db.execSQL("CREATE TABLE IF NOT EXISTS chapter (BookName TEXT, Author TEXT, Idx INTEGER, Title TEXT, Id TEXT)");
        database.db.execSQL("CREATE TABLE IF NOT EXISTS blocked (BookName TEXT, Author TEXT, PRIMARY KEY (BookName, Author))");
        cacheManager = new CacheManager(this);
        downloader = new Downloader(cacheManager);
        dataManager = new CacheBase(cacheManager, downloader);
        Downloader.setWifiOnly(AppSettings.getInstance().getBoolean("UI.AcceNetworkOnlyWifi", false));
        // BIND_AUTO_CREATE creates CommonService if needed and keeps it alive while the app stays
        // bound. Both callbacks are empty.
        bindService(new Intent(this, CommonService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public DatabaseHolder getDatabase() {
        return database;
    }

    public CacheBase getDataManager() {
        return dataManager;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public ActivityEx getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(ActivityEx activity) {
        currentActivity = activity;
    }

    /**
     * The selection arguments for a (BookName, Author) match. A null author becomes empty, as
     * addBook and saveChapterList store it.
     */
    private static String[] key(String name, String author) {
        return new String[]{name, author == null ? "" : author};
    }

    /**
     * The where text is appended after "WHERE OnShelf=1", so it must be empty or start with " AND"
     * or " ORDER BY". The column indices read below follow the SELECT order.
     */
    private List<AppUtils.BookInfo> queryBooks(String where, String[] args, boolean withCover) {
        List<AppUtils.BookInfo> list = new ArrayList<>();
        database.lock.lock();
        try (Cursor c = database.db.rawQuery("SELECT BookName, Author, BookState, Brief, LastChapter, ChapterCount, NewChapterCount,"
                + " UpdateTime, Cover, Host, ReadIndex, ReadName, ReadTime FROM book WHERE OnShelf=1" + where, args)) {
            while (c.moveToNext()) {
                AppUtils.BookInfo b = new AppUtils.BookInfo();
                b.name = c.getString(0);
                b.author = c.getString(1);
                b.bookState = AppUtils.BookState.fromCode(c.getInt(2));
                b.brief = c.getString(3);
                b.lastChapter = c.getString(4);
                b.chapterCount = c.getInt(5);
                b.newChapterCount = c.getInt(6);
                b.updateTime = c.getLong(7);
                byte[] cover = c.getBlob(8);
                // Without withCover the blob is read but not decoded, which keeps shelf lists
                // cheap. A blob that fails to decode leaves the cover null.
                if (withCover && cover != null)
                    b.cover = BitmapFactory.decodeByteArray(cover, 0, cover.length);
                b.detail = new AppUtils.BookDetail();
                b.detail.name = b.name;
                b.detail.author = b.author;
                b.detail.host = c.getString(9);
                // A NULL ReadIndex means the book was never read or its record was dropped, and
                // lastReadChapter then stays null.
                if (!c.isNull(10)) {
                    b.lastReadChapter = new AppUtils.LastReadChapter();
                    b.lastReadChapter.chapterIndex = c.getInt(10);
                    b.lastReadChapter.chapterName = c.getString(11);
                    b.lastReadChapter.updateTime = c.getLong(12);
                }
                b.detail.lastReadChapter = b.lastReadChapter;
                list.add(b);
            }
        } finally {
            database.lock.unlock();
        }
        return list;
    }

    /** The shelf book, or null when it is not on the shelf; withCover decodes its own cover. */
    public AppUtils.BookInfo getBook(String name, String author, boolean withCover) {
        // At most one row can match because (BookName, Author) is the primary key.
        List<AppUtils.BookInfo> l = queryBooks(" AND BookName=? AND Author=?", key(name, author), withCover);
        return l.isEmpty() ? null : l.get(0);
    }

    public AppUtils.BookDetail getBookDetail(String name, String author) {
        AppUtils.BookInfo b = getBook(name, author, false);
        return b == null ? null : b.detail;
    }

    /** The shelf books, most recently read first, or in the comparator's order. */
    public List<AppUtils.BookInfo> getBooks(boolean withCover, Comparator<AppUtils.BookInfo> cmp) {
        // Collections.sort is stable, so with a comparator, books it ranks equal keep their
        // most-recently-read order.
        List<AppUtils.BookInfo> l = queryBooks(" ORDER BY ReadTime DESC", null, withCover);
        if (cmp != null)
            Collections.sort(l, cmp);
        return l;
    }

    public boolean hasShelfBooks() {
        return !queryBooks("", null, false).isEmpty();
    }

    /** The book read last, or null when none was read. */
    public AppUtils.BookInfo getLastReadBook(boolean withCover) {
        // Books whose record deleteBookRecord cleared have a NULL ReadIndex and are skipped.
        List<AppUtils.BookInfo> l = queryBooks(" AND ReadIndex IS NOT NULL ORDER BY ReadTime DESC LIMIT 1", null, withCover);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Puts the book on the shelf; true only when it was not there. */
    public boolean addBook(AppUtils.BookInfo book) {
        // Only rows on the shelf count here. The insert below replaces any other row with the same
        // key through CONFLICT_REPLACE.
        if (getBook(book.name, book.author, false) != null)
            return false;
        ContentValues v = new ContentValues();
        v.put("BookName", book.name);
        v.put("Author", book.author == null ? "" : book.author);
        v.put("OnShelf", 1);
        // The insert's own update time. updateBook then overwrites it when book.updateTime is not
        // -1.
        v.put("UpdateTime", System.currentTimeMillis());
        database.lock.lock();
        try {
            database.db.insertWithOnConflict("book", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            database.lock.unlock();
        }
        // The remaining given fields are written through updateBook's rules.
        updateBook(book);
        return true;
    }

    /**
     * Writes the book's given values: a count or time of -1 and a null field leave the stored
     * value, an empty coverData removes the cover. False when the book is not on the shelf.
     */
    public boolean updateBook(AppUtils.BookInfo book) {
        ContentValues v = new ContentValues();
        if (book.brief != null) v.put("Brief", book.brief);
        if (book.lastChapter != null) v.put("LastChapter", book.lastChapter);
        if (book.chapterCount != -1) v.put("ChapterCount", book.chapterCount);
        if (book.newChapterCount != -1) v.put("NewChapterCount", book.newChapterCount);
        if (book.updateTime != -1) v.put("UpdateTime", book.updateTime);
        // Null and INVALID leave the stored state unchanged. Any other state is written as its
        // ordinal.
        if (book.bookState != null && book.bookState != AppUtils.BookState.INVALID) v.put("BookState", book.bookState.ordinal());
        if (book.coverData != null) {
            if (book.coverData.length == 0) v.putNull("Cover");
            else v.put("Cover", book.coverData);
        }
        if (book.lastReadChapter != null) {
            v.put("ReadIndex", book.lastReadChapter.chapterIndex);
            v.put("ReadName", book.lastReadChapter.chapterName);
            v.put("ReadTime", book.lastReadChapter.updateTime);
        }
        if (book.detail != null && book.detail.host != null) v.put("Host", book.detail.host);
        database.lock.lock();
        try {
            // With nothing to write, the result still tells whether the book is on the shelf,
            // matching what an update of an existing row would return.
            if (v.size() == 0)
                return countRows("SELECT COUNT(*) FROM book WHERE OnShelf=1 AND BookName=? AND Author=?", key(book.name, book.author)) > 0;
            return database.db.update("book", v, "OnShelf=1 AND BookName=? AND Author=?", key(book.name, book.author)) > 0;
        } finally {
            database.lock.unlock();
        }
    }

    private long countRows(String sql, String[] args) {
        return android.database.DatabaseUtils.longForQuery(database.db, sql, args);
    }

    public void saveBookDetail(AppUtils.BookDetail detail) {
        AppUtils.BookInfo b = new AppUtils.BookInfo();
        b.name = detail.name;
        b.author = detail.author;
        b.detail = detail;
        b.lastReadChapter = detail.lastReadChapter;
        updateBook(b);
    }

    public boolean removeFromShelf(AppUtils.BookInfo book) {
        database.lock.lock();
        try {
            // Deletes the row whatever its OnShelf value. The book's chapter rows and cached
            // chapters are left, and deleteBookRecord and deleteBookCache drop them.
            return database.db.delete("book", "BookName=? AND Author=?", key(book.name, book.author)) > 0;
        } finally {
            database.lock.unlock();
        }
    }

    /** Drops the book's cached chapters. */
    public void deleteBookCache(AppUtils.BookInfo book) {
        // Removes the cache entries under this request prefix, built from the raw name and author.
        // The trailing "&" ends the book parameter, so one book's prefix does not also cover a
        // longer title that starts with the same text.
        cacheManager.remove("/negchapter?book=" + book.name + (TextUtils.isEmpty(book.author) ? "" : "&author=" + book.author) + "&");
    }

    /** Drops the book's reading record and stored chapter list. */
    public void deleteBookRecord(AppUtils.BookInfo book) {
        // Also clears the stored chapter list, so the next loadChapterList asks the server.
        clearChapterList(book.name, book.author);
        ContentValues v = new ContentValues();
        v.putNull("ReadIndex");
        v.putNull("ReadName");
        // ReadIndex NULL is what makes queryBooks leave lastReadChapter null and getLastReadBook
        // skip the book.
        v.put("ReadTime", 0);
        database.lock.lock();
        try {
            database.db.update("book", v, "BookName=? AND Author=?", key(book.name, book.author));
        } finally {
            database.lock.unlock();
        }
    }

    public ArrayList<Pair<String, String>> getChapterList(String name, String author) {
        ArrayList<Pair<String, String>> l = new ArrayList<>();
        database.lock.lock();
        // Ordering by Idx returns chapters in the order saveChapterList was given them. An unknown
        // book gives an empty list, not null.
        try (Cursor c = database.db.rawQuery("SELECT Title, Id FROM chapter WHERE BookName=? AND Author=? ORDER BY Idx", key(name, author))) {
            while (c.moveToNext())
                l.add(new Pair<>(c.getString(0), c.getString(1)));
        } finally {
            database.lock.unlock();
        }
        return l;
    }

    public void saveChapterList(String name, String author, List<Pair<String, String>> chapters) {
        database.lock.lock();
        try {
            // The delete and all inserts are one transaction: if any insert throws, no success is
            // set and the old list is kept. An empty list leaves the book with no rows.
            database.db.beginTransaction();
            database.db.delete("chapter", "BookName=? AND Author=?", key(name, author));
            for (int i = 0; i < chapters.size(); i++)
                database.db.execSQL("INSERT INTO chapter VALUES (?,?,?,?,?)",
                        new Object[]{name, author == null ? "" : author, i, chapters.get(i).first, chapters.get(i).second});
            database.db.setTransactionSuccessful();
        } finally {
            database.db.endTransaction();
            database.lock.unlock();
        }
    }

    public void clearChapterList(String name, String author) {
        saveChapterList(name, author, Collections.<Pair<String, String>>emptyList());
    }

    /** Marks the book's chapters as seen: no new-chapter count is left. */
    public void clearChapterStates(String name, String author) {
        database.lock.lock();
        try {
            database.db.execSQL("UPDATE book SET NewChapterCount=0 WHERE BookName=? AND Author=?", key(name, author));
        } finally {
            database.lock.unlock();
        }
    }

    /**
     * Rows come from setBlocked when the server answers 451 for a chapter list. None are removed
     * here.
     */
    boolean isBlocked(String name, String author) {
        database.lock.lock();
        try {
            // countRows runs inside the lock held here, as it does in updateBook.
            return countRows("SELECT COUNT(*) FROM blocked WHERE BookName=? AND Author=?", key(name, author)) > 0;
        } finally {
            database.lock.unlock();
        }
    }

    void setBlocked(String name, String author) {
        database.lock.lock();
        try {
            // OR IGNORE lets a second 451 for the same book pass without a key error.
            database.db.execSQL("INSERT OR IGNORE INTO blocked VALUES (?,?)", key(name, author));
        } finally {
            database.lock.unlock();
        }
    }

    /** Reloads the book's chapter list from the server and writes its counts and last chapter. */
    public void loadBook(final AppUtils.BookInfo book, final ShelfRefreshCallback cb) {
        loading.incrementAndGet();
        // refresh=true and useStored=false always ask the server at LOW priority. On a failed
        // request only onFinished runs, so the shelf row is left as it was.
        ApiHelper.loadChapterList(null, book.name, book.author, new ApiHelper.ChapterListCallback() {
            @Override
            public void onChapterList(CacheBase.ChapterListResult result, ArrayList<Pair<String, String>> chapters, boolean fromCache) {
                AppUtils.BookInfo old = getBook(book.name, book.author, false);
                AppUtils.BookInfo b = new AppUtils.BookInfo();
                b.name = book.name;
                b.author = book.author;
                b.chapterCount = chapters.size();
                // New chapters add to the unseen count. For example, with 100 stored chapters, 3
                // unseen and a reply of 105, the count becomes 3 + 105 - 100 = 8. A shorter or
                // equal list leaves the count unchanged.
                if (old != null && chapters.size() > old.chapterCount) {
                    b.newChapterCount = old.newChapterCount + chapters.size() - old.chapterCount;
                    ApiHelper.setRefreshState();
                }
                if (!chapters.isEmpty())
                    b.lastChapter = chapters.get(chapters.size() - 1).first;
                b.updateTime = System.currentTimeMillis();
                updateBook(b);
                cb.onLoaded(chapters);
            }

            @Override
            public void onFinished() {
                // This runs after success or error, so isBusy turns false only when every pending
                // reload has ended.
                loading.decrementAndGet();
                cb.onFinished();
            }
        }, true, false, Downloader.Priority.LOW);
    }

    /** Whether books are being reloaded. */
    public boolean isBusy() {
        return loading.get() > 0;
    }

    public void addCacheListener(CacheListener l) {
        // Registering a listener twice has no effect, so a listener is called once per event.
        if (!cacheListeners.contains(l))
            cacheListeners.add(l);
    }

    public void removeCacheListener(CacheListener l) {
        cacheListeners.remove(l);
    }

    public BookCacheInfo getCacheInfo(String name, String author) {
        return caching.get(AppUtils.makeChapterKey(name, author, ""));
    }

    public boolean isCaching(String name, String author) {
        return caching.containsKey(AppUtils.makeChapterKey(name, author, ""));
    }

    public void stopCache(String name, String author) {
        BookCacheInfo info = caching.get(AppUtils.makeChapterKey(name, author, ""));
        // Caching stops only after the chapter in flight. The listeners then receive onCacheStop
        // instead of onCacheFinished.
        if (info != null)
            info.stopped = true;
    }

    /**
     * Caches the chapters from first to last (-1: the first and the last chapter of the book) that
     * are not cached yet, reporting to the CacheListeners; "cacheBookComplete" is broadcast at the end.
     * A foreground caching (asked on the book's own screen) goes before the background ones.
     */
    public void cacheChapters(final String name, final String author, final int first, final int last, boolean foreground) {
        // A book already caching is not started again. The new range and foreground flag are
        // dropped.
        if (isCaching(name, author))
            return;
        final Downloader.Priority priority = foreground ? Downloader.Priority.NORMAL : Downloader.Priority.LOW;
        final BookCacheInfo info = new BookCacheInfo();
        info.bookName = name;
        info.bookAuthor = author;
        // Registered before the thread starts, so isCaching and getCacheInfo report the book at
        // once, with totalCount still 0.
        caching.put(AppUtils.makeChapterKey(name, author, ""), info);
        new NamedThread("CacheBook") {
            @Override
            public void run() {
                final ArrayList<Pair<String, String>> chapters = new ArrayList<>();
                final CountDownLatch listed = new CountDownLatch(1);
                // Uses the stored list when there is one, else the server's. Either way onFinished
                // releases the latch. After a failed list, chapters stays empty and nothing is
                // cached.
                ApiHelper.loadChapterList(null, name, author, new ApiHelper.ChapterListCallback() {
                    @Override
                    public void onChapterList(CacheBase.ChapterListResult result, ArrayList<Pair<String, String>> list, boolean fromCache) {
                        chapters.addAll(list);
                    }

                    @Override
                    public void onFinished() {
                        listed.countDown();
                    }
                }, false, true, Downloader.Priority.LOW);
                try {
                    listed.await();
                } catch (InterruptedException e) {
                    info.stopped = true;
                }
                // Clamps to the list. For example, with 120 chapters, first=10 and last=500 give
                // chapters 10 to 119, so totalCount is 110. With first=-1 and last=-1 the range is
                // 0 to 119. An empty list gives 0 to -1 and totalCount 0.
                int from = first < 0 ? 0 : first;
                int to = last < 0 ? chapters.size() - 1 : Math.min(last, chapters.size() - 1);
                info.totalCount = Math.max(0, to - from + 1);
                for (CacheListener l : cacheListeners) l.onCacheStart(info);
                // Chapters are fetched one at a time. Each waits on its own latch before the next
                // starts, and a stop is checked before each one.
                for (int i = from; i <= to && !info.stopped; i++) {
                    final CacheBase.ChapterListResult req = ApiHelper.chapterRequest(name, author, chapters.get(i));
                    final CountDownLatch done = new CountDownLatch(1);
                    final boolean[] fetched = {false};
                    // A chapter cached before is answered from the cache (any age), else fetched and kept.
                    dataManager.fetch(req, new CacheBase.NetResponseListener() {
                        @Override
                        public boolean onResponse(CacheBase.ChapterListResult[] requests, int index, Downloader.FetchError error, int httpCode, byte[] data, boolean fromCache) {
                            return fetched[0] = error == Downloader.FetchError.SUCCESS;
                        }

                        @Override
                        public void onFinished(CacheBase.ChapterListResult[] requests) {
                            done.countDown();
                        }
                    }, false, -1, priority);
                    try {
                        done.await();
                    } catch (InterruptedException e) {
                        info.stopped = true;
                    }
                    // A failed chapter is skipped without being counted, so cachedCount can end
                    // below totalCount while the caching still counts as finished.
                    if (!fetched[0])
                        continue;
                    info.cachedCount.incrementAndGet();
                    for (CacheListener l : cacheListeners) l.onCacheProgress(info);
                }
                // Removed before the listeners run, so isCaching is already false inside
                // onCacheFinished or onCacheStop, and a new caching of the book can start from
                // there.
                caching.remove(AppUtils.makeChapterKey(name, author, ""));
                for (CacheListener l : cacheListeners) {
                    if (info.stopped) l.onCacheStop(info);
                    else l.onCacheFinished(info);
                }
                // Broadcast after both a stop and a finish, limited to this package.
                sendBroadcast(new Intent("cacheBookComplete").setPackage(getPackageName()));
            }
        }.start();
    }

    /** Whether a server notice is there to show: not past, not dismissed, and not closed before. */
    public boolean hasNotice() {
        AppSettings s = AppSettings.getInstance();
        String end = s.getString("Logic.Notify.EndTime", "");
        String content = s.getString("Logic.Notify.Content", "");
        String url = s.getString("Logic.Notify.URL", "");
        if (!noticeActive || TextUtils.isEmpty(content))
            return false;
        // The notice's identity is the MD5 of its end time, content and url. A notice whose digest
        // is stored under Logic.Notify.IGet counts as closed. Changing any of the three parts
        // gives a new digest, so the notice shows again.
        Md5Digest md5 = new Md5Digest();
        byte[] b = (end + content + url).getBytes(StandardCharsets.UTF_8);
        md5.update(b, 0, b.length);
        return !md5.toString().equals(s.getString("Logic.Notify.IGet", ""));
    }

    public void setNoticeActive(boolean active) {
        noticeActive = active;
    }

    /** In pad mode the app's data is being updated, and the shelf waits for it. */
    public boolean isPadMode() {
        // Reads the flag that setDataUpdating writes, which defaults to false.
        return AppSettings.getInstance().getBoolean("Logic.DataUpdating", false);
    }

    public void setDataUpdating(boolean updating) {
        AppSettings.getInstance().setBoolean("Logic.DataUpdating", updating);
    }

    /** The app's data is ready once onCreate is over, so the listener is called at once. */
    public void addOnReadyListener(OnReadyListener l) {
        // Called on the caller's thread before this method returns.
        l.onReady();
    }
}
