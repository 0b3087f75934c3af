/*
 * Shows one book, named by the "BookName" and "BookAuthor" intent extras, and lets the user read
 * it, add it to or delete it from the shelf, start caching its chapters and set or remove its
 * cover. onCreate sets the visible buttons from whether AppMain already holds the book, then
 * starts a background thread that loads the cover (when none is stored), an info record and the
 * chapter list. Each load increments pendingTasks before it starts and calls hideLoadingIfIdle
 * when it ends, so the loading overlay goes away when the counter drops to zero. The chapter list
 * fills the sorted chapterKeys, which countCachedChapters searches to count cached rows in the
 * cache database. While caching runs, CacheProgressUpdater polls every 100 ms and moves the shown
 * cached count toward the value its cache listener recomputes.
 */
package com.lorsalix.myreader.Act;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.Config;
import com.lorsalix.myreader.Driver.FileDriver;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.BookCacheProgressView;
import com.lorsalix.myreader.UIExt.BookCoverImageView;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.cache.CacheManager;
import com.lorsalix.myreader.cache.Downloader;
import com.lorsalix.myreader.support.AppSettings;
import com.lorsalix.myreader.support.EventTracker;
import com.lorsalix.myreader.support.NamedThread;
import com.lorsalix.myreader.util.ChapterKeys;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

public class ActBookInfo extends ActivityEx {
    /**
     * Static, so it is shared by every instance: while a start-cache worker is running it is
     * non-null, and a cache tap in any instance is refused until the worker sets it back to null.
     */
    private static NamedThread cacheBookTask = null;

