/*
 * Robolectric tests that drive the app's screens end to end and check what each one shows, stores
 * or starts. Before each test, ReaderTest.startBookServer starts a BookServer, and after the test
 * it is stopped. Screens that fetch book data therefore get their replies from that server. Each
 * screen is built with open, and the intent it starts is read back from its shadow and handed to
 * the next screen, so one flow runs through several activities. Work that finishes off the main
 * thread is awaited through ReaderTest.waitFor, and private or static fields are reached through
 * reflection.
 */
package com.lorsalix.myreader.Act;

import static com.lorsalix.myreader.Act.ReaderTest.text;
import static com.lorsalix.myreader.Act.ReaderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.Driver.FileDriver;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.RingRecycleProgressView;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.support.AppSettings;
import com.lorsalix.myreader.support.EventTracker;
import com.lorsalix.myreader.support.NamedThread;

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
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import stubs.BookServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Replaced before every test and stopped after it, so no test sees another test's server.
     */
    private BookServer server;

    @Before
    public void startServer() throws Exception {
        server = ReaderTest.startBookServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the activity with the intent (null for none), runs it through create, start and
     * resume with setup, then idles the main looper. The idle makes sure anything the screen
     * posted while starting has run before the test looks at its views.
     */
    private static <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        T act = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    @Test
    public void aSearchFindsTheBookAndItsInfoPutsItOnTheShelf() throws Exception {
        ActBookSearch search = open(ActBookSearch.class, null);
        ((EditText) search.findViewById(R.id.etInput)).setText("星河");
        // The search screen shows no results itself: pressing OK only starts the result screen,
        // and the typed text must travel in the SearchText extra.
        search.findViewById(R.id.btnOK).performClick();
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals("星河", started.getStringExtra("SearchText"));

        final ActBookSearchResult results = open(ActBookSearchResult.class, started);
        final ListView list = (ListView) results.findViewById(R.id.gvSearchResultList);
        // Results come from the server after the screen is up, so the test waits until the adapter
        // exists and holds exactly the one match before it binds row 0.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Binding through getView gives a usable row even though the ListView may not have laid
        // out any children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("星河剑主", ((TextView) row.findViewById(R.id.labelBookName)).getText().toString());
        row.performClick();
        // The row click starts the info screen, and the author must be among its extras so that
        // screen can be opened next.
        Intent info = shadowOf(results).getNextStartedActivity();
        assertEquals("云中客", info.getStringExtra("BookAuthor"));

        final ActBookInfo book = open(ActBookInfo.class, info);
        // Loading counts as done once the outer loading layout stops being VISIBLE; the brief is
        // checked only after that.
        waitFor(() -> book.findViewById(R.id.layout_loading_outer).getVisibility() != View.VISIBLE);
        assertEquals("少年林风偶得古剑，自此踏上星河之路。", text(book, R.id.tvBrief));
        book.findViewById(R.id.layoutAdd).performClick();
        // Tapping the add layout shelves the book, so AppMain can now find it by name and author.
        assertNotNull(AppMain.getInstance().getBook("星河剑主", "云中客", false));
    }

    @Test
    public void theInfoScreenCachesTheBookAndCountsTheCachedChapters() throws Exception {
        // A readIndex of -1 shelves the book with no last-read chapter.
        ShelfTest.addBook("星河剑主", "云中客", -1);
        final ActBookInfo book = open(ActBookInfo.class, new Intent().putExtra("BookName", "星河剑主").putExtra("BookAuthor", "云中客"));
        waitFor(() -> book.findViewById(R.id.layout_loading_outer).getVisibility() != View.VISIBLE);
        // A one-slot array lets the anonymous listener, which can only capture effectively final
        // locals, report back to the test.
        final boolean[] finished = new boolean[1];
        AppMain.getInstance().addCacheListener(new AppMain.CacheListener() {
            @Override
            public void onCacheFinished(AppMain.BookCacheInfo info) {
                finished[0] = true;
            }
        });
        // The cache layout starts caching the book, and the listener sets the flag when AppMain
        // reports that caching is finished.
        book.findViewById(R.id.layoutCache).performClick();
        waitFor(() -> finished[0]);
        // A fresh info screen is opened so that its cache status is worked out from what is now
        // stored; the test expects 3/3 there.
        final ActBookInfo again = open(ActBookInfo.class, new Intent().putExtra("BookName", "星河剑主").putExtra("BookAuthor", "云中客"));
        waitFor(() -> "3/3".equals(text(again, R.id.tvCacheStatus)));
    }

    @Test
    public void theInfoScreenHidesItsLoadingWhenTheServerFails() throws Exception {
        final ActBookInfo book;
        final Throwable[] thrown = new Throwable[1];
        // An exception thrown on a background thread would not fail the test by itself, so a
        // default handler records any uncaught throwable and the test asserts that none arrived.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        // The stand-in answers once the screen is laid out, so the failures come after it.
        synchronized (server) {
            book = open(ActBookInfo.class, new Intent().putExtra("BookName", "无此书").putExtra("BookAuthor", "某人"));
        }
        waitFor(() -> book.findViewById(R.id.layout_loading_outer).getVisibility() != View.VISIBLE);
        // The short sleep gives late background failures time to reach the handler before the old
        // handler is put back.
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(thrown[0]);
    }

    @Test
    public void aTapWhileACacheTaskRunsStartsNoOther() throws Exception {
        ShelfTest.addBook("星河剑主", "云中客", -1);
        final ActBookInfo book = open(ActBookInfo.class, new Intent().putExtra("BookName", "星河剑主").putExtra("BookAuthor", "云中客"));
        // cacheBookTask is static, which is why set and the restore below pass a null target.
        Field task = ActBookInfo.class.getDeclaredField("cacheBookTask");
        task.setAccessible(true);
        // A task that is still running.
        task.set(null, new NamedThread("ActBookInfoCacheBook"));
        try {
            // While a task is present, a tap must only show the toast and must not register a new
            // caching job for the book.
            book.findViewById(R.id.layoutCache).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("正在缓存中", ShadowToast.getTextOfLatestToast());
            assertFalse(AppMain.getInstance().isCaching("星河剑主", "云中客"));
        } finally {
            // The field is cleared in finally, so the planted task cannot outlive this test even
            // when an assertion fails.
            task.set(null, null);
        }
    }

    @Test
    public void aMalformedInfoReplyEndsTheLoadingToo() throws Exception {
        // The cache entry is written under the key of the info request and holds bytes that are
        // not valid packed data. The test passes only if the loading layout still goes away when
        // the screen meets that entry.
        CacheBase.ChapterListResult info = ApiHelper.buildRequest("neginfo?book=%s&author=%s&fmt=ztext", null, "星河剑主", "云中客");
        AppMain.getInstance().getDataManager().getCacheManager().write(info.key(), null, "不是压缩数据".getBytes(StandardCharsets.UTF_8));
        final ActBookInfo book = open(ActBookInfo.class, new Intent().putExtra("BookName", "星河剑主").putExtra("BookAuthor", "云中客"));
        waitFor(() -> book.findViewById(R.id.layout_loading_outer).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aDetachedRingStopsRedrawing() throws Exception {
        ActAbout about = open(ActAbout.class, null);
        RingRecycleProgressView ring = new RingRecycleProgressView(about);
        ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
        // The ring is attached inside a live activity and drawn once while attached. After it is
        // removed, its private animHandler must have no message with what 1 queued.
        content.addView(ring, 100, 100);
        ring.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        content.removeView(ring);
        Field redraws = RingRecycleProgressView.class.getDeclaredField("animHandler");
        redraws.setAccessible(true);
        assertFalse(((Handler) redraws.get(ring)).hasMessages(1));
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() {
        ActAbout about = open(ActAbout.class, null);
        assertEquals("我的阅读", text(about, R.id.tvAppName));
        // Only the prefix is checked, so the test does not depend on the build's version number.
        assertTrue(text(about, R.id.tvVersion).startsWith("版本"));
    }

    @Test
    public void anAccountSignsInAndOut() {
        // The FunctionState extra picks the sign-in mode by its int value.
        ActAccount account = open(ActAccount.class, new Intent().putExtra("FunctionState", ActAccount.FunctionState.SIGN_IN.getValue()));
        ((EditText) account.findViewById(R.id.etUserName)).setText("林风");
        // A sign-in with only a user name must log in and show that name; signing out must then
        // clear the logged-in state.
        account.findViewById(R.id.btnSignIn).performClick();
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals("林风", text(account, R.id.tvUserName));
        account.findViewById(R.id.btnSignOut).performClick();
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void feedbackIsSentThroughTheShareSheet() {
        ActFeedback feedback = open(ActFeedback.class, null);
        ((EditText) feedback.findViewById(R.id.etInput)).setText("字太小了");
        feedback.findViewById(R.id.btnOK).performClick();
        // The started intent wraps the real send intent under EXTRA_INTENT, as a chooser does, so
        // the typed text is looked for in the inner intent.
        Intent send = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("字太小了", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theReadHistoryListsReadBooksAndReopensThem() {
        // Only the book given readIndex 1 has a last-read record, so the history holds one entry,
        // and clicking it must reopen the reader at chapter index 1.
        ShelfTest.addBook("星河剑主", "云中客", 1);
        ShelfTest.addBook("茶叶铺子", "南山", -1);
        ActBookReadHistory history = open(ActBookReadHistory.class, null);
        ListView list = (ListView) history.findViewById(R.id.lvItems);
        assertEquals(1, list.getAdapter().getCount());
        // performItemClick fires the list's item listener for position 0 without needing a
        // laid-out row view.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(history).getNextStartedActivity();
        assertEquals(ActBookRead.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("ChapterIndex", -1));
    }

    @Test
    public void statisticsListTheCountedEvents() {
        // Logging the same event twice should show it as one line with a count of 2. The prefix
        // check accepts any text after the count, and the |= keeps found true once any item
        // matches.
        EventTracker.getInstance().logEvent("Test.Counted");
        EventTracker.getInstance().logEvent("Test.Counted");
        ActStatistics stats = open(ActStatistics.class, null);
        ListView list = (ListView) stats.findViewById(R.id.lvItems);
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            found |= String.valueOf(list.getAdapter().getItem(i)).startsWith("Test.Counted  ×2");
        assertTrue(found);
    }

    @Test
    public void settingsSwitchesAreStored() {
        ActSetting setting = open(ActSetting.class, null);
        GridView grid = (GridView) setting.findViewById(R.id.gvItems);
        // The row is found by its label rather than its position. The test only asks that the
        // stored value flips, so it holds whatever the setting was before.
        boolean before = AppSettings.getInstance().getBoolean("UI.AcceNetworkOnlyWifi", false);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            if ("仅在WiFi下联网".equals(((TextView) row.findViewById(R.id.labelName)).getText().toString()))
                row.findViewById(R.id.SettingLayout).performClick();
        }
        assertEquals(!before, AppSettings.getInstance().getBoolean("UI.AcceNetworkOnlyWifi", false));
    }

    @Test
    public void aThemeSwatchRecoloursTheScreens() {
        // The about screen is built first and kept through its controller so its lifecycle can be
        // cycled later, checking that it picks up the theme chosen in the meantime.
        ActivityController<ActAbout> about = Robolectric.buildActivity(ActAbout.class).setup();
        ActSetting setting = open(ActSetting.class, null);
        GridView grid = (GridView) setting.findViewById(R.id.gvItems);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            // Only the row holding the btnTheme2 swatch is clicked; for every other row
            // findViewById returns null.
            if (row.findViewById(R.id.btnTheme2) != null)
                row.findViewById(R.id.btnTheme2).performClick();
        }
        assertEquals(3, AppSettings.getInstance().getInt("UI.CurrentTheme", 0));
        // Pausing, stopping, restarting and resuming the about screen is like coming back to it.
        // Its caption background must then be the expected ARGB colour of the chosen theme.
        about.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF3AA776, ((android.graphics.drawable.ColorDrawable) about.get().findViewById(R.id.caption).getBackground()).getColor());
    }

    @Test
    public void theChosenClickAreaTurnsTheReadersPages() throws Exception {
        // The click-area row opens a dialog of choices, and picking the option stores LEFT_HAND
        // under UI.ClickAreaHabit.
        ActReadBehaviourSetting habits = open(ActReadBehaviourSetting.class, null);
        GridView grid = (GridView) habits.findViewById(R.id.gvItems);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            if ("点击翻页区域".equals(((TextView) row.findViewById(R.id.labelName)).getText().toString()))
                row.findViewById(R.id.SettingLayout).performClick();
        }
        ShelfTest.clickOption("左手模式");
        assertEquals("LEFT_HAND", AppSettings.getInstance().getString("UI.ClickAreaHabit", ""));

        ShelfTest.addBook("星河剑主", "云中客", -1);
        // With that habit set, a tap at 0.1 must move the reader from the first chapter's title to
        // the second's.
        final ActBookRead reader = open(ActBookRead.class, new Intent().putExtra("BookName", "星河剑主").putExtra("BookAuthor", "云中客"));
        waitFor(() -> "第一章 古剑".equals(text(reader, R.id.tvChapterTitle)));
        reader.onTap(0.1f);
        waitFor(() -> "第二章 出山".equals(text(reader, R.id.tvChapterTitle)));
    }

    @Test
    public void theExplorerHandsThePickedFileToThePicker() throws Exception {
        // An empty cover.png is created under AppUtils.rootDir so the explorer has a file to list.
        File picked = new File(AppUtils.rootDir, "cover.png");
        new FileOutputStream(picked).close();
        final File[] got = new File[1];
        // FileDriver.fileFilter is a static hook; this filter records the file it is offered and
        // accepts it.
        FileDriver.fileFilter = new FileDriver.FileFilter2() {
            @Override
            public boolean accept(File file) {
                got[0] = file;
                return true;
            }
        };
        ActExplorer explorer = open(ActExplorer.class, new Intent().putExtra("tips", "选一张图"));
        clickRow(explorer, "cover.png");
        // After the row click, the filter must have been handed exactly the created file, and the
        // explorer must have set result code 106.
        assertEquals(picked, got[0]);
        assertEquals(106, shadowOf(explorer).getResultCode());
    }

    /**
     * Binds every row of the file list and clicks each one whose tvName equals name exactly; if
     * none matches, nothing happens. Because rows are bound through getView and not taken from the
     * laid-out children, rows that are off screen can be clicked too.
     */
    private static void clickRow(ActExplorer explorer, String name) {
        ListView list = (ListView) explorer.findViewById(R.id.lvFileList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString()))
                row.performClick();
        }
    }

    @Test
    public void theExplorersPathBarOpensAFolderAboveAndUpGoesToTheRoot() {
        // mkdirs creates both folder and folder/sub in one call.
        new File(AppUtils.rootDir, "folder/sub").mkdirs();
        ActExplorer explorer = open(ActExplorer.class, null);
        clickRow(explorer, "folder");
        clickRow(explorer, "sub");
        assertEquals("存储卡/folder/sub", text(explorer, R.id.labelCaption));
        // Tapping the path bar opens a dialog that offers the folders above the current one.
        explorer.findViewById(R.id.linearLayout2).performClick();
        java.util.ArrayList<View> options = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches substrings and ignores case, so both /folder and
        // /folder/sub are found, giving 2 views. The loop then clicks only the view whose text is
        // exactly /folder.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(options, "/folder", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, options.size());
        for (View option : options)
            if ("/folder".equals(((TextView) option).getText().toString()))
                option.performClick();
        assertEquals("存储卡/folder", text(explorer, R.id.labelCaption));
        // labelUpFolder goes up one level, here from folder to the root label.
        explorer.findViewById(R.id.labelUpFolder).performClick();
        assertEquals("存储卡", text(explorer, R.id.labelCaption));
    }
}
