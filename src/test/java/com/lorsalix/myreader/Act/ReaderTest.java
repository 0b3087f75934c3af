/*
 * Tests the reader screens end to end under Robolectric, against a local BookServer that serves
 * files from the stubs folder: ActBookRead, the chapter list ActBookChapterList and the source
 * picker ActSelectBookSrc. Before each test the server is started, Config is pointed at it and one
 * book is put on AppMain's shelf; after each test the server is stopped. The app's requests answer
 * off the main thread, so most checks go through waitFor, which idles the main looper until a
 * condition holds. Results between screens are passed by hand with receiveResult.
 */
package com.lorsalix.myreader.Act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.Config;
import com.lorsalix.myreader.Service.CommonService;
import com.lorsalix.myreader.support.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.BookServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    static final String BOOK = "星河剑主";
    static final String AUTHOR = "云中客";
    private BookServer server;

    /**
     * Starts the book-server stand-in and points the app at it; binds AppMain's CommonService as
     * Android would (Robolectric runs no service for bindService).
     */
    public static BookServer startBookServer() throws Exception {
        // The port passed is 0, and the real port is read back with getPort, so Config's host and
        // URL are built from whatever the server reports.
        BookServer server = new BookServer(new File("stubs"), 0);
        Config.defaultHost = "127.0.0.1:" + server.getPort();
        Config.serverUrl = "http://" + Config.defaultHost + "/";
        Robolectric.buildService(CommonService.class).create().bind();
        return server;
    }

    @Before
    public void startServer() throws Exception {
        server = startBookServer();
        // The book goes on AppMain's shelf before any screen opens, so the reader and the shelf
        // lookup in the progress test find it by name and author.
        AppUtils.BookInfo book = new AppUtils.BookInfo();
        book.name = BOOK;
        book.author = AUTHOR;
        AppMain.getInstance().addBook(book);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's requests answer on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 10 seconds. Each round idles the main looper first, so posted callbacks have
        // run before the condition is checked. After the deadline, assertTrue fails the test with
        // "timed out"; otherwise it sleeps 20 ms so the other threads can work.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static String text(Activity act, int id) {
        // Used by the waits and the asserts to read a TextView's current text by id.
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private ActBookRead openReader(int chapterIndex) throws Exception {
        // ChapterCount 3 matches the three chapters these tests read, at indices 0 to 2.
        Intent intent = new Intent(AppMain.getInstance(), ActBookRead.class)
                .putExtra("BookName", BOOK).putExtra("BookAuthor", AUTHOR)
                .putExtra("ChapterIndex", chapterIndex).putExtra("ChapterCount", 3);
        final ActBookRead reader = Robolectric.buildActivity(ActBookRead.class, intent).setup().get();
        // Returns once loading ends either way, with the loading view gone or the retry tips
        // shown, so callers must check the title themselves.
        waitFor(() -> reader.findViewById(com.lorsalix.myreader.R.id.loading).getVisibility() == View.GONE
                || reader.findViewById(com.lorsalix.myreader.R.id.layout_request_fail_tips).getVisibility() == View.VISIBLE);
        return reader;
    }

    private static void waitForTitle(final Activity reader, final String title) throws Exception {
        waitFor(() -> title.equals(text(reader, com.lorsalix.myreader.R.id.tvChapterTitle)));
    }

    @Test
    public void readsAChapterAndGoesOnToTheNextAndBack() throws Exception {
        ActBookRead reader = openReader(0);
        assertEquals("第一章 古剑", text(reader, com.lorsalix.myreader.R.id.tvChapterTitle));
        assertTrue(text(reader, com.lorsalix.myreader.R.id.tvContent).contains("星河"));
        // A tap at 0.9 is expected to move forward a chapter and a tap at 0.1 to move back; each
        // new title appears only after its chapter loads, hence waitForTitle.
        reader.onTap(0.9f);
        waitForTitle(reader, "第二章 出山");
        reader.onTap(0.1f);
        waitForTitle(reader, "第一章 古剑");
    }

    @Test
    public void progressIsSavedWhereTheShelfReadsItBack() throws Exception {
        // Opening index 2 is enough to store progress: the shelf's lastReadChapter gets index 2
        // and its title, and AppSettings keeps the book's name and author under the UI.ReadBook
        // keys.
        ActBookRead reader = openReader(2);
        assertEquals("第三章 星河初现", text(reader, com.lorsalix.myreader.R.id.tvChapterTitle));
        AppUtils.BookInfo book = AppMain.getInstance().getBook(BOOK, AUTHOR, false);
        assertEquals(2, book.lastReadChapter.chapterIndex);
        assertEquals("第三章 星河初现", book.lastReadChapter.chapterName);
        assertEquals(BOOK, AppSettings.getInstance().getString("UI.ReadBookName", ""));
        assertEquals(AUTHOR, AppSettings.getInstance().getString("UI.ReadBookAuthor", ""));
    }

    @Test
    public void firstAndLastChapterStopThePageTurns() throws Exception {
        ActBookRead reader = openReader(0);
        reader.prevPage();
        // Idling lets the toast posted by prevPage show before it is read; the title staying on
        // chapter one shows that no turn happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已经是第一章了", ShadowToast.getTextOfLatestToast());
        assertEquals("第一章 古剑", text(reader, com.lorsalix.myreader.R.id.tvChapterTitle));
        // A fresh reader on the last chapter checks the other end in the same way.
        reader = openReader(2);
        reader.nextPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已经是最后一章了", ShadowToast.getTextOfLatestToast());
        assertEquals("第三章 星河初现", text(reader, com.lorsalix.myreader.R.id.tvChapterTitle));
    }

    @Test
    public void aChapterThatFailsToLoadShowsTheRetry() throws Exception {
        ActBookRead reader = openReader(0);
        // With the server stopped before nextPage, the request for chapter two fails; the reader
        // is expected to show the retry tips and keep chapter one's title.
        server.stop();
        reader.nextPage();
        final ActBookRead r = reader;
        waitFor(() -> r.findViewById(com.lorsalix.myreader.R.id.layout_request_fail_tips).getVisibility() == View.VISIBLE);
        assertEquals("第一章 古剑", text(reader, com.lorsalix.myreader.R.id.tvChapterTitle));
    }

    @Test
    public void aChapterChosenInTheListIsOpened() throws Exception {
        ActBookRead reader = openReader(0);
        reader.findViewById(com.lorsalix.myreader.R.id.btnChapterList).performClick();
        // No activity really starts under Robolectric, so the intent the button produced is taken
        // from the shadow and used to build the list screen.
        Intent started = shadowOf(reader).getNextStartedActivity();
        final ActBookChapterList list = Robolectric.buildActivity(ActBookChapterList.class, started).setup().get();
        final GridView grid = (GridView) list.findViewById(com.lorsalix.myreader.R.id.gvChapterList);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        // The list is shown newest first by default; the first row is the last chapter.
        View row = grid.getAdapter().getView(0, null, grid);
        row.performClick();
        // Clicking a row finishes the list with result code 101 and the chosen index, which for
        // the first row is 2.
        assertEquals(101, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(2, result.getIntExtra("SelectedChapterIndex", -1));
        // Delivers the same request intent and the result back to the reader, which is then
        // expected to load chapter three.
        shadowOf(reader).receiveResult(started, 101, result);
        waitForTitle(reader, "第三章 星河初现");
    }

    @Test
    public void theChapterListMarksTheCachedChapters() throws Exception {
        // The reader opened on chapter 1 loads that chapter; the list, built for the same book and
        // index, is expected to count 1 of 3 as cached.
        openReader(1);
        final ActBookChapterList list = Robolectric.buildActivity(ActBookChapterList.class,
                new Intent().putExtra("BookName", BOOK).putExtra("BookAuthor", AUTHOR).putExtra("ChapterIndex", 1)).setup().get();
        waitFor(() -> "1/3章".equals(text(list, com.lorsalix.myreader.R.id.tvChapterCount)));
    }

    @Test
    public void aSourceScreenRecreatedWhileItsListLoadsShowsTheList() throws Exception {
        ActivityController<ActSelectBookSrc> c;
        // The stand-in answers once the screen is recreated.
        synchronized (server) {
            c = Robolectric.buildActivity(ActSelectBookSrc.class, new Intent().putExtra("BookName", BOOK).putExtra("Author", AUTHOR)).setup();
            // The recreate runs while the first instance's list request is still unanswered, and
            // the new instance must still end with all six rows and the loading view hidden.
            c.recreate();
        }
        final ActSelectBookSrc src = c.get();
        final GridView grid = (GridView) src.findViewById(com.lorsalix.myreader.R.id.gvItems);
        waitFor(() -> grid.getAdapter().getCount() == 6 && src.findViewById(com.lorsalix.myreader.R.id.loading).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aNewSourceLandsOnTheMatchingChapter() throws Exception {
        ActBookRead reader = openReader(1);
        reader.findViewById(com.lorsalix.myreader.R.id.btnChangeSource).performClick();
        Intent started = shadowOf(reader).getNextStartedActivity();
        ActivityController<ActSelectBookSrc> c = Robolectric.buildActivity(ActSelectBookSrc.class, started).setup();
        final ActSelectBookSrc src = c.get();
        final GridView grid = (GridView) src.findViewById(com.lorsalix.myreader.R.id.gvItems);
        waitFor(() -> grid.getAdapter().getCount() == 6);
        // current label and source, smart-source label and row, the count label, the other source
        View other = grid.getAdapter().getView(5, null, grid);
        // Clicking the row's SettingLayout opens a confirm dialog, and its OK button starts the
        // switch; waitFor then holds until the screen sets result 104.
        other.findViewById(com.lorsalix.myreader.R.id.SettingLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.lorsalix.myreader.R.id.btnOK).performClick();
        waitFor(() -> shadowOf(src).getResultCode() == 104);
        Intent result = shadowOf(src).getResultIntent();
        // AdjustChapterIndex 1 is the index the reader was on, so the switch keeps the reader's
        // place; the title 第2章 出山, unlike the first source's 第二章 出山, shows the text now comes from
        // the other source.
        assertEquals(1, result.getIntExtra("AdjustChapterIndex", -1));
        shadowOf(reader).receiveResult(started, 104, result);
        waitForTitle(reader, "第2章 出山");
    }
}
