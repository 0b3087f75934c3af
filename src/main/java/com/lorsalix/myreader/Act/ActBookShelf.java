/*
 * Runs the bookshelf screen. It shows a pull-to-refresh list of the shelf's books and a fixed list
 * of genre categories, and two tab buttons switch between them. The shelf rows live in
 * BookAdapter.mBooks, which mixes SelectableBook rows with search-pager rows; setBooks places
 * pager rows and onItemLoaded adds more. refreshBookList rebuilds that list from AppMain on
 * resume, after deletes and on cache broadcasts. A long press opens a per-book menu, and its batch
 * option sets mBatchMode, which makes getView swap click handlers and brings up a toolbar that
 * acts on the selected rows until exitBatchMode clears the flag and every selection. onResume also
 * picks one message for the info strip, and onCreate may reopen the last book read.
 */
package com.lorsalix.myreader.Act;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.Config;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.Driver.DriverConfig;
import com.lorsalix.myreader.Driver.JNIHttpDriver;
import com.lorsalix.myreader.Driver.ShareHelper;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.BookCacheProgressView;
import com.lorsalix.myreader.UIExt.BookCoverImageView;
import com.lorsalix.myreader.UIExt.PullToRefreshListView;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.cache.Downloader;
import com.lorsalix.myreader.codec.Md5Digest;
import com.lorsalix.myreader.support.AppSettings;
import com.lorsalix.myreader.support.EventTracker;
import com.lorsalix.myreader.support.NamedThread;
import com.lorsalix.myreader.support.UpdateChecker;
import com.lorsalix.myreader.util.FolderPickerDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shelf activity whose state is split between the fields at the end of the class and the two
 * adapters. Handlers here touch views and mBooks directly, so they run on the UI thread;
 * background callbacks hand their view work back through runOnUi.
 */
