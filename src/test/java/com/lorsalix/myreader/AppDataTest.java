/*
 * Robolectric tests of the app's data layer beneath the screens: the downloader, packed book info,
 * covers, the stored book records, chapter caching, the wifi-only setting and chapter matching
 * across sources. Each test starts a BookServer and points the JVM's plain-HTTP proxy properties
 * at it, so connections that honour them reach that server; the properties are cleared after each
 * test. Asynchronous calls are awaited with CountDownLatches that have time bounds, so a reply
 * that never comes fails the test instead of hanging it.
 */
package com.lorsalix.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.Pair;

import com.lorsalix.myreader.Driver.NEGInterface;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.cache.CacheManager;
import com.lorsalix.myreader.cache.Downloader;
import com.lorsalix.myreader.util.ChapterKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.BookServer;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    private BookServer server;
    private AppMain app;

    @Before
    public void startServer() throws Exception {
        server = com.lorsalix.myreader.Act.ReaderTest.startBookServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        app = AppMain.getInstance();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs a request through the app's downloader and waits for its reply. */
    private Object[] fetch(CacheBase.ChapterListResult req) throws Exception {
        // The slots hold the error, the status code and the body bytes, in that order, filled by
        // onResponse. onFinished releases the latch, so the values are read only after the request
        // is done.
        final Object[] got = new Object[3];
        final CountDownLatch done = new CountDownLatch(1);
        app.getDownloader().enqueue(req, new CacheBase.NetResponseListener() {
            @Override
            public boolean onResponse(CacheBase.ChapterListResult[] r, int i, Downloader.FetchError e, int code, byte[] data, boolean fromCache) {
                got[0] = e;
                got[1] = code;
                got[2] = data;
                return false;
            }

            @Override
            public void onFinished(CacheBase.ChapterListResult[] r) {
                done.countDown();
            }
        }, false, false, false, 0, Downloader.Priority.HIGH);
        // If onFinished does not run within 10 seconds, the assertion fails.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got;
    }

    @Test
    public void bookInfoIsUnpackedAndReadInOrder() throws Exception {
        Object[] got = fetch(ApiHelper.buildRequest("neginfo?book=%s&author=%s&fmt=ztext", null, "星河剑主", "云中客"));
        assertEquals(Downloader.FetchError.SUCCESS, got[0]);
        // The body is packed. ApiHelper.unpack gives the bytes that BinaryReader reads as a run of
        // strings: name, author, brief, last chapter, then the chapter count as text.
        AppUtils.BinaryReader r = new AppUtils.BinaryReader(ApiHelper.unpack((byte[]) got[2]));
        assertEquals("星河剑主", r.readString());
        assertEquals("云中客", r.readString());
        assertEquals("少年林风偶得古剑，自此踏上星河之路。", r.readString());
        assertEquals("第三章 星河初现", r.readString());
        assertEquals("3", r.readString());
        while (!r.isEnd()) r.readString();
        try {
            r.readString();
            throw new AssertionError("read past the end");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    /** Loads a cover through the app and tells whether it came (true) or failed (false). */
    private boolean loadCover(String name, String author) throws Exception {
        // Only onCover with a non-null bitmap counts as success; onFail and a null bitmap both
        // give false.
        final boolean[] got = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        ApiHelper.loadCover(name, author, new ApiHelper.CoverCallback() {
            @Override
            public void onCover(android.graphics.Bitmap cover, boolean inUiThread) {
                got[0] = cover != null;
                done.countDown();
            }

            @Override
            public void onFail() {
                done.countDown();
            }
        }, -1, Downloader.Priority.HIGH);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got[0];
    }

    @Test
    public void coversComeFromTheCoverStoreForItsBooksOnly() throws Exception {
        // The server has a cover for the known book only, so the unknown title must fail.
        assertTrue(loadCover("星河剑主", "云中客"));
        assertFalse(loadCover("无此书", "某人"));
    }

    @Test
    public void downloaderTellsServerRefusalsFromNetworkFailures() throws Exception {
        // A 404 from the server counts as a logic failure and keeps its status code. Once the
        // server is stopped the connection itself fails, which the downloader reports as an
        // exception failure.
        Object[] unknown = fetch(ApiHelper.buildRequest("neginfo?book=%s&fmt=ztext", null, "没有这本书"));
        assertEquals(Downloader.FetchError.FAIL_LOGIC_ERROR, unknown[0]);
        assertEquals(404, unknown[1]);
        server.stop();
        Object[] down = fetch(ApiHelper.buildRequest("neginfo?book=%s&fmt=ztext", null, "星河剑主"));
        assertEquals(Downloader.FetchError.FAIL_EXCEPTION, down[0]);
    }

    @Test
    public void updateLeavesMinusOneAndNullValuesAsStored() {
        AppUtils.BookInfo b = new AppUtils.BookInfo();
        b.name = "茶叶铺子";
        b.author = "南山";
        b.brief = "旧简介";
        b.chapterCount = 2;
        b.lastChapter = "第二章 夏雨";
        assertTrue(app.addBook(b));
        // addBook refuses a second book with the same name and author.
        assertFalse(app.addBook(b));

        // change sets only the brief. Stored fields it leaves unset, here chapterCount 2 and
        // lastChapter, must keep their values.
        AppUtils.BookInfo change = new AppUtils.BookInfo();
        change.name = "茶叶铺子";
        change.author = "南山";
        change.brief = "新简介";
        assertTrue(app.updateBook(change));

        AppUtils.BookInfo stored = app.getBook("茶叶铺子", "南山", false);
        assertEquals("新简介", stored.brief);
        assertEquals(2, stored.chapterCount);
        assertEquals("第二章 夏雨", stored.lastChapter);

        AppUtils.BookInfo absent = new AppUtils.BookInfo();
        absent.name = "不在书架";
        absent.author = "";
        absent.brief = "x";
        // Updating a book that is not shelved returns false and does not add it.
        assertFalse(app.updateBook(absent));
        assertNull(app.getBook("不在书架", "", false));
    }

    @Test
    public void cachedChaptersAreKeptUnderTheirChapterKeysInOrder() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        app.addCacheListener(new AppMain.CacheListener() {
            @Override
            public void onCacheFinished(AppMain.BookCacheInfo info) {
                done.countDown();
            }
        });
        // With -1 for both bounds, this caching run must cache all three of the book's chapters,
        // as the list size and the key count below check.
        app.cacheChapters("星河剑主", "云中客", -1, -1, false);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(3, app.getChapterList("星河剑主", "云中客").size());

        CacheManager.DatabaseHolder db = app.getDataManager().getCacheManager().getDatabase();
        List<String> keys = new ArrayList<>();
        // The % after the author turns the LIKE into a prefix match over the book's chapter cache
        // rows.
        try (Cursor c = db.database.rawQuery("SELECT summary FROM cache WHERE k LIKE ?", new String[]{"/negchapter?book=星河剑主&author=云中客%"})) {
            while (c.moveToNext()) keys.add(c.getString(0));
        }
        assertEquals(3, keys.size());
        // After sorting with ChapterKeys.compare, the first key must begin with the key made from
        // an empty chapter name. binarySearch, which needs the list sorted by that same
        // comparator, must then find the key of the second chapter.
        keys.sort(ChapterKeys::compare);
        String key = AppUtils.makeChapterKey("星河剑主", "云中客", "第二章 出山");
        assertTrue(keys.get(0).startsWith(AppUtils.makeChapterKey("星河剑主", "云中客", "")));
        assertTrue(java.util.Collections.binarySearch(keys, key, ChapterKeys::compare) >= 0);
    }

    @Test
    public void cachingWithTheServerDownCountsNoChapter() throws Exception {
        // The two-chapter list is saved directly, with nothing fetched. With the server down,
        // caching must still finish and report a total of 2 and a cached count of 0.
        app.saveChapterList("茶叶铺子", "南山", Arrays.asList(new Pair<>("第一章 春茶", "qd:0"), new Pair<>("第二章 夏雨", "qd:1")));
        server.stop();
        final AppMain.BookCacheInfo[] done = new AppMain.BookCacheInfo[1];
        app.addCacheListener(new AppMain.CacheListener() {
            @Override
            public void onCacheFinished(AppMain.BookCacheInfo info) {
                done[0] = info;
            }
        });
        app.cacheChapters("茶叶铺子", "南山", -1, -1, true);
        com.lorsalix.myreader.Act.ReaderTest.waitFor(() -> done[0] != null);
        assertEquals(2, done[0].totalCount);
        assertEquals(0, done[0].cachedCount.get());
    }

    @Test
    public void theWifiOnlySettingHoldsAfterARestart() throws Exception {
        // The wifi-only flag is stored, then onCreate runs again as it would on a restart. The
        // next fetch must be refused as a logic failure, which shows the setting was read back.
        com.lorsalix.myreader.support.AppSettings.getInstance().setBoolean("UI.AcceNetworkOnlyWifi", true);
        app.onCreate();
        assertEquals(Downloader.FetchError.FAIL_LOGIC_ERROR, fetch(ApiHelper.buildRequest("neginfo?book=%s&fmt=ztext", null, "星河剑主"))[0]);
    }

    @Test
    public void similarChapterIsFoundAcrossSources() {
        // The other source numbers chapters with digits. 第二章 出山 must match index 1 (第2章 出山), an
        // exact title gives its own index, and a title with no close match gives -1.
        String[] other = {"第1章 古剑", "第2章 出山", "第3章 星河初现（上）", "第4章 星河初现（下）"};
        assertEquals(1, NEGInterface.FindSimlarestChapterIndex(other, "第二章 出山"));
        assertEquals(2, NEGInterface.FindSimlarestChapterIndex(other, "第3章 星河初现（上）"));
        assertEquals(-1, NEGInterface.FindSimlarestChapterIndex(other, "番外 后记全篇"));
        // ChapterKeys.compare puts null before a non-null key and treats two nulls as equal.
        assertEquals(Arrays.asList(-1, 0), Arrays.asList(ChapterKeys.compare(null, "a"), ChapterKeys.compare(null, null)));
    }
}