    /**
     * Progress thread started either in onCreate, when the book is already caching, or by the
     * cache worker; onDestroy interrupts it.
     */
    private CacheProgressUpdater    cacheThread;
    /**
     * Starts with name and author from the intent; the background callbacks later fill brief,
     * state, chapter count, last chapter and cover, and the UI thread reads them.
     */
    private AppUtils.BookInfo       book                = new AppUtils.BookInfo();
    /**
     * Set to true after a cover removal or a successful delete, and passed back to the caller in
     * finish under "RemoveCover".
     */
    private boolean                 removeCover         = false;
    /**
     * Loading overlay; hideLoadingIfIdle hides it.
     */
    private View                    loadingView         = null;
    /**
     * Number of background loads still outstanding; incremented before each request is issued and
     * decremented in hideLoadingIfIdle.
     */
    private AtomicInteger           pendingTasks        = new AtomicInteger(0);
    /**
     * Keys built from the chapter list, kept sorted by chapterKeyComparator; it is empty until the
     * list arrives, so countCachedChapters returns 0 before then.
     */
    private ArrayList<String>       chapterKeys         = new ArrayList<>();
    /**
     * The same comparator has to be used for Collections.sort and Collections.binarySearch on
     * chapterKeys; with a different order the search misses keys that are present.
     */
    private Comparator<String>      chapterKeyComparator = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            return ChapterKeys.compare(s1, s2);
        }
    };

    /**
     * Background thread that keeps the cache status row in step with caching: the listener
     * recomputes the cached chapter count at most about twice a second, and the run loop eases the
     * shown number toward it every 100 ms until it is interrupted.
     */
    private class CacheProgressUpdater extends NamedThread {

        /**
         * shownCount is the eased value shown on screen and is touched only by the run loop.
         * countedCount is the target, written from the constructor and from listener callbacks.
         */
        private int                     shownCount;

        /**
         * Atomic because it is written from the constructor's thread and from listener callbacks
         * and read by the run loop.
         */
        private AtomicInteger           countedCount    = new AtomicInteger();

        /**
         * Time of the last recount; starts at 0, so the first progress callback always passes the
         * throttle.
         */
        private long lastRefreshTime;
        /**
         * Listens to every book's cache events and acts only for the book shown here.
         */
        private AppMain.CacheListener   bookListener    = new AppMain.CacheListener() {

            @Override
            public void onCacheFinished(AppMain.BookCacheInfo bci) {

                ActBookInfo act = activityRef.get();

                // Defaults to true, so when the activity has been collected the listener removes
                // itself and stops the thread; otherwise it stops only when the finished book
                // matches this name and author.
                boolean    stop    = true;
                if(act != null)
                    stop = (bci.bookAuthor.compareTo(act.book.author) == 0 &&
                            bci.bookName.compareTo(act.book.name) == 0);

                if(stop) {
                    AppMain.getInstance().removeCacheListener(bookListener);
                    // Interrupting makes the run loop's next sleep throw InterruptedException,
                    // which breaks the loop; an interrupt arriving outside sleep is kept as the
                    // thread's flag and makes the next sleep throw at once.
                    CacheProgressUpdater.this.interrupt();
                }
            }

            @Override
            public void onCacheProgress(AppMain.BookCacheInfo bci) {

                ActBookInfo act = activityRef.get();

                // Unlike stop, this defaults to false, so progress for other books or after the
                // activity is gone is ignored.
                boolean    match    = false;
                if(act != null)
                    match = (bci.bookAuthor.compareTo(act.book.author) == 0 &&
                             bci.bookName.compareTo(act.book.name) == 0);

                if(match) {

                    // Calling countCachedChapters below is a time-consuming operation, so limit
                    // the speed of the call here.
                    long currTime = System.currentTimeMillis();
                    // With callbacks at 0, 300 and 600 ms after a recount, the one at 300 is
                    // dropped (300 <= 500) and the one at 600 recounts.
                    if(currTime - lastRefreshTime <= 500)
                        return;

                    lastRefreshTime = currTime;
                    AppUtils.BookInfo book = AppMain.getInstance().getBook(
                            ActBookInfo.this.book.name,
                            ActBookInfo.this.book.author,
                            true
                    );
                    // When the book is no longer on the shelf the target keeps its previous value.
                    if(book != null)
                        countedCount.set(
                                countCachedChapters(book)
                        );
                }
            }
        };

        /**
         * The loop and both callbacks read the activity through this reference and skip their work
         * when get returns null.
         */
        private WeakReference<ActBookInfo>    activityRef;

        /**
         * Runs on the caller's thread, so the first countCachedChapters query runs there: on the
         * UI thread from onCreate and on the cache worker from the cache button. shownCount starts
         * at 0, so the row counts up from zero toward the seeded target.
         */
        public CacheProgressUpdater() {
            super("ThreadUpdateCacheProgress");
            activityRef = new WeakReference<ActBookInfo>(
                    ActBookInfo.this
            );
            AppMain.getInstance().addCacheListener(bookListener);
            AppUtils.BookInfo bi = AppMain.getInstance().getBook(
                    book.name,
                    book.author,
                    true
            );
            if(bi != null)
                countedCount.set(
                        countCachedChapters(bi)
                );

        }

        @Override
        public void run() {
            try {
                AppMain.getInstance().addCacheListener(bookListener);
                // Leaves only through the break on InterruptedException; the finally block then
                // removes the listener.
                while(true) {

                    ActBookInfo act = activityRef.get();

                    if(act != null) {
                        // Shows the cache status row with the given text, or hides it
                        class UpdateCacheProgress extends AppUtils.UiTask {
                            private String      val;
                            private boolean     gone    = false;
                            @Override
                            public void execute() {
                                // act is the activity captured for this pass of the loop; the
                                // views are looked up when the task runs on the UI thread.
                                TextView text = (TextView)act.findViewById(R.id.tvCacheStatusLabel);
                                TextView value = (TextView)act.findViewById(R.id.tvCacheStatus);
                                if (!gone) {
                                    value.setText(val);
                                    text.setVisibility(View.VISIBLE);
                                    value.setVisibility(View.VISIBLE);
                                } else {
                                    text.setVisibility(View.GONE);
                                    value.setVisibility(View.GONE);
                                }
                            }
                        };

                        UpdateCacheProgress u = new UpdateCacheProgress();

                        // The book may have been deleted or is no longer in the bookshelf
                        AppUtils.BookInfo bi = AppMain.getInstance().getBook(
                                book.name,
                                book.author,
                                true
                        );

                        // The row is hidden while the book is off the shelf or has no chapters
                        // yet.
                        if(bi == null || bi.chapterCount == 0)
                            u.gone = true;
                        else {
                            // Move the shown count 30% of the way toward the counted value
                            int delta = (int) Math.ceil(
                                            Math.abs(countedCount.get() - shownCount) * 0.3f
                            );

                            shownCount += Integer.signum(countedCount.get() - shownCount) * delta;
                            // A shown value of 0 displays the "not cached" label instead of "0/N".
                            if (shownCount > 0) {
                                u.val = String.valueOf(shownCount) + "/"
                                        +
                                        String.valueOf(bi.chapterCount);
                            } else {
                                u.val = getResources().getString(R.string.label_hadnotcached);
                            }
                        }

                        // Posted to the UI thread; a new task is built on every pass, about ten
                        // times a second.
                        ActBookInfo.this.runOnUi(u);
                    }


                    try {
                        sleep(100L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }finally {
                // Runs on every exit from the loop, including exceptions, so the listener does not
                // outlive the thread.
                AppMain.getInstance().removeCacheListener(bookListener);
            }
        }

    };

    /**
     * Passes the class name to ActivityEx.
     */
    public ActBookInfo() {
        super(ActBookInfo.class.getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the result code is checked, so any child activity returning 106 triggers a
        // bookshelf notification; the request code is ignored.
        if (106 == resultCode) {
            ApiHelper.notifyBookshelfChanged(ActBookInfo.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_info);

        loadingView = findViewById(R.id.layout_loading_outer);
        TextView tvLoading = loadingView.findViewById(R.id.tvLoading);
        tvLoading.setText(R.string.label_welcome_ad_loading);

        // The chained assignments give book and book.detail the same name and author.
        book.detail         = new AppUtils.BookDetail();
        Intent intent       = getIntent();
        book.detail.name    =
        book.name           = intent.getStringExtra("BookName");
        book.detail.author  =
        book.author         = intent.getStringExtra("BookAuthor");
        book.detail.host    = Config.defaultHost;

        // A non-null record means the book is already on the shelf; this drives which of the four
        // action rows are visible and whether read progress is shown.
        AppUtils.BookInfo bookInfo = AppMain.getInstance().getBook(book.name, book.author, true);
        // A stored cover is reused; when it is null the background thread loads one from the
        // network.
        book.cover          = bookInfo == null ? null:bookInfo.cover;

        View starReadLayout = findViewById(R.id.layoutStarRead);
        View modifyCoverLayout = findViewById(R.id.layoutModifyCover);
        View addLayout      = findViewById(R.id.layoutAdd);
        View delLayout      = findViewById(R.id.layoutDel);
        View cacheLayout    = findViewById(R.id.layoutCache);

        modifyCoverLayout.setVisibility(bookInfo != null ? View.VISIBLE : View.GONE);
        addLayout.setVisibility(bookInfo == null ? View.VISIBLE : View.GONE);
        delLayout.setVisibility(bookInfo != null ? View.VISIBLE : View.GONE);
        cacheLayout.setVisibility(bookInfo != null ? View.VISIBLE : View.GONE);

        // The label chosen here is what the click handler compares to decide between removing and
        // picking a cover.
        if (bookInfo != null) {
            TextView tv = findViewById(R.id.btModifyCover);
            tv.setText(bookInfo.cover == null ? R.string.label_set_cover : R.string.label_remove_cover);
        }

        modifyCoverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.getInstance().logEvent("UI.Click.ActBookInfo.ModifyCover");
                TextView tv = view.findViewById(R.id.btModifyCover);
                // The branch depends on the label text, so the label must match
                // R.string.label_remove_cover exactly for removal to run.
                if (TextUtils.equals(tv.getText().toString(), getString(R.string.label_remove_cover))) {
                    // Remove the cover.

                    AppUtils.BookInfo bookInfo = new AppUtils.BookInfo();
                    // Partial record keyed by name and author with the counts set to -1, as in the
                    // info response below, carrying an empty cover array.
                    bookInfo.chapterCount = -1;
                    bookInfo.newChapterCount = -1;
                    bookInfo.name = book.name;
                    bookInfo.author = book.author;
                    bookInfo.coverData = new byte[0];

                    AppMain.getInstance().updateBook(bookInfo);

                    removeCover = true;

                    ApiHelper.notifyBookshelfChanged(ActBookInfo.this);
                } else {
                    // The filter is installed on a static field of FileDriver before the explorer
                    // starts. accept returns true only when the file is a PNG or JPEG no larger
                    // than 512 KB that decodes as a bitmap, is read fully and is stored by
                    // updateBook; the other paths show a toast and return false.
                    FileDriver.fileFilter = new FileDriver.FileFilter2() {
                        @Override
                        public boolean accept(File file) {
                            String fileName = file.getName().toLowerCase();
                            // The name is lower-cased first, so "COVER.JPG" passes.
                            if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                                // 512 * 1024 = 524288 bytes; a 600 KB file is refused. This limit
                                // also keeps the length well inside int range for the array cast
                                // below.
                                if (file.length() > 512 * 1024) {
                                    AppUtils.showToast(R.string.toast_img_size_limit);
                                } else {

                                    RandomAccessFile raf = null;
                                    try {
                                        // BitmapFactory.decodeFile returns null for a file it
                                        // cannot decode, which is turned into the same error path
                                        // as a short read.
                                        if (null == BitmapFactory.decodeFile(file.getAbsolutePath())) {
                                            throw new IOException();
                                        }

                                        byte[] bytes = new byte[(int) file.length()];

                                        raf = new RandomAccessFile(file, "r");
                                        // A single read must fill the buffer; a shorter read
                                        // counts as an error.
                                        if (raf.read(bytes) != bytes.length) {
                                            throw new IOException();
                                        }

                                        AppUtils.BookInfo bookInfo = new AppUtils.BookInfo();
                                        bookInfo.chapterCount = -1;
                                        bookInfo.newChapterCount = -1;
                                        bookInfo.name = book.name;
                                        bookInfo.author = book.author;
                                        bookInfo.coverData = bytes;

                                        return AppMain.getInstance().updateBook(bookInfo);
                                    } catch (Exception e) {
                                    } finally {
                                        // The file is closed on both the success return and the
                                        // error path.
                                        if (raf != null) {
                                            try {
                                                raf.close();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }

                                    // Reached after any exception in the block above, once the
                                    // file is closed.
                                    AppUtils.showToast("Unknown error occur");
                                }
                            } else {
                                AppUtils.showToast(R.string.toast_img_type_limit);
                            }
                            return false;
                        }
                    };
                    // The explorer is opened with request code 14 and a hint text.
                    Intent intent = new Intent(ActBookInfo.this, ActExplorer.class);
                    intent.putExtra("tips", getString(R.string.toast_img_pickup_limit));
                    startActivityForResult(intent, 14);
                }
            }
        });

        starReadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EventTracker.getInstance().logEvent("UI.Click.ActBookInfo.ReadBook");

                AppMain am = AppMain.getInstance();

                if (book == null) return;

                // The book is not opened without a network connection or when ApiHelper reports it
                // off the shelf.
                if (!ApiHelper.checkNetwork(true))
                    return;

                if (ApiHelper.isBookOffShelf(book.name, book.author, ActBookInfo.this)) {
                    return;
                }

                // When addBook returns true, chapter caching starts with (-1, 0); the extra (-1,
                // -1) call runs only if "UI.CacheUnderWifi" is set (default false) and
                // AppUtils.isWifi returns true.
                if (am.addBook(book)) {
                    if (AppSettings.getInstance().getBoolean("UI.CacheUnderWifi", false) && AppUtils.isWifi()) {
                        am.cacheChapters(book.name, book.author, -1, -1, true);
                    }

                    am.cacheChapters(book.name, book.author, -1, 0, true);
                    AppUtils.showToast(String.format(getResources().getString(R.string.toast_add_to_bookshelf), book.name));
                }

                // The book is opened whether or not it was newly added, and finish then returns
                // the result to the caller.
                ApiHelper.openBook(ActBookInfo.this, book.name, book.author);
                finish();
            }
        });

        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ApiHelper.checkNetwork(true)) {
                    return;
                }

                if (ApiHelper.isBookOffShelf(book.name, book.author, ActBookInfo.this)) {
                    return;
                }

                AppMain am = AppMain.getInstance();
                // Unlike the read button, this path stays on the screen and notifies the
                // bookshelf; the row visibility set in onCreate is not changed here.
                if (am.addBook(book)) {
                    EventTracker.getInstance().logEvent("UI.Click.ActBookInfo.AddBookToShelf");
                    am.cacheChapters(book.name, book.author, -1, 0, true);
                    AppUtils.showToast(String.format(getResources().getString(R.string.toast_add_to_bookshelf), book.name));
                    ApiHelper.notifyBookshelfChanged(ActBookInfo.this);
                }
            }
        });

        delLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.getInstance().logEvent("UI.Click.ActBookInfo.DeleteBook");

                // Confirmation dialog showing name, author and the cover bitmap currently shown on
                // this screen.
                final Dialog dialog = new Dialog(ActBookInfo.this, R.style.DialogThemeDefault);
                final View dialogView = LayoutInflater.from(ActBookInfo.this).inflate(R.layout.dialog_notice_deletebook, null);

                TextView tv = dialogView.findViewById(R.id.tvBookName);
                tv.setText(book.name);

                tv = dialogView.findViewById(R.id.tvAuthor);
                tv.setText(book.author);

                ImageView iv = (ImageView) dialogView.findViewById(R.id.imgBookCover);
                iv.setImageBitmap(((BookCoverImageView) findViewById(R.id.imgBookCover)).getImageBitmap());

                Button button = (Button) dialogView.findViewById(R.id.btnDelete);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventTracker.getInstance().logEvent("UI.Click.ActBookInfo.DeleteBookConfirm");
                        AppMain am = AppMain.getInstance();

                        // The cache and reading record are deleted only when removal from the
                        // shelf succeeds and the checkbox is ticked.
                        boolean ret = am.removeFromShelf(book);
                        if(ret) {
                            CheckBox cb = dialogView.findViewById(R.id.cbtnState);
                            if (cb.isChecked()) {
                                am.deleteBookCache(book);
                                am.deleteBookRecord(book);
                            }

                            AppUtils.showToast(R.string.toast_book_delete_successfully);
                        }
                        else
                            AppUtils.showToast(R.string.toast_book_delete_failed);

                        dialog.dismiss();

                        if(ret) {
                            // Set only on success, so finish tells the caller to drop the cover
                            // for a deleted book.
                            removeCover = true;
                            ApiHelper.notifyBookshelfChanged(ActBookInfo.this);
                        }

                    }
                });

                button = (Button) dialogView.findViewById(R.id.btnCancel);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventTracker.getInstance().logEvent("UI.Click.ActBookInfo.DeleteBookCancel");
                        dialog.dismiss();
                    }
                });

                View layout = dialogView.findViewById(R.id.layoutDeleteCache);
                // Tapping anywhere on the row toggles the checkbox; view is the row, and
                // findViewById searches its children.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox cbx = (CheckBox) view.findViewById(R.id.cbtnState);
                        cbx.setChecked(!cbx.isChecked());
                    }
                });

                dialog.setContentView(dialogView);
                dialog.show();

            }

        });

        cacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().logEvent("UI.Click.ActBookInfo.CacheBook");
                if (!ApiHelper.checkNetwork(true))
                    return;

                // Refused when a start worker from any instance is still running or AppMain
                // already reports this book as caching.
                if (cacheBookTask == null && !AppMain.getInstance().isCaching(book.name, book.author)) {
                    cacheBookTask = new NamedThread("ActBookInfoCacheBook") {
                        @Override
                        public void run() {
                            // The worker starts caching first, so the progress thread it then
                            // creates can count chapters (its constructor query runs on this
                            // worker), and clears the static field last to allow a new request.
                            AppMain.getInstance().cacheChapters(book.name, book.author, -1, -1, true);
                            cacheThread = new CacheProgressUpdater();
                            cacheThread.start();
                            AppUtils.showToast(R.string.toast_book_begin_cache);

                            cacheBookTask = null;
                        }
                    };

                    cacheBookTask.start();

                } else {
                    AppUtils.showToast(R.string.toast_book_is_caching);
                }
            }
        });

        // The caption label is optional in this layout and is null-checked.
        TextView captionLabel = (TextView)findViewById(R.id.labelCaption);
        if (captionLabel != null) {
            captionLabel.setText(getResources().getString(R.string.act_book_info_name));
        }

        final TextView       tvBookBrief        = (TextView)findViewById(R.id.tvBrief);
        final TextView       tvBookName         = (TextView)findViewById(R.id.tvBookName);
        final TextView       tvAuthor           = (TextView)findViewById(R.id.tvAuthor);
        final TextView       tvHostInfo         = (TextView)findViewById(R.id.tvHostInfo);

        tvBookBrief.setText(R.string.label_no_brief);
        tvBookName.setText(book.name);
        tvAuthor.setText(book.author);

        // In debug mode the stored host is shown, or the literal "null" when there is no detail or
        // its host is empty.
        if (AppUtils.debugMode) {
            tvHostInfo.setVisibility(View.VISIBLE);
            AppUtils.BookDetail bookDetail   = AppMain.getInstance().getBookDetail(book.name, book.author);
            if (bookDetail != null && !TextUtils.isEmpty(bookDetail.host))
                tvHostInfo.setText(bookDetail.host);
            else
                tvHostInfo.setText("null");
        } else {
            tvHostInfo.setVisibility(View.GONE);
        }

        final TextView tvReadProgressLabel   = (TextView)findViewById(R.id.tvReadProgressLabel);
        final TextView       tvReadProgress  = (TextView)findViewById(R.id.tvReadProgress);
        // Shows the last read index plus one over the stored count; with chapterIndex 4 and 120
        // chapters this is "5/120", and a book with no reading record shows "1/N".
        if(bookInfo != null) {
            tvReadProgressLabel.setVisibility(View.VISIBLE);
            tvReadProgress.setVisibility(View.VISIBLE);
            tvReadProgress.setText(
                    String.valueOf((bookInfo.detail != null && bookInfo.detail.lastReadChapter != null ? bookInfo.detail.lastReadChapter.chapterIndex : 0) + 1) +
                    "/" +
                    String.valueOf(bookInfo.chapterCount)
            );
        }
        else {
            tvReadProgressLabel.setVisibility(View.INVISIBLE);
            tvReadProgress.setVisibility(View.INVISIBLE);
        }

        // The progress view is tied to this book by name and author.
        BookCacheProgressView cacheProgbar  = (BookCacheProgressView)findViewById(R.id.imgCachePgr);
        cacheProgbar.setBookName(book.name);
        cacheProgbar.setBookAuthor(book.author);

        final BookCoverImageView bookCover          = (BookCoverImageView)findViewById(R.id.imgBookCover);
        // Falls back to the bundled default cover until a network cover arrives.
        if (book.cover == null) {
            bookCover.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover));
        } else {
            bookCover.setImageBitmap(book.cover);
        }

        LinearLayout    banner              = (LinearLayout) findViewById(R.id.caption);
        super.initCaption(banner);

        // Resumes the progress display when caching was already running when the screen opened.
        if(AppMain.getInstance().isCaching(book.name, book.author)) {
            cacheThread = new CacheProgressUpdater();
            cacheThread.start();
        }

        // Runs the loads off the UI thread; their callbacks post view changes through runOnUi.
        NamedThread getBookInfo = new NamedThread("ThreadGetBookInfo") {
            @Override
            public void run() {
                if (book.cover == null) {
                    // The counter is incremented before the request is issued, so this load is
                    // counted before its callback can decrement it.
                    pendingTasks.incrementAndGet();
                    ApiHelper.loadCover(book.name, book.author, new ApiHelper.CoverCallback() {
                        @Override
                        public void onCover(Bitmap bmp, boolean sync) {
                            if (bmp != null) {
                                book.cover = bmp;

                                // With sync true the bitmap is set directly in the callback;
                                // otherwise it is posted to the UI thread.
                                if (sync) {
                                    bookCover.setImageBitmap(book.cover);
                                } else {
                                    runOnUi(new AppUtils.UiTask() {
                                            @Override
                                            public void execute() {
                                                bookCover.setImageBitmap(book.cover);
                                            }
                                    });
                                }
                            }
                            // Success and failure both decrement the pending counter, so the
                            // overlay does not wait on a failed cover load.
                            hideLoadingIfIdle();
                        }

                        @Override
                        public void onFail() {
                            hideLoadingIfIdle();
                        }
                    }, -1, Downloader.Priority.HIGH);
                }


                // The author parameter is added only when the author is non-empty.
                CacheBase.ChapterListResult infoRequest = !TextUtils.isEmpty(book.author)
                        ? ApiHelper.buildRequest("neginfo?book=%s&author=%s&fmt=ztext", null, book.name, book.author)
                        :
                        ApiHelper.buildRequest("neginfo?book=%s&fmt=ztext", null, book.name);

                pendingTasks.incrementAndGet();
                AppMain.getInstance().getDataManager().fetch(infoRequest, new CacheBase.NetResponseListener() {
                    @Override
                    public boolean onResponse(CacheBase.ChapterListResult[] requests, int index, Downloader.FetchError error, int httpCode,
                                     byte[] data, boolean fromLocal) {

                        if (error == Downloader.FetchError.SUCCESS) {
                            try {
                                // The payload is unpacked and then read as a sequence of strings.
                                AppUtils.BinaryReader   br  = new AppUtils.BinaryReader(ApiHelper.unpack(data));

                                // The fields must be read in the payload's order: two skipped,
                                // then brief, last chapter, chapter count, state, score and
                                // two more skipped. Reordering these reads shifts every value.
                                br.readString();
                                br.readString();

                                final String        brief       = br.readString();

                                book.lastChapter = br.readString();
                                String chapterCount = br.readString();

                                String state       = br.readString();
                                String score       = br.readString();
                                br.readString();
                                br.readString();

                                // A non-numeric chapter count leaves book.chapterCount unchanged.
                                try {
                                    book.chapterCount = Integer.parseInt(chapterCount);
                                } catch(Exception e) { }

                                AppUtils.BookInfo bookInfo = new AppUtils.BookInfo();
                                bookInfo.name       = book.name;
                                bookInfo.author     = book.author;

                                book.brief = brief;
                                bookInfo.brief = brief;
                                try {
                                    // A state that fails to parse leaves both book.bookState and
                                    // the new record's state as they were.
                                    book.bookState = bookInfo.bookState = AppUtils.BookState.fromCode(Integer.parseInt(state));
                                } catch(Exception e) { }
                                // The counts and update time are -1 here, so this write carries
                                // only the brief and the state for this name and author.
                                bookInfo.chapterCount    = -1;
                                bookInfo.newChapterCount = -1;
                                bookInfo.updateTime      = -1;

                                // Stores brief and state for this name and author.
                                AppMain.getInstance().updateBook(bookInfo);

                                // Views are touched on the UI thread; the brief replaces the "no
                                // brief" text set in onCreate only when it is non-empty.
                                runOnUi(
                                        new AppUtils.UiTask() {
                                            @Override
                                            public void execute() {
                                                TextView textView = (TextView)findViewById(R.id.tvBrief);
                                                if (!TextUtils.isEmpty(brief))
                                                    textView.setText(brief);

                                                // The score fills one star per threshold passed,
                                                // each test strict: 2500 passes 10, 100 and 1000,
                                                // filling vStar0 to vStar2; an empty score counts as
                                                // 0 and fills none, and exactly 100 fills one.
                                                long value = TextUtils.isEmpty(score) ? 0:Long.parseLong(score);
                                                View layout = findViewById(R.id.layoutRatingBar);
                                                if (value > 10) {
                                                    layout.findViewById(R.id.vStar0).setBackgroundResource(
                                                            R.drawable.vec_icon_small_star);
                                                }

                                                if (value > 100) {
                                                    layout.findViewById(R.id.vStar1).setBackgroundResource(
                                                            R.drawable.vec_icon_small_star);
                                                }

                                                if (value > 1000) {
                                                    layout.findViewById(R.id.vStar2).setBackgroundResource(
                                                            R.drawable.vec_icon_small_star);
                                                }

                                                if (value > 10000) {
                                                    layout.findViewById(R.id.vStar3).setBackgroundResource(
                                                            R.drawable.vec_icon_small_star);
                                                }

                                                if (value > 100000) {
                                                    layout.findViewById(R.id.vStar4).setBackgroundResource(
                                                            R.drawable.vec_icon_small_star);
                                                }

                                                // Decremented only after the brief and stars are
                                                // shown, so the overlay stays up until then.
                                                hideLoadingIfIdle();
                                            }
                                        }
                                );
                            } catch(Exception e) {
                                // A malformed reply ends this request too.
                                hideLoadingIfIdle();
                            }
                        } else {
                            hideLoadingIfIdle();
                        }

                        // Returns true on every path, success or error.
                        return true;
                    }

                }, false, 60000L, Downloader.Priority.HIGH);

                // Counted before the host lookup and the request.
                pendingTasks.incrementAndGet();
                String          szHost  = null;
                // The stored host is used when a detail record exists; otherwise null is passed.
                AppUtils.BookDetail   bookDetail   = AppMain.getInstance().getBookDetail(book.name, book.author);
                if(bookDetail != null)
                    szHost = bookDetail.host;

                ApiHelper.loadChapterList(szHost, book.name, book.author, new ApiHelper.ChapterListCallback() {
                    @Override
                    public void onChapterList(CacheBase.ChapterListResult clr, ArrayList<Pair<String, String>> lstChapters, boolean fromCache) {
                        // The count is the list size; the last chapter is the first element of the
                        // last pair and is left unchanged for an empty list.
                        book.chapterCount = lstChapters.size();
                        if(!lstChapters.isEmpty()) {
                            Pair<String, String> last = lstChapters.get(lstChapters.size() - 1);
                            book.lastChapter = last.first;
                        }

                        // Write the database
                        AppMain     am  = AppMain.getInstance();
                        // -1 is stored when the list came from the store, and the current time otherwise.
                        book.updateTime = fromCache ? -1:System.currentTimeMillis();
                        book.newChapterCount = -1;
                        // Stores the whole book with its new count, last chapter and update time.
                        am.updateBook(book);

                        // Keys are built from each pair's first element with the book's name and
                        // author, the form countCachedChapters compares with cached summaries.
                        for(Pair<String, String> p : lstChapters) {
                            String  key     = AppUtils.makeChapterKey(book.name, book.author, p.first);
                            chapterKeys.add(key);
                        }
                        // Sorting is required for the binary search in countCachedChapters.
                        Collections.sort(chapterKeys, chapterKeyComparator);

                        // A host taken from the response URL is saved when there is no detail
                        // record or its host is empty; a stored non-empty host is kept.
                        AppUtils.BookDetail bookDetail   = am.getBookDetail(book.name, book.author);
                        if(bookDetail == null) {
                            bookDetail = new AppUtils.BookDetail();
                            bookDetail.name        = book.name;
                            bookDetail.author      = book.author;
                            bookDetail.host        = Config.extractHost(clr.url);

                            am.saveBookDetail(bookDetail);
                        } else if(TextUtils.isEmpty(bookDetail.host)) {
                            bookDetail.host        = Config.extractHost(clr.url);
                            am.saveBookDetail(bookDetail);
                        }

                        runOnUi(new AppUtils.UiTask() {

                            @Override
                            public void execute() {
                                AppMain am  = AppMain.getInstance();
                                final TextView tvReadProgressLabel   = (TextView)findViewById(R.id.tvReadProgressLabel);
                                final TextView       tvReadProgress  = (TextView)findViewById(R.id.tvReadProgress);

                                // bookInfo is the shelf record read in onCreate, not re-read, so a
                                // book added from this screen afterwards still shows the hidden
                                // state here.
                                if(bookInfo != null) {
                                    tvReadProgressLabel.setVisibility(View.VISIBLE);
                                    tvReadProgress.setVisibility(View.VISIBLE);
                                    // Unlike onCreate, a book with no reading record shows the
                                    // "not read yet" label, and the denominator is the fresh
                                    // chapter count.
                                    if(bookInfo.detail != null && bookInfo.detail.lastReadChapter != null) {
                                        // chapterIndex is zero-based, so index 0 is shown as
                                        // "1/N".
                                        tvReadProgress.setText(String.valueOf(bookInfo.detail.lastReadChapter.chapterIndex + 1) + "/" +
                                                String.valueOf(book.chapterCount));
                                    }
                                    else {
                                        tvReadProgress.setText(R.string.label_no_read_yet);
                                    }
                                }
                                else {
                                    tvReadProgressLabel.setVisibility(View.INVISIBLE);
                                    tvReadProgress.setVisibility(View.INVISIBLE);
                                }

                                final TextView       tvCacheStatusLabel = (TextView)findViewById(R.id.tvCacheStatusLabel);
                                final TextView       tvCacheStatus      = (TextView)findViewById(R.id.tvCacheStatus);
                                if(bookInfo != null) {
                                    tvCacheStatusLabel.setVisibility(View.VISIBLE);
                                    tvCacheStatus.setVisibility(View.VISIBLE);
                                    // Counted on the UI thread after chapterKeys is filled, so
                                    // this is the first point where a nonzero cached count can
                                    // appear without a running updater.
                                    int         nCached     = countCachedChapters(bookInfo);
                                    if(nCached > 0) {
                                        tvCacheStatus.setText(String.valueOf(nCached) + "/" +
                                                String.valueOf(book.chapterCount)
                                        );
                                    }
                                    else {
                                        tvCacheStatus.setText(getResources().getString(R.string.label_hadnotcached));
                                    }
                                }
                                else {
                                    tvCacheStatusLabel.setVisibility(View.INVISIBLE);
                                    tvCacheStatus.setVisibility(View.INVISIBLE);
                                }

                                // When the list came from the server, the count, last chapter and
                                // time are written again from the UI thread.
                                if(!fromCache ) {
                                    AppUtils.BookInfo bi          = new AppUtils.BookInfo();
                                    bi.name            = book.name;
                                    bi.author          = book.author;
                                    bi.chapterCount    = book.chapterCount;
                                    bi.newChapterCount = -1;
                                    bi.updateTime      = System.currentTimeMillis();
                                    bi.lastChapter     = book.lastChapter;

                                    am.updateBook(bi);

                                }

                                // This load is only marked done after the UI update has run.
                                hideLoadingIfIdle();
                            }
                        });
                    }

                    @Override
                    public void onError(Downloader.FetchError error, int httpCode) {
                        // A failed list load still decrements the counter so the overlay can hide.
                        hideLoadingIfIdle();
                    }
                }, false, true, Downloader.Priority.NORMAL);
            }
        };

        // onCreate returns without waiting for these loads.
        getBookInfo.start();
    }

    @Override
    public void finish() {
        // Every finish, including the one after opening the book, returns result code 107 with the
        // name, author and removeCover flag.
        Intent intent = new Intent();
        intent.putExtra("BookName", book.name);
        intent.putExtra("BookAuthor", book.author);
        intent.putExtra("RemoveCover", removeCover);
        setResult(107, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The updater ends at its next sleep and its finally block unregisters the listener.
        if(cacheThread != null)
            cacheThread.interrupt();
    }

    private void hideLoadingIfIdle() {
        // Hides the loading overlay once every pending asynchronous load has finished.
        if (pendingTasks.decrementAndGet() == 0) {
            runOnUi(new AppUtils.UiTask() {
                @Override
                public void execute() {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Counts cached rows for this book whose summary is one of chapterKeys. With keys {a, b, c}
     * and rows whose summaries are a, c, x and null, the result is 2. The read lock is held across
     * the query and the whole cursor walk and released in finally.
     */
    private int countCachedChapters(AppUtils.BookInfo bi) {
        CacheManager.DatabaseHolder db          = AppMain.getInstance().getDataManager().getCacheManager().getDatabase();
        int                 nCached     = 0;
        Cursor  cursor      = null;

        try {
            db.lock.readLock().lock();

            // "%" makes the key a prefix match on the chapter request for this book; the author
            // part is left out when the author is empty.
            String strWildcard = !TextUtils.isEmpty(bi.author) ? "/negchapter?book=" + bi.name + "&author=" + bi.author + "%"
                                                           :
                                 "/negchapter?book=" + bi.name + "%";

            String strCmd = "SELECT summary FROM cache WHERE k LIKE ? ;";

            String[] args = new String[1];
            args[0] = strWildcard;
            // The pattern is passed as a bound argument, not joined into the SQL text.
            cursor = db.database.rawQuery(strCmd, args);
            while (cursor.moveToNext()) {
                String      summary     = cursor.getString(0);
                if(summary != null) {
                    // Collections.binarySearch returns a non-negative index only when the summary
                    // equals a key under the comparator, which requires chapterKeys to be sorted
                    // with that same comparator.
                    int     nRet        = Collections.binarySearch(chapterKeys, summary, chapterKeyComparator);
                    if(nRet >= 0)
                        ++nCached;
                }

            }
        } finally {
            if (cursor != null)
                cursor.close();

            // Released even when the query or cursor throws, after the cursor is closed.
            db.lock.readLock().unlock();
        }

        return nCached;
    }
}