public class ActBookShelf extends ActShareable
{
    public ActBookShelf()
    {
        super(ActBookShelf.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapters are built before setContentView because the list views receive them during
        // setup below. BookAdapter's constructor also decodes the shared default cover once, here.
        mSettings = AppSettings.getInstance();
        mBookAdapter        = new BookAdapter();
        mCategoryAdapter    = new CategoryAdapter();
        mEmptyAdapter       = new EmptyAdapter();

        setContentView(R.layout.act_book_shelf);

        //
        // 标题栏
        //

        initCaption( (LinearLayout)findViewById(R.id.caption) );
        TextView labelCaption = (TextView)findViewById(R.id.labelCaption);
        if( labelCaption != null )
        {
            labelCaption.setText(getResources().getString(R.string.setting_next_my_read_history));
        }
        View.OnClickListener onClickApp = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each click logs an event name before acting. The names follow the pattern
                // UI.Click.ActBookShelf plus the control, which keeps the analytics events apart
                // per control.
                EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.Icon");

                Intent intent = new Intent(ActBookShelf.this, ActAbout.class);
                startActivity( intent );
                exitBatchMode(true);
            }
        };
        // The pad flag view is made visible on every start. Both it and the app icon share the
        // listener above, so either one opens the about page and leaves batch mode.
        View tvForPad = findViewById(R.id.tvForPadFlag);
        tvForPad.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAppIcon).setOnClickListener(onClickApp);
        tvForPad.setOnClickListener(onClickApp);

        // In pad mode the activity starts a data-update screen with request code 5 and returns at
        // once. This leaves the search button, tabs, toolbar, broadcast receivers, search pager
        // and last-read resume unset. onDestroy's null checks on the receivers and the early
        // return in refreshBookList cover this path.
        AppMain appMain = AppMain.getInstance();
        if( appMain.isPadMode() )
        {
            Intent intent = new Intent(this, ActDataUpdate.class);
            startActivityForResult(intent, 5);
            return;
        }

        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.Search");

                Intent intent = new Intent(ActBookShelf.this, ActBookSearch.class);
                startActivity( intent );
                exitBatchMode(true);
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.CaptionShareSoftware");

                // Shares the app itself with no book name or extra data, the same call the menu's
                // share item makes.
                ShareHelper.share(ActBookShelf.this, R.string.menu_share_software, null, null);
            }
        });

        findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMenu();
            }
        });

        // Tapping the empty-shelf hint opens search, the same as the search button, so a
        // first-time user has a way to add books.
        findViewById(R.id.layoutEmptyShelf).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.SearchByTips");

                Intent intent = new Intent(ActBookShelf.this, ActBookSearch.class);
                startActivity( intent );
                exitBatchMode(true);
            }
        });

        //
        // 书架标签
        //
        final PullToRefreshListView bookList = (PullToRefreshListView)findViewById(R.id.lvBookList);
        bookList.setAdapter( mBookAdapter );
        // A pull reloads the stale books' chapter lists, then refreshes the list.
        bookList.setOnRefreshListener(new ShelfRefreshListener(this, AppMain.getInstance()));

        // The category list starts hidden, so the shelf tab is the one shown first. The tab
        // buttons below swap the two lists' visibility and colours.
        final ListView libList = (ListView)findViewById(R.id.lvBookLibItemList);
        libList.setAdapter( mCategoryAdapter );
        libList.setVisibility(View.GONE);

        mLayoutInfo = findViewById(R.id.layoutInfo);
        mTvAction   = (TextView)findViewById(R.id.tvAction);
        mTvDeclare  = (TextView)findViewById(R.id.tvDeclare);
        mVClose     = findViewById(R.id.vClose);

        mBtnMine = (Button)findViewById(R.id.btnMine);
        // Shows the shelf list and hides the category list. The empty-shelf hint reappears only
        // when AppMain reports no shelf books, which mirrors the check at the end of setBooks.
        // Batch mode is kept, because the toolbar still acts on this list.
        mBtnMine.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.MineTab");

                bookList.setVisibility(View.VISIBLE);
                libList.setVisibility(View.GONE);

                findViewById(R.id.layoutEmptyShelf).setVisibility(appMain.hasShelfBooks() ? View.GONE : View.VISIBLE);

                mBookAdapter.notifyDataSetChanged();

                // 更新Tab按钮颜色
                TypedArray typedArray = obtainStyledAttributes(R.styleable.palette);
                // The palette's tab colour marks the active tab. The inactive tab keeps the same RGB
                // with alpha forced to 0x66. For example, 0xFFFF8080 becomes 0x66FF8080.
                int paletteColor = typedArray.getColor(R.styleable.palette_color_tab, 0xFFFF8080);
                typedArray.recycle();

                mBtnMine.setTextColor(paletteColor);
                mBtnCategory.setTextColor(0x66000000 | (paletteColor & 0xFFFFFF));
            }
        });

        mBtnCategory = (Button)findViewById(R.id.btnCategory);
        // Shows the categories and hides the empty-shelf hint whatever the shelf holds. It swaps
        // the tab colours the other way round from the shelf tab. It leaves batch mode because the
        // toolbar handlers act only on mBookAdapter.mBooks, which is now hidden.
        mBtnCategory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.CategoryTab");

                bookList.setVisibility(View.GONE);
                libList.setVisibility(View.VISIBLE);
                findViewById(R.id.layoutEmptyShelf).setVisibility(View.GONE);

                mCategoryAdapter.notifyDataSetChanged();

                // 更新Tab按钮颜色
                TypedArray typedArray = obtainStyledAttributes(R.styleable.palette);
                int paletteColor = typedArray.getColor(R.styleable.palette_color_tab, 0xFFFF8080);
                typedArray.recycle();

                mBtnMine.setTextColor(0x66000000 | (paletteColor & 0xFFFFFF));
                mBtnCategory.setTextColor(paletteColor);

                refreshCategoryList();

                exitBatchMode(true);
            }
        });

        // The initial tab colours match the shelf tab being active. They are computed the same way
        // as in the shelf tab's click handler: full palette colour for that tab, and alpha 0x66
        // over the same RGB for the category tab.
        TypedArray typedArray = obtainStyledAttributes(R.styleable.palette);
        int paletteColor = typedArray.getColor(R.styleable.palette_color_tab, 0xFFFF8080);
        typedArray.recycle();
        mBtnMine.setTextColor(paletteColor);
        mBtnCategory.setTextColor(0x66000000 | (paletteColor & 0xFFFFFF));

        //
        // 工具栏
        //
        findViewById(R.id.vToolSelectAll).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The label text itself is the mode flag. While it reads the select-all string,
                // every book row is set selected and the label flips to select-none. Otherwise
                // every row is cleared and the label flips back. Pager rows in mBooks are skipped
                // by the instanceof check, so only books change.
                boolean isSelectAll = ((TextView)findViewById(R.id.tvToolSelectAll)).getText().toString().compareTo(appMain.getString(R.string.label_batch_select_all)) == 0;

                for( Object obj : mBookAdapter.mBooks )
                {
                    if( obj instanceof SelectableBook )
                    {
                        SelectableBook sb = (SelectableBook)obj;
                        sb.selected = isSelectAll;
                    }
                }

                mBookAdapter.notifyDataSetChanged();

                ((TextView)findViewById(R.id.tvToolSelectAll)).setText( !isSelectAll ? R.string.label_batch_select_all : R.string.label_batch_select_none );
            }
        });

        findViewById(R.id.vToolCache).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Gathers the selected book rows. An empty selection shows only a toast and stays
                // in batch mode.
                ArrayList<SelectableBook> sbs = new ArrayList<>();
                for (Object obj : mBookAdapter.mBooks)
                {
                    if( obj instanceof SelectableBook )
                    {
                        SelectableBook sb = (SelectableBook) obj;
                        if( sb.selected )
                            sbs.add(sb);
                    }
                }

                if( sbs.isEmpty() )
                {
                    AppUtils.showToast(R.string.toast_select_book_first);
                }
                else
                {
                    // Each selected book is queued through cacheChapters with -1, -1, false, the
                    // same arguments the single-book cache option uses, and one toast covers them
                    // all. Batch mode is left even when the network check fails, and the selection
                    // is cleared with it.
                    if( ApiHelper.checkNetwork(true) )
                    {
                        for( SelectableBook sb : sbs )
                        {
                            appMain.cacheChapters(sb.book.name, sb.book.author, -1, -1, false);
                        }
                        AppUtils.showToast(R.string.toast_book_add_to_queue);
                    }
                    exitBatchMode(true);
                }
            }
        });

        findViewById(R.id.vToolDelete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.ToolbarDeleteSelect");

                // Only the BookInfo objects are collected here, for the confirmation dialog. The
                // confirm handler walks mBooks again to find which rows to remove.
                ArrayList<AppUtils.BookInfo> books = new ArrayList<>();
                for (Object obj : mBookAdapter.mBooks)
                {
                    if( obj instanceof SelectableBook )
                    {
                        SelectableBook sb = (SelectableBook) obj;
                        if( sb.selected )
                            books.add(sb.book);
                    }
                }

                if( books.isEmpty() )
                {
                    AppUtils.showToast(R.string.toast_select_book_first);
                }
                else
                {
                    // The confirmation dialog shows up to three covers and a count in its tips
                    // text. It also has a checkbox that decides whether cached chapters and
                    // records are removed as well.
                    final Dialog dialog = new Dialog(ActBookShelf.this, R.style.DialogThemeDefault);
                    final View contentView = LayoutInflater.from(ActBookShelf.this).inflate(R.layout.dialog_notice_deletebooks, null);

                    //{{ 更新封面
                    ImageView imgBookCover1 = (ImageView) contentView.findViewById(R.id.imgBookCover1);
                    // books is non-empty here because of the check above, so the first cover slot
                    // is always filled. The second and third slots are hidden when fewer books are
                    // selected. A book without a cover shows the default image, decoded afresh for
                    // each slot that needs it.
                    if( books.size() > 0 )
                        imgBookCover1.setImageBitmap(books.get(0).cover == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover) : books.get(0).cover);
                    else
                        imgBookCover1.setVisibility(View.GONE);

                    ImageView imgBookCover2 = (ImageView) contentView.findViewById(R.id.imgBookCover2);
                    if( books.size() > 1 )
                        imgBookCover2.setImageBitmap(books.get(1).cover == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover) : books.get(1).cover);
                    else
                        imgBookCover2.setVisibility(View.GONE);

                    ImageView imgBookCover3 = (ImageView) contentView.findViewById(R.id.imgBookCover3);
                    if( books.size() > 2 )
                        imgBookCover3.setImageBitmap(books.get(2).cover == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover) : books.get(2).cover);
                    else
                        imgBookCover3.setVisibility(View.GONE);
                    //}}

                    ((TextView)contentView.findViewById(R.id.tvTipsText)).setText( String.format(getString(R.string.label_tips_booklistdelete), books.size()) );

                    {
                        ((Button) contentView.findViewById(R.id.btnDelete)).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.ToolbarDeleteSelectConfirm");

                                // A local thread type that, for each listed book, deletes its
                                // cache and then its record, away from the UI thread. Its list is
                                // filled before start and not touched by the UI afterwards.
                                class ThreadBatchDeleteCache extends NamedThread
                                {
                                    public ArrayList<AppUtils.BookInfo> books = new ArrayList<>();

                                    public ThreadBatchDeleteCache()
                                    {
                                        super("ThreadBatchDeleteCache");
                                    }

                                    @Override
                                    public void run()
                                    {
                                        for (AppUtils.BookInfo book : books)
                                        {
                                            appMain.deleteBookCache(book);
                                            appMain.deleteBookRecord(book);
                                        }
                                    }
                                }

                                ThreadBatchDeleteCache threadBatchDeleteCache = new ThreadBatchDeleteCache();

                                // Selected books leave the shelf immediately on the UI thread,
                                // whatever the checkbox says. Only the cache and record deletion
                                // is optional, and it is handed to the thread.
                                for (Object obj : mBookAdapter.mBooks)
                                {
                                    if( obj instanceof SelectableBook )
                                    {
                                        SelectableBook sb = (SelectableBook) obj;
                                        if( sb.selected )
                                        {
                                            appMain.removeFromShelf(sb.book);
                                            threadBatchDeleteCache.books.add(sb.book);
                                        }
                                    }
                                }

                                // When the checkbox is clear the thread object is built but never
                                // started, so removal from the shelf is the whole effect.
                                if( ((CheckBox)contentView.findViewById(R.id.cbtnState)).isChecked() )
                                    threadBatchDeleteCache.start();

                                // false skips a notify here because refreshBookList rebuilds
                                // mBooks through setBooks, which notifies the adapter itself. The
                                // dialog is dismissed last, after the list has been rebuilt.
                                exitBatchMode(false);
                                refreshBookList();
                                dialog.dismiss();
                            }
                        });

                        ((Button) contentView.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.ToolbarDeleteSelectCancel");

                                // Cancel only closes the dialog. The selection and batch mode stay
                                // as they were.
                                dialog.dismiss();
                            }
                        });

                        // Tapping anywhere on the cache row toggles the checkbox. v is the clicked
                        // row, so findViewById searches inside it for the box.
                        contentView.findViewById(R.id.layoutDeleteCache).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                CheckBox cbtnState = (CheckBox)v.findViewById(R.id.cbtnState);
                                cbtnState.setChecked(!cbtnState.isChecked());
                            }
                        });
                    }

                    // The dialog's content view is the inflated layout, so the handlers above
                    // reach its checkbox through contentView.
                    dialog.setContentView(contentView);
                    dialog.show();
                }
            }
        });

        findViewById(R.id.vToolExit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitBatchMode(true);
            }
        });

        //
        // 其余部件的设置
        //

        mCacheCompleteReceiver = new BroadcastReceiver()
        {
            // A cache-complete broadcast rebuilds the shelf list from AppMain. The notify
            // afterwards repeats the one setBooks already issues.
            @Override
            public void onReceive(Context context, Intent intent)
            {
                ActBookShelf.this.refreshBookList();
                mBookAdapter.notifyDataSetChanged();
            }
        };

        mLibUpdateReceiver = new BroadcastReceiver()
        {
            // A library update only redraws the category rows. Their text is fixed in
            // CategoryAdapter, so the visible change is any cover that has arrived since the last
            // draw.
            @Override
            public void onReceive(Context context, Intent intent)
            {
                ActBookShelf.this.refreshCategoryList();
            }
        };

        // Both receivers listen for app-defined action strings. They stay registered until
        // onDestroy unregisters them, since they are held in fields for that.
        registerReceiver(mCacheCompleteReceiver, new IntentFilter("cacheBookComplete"));
        registerReceiver(mLibUpdateReceiver, new IntentFilter("clientBookLibUpdateComplete"));

        // Starts a refresh of the shelf list as soon as the screen is built, before the pager and
        // last-read steps below.
        bookList.startRefresh();

        //
        // 有可用数据源时，设置书架列表中的插入项
        //

        DriverConfig.SearchSession session = DriverConfig.getInstance().searchSession;
        // The search pager, and with it every inserted row, exists only when at least one source
        // is enabled and has a non-empty name. Otherwise searchPager stays null and mBooks holds
        // only books.
        boolean isSourceEnabled = false;
        for( DriverConfig.SourceEntry source : session.sources )
        {
            if( source.enabled && !TextUtils.isEmpty(source.name) )
            {
                isSourceEnabled = true;
                break;
            }
        }

        if( isSourceEnabled )
        {
            // The pager is named for this screen and shares the session's sources. Its listener
            // places loaded results into mBooks and supplies the row views for them.
            searchPager = new DriverConfig.SearchPager(this, "BookShelf", session, new DriverConfig.SearchPagerListener() {
                @Override
                public void onItemLoaded(DriverConfig.SearchResultItem item)
                {
                    // A result whose position lies past the end of mBooks is dropped, and a
                    // position equal to the size appends. For example, with five rows a result at
                    // 5 becomes the sixth row, while one at 6 is ignored.
                    if( item.position > mBookAdapter.mBooks.size() )
                        return;

                    // If the slot already holds a pager row, that row is replaced in place. If it
                    // holds a book, the result is inserted before it and the books from there on
                    // shift down by one.
                    if( item.position < mBookAdapter.mBooks.size() && !(mBookAdapter.mBooks.get(item.position) instanceof SelectableBook) )
                        mBookAdapter.mBooks.remove(item.position);
                    mBookAdapter.mBooks.add(item.position, item);
                    mBookAdapter.notifyDataSetChanged();
                }

                @Override
                public View createView(View convertView, DriverConfig.ListRowInfo rowInfo, int layoutResId, int viewType)
                {
                    BookAdapter.ViewHolder holder = null;
                    if( convertView != null )
                    {
                        holder = (BookAdapter.ViewHolder)convertView.getTag();
                    }

                    // A recycled view is reused only when its holder has this viewType.
                    // Otherwise a fresh view of layoutResId is inflated, so a book row's layout is
                    // never handed to the pager.
                    if( holder == null || holder.viewType != viewType )
                    {
                        LayoutInflater inflater = LayoutInflater.from(ActBookShelf.this);
                        convertView = inflater.inflate(layoutResId, null);
                    }

                    return convertView;
                }
            });

            // The scroll callback is installed only together with the pager, so preload below
            // always has a pager to call.
            bookList.setOnScrollCallBack(new PullToRefreshListView.ScrollCallback() {
                int position = -1;

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    // index is the last visible row. For example, first 10 and visible 6 give 15,
                    // and the pager is asked to preload rows 15 and 10. The stored position stops
                    // repeat calls while scroll events keep reporting the same last row.
                    int index = first + visible - 1;
                    if (position != index) {
                        position = index;
                        searchPager.preload(index);
                        searchPager.preload(first);
                    }
                }
            });
        }

        //
        // 启动上一次的阅读
        //

        String lastReadBookName     = mSettings.getString("UI.ReadBookName", "");
        // The name and author of the last book read are saved under these two settings keys.
        // Result code 1 in onActivityResult reads the same keys.
        String lastReadBookAuthor   = mSettings.getString("UI.ReadBookAuthor", "");

        // The reader is reopened only if the last-read book still exists in AppMain and is not off
        // the shelf. If either check fails, the shelf stays in front.
        AppUtils.BookInfo lastReadBook = appMain.getBook(lastReadBookName, lastReadBookAuthor, true);
        if( lastReadBook != null && !ApiHelper.isBookOffShelf(lastReadBookName, lastReadBookAuthor, this) )
        {
            Intent intent = new Intent(this, ActBookRead.class);
            intent.putExtra("BookName", lastReadBook.name);
            intent.putExtra("BookAuthor", lastReadBook.author);
            // A book with no reading record opens at chapter 0. The chapter count is passed along
            // unchanged.
            intent.putExtra("ChapterIndex", lastReadBook.lastReadChapter == null ? 0 : lastReadBook.lastReadChapter.chapterIndex);
            intent.putExtra("ChapterCount", lastReadBook.chapterCount);
            startActivity(intent);
            exitBatchMode(true);
        }

        // 显示选择性别页面
        showSelectSexIfNeeded();
    }

    /**
     * Builds and shows the main menu dialog. The account item reflects the login and auto-login
     * state, and the update item carries a flag from the saved new-version setting. The listener
     * below maps each picked option to its action and then dismisses the dialog.
     */
    private void showMenu()
    {
        EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.MenuShow");

        TypedArray typedArray = obtainStyledAttributes(R.styleable.palette);
        // The palette's accent colour is the menu dialog colour.
        int paletteColor = typedArray.getColor(R.styleable.palette_color_accent, 0xFFFF8080);
        typedArray.recycle();

        FolderPickerDialog.SelectDialogParams dialogParams = new FolderPickerDialog.SelectDialogParams();
        dialogParams.context = this;
        dialogParams.listener = new FolderPickerDialog.OnOptionSelectedListener()
        {
            @Override
            public void onOptionSelected(Dialog dialog, int option, String name)
            {
                // Options are identified by their label's string-resource id. A case acts only
                // when a matching id was passed to an OptionItem below.
                switch( option )
                {
                    case R.string.label_no_login:
                        {
                            EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.Menu.Account");

                            // Batch mode is left before the account screen opens, so the shelf is
                            // back to normal when the user returns.
                            exitBatchMode(true);

                            Intent intent = new Intent(ActBookShelf.this, ActAccount.class);
                            // A logged-in user gets the account view and anyone else the sign-in
                            // form. The result comes back with request code 6.
                            intent.putExtra("FunctionState", AccountManager.getInstance().isLoggedIn() ? ActAccount.FunctionState.SHOW.getValue() : ActAccount.FunctionState.SIGN_IN.getValue());
                            startActivityForResult(intent, 6);
                        }
                        break;

                    case R.string.menu_update:
                        {
                            // Without network the update is skipped and the dialog just closes
                            // after the switch.
                            if( ApiHelper.checkNetwork(true) )
                            {
                                EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.Menu.Update");

                                AppUtils.showToast(R.string.toast_begin_update);

                                // Reset the sign
                                mSettings.setBoolean("UI.SelfUpdate.ExistNewVersion", false);
                                // The provider returns AppMain's current activity at the moment
                                // the checker calls it, not this activity as captured now.
                                UpdateChecker updateChecker = new UpdateChecker();
                                updateChecker.checkUpdate(new UpdateChecker.ActivityProvider() {
                                    @Override
                                    public Activity getActivity() {
                                        return AppMain.getInstance().getCurrentActivity();
                                    }
                                }, true);
                            }
                        }
                        break;

                    case R.string.menu_setting:
                        {
                            EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.Menu.Setting");

                            Intent intent = new Intent(ActBookShelf.this, ActSetting.class);
                            startActivity( intent );
                            exitBatchMode(true);
                        }
                        break;

                    case R.string.menu_feedback:
                        {
                            EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.Menu.Feedback");

                            Intent intent = new Intent(ActBookShelf.this, ActFeedback.class);
                            startActivity(intent);
                            exitBatchMode(true);
                        }
                        break;

                    case R.string.menu_share_software:
                        {
                            EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.Menu.ShareSoftware");

                            ShareHelper.share(ActBookShelf.this, R.string.menu_share_software, null, null);

                            exitBatchMode(true);
                        }
                        break;

                    case R.string.menu_about:
                        {
                            EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.Menu.About");

                            Intent intent = new Intent(ActBookShelf.this, ActAbout.class);
                            startActivity( intent );
                            exitBatchMode(true);
                        }
                        break;
                }
                // Every option, handled or not, ends by closing the dialog.
                dialog.dismiss();
            }
        };
        dialogParams.color = paletteColor;


        // Read once when the menu opens, to flag the update item.
        boolean existNewVersion = mSettings.getBoolean("UI.SelfUpdate.ExistNewVersion", false);


        FolderPickerDialog.OptionGroup group1 = new FolderPickerDialog.OptionGroup();
        // Logged-in users get an item built with the auto-login flag and extra arguments. Everyone
        // else gets a plain item with the same label.
        if( AccountManager.getInstance().isLoggedIn() )
            group1.items.add( new FolderPickerDialog.OptionItem(R.string.label_no_login, AccountManager.getInstance().isAutoLogin(), true, -1, false) );
        else
            group1.items.add( new FolderPickerDialog.OptionItem(R.string.label_no_login, false) );
        group1.items.add( new FolderPickerDialog.OptionItem(R.string.menu_update, false, -1, existNewVersion) );
        group1.items.add( new FolderPickerDialog.OptionItem(R.string.menu_setting, false) );
        dialogParams.groups.add(group1);

        FolderPickerDialog.OptionGroup group2 = new FolderPickerDialog.OptionGroup();
        group2.items.add( new FolderPickerDialog.OptionItem(R.string.menu_about, false) );
        dialogParams.groups.add(group2);

        FolderPickerDialog dialog = new FolderPickerDialog(dialogParams);

        // After the menu closes, the new-version marker is read again from settings. The update
        // option sets that flag to false before starting a new check, so the marker follows the
        // latest result.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                boolean existNewVersion = mSettings.getBoolean("UI.SelfUpdate.ExistNewVersion", false);
                findViewById(R.id.ivExistNotify).setVisibility( existNewVersion ? View.VISIBLE : View.GONE );
            }
        });

        dialog.show();
    }

    @Override
    public void recreate()
    {
        super.recreate();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    /**
     * The receivers are null when onCreate returned early in pad mode, hence the checks before
     * unregistering.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if( mCacheCompleteReceiver != null )
            unregisterReceiver(mCacheCompleteReceiver);

        if( mLibUpdateReceiver != null )
            unregisterReceiver(mLibUpdateReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches on the returned result code rather than the request code. Any screen started
        // for a result that returns one of these codes triggers the matching action.
        switch( resultCode )
        {
            // Result 1 repeats the last-read resume from onCreate with the book saved now, which
            // may differ from the one at create time.
            case 1:
                {
                    String lastReadBookName     = mSettings.getString("UI.ReadBookName", "");
                    String lastReadBookAuthor   = mSettings.getString("UI.ReadBookAuthor", "");

                    AppMain appMain = AppMain.getInstance();
                    AppUtils.BookInfo lastReadBook = appMain.getBook(lastReadBookName, lastReadBookAuthor, true);
                    if( lastReadBook != null && !ApiHelper.isBookOffShelf(lastReadBookName, lastReadBookAuthor, this) )
                    {
                        Intent intent = new Intent(this, ActBookRead.class);
                        intent.putExtra("BookName", lastReadBook.name);
                        intent.putExtra("BookAuthor", lastReadBook.author);
                        intent.putExtra("ChapterIndex", lastReadBook.lastReadChapter != null ? lastReadBook.lastReadChapter.chapterIndex : 0);
                        intent.putExtra("ChapterCount", lastReadBook.chapterCount);
                        startActivity(intent);
                        exitBatchMode(true);
                    }
                }
                break;
            case 102: {
                // Result 102 rebuilds the activity. That reruns onCreate, including its receiver
                // registration and the initial refresh.
                recreate();
            }
            break;

            // Result 105 appends one book row per index, taken from the extras name#i, author#i
            // and url#i; with length 3 it reads indexes 0 to 2. A non-empty url makes getView
            // fetch the cover with OkHttp instead of loadCover. The next setBooks keeps an added
            // row only as the url of a shelf book with the same name and author.
            case 105:
                {
                    int length = data.getIntExtra("length", 0);

                    for( int i = 0; i < length; i++ )
                    {
                        SelectableBook sb = new SelectableBook();
                        sb.book = new AppUtils.BookInfo();
                        sb.book.name = data.getStringExtra("name#" + i);
                        sb.book.author = data.getStringExtra("author#" + i);
                        sb.url = data.getStringExtra("url#" + i);
                        mBookAdapter.mBooks.add(sb);
                    }
                }
                break;


            // Result 107 with RemoveCover clears the matching row's bitmap and cover data. This
            // matters because setBooks copies the old row's cover into a rebuilt row whose fresh
            // BookInfo has none, so without clearing it the old cover would survive the refresh.
            case 107: {
                if (data != null) {
                    if (data.getBooleanExtra("RemoveCover", false)) {
                        final String bookName = data.getStringExtra("BookName");
                        final String bookAuthor = data.getStringExtra("BookAuthor");
                        boolean found = false;
                        for (Object obj : mBookAdapter.mBooks) {
                            if (obj instanceof SelectableBook) {
                                SelectableBook sb = (SelectableBook) obj;
                                if( TextUtils.equals(sb.book.name, bookName) && TextUtils.equals(sb.book.author, bookAuthor) )
                                {
                                    found = true;
                                    sb.book.cover = null;
                                    sb.book.coverData = null;
                                    break;
                                }
                            }
                        }
                        if( found )
                            refreshBookList();
                    }
                }
            }

            break;

        }
    }

    /**
     * Refreshes the category rows and the shelf list, sets the new-version marker, then fills the
     * info strip with one message. An event shows when tips are off and no notice is active.
     * Otherwise it shows, in order, an engine start failure, an active notice or low disk space.
     * Any other case restores the default search-engine tip.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if( !mHasTools )
            refreshCategoryList();

        boolean existNewVersion = mSettings.getBoolean("UI.SelfUpdate.ExistNewVersion", false);
        findViewById(R.id.ivExistNotify).setVisibility( existNewVersion ? View.VISIBLE : View.GONE );

        refreshBookList();

        // The strip is filled only when the layout has mTvDeclare. The close button is hidden
        // first and shown again only by branches that offer it.
        if( mTvDeclare != null )
        {
            boolean bInitPassed = false;

            mVClose.setVisibility( View.GONE );

            // The do/while(false) lets each branch break out early. Every break leaves bInitPassed
            // false, which sends control to the default tip below.
            do
            {
                // This branch is taken when the shelf tips setting is off and no notice is active.
                // It breaks when there is no unclicked event with a title, so the engine and disk
                // warnings are not checked in that case.
                if( !mSettings.getBoolean("UI.ShowBookShelfTips", false) && !AppMain.getInstance().hasNotice() )
                {
                    if( DriverConfig.hasEvent(true) && !DriverConfig.eventClicked && !TextUtils.isEmpty(DriverConfig.eventTitle) )
                    {
                        mLayoutInfo.setBackgroundResource(R.drawable.shape_bkg_event);
                        // Tapping the event text marks the event clicked, which stops this branch
                        // on later resumes. It saves the pay token setting and shows the event
                        // toast if there is one, then opens the pay page. Finally it turns the
                        // strip into the default tip with a label_get_rp action that repeats the
                        // save and open.
                        mTvDeclare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DriverConfig.eventClicked = true;
                                ApiHelper.saveSetting("alipay_token", DriverConfig.alipayToken);
                                if( !TextUtils.isEmpty(DriverConfig.eventToast) )
                                    AppUtils.showToast(DriverConfig.eventToast);
                                ApiHelper.openPage(ActBookShelf.this, DriverConfig.payUrl, DriverConfig.payParams);
                                mTvAction.setText(R.string.label_get_rp);
                                mTvAction.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ApiHelper.saveSetting("alipay_token", DriverConfig.alipayToken);
                                        if( !TextUtils.isEmpty(DriverConfig.eventToast) )
                                            AppUtils.showToast(DriverConfig.eventToast);
                                        ApiHelper.openPage(ActBookShelf.this, DriverConfig.payUrl, DriverConfig.payParams);
                                    }
                                });
                                mVClose.setVisibility( View.GONE );
                                mLayoutInfo.setBackgroundColor(0);
                                mTvDeclare.setText(R.string.label_tips_about_search_engine);
                            }
                        });
                        // The action button joins a group: through the configured link when one
                        // exists, otherwise through ShareHelper.
                        mTvAction.setText(R.string.label_join_group);
                        mTvAction.setVisibility( View.VISIBLE );
                        mTvAction.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if( !TextUtils.isEmpty(DriverConfig.groupLink) )
                                {
                                    // 直接申请加群
                                    ApiHelper.openGroupLink(ActBookShelf.this, DriverConfig.groupLink);
                                }
                                else
                                {
                                    ShareHelper.joinGroup(ActBookShelf.this, null);
                                }
                            }
                        });
                        mVClose.setVisibility( View.VISIBLE );
                        // Closing the event does the same as tapping its text, except that the pay
                        // page is not opened right away.
                        mVClose.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                DriverConfig.eventClicked = true;

                                mTvAction.setText(R.string.label_get_rp);
                                mTvAction.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ApiHelper.saveSetting("alipay_token", DriverConfig.alipayToken);
                                        if( !TextUtils.isEmpty(DriverConfig.eventToast) )
                                            AppUtils.showToast(DriverConfig.eventToast);
                                        ApiHelper.openPage(ActBookShelf.this, DriverConfig.payUrl, DriverConfig.payParams);
                                    }
                                });
                                mVClose.setVisibility( View.GONE );
                                mLayoutInfo.setBackgroundColor(0);
                                mTvDeclare.setText(R.string.label_tips_about_search_engine);
                            }
                        });
                        mTvDeclare.setText( DriverConfig.eventTitle );
                    }
                    else
                    {
                        break;
                    }
                }
                else if( AppMain.engineState != 0 )
                {
                    // An engine start failure shows the failure text followed by a reason chosen
                    // from AppMain.engineState, with a join-group action.
                    mLayoutInfo.setBackgroundResource(R.drawable.shape_bkg_tips);
                    mTvAction.setText(R.string.label_join_group);
                    mTvAction.setVisibility( View.VISIBLE );
                    mTvAction.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            ShareHelper.joinGroup(ActBookShelf.this, null);
                        }
                    });

                    String content = getString(R.string.toast_engine_start_failed) + getString(R.string.symbol_comma);
                    // Each of the four listed codes picks its own reason string. Any other code
                    // gets the unknown reason plus the number itself, so state 5 ends with the
                    // error-code label followed by 5.
                    switch( AppMain.engineState )
                    {
                    case -1:
                        content += getString(R.string.toast_engine_start_failed_net_denied);
                        break;

                    case -3:
                        content += getString(R.string.toast_engine_start_failed_miss_so);
                        break;

                    case -11:
                        content += getString(R.string.toast_engine_start_failed_illegal);
                        break;

                    case 22:
                        content += getString(R.string.toast_engine_start_failed_illegitimacy);
                        break;

                    default:
                        content += getString(R.string.toast_engine_start_failed_unknown) + getString(R.string.symbol_comma) + getString(R.string.toast_engine_start_error_code) + AppMain.engineState;
                        break;
                    }

                    mTvDeclare.setText(content);
                }
                else if( AppMain.getInstance().hasNotice() )
                {
                    // A notice is shown only until its end time. An end time that fails to parse
                    // breaks to the default tip.
                    long curTime;
                    long endTime;
                    try
                    {
                        curTime = System.currentTimeMillis();
                        endTime = ApiHelper.parseTime( mSettings.getString("Logic.Notify.EndTime", "") );
                    }
                    catch(Exception ex)
                    {
                        break;
                    }

                    // An end time equal to the current time already counts as expired.
                    if( curTime >= endTime )
                        break;

                    try
                    {
                        mLayoutInfo.setBackgroundResource(R.drawable.shape_bkg_tips);
                        // Only a notice with a URL gets the action and close buttons. A notice
                        // without a URL still shows its content.
                        if( !TextUtils.isEmpty(mSettings.getString("Logic.Notify.URL", "")) )
                        {
                            mTvAction.setText(R.string.label_join_group);
                            mTvAction.setVisibility( View.VISIBLE );
                            mTvAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ApiHelper.openUrl(ActBookShelf.this, mSettings.getString("Logic.Notify.URL", ""));
                                }
                            });

                            mVClose.setVisibility(View.VISIBLE);
                            mVClose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Dismissing stores an MD5 digest of the end time, content and
                                    // URL, concatenated in that order, under Logic.Notify.IGet. It
                                    // then turns the notice off in AppMain and restores the
                                    // default tip.
                                    String str = mSettings.getString("Logic.Notify.EndTime", "") + mSettings.getString("Logic.Notify.Content", "") + mSettings.getString("Logic.Notify.URL", "");

                                    Md5Digest digest = new Md5Digest();
                                    byte[] bytes = str.getBytes();
                                    digest.update(bytes, 0, bytes.length);
                                    mSettings.setString("Logic.Notify.IGet", digest.toString());

                                    AppMain.getInstance().setNoticeActive(false);

                                    mTvAction.setVisibility(View.GONE);
                                    mVClose.setVisibility(View.GONE);
                                    mLayoutInfo.setBackgroundColor(0);
                                    mTvAction.setVisibility(View.GONE);
                                    mTvDeclare.setText(R.string.label_tips_about_search_engine);
                                }
                            });
                        }

                        // If filling the strip throws, the exception is swallowed and control
                        // still reaches the assignment after the chain. So the default tip is not
                        // written over a strip that was half filled.
                        mTvDeclare.setText(mSettings.getString("Logic.Notify.Content", ""));
                        bInitPassed = true;
                    }
                    catch(Exception ex)
                    {
                    }
                }
                else if( ApiHelper.isLowDisk(100L * 1024 * 1024) )
                {
                    // Shown when isLowDisk returns true for the 100 MiB threshold, 100 × 1024 ×
                    // 1024 = 104857600 bytes, with the space warning and a join-group action.
                    mLayoutInfo.setBackgroundResource(R.drawable.shape_bkg_tips);
                    mTvAction.setText(R.string.label_join_group);
                    mTvAction.setVisibility( View.VISIBLE );
                    mTvAction.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            ShareHelper.joinGroup(ActBookShelf.this, null);
                        }
                    });
                    mTvDeclare.setText(R.string.toast_lack_disk_space);
                }
                else
                {
                    break;
                }

                bInitPassed = true;
            } while( false );

            // The default tip uses a transparent background and the search-engine text. The action
            // button stays visible only if mTvDeclare is clickable, which setOnClickListener made
            // it during an earlier event display.
            if( !bInitPassed )
            {
                mLayoutInfo.setBackgroundColor(0);
                mTvAction.setVisibility( mTvDeclare.isClickable() ? View.VISIBLE : View.GONE );
                mTvDeclare.setText(R.string.label_tips_about_search_engine);
            }
        }
    }

    /**
     * Back leaves batch mode first. Otherwise two presses within 1000 ms end the process: presses
     * at t and t+800 exit, while t and t+1500 show the toast again and restart the window.
     * Returning false on the first press leaves the event unhandled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            if( mBatchMode )
            {
                exitBatchMode(true);
                return true;
            }

            long cur = System.currentTimeMillis();
            if( cur - mLastBackPressTime <= 1000 )
            {
                ApiHelper.exitProcess(0);
                return true;
            }

            AppUtils.showToast(R.string.toast_click_again_exit);
            mLastBackPressTime = cur;
            return false;
        }
        else if( keyCode == KeyEvent.KEYCODE_MENU )
        {
            // The hardware menu key opens the same menu as the caption's menu button.
            showMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    /**
     * Reloads the shelf books from AppMain in reading order and hands them to setBooks, which
     * rebuilds mBooks and notifies the list. It does nothing in pad mode, where the list was never
     * set up.
     */
    final void refreshBookList()
    {
        final AppMain appMain = AppMain.getInstance();
        if( appMain.isPadMode() )
        {
            return;
        }

        List<AppUtils.BookInfo> books = appMain.getBooks(true, new Comparator<AppUtils.BookInfo>()
        {
            // Books with a reading record sort before books without one. Among those with a
            // record, the larger lastReadChapter.updateTime comes first, and books without a
            // record compare equal. For example, times 300, none and 100 sort as 300, 100, none.
            private int compareBooks(AppUtils.BookInfo a, AppUtils.BookInfo b)
            {
                if (a.lastReadChapter != null && b.lastReadChapter == null) {
                    return -1;
                }
                if (a.lastReadChapter == null && b.lastReadChapter != null) {
                    return 1;
                }
                if (a.lastReadChapter == null && b.lastReadChapter == null) {
                    return 0;
                }

                return a.lastReadChapter.updateTime > b.lastReadChapter.updateTime ? -1 : a.lastReadChapter.updateTime < b.lastReadChapter.updateTime ? 1 : 0;
            }

            @Override
            public int compare(AppUtils.BookInfo a, AppUtils.BookInfo b)
            {
                return compareBooks(a, b);
            }
        });
        mBookAdapter.setBooks(books);
    }

    private void refreshCategoryList()
    {
        mCategoryAdapter.notifyDataSetChanged();
    }

    /**
     * Enters batch mode. getView then shows the selectors and routes taps to selection, and the
     * bottom toolbar appears.
     */
    private void showBatchToolbar()
    {
        mBatchMode = true;

        findViewById(R.id.layoutBottmToolbar).setVisibility( View.VISIBLE );
        mBookAdapter.notifyDataSetChanged();
    }

    /**
     * Clears every selection and batch mode, resets the select-all label and hides the toolbar.
     * Pass false only when the caller refreshes the list right after; otherwise rows keep their
     * selectors until the next redraw.
     */
    public void exitBatchMode(boolean bRefreshNow)
    {
        for( Object obj : mBookAdapter.mBooks )
        {
            if( obj instanceof SelectableBook )
            {
                SelectableBook sb = (SelectableBook)obj;
                sb.selected = false;
            }
        }
        mBatchMode = false;

        if( bRefreshNow )
            mBookAdapter.notifyDataSetChanged();
        ((TextView)findViewById(R.id.tvToolSelectAll)).setText(R.string.label_batch_select_all);
        findViewById(R.id.layoutBottmToolbar).setVisibility( View.GONE );
    }

    /**
     * Opens the ActSelectSex screen with request code 7 when three things hold: a last-read book
     * exists, the per-user flag keyed by UI.ShowSelectSexAct plus AppUtils.userKey is unset, and
     * AppUtils.needsSelectSex agrees. It is synchronized on the activity.
     */
    public synchronized void showSelectSexIfNeeded()
    {
        AppMain appMain = AppMain.getInstance();

        if( appMain.getLastReadBook(false) != null
            && !mSettings.getBoolean("UI.ShowSelectSexAct" + AppUtils.userKey, false)
            && AppUtils.needsSelectSex()
        )
        {
            Intent intent = new Intent(this, ActSelectSex.class);
            startActivityForResult(intent, 7);
            exitBatchMode(true);
        }
    }

    /**
     * The genre list holds sixteen fixed entries built in the constructor. getView fills each row
     * and loads its cover over the network through the app's data manager until a bitmap arrives.
     */
    private class CategoryAdapter extends BaseAdapter
    {
        /**
         * coverBitmap stays null until a download decodes. A bookCount of 0 would show the loading
         * label instead of a count.
         */
        private class CategoryItem
        {
            private String tagName;
            private String description;
            private String coverUrl;
            private Bitmap coverBitmap;
            private int bookCount;
        }

        private ArrayList<CategoryItem> categories = new ArrayList<>();

        private boolean categoryFlag = false;

        /**
         * The four arrays are parallel and read by the same index, so an entry added to one must
         * be added to all at the same position. The loop length follows tagNames.
         */
        public CategoryAdapter()
        {
            categories.clear();

            String[] tagNames = {
                    "玄幻", "科幻", "武侠", "仙侠", "都市", "言情",
                    "历史", "军事", "竞技", "游戏", "校园", "职场",
                    "悬疑", "灵异", "二次元", "同人" };
            String[] coverUrls = {
                    "http://cover-store.example/res/cover/ima_book_fantasy.png",
                    "http://cover-store.example/res/cover/ima_book_science-fiction.png",
                    "http://cover-store.example/res/cover/ima_book_Martial-arts.png",
                    "http://cover-store.example/res/cover/ima_book_immortal.png",
                    "http://cover-store.example/res/cover/ima_book_city.png",
                    "http://cover-store.example/res/cover/ima_book_Romance.png",
                    "http://cover-store.example/res/cover/ima_book_history.png",
                    "http://cover-store.example/res/cover/ima_book_Military.png",
                    "http://cover-store.example/res/cover/ima_book_athletics.png",
                    "http://cover-store.example/res/cover/ima_book_game.png",
                    "http://cover-store.example/res/cover/ima_book_schoolyard.png",
                    "http://cover-store.example/res/cover/ima_book_caree.png",
                    "http://cover-store.example/res/cover/ima_book_suspense.png",
                    "http://cover-store.example/res/cover/ima_book_mysterious.png",
                    "http://cover-store.example/res/cover/ima_book_Quadratic-element.png",
                    "http://cover-store.example/res/cover/ima_book_colleagues.png"};
            String[] descriptions = {
                    "东方玄幻 | 西方奇幻 | 异界大陆 | 王朝争霸",
                    "进化变异 | 未来幻想 | 星际争霸 | 时空穿梭",
                    "国术无双 | 门派斗争 | 江湖传说 | 武术幻想",
                    "奇幻修真 | 梦幻仙界 | 永生境地 | 现代异侠",
                    "异术超能 | 恩怨情仇 | 热血青春 | 现实百态",
                    "现代激情 | 古代浪漫 | 仙侠情缘 | 情场斗争",
                    "架空穿越 | 历史传记 | 民间传说 | 中外传闻",
                    "抗战烽火 | 军旅生涯 | 谍战特工 | 战争幻想",
                    "电子竞技 | 棋牌竞技 | 球类竞技 | 极限竞技",
                    "虚拟网友 | 异界游戏 | 棋牌桌游 | 游戏生涯",
                    "叛逆成长 | 纯情浪漫 | 青春校园 | 花样年华",
                    "职场励志 | 官场沉浮 | 明星生活 | 商战硝烟",
                    "侦探推理 | 寻墓探险 | 恐怖惊悚 | 悬念丛生",
                    "鬼怪奇谈 | 阴阳相通 | 风水秘术 | 诡异世界",
                    "原生幻想 | 衍生同人 | 灵魂互换 | 架空世界",
                    "影视同人 | 游戏同人 | 动漫同人 | 小说同人"};

            int[] bookCounts = {
                    5065, 3058, 622, 2685, 3942, 8163,
                    1740, 240, 548, 1608, 419, 779,
                    425, 865, 476, 1562};

            for( int i = 0; i < tagNames.length; i++ )
            {
                CategoryItem item = new CategoryItem();
                item.tagName = tagNames[i];
                item.coverUrl = coverUrls[i];
                item.description = descriptions[i];
                item.bookCount = bookCounts[i];
                categories.add(item);
            }
        }

        @Override
        public int getCount()
        {
            return categories.size();
        }

        /**
         * Returns null. Rows are read from categories by position inside getView instead.
         */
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The click listener is attached only when a view is inflated. It reads the tag from
            // the row's label at click time, so a recycled view opens whichever category it
            // currently shows.
            if( convertView == null )
            {
                LayoutInflater inflater = LayoutInflater.from(ActBookShelf.this);
                convertView = inflater.inflate(R.layout.item_book_category, null);

                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        TextView labelItemTag = (TextView)v.findViewById(R.id.labelItemTag);
                        String tagName = labelItemTag.getText().toString();
                        EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.SelectTag." + tagName);

                        Intent intent = new Intent(ActBookShelf.this, ActBookLib.class);
                        intent.putExtra("TagName", tagName);
                        startActivity(intent);
                        exitBatchMode(true);
                    }
                });
            }


            final CategoryItem item = categories.get(position);

            TextView labelItemTag = (TextView)convertView.findViewById(R.id.labelItemTag);
            TextView labelBookCount = (TextView)convertView.findViewById(R.id.labelBookCount);
            TextView labelDetail = (TextView)convertView.findViewById(R.id.labelDetail);

            labelItemTag.setText(item.tagName);
            if( item.bookCount == 0 )
            {
                labelBookCount.setText(R.string.label_book_count_loading);
            }
            else
            {
                // The count is formatted into the label_book_count string, so 5065 is shown
                // through that string's placeholder.
                labelBookCount.setText(String.format(ActBookShelf.this.getResources().getString(R.string.label_book_count), item.bookCount));
            }
            labelDetail.setText(item.description);

            ImageView imgItemCover = (ImageView)convertView.findViewById(R.id.imgItemCover);
            // Until the cover arrives, the default image is set and a fetch is issued. That
            // happens on each bind while coverBitmap stays null.
            if( item.coverBitmap != null )
            {
                imgItemCover.setBackgroundDrawable(new BitmapDrawable(item.coverBitmap));
            }
            else
            {
                Bitmap defaultCover = BitmapFactory.decodeResource(ActBookShelf.this.getResources(), R.mipmap.ic_default_novel_cover);
                imgItemCover.setBackgroundDrawable(new BitmapDrawable(defaultCover));


                String url = item.coverUrl.substring("http://".length());
                final CacheBase.ChapterListResult chapterListResult = new CacheBase.ChapterListResult(url);
                CacheBase cache = AppMain.getInstance().getDataManager();

                cache.fetch(chapterListResult, new CacheBase.NetResponseListener() {
                    @Override
                    public boolean onResponse(CacheBase.ChapterListResult[] requests, int index, Downloader.FetchError error, int httpCode, byte[] content, boolean fromCache)
                    {
                        // On success the bytes are decoded into the item and the list is redrawn
                        // on the UI thread. A decode that throws is only logged. A null decode or
                        // a failed fetch leaves coverBitmap null, so the next bind fetches again.
                        if( error == Downloader.FetchError.SUCCESS )
                        {
                            try
                            {
                                item.coverBitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
                                ActBookShelf.this.runOnUi(new AppUtils.UiTask() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                            catch (Exception ex)
                            {
                                Log.e("MyReader.Exception", "ActBookShelf Decode bitmap failed");
                            }
                        }
                        return true;
                    }
                }, true, true, false, -1, Downloader.Priority.NORMAL);
            }

            return convertView;
        }
    }

    // 空内容的列表适配器
    private EmptyAdapter mEmptyAdapter = null;
    /**
     * An adapter with zero rows, so the list never asks it for a view.
     */
    private class EmptyAdapter extends BaseAdapter
    {
        public EmptyAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return null;
        }
    }

    /**
     * The cover load state of a shelf row. setBooks starts a row as SUCCESS when a bitmap is
     * already known and as INVALID otherwise; the cover callbacks in getView then set SUCCESS or
     * FAILED.
     */
    private enum LoadState
    {
        INVALID,
        REQUESTING,
        SUCCESS,
        FAILED
    }

    /**
     * One shelf row. selected holds the batch selection, offShelf and bookState choose the status
     * badge, loadState and url steer cover loading, and book carries the data shown.
     */
    private class SelectableBook
    {
        private boolean                 selected;
        private boolean                 offShelf;
        private LoadState               loadState   = LoadState.INVALID;
        private AppUtils.BookInfo       book;
        private AppUtils.BookState      bookState;
        private String                  url;
    }

    /**
     * The adapter for the shelf list. setBooks replaces mBooks as a whole; onItemLoaded, selection
     * taps and result 105 change it in place.
     */
    private class BookAdapter extends BaseAdapter
    {
        private Bitmap                      mDefaultCoverBmp;
        /**
         * Holds SelectableBook rows and DriverConfig.SearchResultItem rows in display order. Code
         * that touches books filters them with instanceof.
         */
        private ArrayList<Object> mBooks          = new ArrayList<>();

        public BookAdapter()
        {
            // One decoded default cover is shared by every row that lacks its own.
            mDefaultCoverBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover);
        }

        @Override
        public int getCount()
        {
            return mBooks.size();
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are read from mBooks by position, so positions must match the list the adapter
            // last reported.
            Object obj = mBooks.get(position);

            // Binding a pager slot asks the pager to load its page, but only while the shelf is
            // the current activity.
            if( searchPager != null && searchPager.isRowAt(position) )
            {
                AppMain appMain = AppMain.getInstance();
                ActivityEx act = appMain.getCurrentActivity();
                if( act != null && act instanceof ActBookShelf )
                    searchPager.loadPage(position);
            }

            ViewHolder lastHolder = null;
            if( convertView != null )
            {
                lastHolder = (ViewHolder) convertView.getTag();
            }
            // A new holder is made for each bind. It records the position that the async cover
            // callbacks check later.
            ViewHolder holder = new ViewHolder(position);

            // Non-book rows come from the pager. If there is no pager, or it returns no view,
            // convertView is returned unchanged.
            if( !(obj instanceof SelectableBook) )
            {
                if( searchPager != null )
                {
                    AtomicInteger outViewType = new AtomicInteger();
                    View rowView = searchPager.getRowView(convertView, position, (DriverConfig.SearchResultItem)obj, outViewType);
                    if( rowView != null )
                    {
                        rowView.setTag(holder);
                        // For inserted rows, viewType holds the pager's view type, which is
                        // never 0 in practice for such rows. Book rows use 0, which is how a
                        // recycled view is recognised as an item_book layout.
                        holder.viewType = outViewType.get();
                        convertView = rowView;
                    }
                }
                return convertView;
            }

            // The book layout is reused only if the recycled view was last bound as a book
            // (viewType 0). A view from an inserted row, or one with no holder, is replaced by a
            // fresh inflate.
            if( lastHolder == null || lastHolder.viewType != 0 )
            {
                LayoutInflater inflater = LayoutInflater.from(ActBookShelf.this);
                convertView = inflater.inflate(R.layout.item_book, null);
            }

            convertView.setTag(holder);
            holder.viewType = 0;

            // Batch mode swaps the row's handlers: taps toggle selection and long press is turned
            // off. In normal mode a tap opens the book and a long press shows the book menu.
            if( mBatchMode )
            {
                convertView.setOnClickListener(selectClickListener);
                convertView.setOnLongClickListener(null);
            }
            else
            {
                convertView.setOnClickListener(itemClickListener);
                convertView.setOnLongClickListener(onLongClick);
            }

            SelectableBook book = (SelectableBook) obj;
            View vSelector = convertView.findViewById(R.id.vSelector);

            // Off-shelf wins over the stored book state. A missing or INVALID state hides the
            // badge.
            if( book.offShelf )
            {
                TextView vBookState = ((TextView) convertView.findViewById(R.id.vBookState));
                vBookState.setVisibility(View.VISIBLE);
                vBookState.setText(R.string.label_book_state_off_shelf);
            }
            else if( book.bookState != null && book.bookState != AppUtils.BookState.INVALID )
            {
                TextView vBookState = ((TextView) convertView.findViewById(R.id.vBookState));
                vBookState.setVisibility(View.VISIBLE);
                switch (book.bookState) {
                    case WRITING:
                        vBookState.setText(R.string.label_book_state_writing);
                        break;
                    case OVER:
                        vBookState.setText(R.string.label_book_state_over);
                        break;
                    case NOJJ:
                        vBookState.setText(R.string.label_book_state_update_slow);
                        break;
                }
            }
            else
            {
                convertView.findViewById(R.id.vBookState).setVisibility( View.GONE );
            }

            if( !mBatchMode )
            {
                // 非批量操作模式
                vSelector.setVisibility( View.GONE );
            }
            else
            {
                // 批量操作模式显示子选择器
                vSelector.setVisibility(View.VISIBLE);

                // The checked or unchecked icon follows the row's selected flag.
                // selectClickListener updates the same icon directly when a tap toggles it.
                vSelector.setBackgroundResource( book.selected ? R.drawable.vec_icon_checked_grey : R.drawable.vec_icon_check_grey );
            }

            TextView labelBookName          = (TextView)convertView.findViewById(R.id.labelBookName);
            TextView labelUpdateTime        = (TextView)convertView.findViewById(R.id.labelUpdateTime);
            TextView labelNewChapter        = (TextView)convertView.findViewById(R.id.labelNewChapter);
            TextView labelReadChapter       = (TextView)convertView.findViewById(R.id.labelReadChapter);
            TextView labelBookAuthor        = (TextView)convertView.findViewById(R.id.labelBookAuthor);
            View labelUpdateChapterCount    = convertView.findViewById(R.id.labelUpdateChapterCount);

            labelBookName.setText(book.book.name);

            labelNewChapter.setText( TextUtils.isEmpty(book.book.lastChapter) ? "" : book.book.lastChapter );

            // hasTime decides whether the long-ago text is used. It stays false when updateTime is
            // 0 or less, or when formatting throws.
            boolean hasTime = false;
            if( book.book.updateTime > 0 )
            {
                try
                {
                    long curTime = System.currentTimeMillis();
                    long updateTime = book.book.updateTime;
                    long diff = curTime - updateTime;

                    // A diff of 1000 ms or less shows just now. This includes a negative diff from
                    // an update time ahead of the clock.
                    if( diff <= 1 * 1000 )
                    {
                        hasTime = true;
                        labelUpdateTime.setText( R.string.label_update_chapter_justnow );
                    }
                    else if( diff <= 60 * 1000 )
                    {
                        hasTime = true;
                        // For example, 45000 ms gives 45000 % 60000 / 1000 = 45 seconds.
                        labelUpdateTime.setText( String.format(getString(R.string.label_update_chapter_second), (diff % (60 * 1000)) / 1000) );
                    }
                    else if( diff <= 60 * 60 * 1000 )
                    {
                        hasTime = true;
                        // For example, 90000 ms gives 90000 % 3600000 / 60000 = 1 minute.
                        labelUpdateTime.setText( String.format(getString(R.string.label_update_chapter_minute), (diff % (60 * 60 * 1000)) / (60 * 1000)) );
                    }
                    else if( diff <= 24 * 60 * 60 * 1000 )
                    {
                        hasTime = true;
                        // For five hours, 18000000 / 3600000 = 5. The modulo changes nothing,
                        // because diff is already within one day.
                        labelUpdateTime.setText( String.format(getString(R.string.label_update_chapter_hour), (diff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)) );
                    }
                    else if( diff <= 7L * 24 * 60 * 60 * 1000 )
                    {
                        hasTime = true;
                        // From here the divisors are long literals. Three days give 259200000 /
                        // 86400000 = 3.
                        labelUpdateTime.setText( String.format(getString(R.string.label_update_chapter_day), (diff) / (24L * 60 * 60 * 1000)) );
                    }
                    else if( diff <= 30L * 24 * 60 * 60 * 1000 )
                    {
                        hasTime = true;
                        // Weeks round down: twenty days give 20 / 7 = 2.
                        labelUpdateTime.setText( String.format(getString(R.string.label_update_chapter_week), (diff) / (7L * 24 * 60 * 60 * 1000)) );
                    }
                    else if( diff <= 365L * 24 * 60 * 60 * 1000 )
                    {
                        hasTime = true;
                        // Months count as 30 days, so a hundred days give 100 / 30 = 3.
                        labelUpdateTime.setText( String.format(getString(R.string.label_update_chapter_month), (diff) / (30L * 24 * 60 * 60 * 1000)) );
                    }
                    else
                    {
                        hasTime = true;
                        // Years count as 365 days, so 800 days show as 2.
                        labelUpdateTime.setText( String.format(getString(R.string.label_update_chapter_year), (diff) / (365L * 24 * 60 * 60 * 1000)) );
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            if( !hasTime )
            {
                labelUpdateTime.setText( R.string.label_update_chapter_longlongago );
            }

            // No record, a negative chapter index or a null name shows not-read-yet. An empty name
            // shows a blank.
            if( book.book.lastReadChapter == null || book.book.lastReadChapter.chapterIndex < 0 || book.book.lastReadChapter.chapterName == null )
            {
                labelReadChapter.setText(R.string.label_no_read_yet);
            }
            else if( !TextUtils.isEmpty(book.book.lastReadChapter.chapterName) )
            {
                labelReadChapter.setText( book.book.lastReadChapter.chapterName );
            }
            else
            {
                labelReadChapter.setText("");
            }

            labelBookAuthor.setText(book.book.author);
            // The new-chapter marker appears only for a positive newChapterCount.
            labelUpdateChapterCount.setVisibility( book.book.newChapterCount <= 0 ? View.GONE : View.VISIBLE );

            BookCoverImageView imgBookCover = (BookCoverImageView)convertView.findViewById(R.id.imgBookCover);
            BookCacheProgressView imgCachePgr = (BookCacheProgressView)convertView.findViewById(R.id.imgCachePgr);
            // The progress view is re-keyed by name and author on every bind, because a recycled
            // view may have shown another book.
            imgCachePgr.setBookName(book.book.name);
            imgCachePgr.setBookAuthor(book.book.author);

            // INVALID starts a load while the default cover shows. SUCCESS shows the stored
            // bitmap, or the default if it is null. FAILED shows the default without retrying.
            switch( book.loadState )
            {
                case INVALID:
                {
                    // With no url, the cover comes from ApiHelper.loadCover by name and author at
                    // high priority.
                    if( TextUtils.isEmpty(book.url) )
                    {
                        imgBookCover.setImageBitmap(mDefaultCoverBmp);

                        // The callback captures the row view and position at bind time. A result
                        // that arrives after the view was rebound to another row is then dropped
                        // instead of drawing the wrong cover.
                        class CoverCallback extends ApiHelper.CoverCallback
                        {
                            private View itemView;
                            private int position;

                            @Override
                            public void onCover(final Bitmap cover, boolean inUiThread)
                            {
                                // The bitmap is stored on the row even when it is not drawn, so
                                // the next bind of this book uses it through the SUCCESS case.
                                book.loadState = LoadState.SUCCESS;
                                book.book.cover = cover;

                                // On the UI thread the image goes straight to the view captured at
                                // bind. From another thread the holder is checked both before
                                // posting and inside the posted task, because the row can be
                                // rebound in between.
                                if (inUiThread)
                                {
                                    imgBookCover.setImageBitmap(cover);
                                } else
                                {
                                    ViewHolder holder = (ViewHolder)itemView.getTag();
                                    if( holder == null || holder.position != position )
                                        return;

                                    ActBookShelf.this.runOnUi(new AppUtils.UiTask()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            ViewHolder holder = (ViewHolder)itemView.getTag();
                                            if( holder == null || holder.position != position )
                                                return;

                                            BookCoverImageView imgBookCover = (BookCoverImageView)itemView.findViewById(R.id.imgBookCover);
                                            if( imgBookCover != null )
                                                imgBookCover.setImageBitmap(cover);
                                        }
                                    });
                                }
                            }

                            /**
                             * Failure marks the row FAILED, so later binds show the default
                             * without a new request.
                             */
                            @Override
                            public void onFail()
                            {
                                book.loadState = LoadState.FAILED;
                                ViewHolder holder = (ViewHolder)itemView.getTag();
                                if( holder == null || holder.position != position )
                                    return;

                                ActBookShelf.this.runOnUi(new AppUtils.UiTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ViewHolder holder = (ViewHolder)itemView.getTag();
                                        if( holder == null || holder.position != position )
                                            return;

                                        BookCoverImageView imgBookCover = (BookCoverImageView)itemView.findViewById(R.id.imgBookCover);
                                        if( imgBookCover != null )
                                            imgBookCover.setImageBitmap(mDefaultCoverBmp);
                                    }
                                });
                            }
                        }

                        CoverCallback callback = new CoverCallback();
                        // itemView is the view just bound; its tag is the holder whose position
                        // the checks compare against.
                        callback.itemView = convertView;
                        callback.position = position;
                        ApiHelper.loadCover(book.book.name, book.book.author, callback, -1, Downloader.Priority.HIGH);
                    }
                    else
                    {
                        imgBookCover.setImageBitmap(mDefaultCoverBmp);

                        // With a url, the cover is fetched by a plain GET through OkHttp. A
                        // response with a body also saves the bytes to the book through
                        // updateBook.
                        class HttpCoverCallback implements Callback
                        {
                            private View itemView;
                            private int position;
                            private Bitmap bm;

                            @Override
                            public void onFailure(Call call, IOException e)
                            {
                                book.loadState = LoadState.FAILED;
                                ViewHolder holder = (ViewHolder)itemView.getTag();
                                if( holder == null || holder.position != position )
                                    return;

                                ActBookShelf.this.runOnUi(new AppUtils.UiTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ViewHolder holder = (ViewHolder)itemView.getTag();
                                        if( holder == null || holder.position != position )
                                            return;

                                        BookCoverImageView imgBookCover = (BookCoverImageView)itemView.findViewById(R.id.imgBookCover);
                                        if( imgBookCover != null )
                                            imgBookCover.setImageBitmap(mDefaultCoverBmp);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException
                            {
                                // Decoding and saving errors are swallowed. bm then stays null and
                                // the row shows the default.
                                byte[] binary = response.body().bytes();
                                if( binary != null && binary.length != 0 )
                                {
                                    try
                                    {
                                        bm = BitmapFactory.decodeByteArray(binary, 0, binary.length);

                                        AppUtils.BookInfo sb = new AppUtils.BookInfo();
                                        // The update object carries only the name, author and
                                        // coverData, with chapterCount and newChapterCount set to
                                        // -1.
                                        sb.chapterCount = -1;
                                        sb.newChapterCount = -1;
                                        sb.name           = book.book.name;
                                        sb.author         = book.book.author;
                                        sb.coverData      = binary;
                                        AppMain.getInstance().updateBook(sb);
                                    } catch (Exception ex) {
                                    }
                                }

                                ViewHolder holder = (ViewHolder)itemView.getTag();
                                if( holder != null && holder.position == position )
                                {
                                    ActBookShelf.this.runOnUi(new AppUtils.UiTask()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            ViewHolder holder = (ViewHolder)itemView.getTag();
                                            if( holder == null || holder.position != position )
                                                return;

                                            BookCoverImageView imgBookCover = (BookCoverImageView)itemView.findViewById(R.id.imgBookCover);
                                            if( imgBookCover != null )
                                            {
                                                if( bm != null )
                                                    imgBookCover.setImageBitmap(bm);
                                                else
                                                    imgBookCover.setImageBitmap(mDefaultCoverBmp);
                                            }
                                        }
                                    });
                                }
                                // SUCCESS is set even when bm is null, so later binds show the
                                // default through the SUCCESS case instead of fetching again.
                                book.loadState = LoadState.SUCCESS;
                                book.book.cover = bm;
                            }
                        }

                        HttpCoverCallback callback = new HttpCoverCallback();
                        callback.itemView = convertView;
                        callback.position = position;

                        // The OkHttp client comes from JNIHttpDriver on first use and is reused
                        // for later cover requests.
                        if( mClient == null )
                        {
                            mClient = JNIHttpDriver.GetHttpClient();
                        }

                        Call call = mClient.newCall( new Request.Builder().url(book.url).build() );
                        call.enqueue(callback);
                    }
                }
                break;

                case SUCCESS:
                {
                    if( book.book.cover != null )
                        imgBookCover.setImageBitmap(book.book.cover);
                    else
                        imgBookCover.setImageBitmap(mDefaultCoverBmp);
                }
                break;

                case FAILED:
                    imgBookCover.setImageBitmap(mDefaultCoverBmp);
                    break;
            }

            return convertView;
        }

        /**
         * Opens the book named by the row's own labels, so a tap follows what the row currently
         * displays.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TextView labelBookName = (TextView)v.findViewById(R.id.labelBookName);
                TextView labelBookAuthor = (TextView)v.findViewById(R.id.labelBookAuthor);

                String bookName = labelBookName.getText().toString();
                String bookAuthor = labelBookAuthor.getText().toString();
                ApiHelper.openBook(ActBookShelf.this, bookName, bookAuthor);
            }
        };

        /**
         * Toggles the book at the holder's position and redraws only the selector icon. A tap that
         * resolves to a pager row or to no holder does nothing.
         */
        private View.OnClickListener selectClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ViewHolder holder = (ViewHolder)v.getTag();
                SelectableBook sb = null;
                if( holder != null )
                {
                    Object obj = mBooks.get(holder.position);
                    if( obj != null && obj instanceof SelectableBook )
                        sb = (SelectableBook)obj;
                    if (sb != null)
                    {
                        sb.selected = !sb.selected;
                        v.findViewById(R.id.vSelector).setBackgroundResource(sb.selected ? R.drawable.vec_icon_checked_grey : R.drawable.vec_icon_check_grey);
                    }
                }
            }
        };

        /**
         * A long press vibrates for 30 ms and opens the per-book menu. The name, author and cover
         * are read from the row views at press time and used by every option.
         */
        private View.OnLongClickListener onLongClick = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(30);

                final TextView labelBookName        = (TextView)v.findViewById(R.id.labelBookName);
                final TextView labelBookAuthor      = (TextView)v.findViewById(R.id.labelBookAuthor);

                final String name = labelBookName.getText().toString();
                final String author = labelBookAuthor.getText().toString();

                final Bitmap cover = ((BookCoverImageView)v.findViewById(R.id.imgBookCover)).getImageBitmap();

                FolderPickerDialog.SelectDialogParams dialogParams = new FolderPickerDialog.SelectDialogParams();
                dialogParams.context = ActBookShelf.this;
                dialogParams.listener = new FolderPickerDialog.OnOptionSelectedListener()
                {
                    @Override
                    public void onOptionSelected(Dialog dialog, int option, String optionName)
                    {
                        // The menu closes before any action runs, including the cases that return
                        // early on a failed network check.
                        dialog.dismiss();
                        switch( option )
                        {
                            case R.string.menu_book_share:
                                {
                                    EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.ShareBook");

                                    // Shares the pressed book by name through the same helper the
                                    // caption's share button uses.
                                    ShareHelper.share(ActBookShelf.this, R.string.menu_book_share, name, null);
                                }
                                break;

                            case R.string.menu_book_cache:
                                {
                                    EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.CacheBook");

                                    if( !ApiHelper.checkNetwork(true) )
                                        return;

                                    AppMain.getInstance().cacheChapters(name, author, -1, -1, false);
                                    AppUtils.showToast(R.string.toast_book_add_to_queue);
                                }
                                break;

                            case R.string.menu_book_cache_stop:
                                {
                                    EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.StopCacheBook");
                                    // Stops caching the pressed book; the menu offered this item
                                    // only because isCaching was true when it opened.
                                    AppMain.getInstance().stopCache(name, author);
                                }
                                break;

                            case R.string.menu_book_batch:
                                {
                                    EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.BatchOperate");

                                    // Batch mode starts with only the pressed book selected: the
                                    // first row whose name matches and whose author matches or is
                                    // null.
                                    for( Object obj : mBookAdapter.mBooks )
                                    {
                                        if( obj instanceof SelectableBook )
                                        {
                                            SelectableBook sb = (SelectableBook)obj;
                                            if( sb.book.name.compareTo(labelBookName.getText().toString()) == 0
                                                && (sb.book.author == null || sb.book.author.compareTo(labelBookAuthor.getText().toString()) == 0)
                                            )
                                            {
                                                sb.selected = true;
                                                break;
                                            }
                                        }
                                    }
                                    showBatchToolbar();
                                }
                                break;

                            case R.string.menu_book_brief:
                                {
                                    // Opens the book info screen for the pressed book with request
                                    // code 15.
                                    Intent intent = new Intent(ActBookShelf.this, ActBookInfo.class);
                                    intent.putExtra("BookName", name);
                                    intent.putExtra("BookAuthor", author);
                                    startActivityForResult(intent, 15);
                                }
                                break;

                            case R.string.menu_book_force_update:
                                {
                                    EventTracker.getInstance().logEvent("UI.Click.ActBookShelf.ForceUpdate");

                                    if( !ApiHelper.checkNetwork(true) )
                                        return;

                                    // A bare BookInfo with only name and author. The callback
                                    // stamps its update time and passes it to updateBook and
                                    // loadBook.
                                    final AppUtils.BookInfo book = new AppUtils.BookInfo();
                                    book.name = name;
                                    book.author = author;

                                    AppUtils.showToast(String.format(getString(R.string.menu_book_force_update_start), name), true);

                                    // The request names the book, and the author only when one is
                                    // known. Config.serverUrl supplies the base.
                                    CacheBase.ChapterListResult chapterListResult = null;
                                    if( TextUtils.isEmpty(book.author) )
                                    {
                                        chapterListResult = ApiHelper.buildRequest(
                                                "negupdatenovelchapterlist?book=%s&fmt=ztext", Config.serverUrl,
                                                book.name);
                                    }
                                    else
                                    {
                                        chapterListResult = ApiHelper.buildRequest(
                                                "negupdatenovelchapterlist?book=%s&author=%s&fmt=ztext", Config.serverUrl,
                                                book.name, book.author);
                                    }

                                    final AppMain appMain = AppMain.getInstance();
                                    CacheBase cache = appMain.getDataManager();

                                    cache.fetch(chapterListResult, new CacheBase.NetResponseListener() {
                                        @Override
                                        public boolean onResponse(CacheBase.ChapterListResult[] requests, int index, Downloader.FetchError error, int httpCode, byte[] content, boolean fromCache)
                                        {
                                            if( error == Downloader.FetchError.SUCCESS )
                                            {
                                                int newChapterCount = 0;

                                                try
                                                {
                                                    // updateTime is set to now before parsing. The catch
                                                    // below stamps it too, so the row's update age
                                                    // resets whether or not parsing succeeds.
                                                    book.updateTime = System.currentTimeMillis();
                                                    appMain.updateBook(book);

                                                    AppUtils.BinaryReader reader = new AppUtils.BinaryReader(ApiHelper.unpack(content));

                                                    // The unpacked reply is read line by line: two lines
                                                    // are skipped and the third is parsed as the
                                                    // new-chapter count.
                                                    reader.readLine();
                                                    reader.readLine();

                                                    newChapterCount = Integer.parseInt(reader.readLine());
                                                    // Only a positive count reloads the book. The shelf
                                                    // then refreshes on the UI thread when loadBook
                                                    // delivers chapters.
                                                    if( newChapterCount > 0 )
                                                    {
                                                        appMain.loadBook(book, new AppMain.ShelfRefreshCallback() {
                                                            @Override
                                                            public void onLoaded(ArrayList<Pair<String, String>> bookChapters)
                                                            {
                                                                ActBookShelf.this.runOnUi(new AppUtils.UiTask() {
                                                                    @Override
                                                                    public void run() {
                                                                        refreshBookList();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onFinished()
                                                            {
                                                            }
                                                        });
                                                    }
                                                }
                                                catch(Exception ex)
                                                {
                                                    // Any parse or load error still stamps the update
                                                    // time and refreshes the shelf. newChapterCount then
                                                    // reports 0 unless the parse had already succeeded.
                                                    book.updateTime = System.currentTimeMillis();
                                                    appMain.updateBook(book);

                                                    ActBookShelf.this.runOnUi(new AppUtils.UiTask() {
                                                        @Override
                                                        public void run() {
                                                            refreshBookList();
                                                        }
                                                    });
                                                }

                                                // The success toast shows the parsed count, so a
                                                // reply of 3 new chapters names 3. A failed fetch
                                                // shows only the failure toast.
                                                AppUtils.showToast(String.format(getString(R.string.menu_book_force_update_success), name, newChapterCount));
                                            }
                                            else
                                            {
                                                AppUtils.showToast(String.format(getString(R.string.menu_book_force_update_failed), name));
                                            }

                                            return false;
                                        }
                                    }, false, false, false, 0, Downloader.Priority.LOW);
                                }
                                break;

                            case R.string.menu_book_delete:
                                {
                                    final Dialog deleteDialog = new Dialog(ActBookShelf.this, R.style.DialogThemeDefault);
                                    final View contentView = LayoutInflater.from(ActBookShelf.this).inflate(R.layout.dialog_notice_deletebook, null);

                                    //{{ 更新名称
                                    TextView tvBookName = (TextView) contentView.findViewById(R.id.tvBookName);
                                    tvBookName.setText(name);

                                    TextView tvAuthor = (TextView) contentView.findViewById(R.id.tvAuthor);
                                    tvAuthor.setText(author);

                                    ImageView imgBookCover = (ImageView) contentView.findViewById(R.id.imgBookCover);
                                    // The dialog reuses the bitmap read from the row at press
                                    // time, which may be the default cover.
                                    imgBookCover.setImageBitmap( cover );
                                    //}}

                                    {
                                        ((Button) contentView.findViewById(R.id.btnDelete)).setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                AppUtils.BookInfo book = new AppUtils.BookInfo();
                                                book.name = name;
                                                book.author = author;

                                                AppMain appMain = AppMain.getInstance();
                                                // Cache and record are deleted on the click thread,
                                                // and only when the book was actually removed and
                                                // the checkbox is set. The list refreshes either
                                                // way.
                                                if( appMain.removeFromShelf(book) )
                                                {
                                                    if( ((CheckBox)contentView.findViewById(R.id.cbtnState)).isChecked() )
                                                    {
                                                        appMain.deleteBookCache(book);
                                                        appMain.deleteBookRecord(book);
                                                    }
                                                    AppUtils.showToast(R.string.toast_book_delete_successfully);
                                                }
                                                else
                                                {
                                                    AppUtils.showToast(R.string.toast_book_delete_failed);
                                                }

                                                refreshBookList();
                                                deleteDialog.dismiss();
                                            }
                                        });

                                        ((Button) contentView.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                deleteDialog.dismiss();
                                            }
                                        });

                                        // The whole cache row toggles the checkbox, as in the
                                        // batch delete dialog.
                                        contentView.findViewById(R.id.layoutDeleteCache).setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                CheckBox cbtnState = (CheckBox)v.findViewById(R.id.cbtnState);
                                                cbtnState.setChecked(!cbtnState.isChecked());
                                            }
                                        });
                                    }

                                    deleteDialog.setContentView(contentView);
                                    deleteDialog.show();
                                }
                                break;
                        }
                    }
                };
                // typedArray must stay unrecycled until the last getColor below. The accent is the
                // dialog colour and the warning colour marks the update and delete items.
                TypedArray typedArray = obtainStyledAttributes(R.styleable.palette);
                dialogParams.color = typedArray.getColor(R.styleable.palette_color_accent, 0xFFFF8080);

                FolderPickerDialog.OptionGroup group = new FolderPickerDialog.OptionGroup();
                group.items.add(new FolderPickerDialog.OptionItem(R.string.menu_book_share, false));
                group.items.add(new FolderPickerDialog.OptionItem(R.string.menu_book_brief, false));
                // Cache and stop-cache are never offered together; the item shown follows
                // isCaching at press time.
                if( AppMain.getInstance().isCaching(name, author) )
                    group.items.add(new FolderPickerDialog.OptionItem(R.string.menu_book_cache_stop, false));
                else
                    group.items.add(new FolderPickerDialog.OptionItem(R.string.menu_book_cache, false));
                group.items.add(new FolderPickerDialog.OptionItem(R.string.menu_book_batch, false));
                // The force-update and delete items are drawn in the palette's warning colour.
                group.items.add(new FolderPickerDialog.OptionItem(R.string.menu_book_force_update, false, typedArray.getColor(R.styleable.palette_color_warning, 0xFFFF8080)));
                dialogParams.groups.add(group);

                FolderPickerDialog.OptionGroup group2 = new FolderPickerDialog.OptionGroup();
                group2.items.add(new FolderPickerDialog.OptionItem(R.string.menu_book_delete, false, typedArray.getColor(R.styleable.palette_color_warning, 0xFFFF8080)));
                dialogParams.groups.add(group2);

                typedArray.recycle();
                FolderPickerDialog dialog = new FolderPickerDialog(dialogParams);
                dialog.show();

                // Handled, so the release does not also click the row.
                return true;
            }
        };

        /**
         * Rebuilds mBooks from books in the given order. Each new row inherits cover, selection
         * and url from an existing row with the same name and author, reads its state from the
         * database, and may be preceded by a pager row. It ends by setting the empty-shelf hint
         * and notifying the list.
         */
        public void setBooks(List<AppUtils.BookInfo> books)
        {
            // A first query on book only finds the BookState column index. If the database is
            // missing or the query fails, the index stays -1 and the state lookups are skipped.
            int infoColumnIndex = -1;
            AppMain.DatabaseHolder holder = AppMain.getInstance().getDatabase();
            do
            {
                Cursor cursor = null;
                if( holder.db != null )
                {
                    // Every database access holds the holder's lock and closes its cursor before
                    // unlocking.
                    holder.lock.lock();
                    try
                    {
                        cursor = holder.db.rawQuery("SELECT * FROM book", null);
                        infoColumnIndex = cursor.getColumnIndex("BookState");
                    }
                    catch (Exception ex)
                    {
                    }
                    finally
                    {
                        if (cursor != null)
                            cursor.close();
                        holder.lock.unlock();
                    }
                }
            } while( false );

            ArrayList<Object> allBooks = new ArrayList<>();

            for(AppUtils.BookInfo book : books)
            {
                Bitmap bitmap = book.cover;
                String url = null;
                boolean selected = false;
                // Old rows are searched from the end. A match is removed so it cannot feed a
                // second book, and later searches scan fewer rows.
                for( int i = mBooks.size() - 1; i >= 0; i-- )
                {
                    Object obj = mBooks.get(i);
                    if( !(obj instanceof SelectableBook) )
                        continue;
                    SelectableBook last = (SelectableBook)obj;

                    if( book.name.compareTo(last.book.name) != 0 ||
                        book.author.compareTo(last.book.author) != 0 )
                        continue;

                    // A cover already on the fresh BookInfo wins over the old row's bitmap.
                    if( bitmap == null )
                        bitmap = last.book.cover;

                    selected = last.selected;
                    url = last.url;
                    mBooks.remove(i);
                    break;
                }

                SelectableBook sb = new SelectableBook();
                sb.book = book;
                sb.book.cover = bitmap;
                // A row that already has a bitmap skips loading. One without starts again at
                // INVALID, so getView requests its cover.
                sb.loadState = bitmap != null ? LoadState.SUCCESS : LoadState.INVALID;
                sb.selected = selected;
                sb.url = url;
                // The off-shelf flag is recomputed on every rebuild, not carried over from the old
                // row.
                sb.offShelf = ApiHelper.isBookOffShelf(book.name, book.author, null);

                do
                {
                    if (infoColumnIndex == -1)
                        break;

                    if (holder.db != null)
                    {
                        holder.lock.lock();
                        Cursor cursor = null;
                        try
                        {
                            String[] args = {book.name};
                            // The state is looked up by name only, and the first matching record
                            // supplies the code.
                            cursor = holder.db.rawQuery("SELECT * FROM book WHERE BookName=?", args);

                            if (cursor.moveToNext())
                            {
                                sb.bookState = AppUtils.BookState.fromCode(cursor.getInt(infoColumnIndex));
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                        finally
                        {
                            if (cursor != null)
                                cursor.close();
                            holder.lock.unlock();
                        }
                    }
                } while( false );

                // 完成基本数据的填充

                if( searchPager != null )
                {
                    // Before each book, the pager is asked whether a row belongs at the next
                    // index. For example, if isRowAt(2) is true, two books fill 0 and 1, a pager
                    // row takes 2 and the third book lands at 3. No index is checked after the
                    // last book.
                    int pos = allBooks.size();
                    if( searchPager.isRowAt(pos) )
                    {
                        DriverConfig.SearchResultItem srItem = searchPager.createRow(pos);
                        if( srItem != null )
                        {
                            allBooks.add(srItem);
                        }
                    }
                }
                allBooks.add(sb);
            }

            // The whole list is swapped at once. Rows with no match in books are dropped,
            // including old pager rows, which createRow has rebuilt where due.
            mBooks = allBooks;
            // The empty hint shows only when there are no books and the shelf tab is the visible
            // one.
            findViewById(R.id.layoutEmptyShelf).setVisibility( books.isEmpty() && findViewById(R.id.lvBookList).getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE );
            notifyDataSetChanged();
        }

        /**
         * position is the row this view was last bound to. viewType is 0 for a book layout, or
         * the pager's view type for an inserted row.
         */
        class ViewHolder
        {
            int position;
            int viewType;

            ViewHolder(int position)
            {
                this.position = position;
            }
        }
    }




    /** The running pull-to-refresh thread, null when none runs. */
    static NamedThread refreshThread;

    /** 管理书籍 **/
    private boolean                     mBatchMode;
    /**
     * Read by the toolbar and receivers directly, so its mBooks field must exist before any of
     * them run.
     */
    private BookAdapter                 mBookAdapter;
    private Button                      mBtnMine;
    private Button                      mBtnCategory;

    /** 书籍分类 **/
    private CategoryAdapter             mCategoryAdapter;

    private boolean                     mHasTools;

    /** 广播 **/
    private BroadcastReceiver           mCacheCompleteReceiver;
    private BroadcastReceiver           mLibUpdateReceiver;


    /**
     * The time of the back press that last showed the exit toast; 0 before the first one.
     */
    private long        mLastBackPressTime;
    private AppSettings mSettings;
    /**
     * Null unless a named source was enabled in onCreate. getView and setBooks check it for null
     * before use.
     */
    private DriverConfig.SearchPager searchPager;

    private View        mLayoutInfo;
    private TextView    mTvAction;
    private TextView    mTvDeclare;
    private View        mVClose;


    /**
     * Created on first use by the url cover path in getView.
     */
    private OkHttpClient mClient;
}
