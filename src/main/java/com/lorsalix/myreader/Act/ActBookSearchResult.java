/*
 * Shows book search results for the query passed in the launching intent's "SearchText" extra.
 * onCreate builds the list and its BookListAdapter, then startSearch checks the network on a
 * background thread and enqueues a search request; its SearchCallback parses the reply and hands
 * the books to BookListAdapter.updateBooks on the UI thread. When at least one configured source
 * is enabled and has a URL, a SearchPager is also created. It inserts its own rows into the
 * adapter's item list and is asked to preload around the visible range while scrolling. The
 * adapter's single items list is shared by updateBooks, the pager listener, getView and the click
 * listener.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.Driver.DriverConfig;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.BookCoverImageView;
import com.lorsalix.myreader.cache.Downloader;
import com.lorsalix.myreader.support.AppSettings;
import com.lorsalix.myreader.support.EventTracker;
import com.lorsalix.myreader.support.NamedThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ActBookSearchResult extends ActivityEx {

    private AppSettings settings;
    private BookListAdapter resultAdapter;
    /**
     * Stays null when no source is enabled; getView's non-book branch uses it unchecked, but that
     * branch is only reached for rows the pager itself added.
     */
    private DriverConfig.SearchPager searchPager;

    /**
     * Holds SearchItem entries for books and DriverConfig.SearchResultItem entries from the pager
     * in one list, and picks the row layout in getView by the entry's class.
     */
    class BookListAdapter extends BaseAdapter {

        private ArrayList<Object>   items = new ArrayList<>();

        public BookListAdapter(){}

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Object item = items.get(position);
            // Binding a position the pager reserves triggers its page load, so pager rows are
            // fetched as they are drawn.
            if (searchPager != null && searchPager.isRowAt(position)) {
                searchPager.loadPage(position);
            }
            View newView;
            ViewHolder holder = null;

            if (convertView != null)
            {
                // The tag is the ViewHolder stored by the previous binding, so it reports the
                // recycled view's last type and position.
                holder = (ViewHolder) convertView.getTag();
            }
            // A fresh holder replaces the tag on every binding, so pending cover callbacks can
            // tell whether their row has since been rebound to another position.
            ViewHolder newHolder = new ViewHolder(position);

            if (item instanceof SearchItem) {
                // Only a recycled view whose holder says viewType 0, the value book rows keep, is
                // reused; anything else gets a newly inflated book layout.
                if (holder != null && holder.viewType == 0) {
                    newView = convertView;
                } else {
                    newView = LayoutInflater.from(ActBookSearchResult.this).inflate(R.layout.item_book_search_result, null);
                }

                newView.setOnClickListener(itemClickListener);

                SearchItem si = (SearchItem) item;
                // The state comes from the local book table in updateBooks; null means no matching
                // row or no state column.
                if (si.state == null || si.state == AppUtils.BookState.INVALID) {
                    newView.findViewById(R.id.vBookState).setVisibility(View.GONE);
                } else {
                    TextView tvBookState = (TextView) newView.findViewById(R.id.vBookState);
                    tvBookState.setVisibility(View.VISIBLE);
                    switch (si.state) {
                        case OVER:
                            tvBookState.setText(R.string.label_book_state_over);
                            break;
                        case WRITING:
                            tvBookState.setText(R.string.label_book_state_writing);
                            break;
                        case NOJJ:
                            tvBookState.setText(R.string.label_book_state_update_slow);
                            break;
                    }
                }
                TextView tvBookName = (TextView) newView.findViewById(R.id.labelBookName);
                TextView tvBookAuth = (TextView) newView.findViewById(R.id.labelBookAuthor);
                TextView tvBookBrief = (TextView) newView.findViewById(R.id.labelBookBrief);

                tvBookName.setText(si.book.name);
                tvBookAuth.setText(si.book.author);
                tvBookBrief.setText(si.book.brief);

                TextView tvRecentProgress = (TextView) newView.findViewById(R.id.tvReadProgressLabel);
                View tvUpdateCount = newView.findViewById(R.id.labelUpdateChapterCount);
                // Progress text and update count are reset because a reused view may still show
                // values from its previous binding.
                tvRecentProgress.setText("");
                tvUpdateCount.setVisibility(View.GONE);

                final View    row = newView;
                final BookCoverImageView coverView = (BookCoverImageView) newView.findViewById(R.id.imgBookCover);
                if (si.book.cover != null) {
                    coverView.setImageBitmap(si.book.cover);
                } else {
                    // The default cover shows until a loaded cover is stored in si.book.cover,
                    // which later bindings then use directly.
                    Bitmap defaultCover = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover);
                    coverView.setImageBitmap(defaultCover);

                    // The flag lives on the SearchItem, so each item requests its cover at most
                    // once, however often getView rebinds it while scrolling.
                    if (!si.coverRequested) {
                        si.coverRequested = true;
                        // The 24 * 3600 * 1000L argument equals 86,400,000 ms, one day.
                        ApiHelper.loadCover(si.book.name, si.book.author, new ApiHelper.CoverCallback() {
                            @Override
                            public void onCover(Bitmap cover, boolean fromCache) {
                                if (cover != null) {
                                    si.book.cover = cover;
                                    if (fromCache) {
                                        // A cached cover is set on the view at once; a downloaded
                                        // one is posted through runOnUi.
                                        coverView.setImageBitmap(cover);
                                    } else {
                                        runOnUi(new AppUtils.UiTask() {
                                            @Override
                                            public void execute() {
                                                ViewHolder holder = (ViewHolder) row.getTag();
                                                // Guards against recycling: if this row was bound at
                                                // position 3 and later reused for position 12,
                                                // holder.position is 12, so the cover is skipped,
                                                // yet it stays in si.book.cover for the next binding
                                                // of position 3.
                                                if (holder.position == position) {
                                                    coverView.setImageBitmap(si.book.cover);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }, 24 * 3600 * 1000L, Downloader.Priority.NORMAL);
                    }
                }
            } else {
                // Works as an out-parameter through which getRowView reports the view type it
                // chose.
                AtomicInteger viewType = new AtomicInteger();
                newView = searchPager.getRowView(convertView, position, (DriverConfig.SearchResultItem) item, viewType);
                if (newView != null) {
                    newView.setTag(newHolder);
                    newHolder.viewType = viewType.get();
                } else {
                    // When the pager yields no view, the recycled view is returned unchanged,
                    // which may be null.
                    return convertView;
                }
            }

            newView.setTag(newHolder);

            return newView;
        }

        /**
         * position serves the stale-callback check and the click lookup; viewType decides whether
         * a recycled view can be reused.
         */
        class ViewHolder {
            public int position;
            public int viewType;

            public ViewHolder(int position) {
                this.position = position;
            }
        }

        /**
         * Rebuilds the list from a new result, reusing existing SearchItems for books already
         * shown so their cover and state survive. It first queries the book table only to learn
         * the BookState column index; if there is no database or the query throws, colState stays
         * -1 and no states are looked up. It then matches or creates an item per book, may append
         * one pager row at the end, swaps the list in and notifies the view.
         */
        public void updateBooks(List<AppUtils.BookInfo> bookInfos) {

            AppMain.DatabaseHolder dbHolder = AppMain.getInstance().getDatabase();
            Cursor cursor = null;
            int colState = -1;

            if (dbHolder.db != null) {
                dbHolder.lock.lock();
                try {
                    // The cursor is opened only to read the column index and is closed right away
                    // in the finally block.
                    cursor = dbHolder.db.rawQuery("SELECT * FROM book", null);
                    colState = cursor.getColumnIndex("BookState");
                } catch (Exception e) {
                }
                finally {
                    if (cursor != null)
                        cursor.close();
                    dbHolder.lock.unlock();
                }
            }

            ArrayList<Object> newItems = new ArrayList<>();
            for (AppUtils.BookInfo book: bookInfos) {
                // 判断新加入的book是不是旧book
                int i = items.size() - 1;
                // Scans old items from the end. A SearchItem matches unless both names are
                // non-null and differ, or both authors are non-null and differ, so a null field
                // matches anything: old ("A","X") against new ("A","Y") continues, against new
                // ("A",null) matches. Pager rows neither continue nor break, so the scan simply
                // passes them.
                for (; i >= 0; i--) {
                    Object o = items.get(i);
                    if (o instanceof SearchItem) {
                        SearchItem sio = (SearchItem) o;
                        if ((sio.book.name != null && book.name != null && sio.book.name.compareTo(book.name) != 0)
                                || (sio.book.author != null && book.author != null && sio.book.author.compareTo(book.author) != 0)) {
                            continue;
                        } else {
                            break;
                        }
                    }
                }

                if (i != -1) {
                    // Removing the match from the old list means a second identical book in the
                    // same result cannot claim it and gets a fresh SearchItem.
                    newItems.add(items.remove(i));
                } else {
                    SearchItem si = new SearchItem();
                    si.book = book;
                    // colState is set only when dbHolder.db was non-null, so the database is
                    // present here.
                    if (colState != -1) {
                        dbHolder.lock.lock();
                        cursor = null;
                        try {
                            // The state is looked up by name alone and taken from the first
                            // matching row; the author is not compared.
                            cursor = dbHolder.db.rawQuery("SELECT * FROM book WHERE BookName=?", new String[]{ book.name });
                            if (cursor.moveToNext()) {
                                si.state = AppUtils.BookState.fromCode(cursor.getInt(colState));
                            }
                        } catch (Exception e) {

                        }
                        finally {
                            if(cursor!= null)
                                cursor.close();
                            dbHolder.lock.unlock();
                        }
                    }
                    newItems.add(si);
                }
            }

            if (searchPager != null) {
                int position = newItems.size();
                // Only the position right after the books is checked: with 10 books, a row is
                // appended only if the pager reserves position 10.
                if (searchPager.isRowAt(position)) {
                    DriverConfig.SearchResultItem extra = searchPager.createRow(position);
                    if (extra != null) {
                        newItems.add(extra);
                    }
                }
            }

            // Old entries that were not reused, including earlier pager rows, are dropped with the
            // old list.
            items = newItems;

            notifyDataSetChanged();
        }

        /**
         * Reads the position from the row's holder tag. Pager rows and books that isBookOffShelf
         * reports return early without a result; otherwise the detail screen is opened with name,
         * author and, when the shelf detail has a non-empty host, the source.
         */
        private View.OnClickListener    itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                int position = holder.position;
                if (position < items.size()) {
                    Object item = items.get(position);
                    if (!(item instanceof SearchItem)) return;
                    SearchItem si = (SearchItem) item;
                    if (ApiHelper.isBookOffShelf(si.book.name, si.book.author, ActBookSearchResult.this)) return;
                    AppUtils.BookInfo bookInfo = ((SearchItem)item).book;
                    Intent intent = new Intent(ActBookSearchResult.this, ActBookInfo.class);
                    intent.putExtra("BookName", bookInfo.name);
                    intent.putExtra("BookAuthor", bookInfo.author);
                    AppUtils.BookDetail shelfBook = AppMain.getInstance().getBookDetail(bookInfo.name, bookInfo.author);
                    if (shelfBook != null && !TextUtils.isEmpty(shelfBook.host)) {
                        intent.putExtra("Source", shelfBook.host);
                    }
                    startActivity(intent);
                }
                // Reached after opening the detail screen, or when the stored position is past the
                // current list end; the early returns skip it.
                setResult(1);
            }
        };
    }

    /**
     * state comes from the local book table; coverRequested keeps the cover request to one per
     * item.
     */
    private class SearchItem {
        private AppUtils.BookInfo book;
        private AppUtils.BookState state;
        private boolean coverRequested = false;
    }

    public ActBookSearchResult() {
        super(ActBookSearchResult.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化
        final String searchText;
        ListView        listView;
        setContentView(R.layout.act_book_search_result);
        settings = AppSettings.getInstance();
        // Requires the intent to carry extras; searchText is captured by both retry click handlers
        // below.
        searchText = this.getIntent().getExtras().getString("SearchText");
        View loading = findViewById(R.id.loading);
        // Tapping the failure tips repeats the search with the same text.
        loading.findViewById(R.id.layout_request_fail_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().logEvent("UI.Click.ActBookSearchResult.Research");
                startSearch(searchText);
            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        loading.setLayoutParams(lp);

        TextView labelCaption = (TextView) this.findViewById(R.id.labelCaption);
        if (labelCaption != null)
        {
            // Long queries are cut to 8 characters: "abcdefghij" gives "abcdefgh... - " followed
            // by the screen title.
            if(searchText.length()>8)
            {
                labelCaption.setText(searchText.substring(0,8)+"... - "+getResources().getString(R.string.act_book_search_result_name));
            }
            else
            {
                labelCaption.setText(searchText + " - " + getResources().getString(R.string.act_book_search_result_name));
            }
        }

        listView = (ListView)findViewById(R.id.gvSearchResultList);
        resultAdapter = new BookListAdapter();
        listView.setAdapter(resultAdapter);

        super.initCaption((LinearLayout)findViewById(R.id.caption));

        View empty = findViewById(R.id.layoutEmpty);
        empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch(searchText);
            }
        });
        // 下载
        startSearch(searchText);

        // 创建搜索Pager
        DriverConfig.SearchSession sess = DriverConfig.getInstance().searchSession;
        // With no source that is enabled and has a URL, no pager or scroll listener is created and
        // the list shows books only.
        boolean isSourceEnabled = false;
        for (DriverConfig.SourceEntry src: sess.sources) {
            if (src.enabled && !TextUtils.isEmpty(src.url)) {
                isSourceEnabled = true;
                break;
            }
        }
        if (isSourceEnabled) {
            searchPager = new DriverConfig.SearchPager(this, "SearchResult", sess, new DriverConfig.SearchPagerListener() {
                @Override
                public void onItemLoaded(DriverConfig.SearchResultItem item) {
                    // The item is inserted only at a position within the current list or directly
                    // at its end: with 5 items, position 5 is appended and position 7 is dropped.
                    if (item.position <= resultAdapter.items.size()) {
                        resultAdapter.items.add(item.position, item);
                        resultAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public View createView(View view, DriverConfig.ListRowInfo row, int layoutResId, int viewType) {
                    BookListAdapter.ViewHolder holder = null;
                    if (view != null) {
                        holder = (BookListAdapter.ViewHolder) view.getTag();
                    }
                    if (holder == null || holder.viewType != viewType) {
                        view = LayoutInflater.from(ActBookSearchResult.this).inflate(layoutResId, null);
                    }
                    return view;
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                // Remembers the last visible index, so preloading runs only when the visible end
                // changes rather than on every scroll callback.
                int lastEnd = -1;

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int curLastEnd = firstVisibleItem+visibleItemCount-1;
                    if (lastEnd != curLastEnd) {
                        lastEnd = curLastEnd;
                        // Both edges of the visible range are preloaded, covering upward as well
                        // as downward scrolling.
                        searchPager.preload(firstVisibleItem);
                        searchPager.preload(lastEnd);
                    }
                }
            });
        }
    }



    /**
     * Shows the loading panel and hides the failure tips, then checks the network on a
     * NamedThread. With a network it hides the empty view and enqueues the request at HIGH
     * priority; otherwise it shows the failure tips. All view changes inside run go through
     * runOnUi.
     */
    private void startSearch(final String searchText)
    {
        final View loading = findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        loading.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
        loading.findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);

        new NamedThread("SearchThread") {
            @Override
            public void run() {
                if (ApiHelper.checkNetwork(true))
                {
                    runOnUi(new AppUtils.UiTask() {
                        @Override
                        public void execute() {
                            findViewById(R.id.layoutEmpty).setVisibility(View.GONE);
                        }
                    });
                    SearchCallback callback = new SearchCallback(ActBookSearchResult.this);
                    // searchText is passed to buildRequest as the argument for the request path's
                    // format placeholder.
                    callback.request = ApiHelper.buildRequest("negsearch?find=%s&fmt=text", null, searchText);
                    // The first boolean is true here and false in SearchCallback's retry enqueue.
                    AppMain.getInstance().getDownloader().enqueue(callback.request, callback, true, false, false, 0, Downloader.Priority.HIGH);
                }
                else
                {
                    runOnUi(new AppUtils.UiTask() {
                        @Override
                        public void execute() {
                            View loading = findViewById(R.id.loading);
                            loading.findViewById(R.id.layout_loading).setVisibility(View.GONE);
                            loading.findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }.start();
    }

}
