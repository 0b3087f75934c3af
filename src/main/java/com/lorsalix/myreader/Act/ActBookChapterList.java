/*
 * Lets the user pick one chapter of a book from a grid and hands the pick back to the caller
 * through setResult(101, ...) with the chapter's index and name. onCreate reads the book and
 * current chapter from the launching intent, wires the sort and jump buttons, and calls
 * loadChapterList, which fetches on a named background thread. When the list arrives, the callback
 * finds the current chapter's index, compares the list with the stored book info and marks which
 * chapters sit in the cache database. It then posts a UI-thread task that fills ChapterAdapter and
 * scrolls to the current chapter. The flags requesting and chapterListLoaded, and
 * currentChapterIndex, are written on that background thread and read on the UI thread.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.Config;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.util.ChapterKeys;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.cache.CacheManager;
import com.lorsalix.myreader.cache.Downloader;
import com.lorsalix.myreader.support.AppSettings;
import com.lorsalix.myreader.support.EventTracker;
import com.lorsalix.myreader.support.NamedThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActBookChapterList extends ActivityEx
{
    /**
     * Holds two parallel lists, names and cached flags, both in the book's own order;
     * toDisplayPosition maps grid positions onto them, so the data is never reordered when the
     * sort order changes.
     */
    private class ChapterAdapter extends BaseAdapter
    {
        private ArrayList<String>   chapterNames    = new ArrayList<> ();
        /**
         * May be shorter than chapterNames, even empty, when no cache info was supplied; getView
         * checks its size before reading it.
         */
        private ArrayList<Boolean>  chapterCached   = new ArrayList<>();

        @Override
        public int getCount()
        {
            return chapterNames.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * The cell's tag holds the data index rather than the grid position, so the click listener
         * attached only at inflation stays correct when a recycled view is rebound to another
         * chapter.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if( view == null )
            {
                view = LayoutInflater.from(ActBookChapterList.this).inflate(R.layout.item_chapter,null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        EventTracker.getInstance().logEvent("UI.Click.ActBookChapterList.SelectChapter");

                        // Read from the tag set on the last bind, so this is the index in book
                        // order; the first cell of a 10-chapter inverse list returns 9.
                        Integer itemIndex = (Integer) view.getTag();

                        Intent data = new Intent();
                        data.putExtra("SelectedChapterIndex", itemIndex);
                        data.putExtra("SelectedChapterName", chapterNames.get(itemIndex));
                        // The caller receives result code 101 with both extras, and finish()
                        // closes the list right away.
                        setResult(101, data);

                        finish();
                    }
                });
            }

            int actualIndex = toDisplayPosition(position);
            view.setTag(actualIndex);

            TextView    textView      = (TextView) view.findViewById(R.id.tvChapterName);
            textView.setText(chapterNames.get(actualIndex));

            View        stateView   = view.findViewById(R.id.vState);
            ImageView   imgNotice   = (ImageView) stateView.findViewById(R.id.imgNotice);
            ImageView   imgCached   = (ImageView) stateView.findViewById(R.id.imgCached);

            // Obtained once per bind and recycled in exactly one of the three branches below, so
            // each branch must keep its own recycle call.
            TypedArray typedArray = ActBookChapterList.this.obtainStyledAttributes(R.styleable.palette);
            final int DEFAULT_COLOR = 0xFFFF8080;

            // The current chapter takes priority over the cached state: its text and notice icon
            // get the current-item colour, and the cached icon is hidden even if the chapter is
            // cached.
            if( actualIndex == currentChapterIndex )
            {
                int color = typedArray.getColor(R.styleable.palette_color_chapterlist_current_item,DEFAULT_COLOR);
                textView.setTextColor(color);
                typedArray.recycle();

                GradientDrawable background = (GradientDrawable) imgNotice.getBackground();
                background.setColor(color);

                stateView.setVisibility(View.VISIBLE);
                imgNotice.setVisibility(View.VISIBLE);
                imgCached.setVisibility(View.GONE);
            }
            else if( actualIndex < chapterCached.size() && chapterCached.get(actualIndex) )
            {
                // The size check above covers an empty or short flag list, which leaves such
                // chapters in the normal style.
                textView.setTextColor(typedArray.getColor(R.styleable.palette_color_chapterlist_downloaded_item,DEFAULT_COLOR));
                typedArray.recycle();

                GradientDrawable background = (GradientDrawable) imgCached.getBackground();
                background.setColor(getResources().getColor(R.color.cr_icon_download));
                stateView.setVisibility(View.VISIBLE);
                imgNotice.setVisibility(View.GONE);
                imgCached.setVisibility(View.VISIBLE);
            }
            else
            {
                textView.setTextColor(typedArray.getColor(R.styleable.palette_color_chapterlist_normal_item,DEFAULT_COLOR));
                typedArray.recycle();

                // Plain chapters hide the whole state area, not just the icons.
                stateView.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * A null cacheInfo leaves the flags empty, so every chapter except the current one shows
         * as not cached; the scroll at the end makes the grid open on the current chapter.
         */
        public void setChapters(List<String> chapters, List<Boolean> cacheInfo)
        {
            chapterNames.clear();
            chapterNames.addAll(chapters);

            chapterCached.clear();
            if( cacheInfo != null )
                chapterCached.addAll(cacheInfo);

            notifyDataSetChanged();
            scrollToCurrentChapter();
        }

        /**
         * The mapping is its own inverse, so it converts in either direction: with inverseOrder
         * and 10 chapters, position 0 maps to 9 and 9 maps back to 0.
         */
        private int toDisplayPosition(int position)
        {
            if( inverseOrder )
                return chapterNames.size() - position - 1;
            else
                return position;
        }
    }

    /**
     * Used both to sort the cache keys and to binary-search them, so the search depends on the
     * list having been sorted with this same ordering.
     */
    private Comparator<String> chapterComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return compareChapters(lhs, rhs);
        }

        public int compareChapters(String key1, String key2) {
            return ChapterKeys.compare(key1, key2);
        }
    };

    private GridView    chapterGrid;
    /**
     * Set while a fetch is in flight and cleared only in onFinished on the background thread;
     * loadChapterList ignores calls while it is set.
     */
    private boolean     requesting;
    /**
     * Set once any chapter list arrives, and nothing in this class resets it, so later calls to
     * loadChapterList do nothing.
     */
    private boolean     chapterListLoaded;
    private boolean     inverseOrder = true;
    private String      bookName = "";
    private String      bookAuthor = "";
    /**
     * Index in book order, taken from the intent and then replaced by the position of
     * currentChapterName once the list is loaded.
     */
    private int         currentChapterIndex = 0;
    private String      currentChapterName = "";

    public ActBookChapterList()
    {
        super(ActBookChapterList.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_chapter_list);

        Intent intent = getIntent();
        bookName = intent.getStringExtra("BookName");
        bookAuthor = intent.getStringExtra("BookAuthor");
        // Defaults to 0 when the extra is missing; this value is kept only if the chapter name is
        // empty or matches no loaded chapter.
        currentChapterIndex = intent.getIntExtra("ChapterIndex", 0);
        currentChapterName = intent.getStringExtra("ChapterName");

        Button btnInverse = (Button) findViewById(R.id.btnInverse);
        btnInverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.getInstance().logEvent("UI.Click.ActBookChapterList.SortChapterList");

                // The setting defaults to true, the same default the startup code below uses; each
                // press stores the opposite value, swaps the label and sets inverseOrder to match.
                if( AppSettings.getInstance().getBoolean("UI.ChapterList.Inverse", true) )
                {
                    AppSettings.getInstance().setBoolean("UI.ChapterList.Inverse", false);
                    ((Button) view).setText(getResources().getString(R.string.btn_chapterlist_inverse));
                    GridView gvChapterList = (GridView) findViewById(R.id.gvChapterList);
                    ChapterAdapter adapter = (ChapterAdapter) gvChapterList.getAdapter();
                    adapter.notifyDataSetChanged();

                    inverseOrder = false;
                }
                else
                {
                    AppSettings.getInstance().setBoolean("UI.ChapterList.Inverse", true);
                    ((Button) view).setText(getResources().getString(R.string.btn_chapterlist_inversed));
                    GridView gvChapterList = (GridView) findViewById(R.id.gvChapterList);
                    ChapterAdapter adapter = (ChapterAdapter) gvChapterList.getAdapter();
                    adapter.notifyDataSetChanged();

                    inverseOrder = true;
                }
            }
        });

        // Restores the saved order with the same key and default as the toggle, so the list opens
        // in the order last chosen.
        boolean inverse = AppSettings.getInstance().getBoolean("UI.ChapterList.Inverse", true);
        if( inverse )
        {
            btnInverse.setText(getResources().getString(R.string.btn_chapterlist_inversed));
            inverseOrder = true;
        }
        else
        {
            btnInverse.setText(getResources().getString(R.string.btn_chapterlist_inverse));
            inverseOrder = false;
        }

        Button btnToCurrent = (Button) findViewById(R.id.btnToCurrent);
        btnToCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.getInstance().logEvent("UI.Click.ActBookChapterList.ScrollToCurrent");

                scrollToCurrentChapter();
            }
        });

        TextView tvChapterCount = (TextView) findViewById(R.id.tvChapterCount);
        // Stays blank until ChapterStateLoader writes the cached/total count.
        tvChapterCount.setText("");

        TextView tvBookName = (TextView) findViewById(R.id.labelCaption);
        if( tvBookName != null )
            tvBookName.setText(getResources().getString(R.string.act_book_chapterlist_name));

        chapterGrid = (GridView) findViewById(R.id.gvChapterList);
        chapterGrid.setAdapter(new ChapterAdapter());

        // Hidden at start and shown by onError; tapping it retries through loadChapterList, whose
        // guards turn the retry into a no-op if a load is running or already done.
        View requestFailTips = findViewById(R.id.layout_request_fail_tips);
        requestFailTips.setVisibility(View.GONE);
        requestFailTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChapterList();
            }
        });

        super.initCaption((LinearLayout) findViewById(R.id.caption));

        loadChapterList();
    }

    private void loadChapterList()
    {
        if( chapterListLoaded || requesting )
            return;
        else
            requesting = true;

        // Shows the loading views and hides any earlier failure tip before the background fetch
        // starts.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);
        findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);

        // Network and database work run on this thread; every view change is posted back with
        // runOnUiThread.
        new NamedThread("RequestChapterList") {
            public void run() {

                AppMain.getInstance().getBookDetail(bookName, bookAuthor);
                ApiHelper.loadChapterList(Config.defaultHost, bookName, bookAuthor, new ApiHelper.ChapterListCallback() {
                    @Override
                    public void onFinished() {
                        requesting = false;
                    }

                    @Override
                    public void onError(Downloader.FetchError error, final int httpResultCode) {

                        // Only the failure tip is shown here; a retry is accepted once onFinished
                        // has cleared requesting.
                        runOnUiThread(new AppUtils.UiTask() {
                            @Override
                            public void run() {
                                findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
                                findViewById(R.id.layout_loading).setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onChapterList(final CacheBase.ChapterListResult result, ArrayList<Pair<String, String>> chapterInfo, boolean fromCache) {

                        // Set before any processing, so from here on loadChapterList refuses
                        // further loads.
                        chapterListLoaded = true;
                        final ArrayList<String> chapters = new ArrayList<String>();
                        // Without a chapter name, the index from the intent is kept; with one, the
                        // first exact match wins, so a name matching entries 4 and 9 gives index
                        // 4.
                        if( TextUtils.isEmpty(currentChapterName) )
                        {
                            for( Pair<String, String> item : chapterInfo )
                                chapters.add(item.first);
                        }
                        else
                        {
                            boolean found = false;
                            for(int i = 0, count = chapterInfo.size(); i < count; ++i )
                            {
                                Pair<String, String> item = chapterInfo.get(i);
                                chapters.add(item.first);
                                if (!found && item.first.compareTo(currentChapterName) == 0 )
                                {
                                    currentChapterIndex = i;
                                    found = true;
                                }
                            }
                        }

                        AppMain appMain = AppMain.getInstance();

                        //
                        // 检查章节变化

                        AppUtils.BookInfo bookInfo = appMain.getBook(bookName, bookAuthor, false);
                        // An empty list gives an empty string here, so the comparison below still
                        // works when no chapters come back.
                        String lastChapter = chapterInfo.isEmpty() ? "" : chapterInfo.get(chapterInfo.size() - 1).first;
                        // A changed chapter count or last chapter name drops the stored chapter
                        // list and states; for example, 120 stored chapters against 121 fetched
                        // triggers the clear. With no stored book info nothing is cleared.
                        if( bookInfo != null &&
                           (bookInfo.chapterCount != chapterInfo.size() || bookInfo.lastChapter.compareTo(lastChapter) != 0) )
                        {
                            appMain.clearChapterList(bookName, bookAuthor);
                            appMain.clearChapterStates(bookName, bookAuthor);
                        }

                        //
                        // 获取章节缓存状态

                        class ChapterStateLoader extends AppUtils.UiTask {
                            /**
                             * Filled below on the background thread before the task is posted, and
                             * read only on the UI thread in run().
                             */
                            private ArrayList<Boolean> cachedFlags = new ArrayList<Boolean>();
                            private int cachedCount = 0;

                            public void run()
                            {
                                ChapterAdapter adapter = (ChapterAdapter) chapterGrid.getAdapter();
                                adapter.setChapters(chapters, cachedFlags);
                                // Produces text such as 3/120 followed by the chapters label,
                                // where 3 is the number of cached chapters.
                                String tips = String.format("%d/%d", cachedCount, chapters.size()) + getResources().getString(R.string.label_chapters);

                                findViewById(R.id.loading).setVisibility(View.GONE);
                                TextView tvChapterCount = (TextView) findViewById(R.id.tvChapterCount);
                                tvChapterCount.setText(tips);

                                // Only a list fetched fresh rather than read from cache is
                                // recorded, so the next load's comparison uses the latest count
                                // and last chapter.
                                if( !fromCache )
                                {
                                    AppUtils.BookInfo bookInfo = new AppUtils.BookInfo();
                                    bookInfo.name = bookName;
                                    bookInfo.author = bookAuthor;
                                    bookInfo.chapterCount = chapters.size();
                                    bookInfo.updateTime = System.currentTimeMillis();
                                    bookInfo.lastChapter = chapters.isEmpty() ? "" : chapters.get(chapters.size() - 1);
                                    AppMain.getInstance().updateBook(bookInfo);
                                }
                            }
                        };

                        ChapterStateLoader chapterStateLoader = new ChapterStateLoader();

                        // With no cache info, cachedFlags stays empty and the count stays 0, so
                        // every chapter shows as not cached.
                        if( result.cacheInfo != null )
                        {
                            CacheManager.DatabaseHolder holder = appMain.getDataManager().getCacheManager().getDatabase();
                            ArrayList<String> cachedChapters = new ArrayList<>();
                            Cursor cursor = null;
                            try {
                                // The read lock is held across the query and the search; the
                                // finally block closes the cursor before releasing the lock.
                                holder.lock.readLock().lock();
                                // An empty chapter name gives the key prefix shared by all
                                // chapters of this book, so LIKE with a trailing % selects every
                                // cached summary for it.
                                String keywordPrefix = AppUtils.makeChapterKey(bookName, bookAuthor, "");
                                final String[] args = {
                                        keywordPrefix + "%"
                                };
                                cursor = holder.database.rawQuery("SELECT summary FROM cache WHERE summary LIKE ?;", args);

                                while (cursor.moveToNext())
                                    cachedChapters.add(cursor.getString(0));

                                // Sorting once lets each chapter be looked up by binary search
                                // instead of scanning all cached keys.
                                Collections.sort(cachedChapters, chapterComparator);
                                for( int i = 0; i < chapters.size(); ++i )
                                {
                                    String chapter = chapters.get(i);
                                    String key = AppUtils.makeChapterKey(bookName, bookAuthor, chapter);
                                    // A non-negative result means the chapter's key is cached;
                                    // flags are appended in chapter order, so flag i belongs to
                                    // chapter i.
                                    int foundIndex = Collections.binarySearch(cachedChapters, key, chapterComparator);

                                    if (foundIndex >= 0) {
                                        chapterStateLoader.cachedFlags.add(true);
                                        ++chapterStateLoader.cachedCount;
                                    } else
                                        chapterStateLoader.cachedFlags.add(false);
                                }
                            }
                            finally {
                                if( cursor != null )
                                    cursor.close();
                                holder.lock.readLock().unlock();
                            }
                        }

                        // Makes sure a book detail record with a host exists. A missing record is
                        // created with the default host, and an empty host is filled in and saved.
                        AppUtils.BookDetail bookDetail = appMain.getBookDetail(bookName, bookAuthor);
                        if( bookDetail == null )
                        {
                            bookDetail = new AppUtils.BookDetail();
                            bookDetail.name = bookName;
                            bookDetail.author = bookAuthor;
                            bookDetail.host = Config.defaultHost;
                            appMain.saveBookDetail(bookDetail);
                        }
                        else
                        {
                            if( TextUtils.isEmpty(bookDetail.host) )
                            {
                                bookDetail.host = Config.defaultHost;
                                appMain.saveBookDetail(bookDetail);
                            }
                        }

                        // Posted last so that the adapter receives the finished flags and count.
                        runOnUiThread(chapterStateLoader);
                    }

                }, false, true, Downloader.Priority.NORMAL);
            }
        }.start();
    }

    @Override
    protected void onResume()
    {
        // With horizontal reading enabled, landscape is requested before super.onResume, and only
        // when it is not already the requested orientation.
        boolean hRead = AppSettings.getInstance().getBoolean("UI.HorizontalScreenRead", false);
        if( hRead && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onResume();
    }

    /**
     * Converts the book-order index to a grid position before selecting it; with inverse order and
     * 10 chapters, index 2 scrolls to position 7.
     */
    private void scrollToCurrentChapter()
    {
        ChapterAdapter adapter = (ChapterAdapter) chapterGrid.getAdapter();

        int actualPos = adapter.toDisplayPosition(currentChapterIndex);
        chapterGrid.setSelection(actualPos);
    }
}
