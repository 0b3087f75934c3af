/*
 * Robolectric tests of the book shelf screen and its dialogs, together with static helpers that
 * other test classes in the package reuse to seed and read the shelf. Before each test a
 * BookServer is started and two books are shelved: one with no reading record and one read at
 * chapter index 1. The tests use these to check the row order, the last-read chapter and what long
 * presses and menus do. The shelf is opened with its lifecycle set up and the main looper idled.
 * Dialog options are tapped by their text, and later screens are built from the intents the shelf
 * starts.
 */
package com.lorsalix.myreader.Act;

import static com.lorsalix.myreader.Act.ReaderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.PullToLoadListView;
import com.lorsalix.myreader.UIExt.PullToRefreshListView;
import com.lorsalix.myreader.support.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.BookServer;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    private BookServer server;

    @Before
    public void startServer() throws Exception {
        server = ReaderTest.startBookServer();
        // The order of these calls does not set the shelf order: the read book is expected in the
        // first row even though it is added second.
        addBook("茶叶铺子", "南山", -1);
        addBook("星河剑主", "云中客", 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts a book on the shelf; readIndex >= 0 also records it as read there. */
    static void addBook(String name, String author, int readIndex) {
        AppUtils.BookInfo book = new AppUtils.BookInfo();
        book.name = name;
        book.author = author;
        // Only a book with a last-read record counts as read; the read-history test relies on the
        // unread one being left out.
        if (readIndex >= 0) {
            book.lastReadChapter = new AppUtils.LastReadChapter();
            book.lastReadChapter.chapterIndex = readIndex;
            // Every read book gets this same chapter name whatever readIndex is, and the shelf
            // test expects it on the row.
            book.lastReadChapter.chapterName = "第二章 出山";
            book.lastReadChapter.updateTime = System.currentTimeMillis();
        }
        AppMain.getInstance().addBook(book);
    }

    /** The shelf's rows as bound by its adapter (the list's header left out). */
    static List<View> rows(ActBookShelf shelf) {
        ListView list = (ListView) shelf.findViewById(R.id.lvBookList);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Starting at the header count skips header positions. adapter.getCount() includes those
        // headers, because ListView wraps its adapter when headers are present.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // In a parent, as in the list, so that a long press ends where Android ends it.
            new FrameLayout(shelf).addView(row);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds and sets up the shelf, then idles the main looper so the work it posted at startup
     * has run.
     */
    private ActBookShelf openShelf() {
        ActBookShelf shelf = Robolectric.buildActivity(ActBookShelf.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shelf;
    }

    @Test
    public void shelfListsStoredBooksLastReadFirst() {
        // The read book must come first with its last-read chapter on the row, and the unread one
        // must follow.
        List<View> rows = rows(openShelf());
        assertEquals(2, rows.size());
        assertEquals("星河剑主", text(rows.get(0), R.id.labelBookName));
        assertEquals("云中客", text(rows.get(0), R.id.labelBookAuthor));
        assertEquals("第二章 出山", text(rows.get(0), R.id.labelReadChapter));
        assertEquals("茶叶铺子", text(rows.get(1), R.id.labelBookName));
        assertEquals("南山", text(rows.get(1), R.id.labelBookAuthor));
    }

    @Test
    public void theStateTheServerGivesShowsOnTheShelf() throws Exception {
        // Opening the info screen makes the app fetch the book's details. The shelf opened
        // afterwards must show the state the server gave on that book's row, which is row 1.
        final ActBookInfo info = Robolectric.buildActivity(ActBookInfo.class, new Intent().putExtra("BookName", "茶叶铺子").putExtra("BookAuthor", "南山")).setup().get();
        waitFor(() -> info.findViewById(R.id.layout_loading_outer).getVisibility() != View.VISIBLE);
        assertEquals("完结", text(rows(openShelf()).get(1), R.id.vBookState));
    }

    @Test
    public void aRowOpensTheReaderAtItsLastReadChapter() {
        ActBookShelf shelf = openShelf();
        // Row 0 is the book read at chapter index 1, so the reader it starts must open there.
        rows(shelf).get(0).performClick();
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActBookRead.class.getName(), started.getComponent().getClassName());
        assertEquals("星河剑主", started.getStringExtra("BookName"));
        assertEquals(1, started.getIntExtra("ChapterIndex", -1));
    }

    @Test
    public void theLastReadBookReopensOnLaunch() {
        // Saving a book as the one last read makes the shelf reopen it on launch.
        AppSettings.getInstance().setString("UI.ReadBookName", "星河剑主");
        AppSettings.getInstance().setString("UI.ReadBookAuthor", "云中客");
        ActBookShelf shelf = openShelf();
        // A reader who has read a book is asked the gender once, then no more.
        Intent sex = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActSelectSex.class.getName(), sex.getComponent().getClassName());
        // The gender screen is started first, then the reader.
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActBookRead.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("ChapterIndex", -1));
        ActSelectSex ask = Robolectric.buildActivity(ActSelectSex.class, sex).setup().get();
        ask.findViewById(R.id.btnFemale).performClick();
        // Picking an answer finishes the asking screen, and a second check must then start
        // nothing.
        assertTrue(ask.isFinishing());
        shelf.showSelectSexIfNeeded();
        assertEquals(null, shadowOf(shelf).getNextStartedActivity());
    }

    @Test
    public void aPullReloadsTheChapterListsOfStaleBooks() throws Exception {
        ActBookShelf shelf = openShelf();
        // Opening the shelf starts a refresh too; the pull comes after it.
        waitFor(() -> ActBookShelf.refreshThread == null && !AppMain.getInstance().isBusy());
        // Only name, author and updateTime are set. An updateTime of 1 makes the stored book look
        // out of date to the refresh.
        AppUtils.BookInfo stale = new AppUtils.BookInfo();
        stale.name = "星河剑主";
        stale.author = "云中客";
        stale.updateTime = 1;
        AppMain.getInstance().updateBook(stale);
        ((PullToRefreshListView) shelf.findViewById(R.id.lvBookList)).startRefresh();
        // The refresh must first store the three chapters the server now has and then show the
        // newest chapter on the book's row.
        waitFor(() -> AppMain.getInstance().getBook("星河剑主", "云中客", false).chapterCount == 3);
        final ActBookShelf s = shelf;
        waitFor(() -> "第三章 星河初现".equals(text(rows(s).get(0), R.id.labelNewChapter)));
    }

    @Test
    public void aCategoryOpensItsBooks() throws Exception {
        ActBookShelf shelf = openShelf();
        // The category button shows a list of 16 categories. The first one must start the library
        // screen for its tag, which lists the single book the server returns as name and author
        // joined by two spaces.
        shelf.findViewById(R.id.btnCategory).performClick();
        ListView categories = (ListView) shelf.findViewById(R.id.lvBookLibItemList);
        assertEquals(16, categories.getAdapter().getCount());
        categories.getAdapter().getView(0, null, categories).performClick();
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals("玄幻", started.getStringExtra("TagName"));
        final ActBookLib lib = Robolectric.buildActivity(ActBookLib.class, started).setup().get();
        final ListView books = (ListView) lib.findViewById(R.id.lvItems);
        waitFor(() -> books.getAdapter().getCount() == 1);
        assertEquals("星河剑主  云中客", books.getAdapter().getItem(0));
    }

    @Test
    public void theMenuOpensSettingsAndShareSendsTheApp() {
        ActBookShelf shelf = openShelf();
        // The menu is a dialog, so clickOption finds the settings entry by its text. Share starts
        // a chooser whose wrapped send intent must mention the app's name.
        shelf.findViewById(R.id.btnMenu).performClick();
        clickOption("设置");
        assertEquals(ActSetting.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        shelf.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(shelf).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("我的阅读"));
    }

    @Test
    public void aForcedUpdateReportsTheServersNewChapters() throws Exception {
        ActBookShelf shelf = openShelf();
        // A long press on row 0 opens the book menu. The forced update must toast the chapter
        // count the server now reports and store that count in the book.
        rows(shelf).get(0).performLongClick();
        clickOption("强制更新");
        waitFor(() -> "《星河剑主》更新了 3 章".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> AppMain.getInstance().getBook("星河剑主", "云中客", false).chapterCount == 3);
    }

    @Test
    public void aLongPressDeletesTheBookWithItsCache() {
        ActBookShelf shelf = openShelf();
        // Row 1 is the unread book. The dialog's cache switch is turned on before confirming;
        // afterwards the book is gone and one row remains.
        rows(shelf).get(1).performLongClick();
        clickOption("删除");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.layoutDeleteCache).performClick();
        dialog.findViewById(R.id.btnDelete).performClick();
        assertEquals(null, AppMain.getInstance().getBook("茶叶铺子", "南山", false));
        assertEquals(1, rows(shelf).size());
    }

    @Test
    public void aLongPressOpensTheMenuAndItsReleaseOpensNoBook() {
        ActBookShelf shelf = openShelf();
        ListView list = (ListView) shelf.findViewById(R.id.lvBookList);
        // Unlike the rows helper, this takes the list's own laid-out child so real touch handling
        // runs. The sequence is a down, then the looper advanced 100 ms past the long-press
        // timeout, then an up.
        View row = list.getChildAt(list.getHeaderViewsCount());
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The long press must show the menu dialog, and the release must not also count as a tap
        // that opens the reader. Every queued start is drained and checked.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        for (Intent started; (started = shadowOf(shelf).getNextStartedActivity()) != null; )
            assertTrue(!started.getComponent().getClassName().equals(ActBookRead.class.getName()));
    }

    /**
     * A one-pointer event at x 10 and the given y, with 0 as both its down time and event time.
     */
    private static MotionEvent touch(int action, int y) {
        return MotionEvent.obtain(0, 0, action, 10, y, 0);
    }

    @Test
    public void aGestureEndedAwayFromTheEdgeLeavesTheNextOneItsOwnStart() {
        ActBookShelf shelf = openShelf();
        final int[] refreshes = new int[2];
        PullToRefreshListView top = new PullToRefreshListView(shelf);
        top.setOnRefreshListener(() -> refreshes[0]++);
        PullToLoadListView bottom = new PullToLoadListView(shelf);
        bottom.setAdapter(new ArrayAdapter<>(shelf, android.R.layout.simple_list_item_1, new String[]{"书"}));
        bottom.setOnRefreshListener(() -> refreshes[1]++);
        // A press at the edge; the list scrolls away and the finger lifts there.
        top.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        top.onScroll(top, 1, 5, 10);
        top.onTouchEvent(touch(MotionEvent.ACTION_UP, 50));
        bottom.onScroll(bottom, 0, 10, 10);
        bottom.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        bottom.onScroll(bottom, 0, 5, 20);
        bottom.onTouchEvent(touch(MotionEvent.ACTION_UP, 350));
        // A short pull from a new press at the edge starts nothing.
        top.onScroll(top, 0, 5, 10);
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 310}, {MotionEvent.ACTION_MOVE, 311}, {MotionEvent.ACTION_UP, 311}})
            top.onTouchEvent(touch(e[0], e[1]));
        bottom.onScroll(bottom, 0, 10, 10);
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 90}, {MotionEvent.ACTION_MOVE, 89}, {MotionEvent.ACTION_UP, 89}})
            bottom.onTouchEvent(touch(e[0], e[1]));
        assertEquals("0 0", refreshes[0] + " " + refreshes[1]);
    }

    @Test
    public void batchModeSelectsAllAndBackLeavesIt() {
        ActBookShelf shelf = openShelf();
        // In batch mode the bottom toolbar shows, and select-all switches its own label.
        rows(shelf).get(0).performLongClick();
        clickOption("批量管理");
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.layoutBottmToolbar).getVisibility());
        shelf.findViewById(R.id.vToolSelectAll).performClick();
        assertEquals("全不选", ((TextView) shelf.findViewById(R.id.tvToolSelectAll)).getText().toString());
        // The first back only leaves batch mode. The second, with batch mode gone, shows the
        // exit-prompt toast.
        shelf.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, shelf.findViewById(R.id.layoutBottmToolbar).getVisibility());
        shelf.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenusUpdateOffersTheNewVersion() throws Exception {
        // The standard http.proxyHost and http.proxyPort properties send plain-HTTP connections
        // that honour them to the local server. They are cleared in finally so later tests connect
        // directly again.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            ActBookShelf shelf = openShelf();
            shelf.findViewById(R.id.btnMenu).performClick();
            clickOption("检查更新");
            // The check answers after the click returns, so the test waits for the alert before
            // reading its title.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("发现新版本 1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertTrue(AppSettings.getInstance().getBoolean("UI.SelfUpdate.ExistNewVersion", false));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void padModeWaitsForTheDataUpdateThenRecreatesTheShelf() {
        // With a data update flagged, opening the shelf must first start the update screen.
        // Running that screen must end with result code 102 and leave the app out of pad mode.
        AppMain.getInstance().setDataUpdating(true);
        ActBookShelf shelf = openShelf();
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActDataUpdate.class.getName(), started.getComponent().getClassName());
        ActDataUpdate update = Robolectric.buildActivity(ActDataUpdate.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102, shadowOf(update).getResultCode());
        assertTrue(!AppMain.getInstance().isPadMode());
    }

    /** Taps the option of the open FolderPickerDialog that shows the text. */
    static void clickOption(String label) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches substrings and ignores case, so the count must be exactly one.
        // A second match fails the test instead of clicking the wrong option.
        assertEquals(1, found.size());
        found.get(0).performClick();
        // Idling lets whatever the click posted run before the caller checks its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of the TextView with that id under any view; a missing id or a view that is
     * not a TextView throws.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
