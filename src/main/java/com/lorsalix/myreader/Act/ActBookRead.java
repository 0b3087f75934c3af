/*
 * Shows a book chapter page by page, with the text fetched through the app's data manager, and
 * moves through the book by taps, swipes, volume keys and buttons. onCreate reads the reading
 * habits and the starting chapter, then loadChapterList fetches the chapter list. openChapter
 * fetches one chapter's text, and showChapter splits it into pages and saves the progress.
 * nextPage and prevPage first scroll within the screen in vertical modes, then step through pages,
 * then cross into the neighbouring chapter. The loading flag allows only one chapter fetch at a
 * time, and a null chapters list blocks openChapter.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.BatteryView;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.cache.Downloader;
import com.lorsalix.myreader.support.AppSettings;
import com.lorsalix.myreader.support.EventTracker;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader: shows a chapter of the book (extras BookName, BookAuthor, ChapterIndex, ChapterCount)
 * page by page, goes on to the next and previous chapter, opens the chapter list (result 101) and
 * the change of source (result 104), and keeps the reading progress. Reading habits are the ones
 * that ActReadBehaviourSetting stores.
 */
public class ActBookRead extends ActivityEx
{
    /** Characters on one page when pages are turned sideways. */
    static final int PAGE_CHARS = 400;

    private String bookName;
    private String bookAuthor;
    private int chapterIndex;
    private int chapterCount;
    /**
     * Chapter entries with the name first; each entry is passed whole to chapterRequest. It is
     * null until loadChapterList delivers a list, and it is set back to null when the source
     * changes.
     */
    private ArrayList<Pair<String, String>> chapters;
    /**
     * Pages of the current chapter; showChapter always leaves at least one entry, possibly blank.
     */
    private final List<String> pages = new ArrayList<>();
    /**
     * Index into pages of the page on screen.
     */
    private int page;
    /**
     * True while a chapter fetch is in flight; openChapter returns early while it is set, and the
     * response clears it.
     */
    private boolean loading;

    private AppUtils.TurnPageMode turnPageMode;
    private AppUtils.ClickAreaMode clickAreaMode;
    private boolean volumeTurnPage;

    private TextView tvChapterTitle;
    private TextView tvContent;
    private TextView tvPageNum;

    public ActBookRead()
    {
        super(ActBookRead.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppSettings settings = AppSettings.getInstance();
        if( settings.getBoolean("UI.HideSystemBar", true) )
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if( settings.getBoolean("UI.HorizontalScreenRead", false) )
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.act_book_read);

        Intent intent = getIntent();
        bookName = intent.getStringExtra("BookName");
        bookAuthor = intent.getStringExtra("BookAuthor");
        chapterIndex = intent.getIntExtra("ChapterIndex", 0);
        // -1 stands for unknown; loadChapterList replaces it with the list size before any page is
        // shown.
        chapterCount = intent.getIntExtra("ChapterCount", -1);

        // An unset or unknown style falls back to the older keys, as the settings screen shows it.
        turnPageMode = settings.getBoolean("UI.TurnPageAni", true) ? AppUtils.TurnPageMode.HORIZONTAL : AppUtils.TurnPageMode.HORIZONTAL_NO_ANI;
        // A stored style equal to an enum constant's toString overrides the fallback (for example
        // "VERTICAL_SCROLL" selects that mode); a name that matches no constant leaves the
        // fallback in place.
        for( AppUtils.TurnPageMode mode : AppUtils.TurnPageMode.values() )
            if( mode.toString().equals(settings.getString("UI.TurnPageStyle", "")) )
                turnPageMode = mode;
        clickAreaMode = settings.getBoolean("UI.LeftHandClick", false) ? AppUtils.ClickAreaMode.LEFT_HAND : AppUtils.ClickAreaMode.RIGHT_HAND;
        for( AppUtils.ClickAreaMode mode : AppUtils.ClickAreaMode.values() )
            if( mode.toString().equals(settings.getString("UI.ClickAreaHabit", "")) )
                clickAreaMode = mode;
        // Only the stored value 1 turns on volume-key paging; any other number leaves it off.
        volumeTurnPage = settings.getInt("UI.VolumeTurnPage", 0) == 1;
        ((BatteryView) findViewById(R.id.vBattery)).setNeedShowPercent(settings.getBoolean("UI.ShowBatteryPercent", false));

        tvChapterTitle = (TextView) findViewById(R.id.tvChapterTitle);
        tvContent = (TextView) findViewById(R.id.tvContent);
        tvPageNum = (TextView) findViewById(R.id.tvPageNum);

        findViewById(R.id.svContent).setOnTouchListener(new View.OnTouchListener()
        {
            // Where the current gesture began; it is set on ACTION_DOWN and read by the later MOVE
            // and UP events.
            float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Computed before the action is checked, so on ACTION_DOWN it uses the previous
                // gesture's start and is not used.
                float dx = event.getX() - downX;
                boolean swipe = turnPageMode == AppUtils.TurnPageMode.HORIZONTAL_SCROLL;
                if( event.getAction() == MotionEvent.ACTION_DOWN )
                {
                    downX = event.getX();
                    downY = event.getY();
                }
                else if( swipe && event.getAction() == MotionEvent.ACTION_MOVE )
                {
                    // Left-right scroll: the page follows the finger, and a long enough swipe turns it.
                    tvContent.setTranslationX(dx);
                }
                else if( event.getAction() == MotionEvent.ACTION_UP )
                {
                    tvContent.setTranslationX(0);
                    // A swipe must cover more than a quarter of the view's width (more than 270 px
                    // on a 1080 px view), and a leftward swipe (negative dx) goes forward.
                    // Otherwise, movement under 8 dp on both axes counts as a tap, which is passed
                    // on as a fraction of the width.
                    if( swipe && Math.abs(dx) > v.getWidth() / 4f )
                    {
                        if( dx < 0 ) nextPage();
                        else prevPage();
                    }
                    else if( Math.abs(dx) < dpToPx(8) && Math.abs(event.getY() - downY) < dpToPx(8) )
                        onTap(event.getX() / v.getWidth());
                }
                // Vertical scroll moves a screen at a time; only free vertical scroll follows the finger.
                return turnPageMode == AppUtils.TurnPageMode.VERTICAL_SCROLL && event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        findViewById(R.id.btnPrevChapter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No bounds check is needed here, because openChapter shows the first-chapter or
                // last-chapter toast itself.
                openChapter(chapterIndex - 1, false);
            }
        });
        findViewById(R.id.btnNextChapter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openChapter(chapterIndex + 1, false);
            }
        });
        findViewById(R.id.btnChapterList).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTracker.getInstance().logEvent("UI.Click.ActBookRead.ChapterList");
                Intent intent = new Intent(ActBookRead.this, ActBookChapterList.class);
                intent.putExtra("BookName", bookName);
                intent.putExtra("BookAuthor", bookAuthor);
                intent.putExtra("ChapterIndex", chapterIndex);
                intent.putExtra("ChapterName", currentChapterName());
                // onActivityResult reacts to result code 101 and reads the SelectedChapterIndex
                // extra.
                startActivityForResult(intent, 101);
            }
        });
        findViewById(R.id.btnChangeSource).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTracker.getInstance().logEvent("UI.Click.ActBookRead.ChangeSource");
                Intent intent = new Intent(ActBookRead.this, ActSelectBookSrc.class);
                intent.putExtra("BookName", bookName);
                intent.putExtra("Author", bookAuthor);
                intent.putExtra("ChapterName", currentChapterName());
                // A result code of 104 reloads the chapter list for the new source, at
                // AdjustChapterIndex when that extra is given.
                startActivityForResult(intent, 104);
            }
        });
        findViewById(R.id.layout_request_fail_tips).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The retry tip covers both failures: with no list it fetches the list again,
                // otherwise it refetches chapterIndex, which a failed openChapter has already
                // moved to the target chapter.
                if( chapters == null )
                    loadChapterList(chapterIndex);
                else
                    openChapter(chapterIndex, false);
            }
        });

        loadChapterList(chapterIndex);
    }

    private String currentChapterName()
    {
        // Returns an empty name when no list is loaded or the index is past its end.
        return chapters != null && chapterIndex < chapters.size() ? chapters.get(chapterIndex).first : "";
    }

    /** x is the tap's place across the page, 0 to 1: the middle third shows or hides the menu. */
    void onTap(float x)
    {
        View menu = findViewById(R.id.layoutMenu);
        // In free vertical scroll the finger moves the text, and any tap shows or hides the menu.
        if( x > 1 / 3f && x < 2 / 3f || turnPageMode == AppUtils.TurnPageMode.VERTICAL_FREE )
        {
            menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return;
        }
        // A side tap hides the menu before turning the page, for example x = 0.2 or 0.8, whereas x
        // = 0.5 toggles the menu above.
        menu.setVisibility(View.GONE);
        // RIGHT_HAND turns forward on the right third, LEFT_HAND on the left third and
        // ALL_AREA_NEXT on both. For example, x = 0.2 with RIGHT_HAND makes left true, so false ==
        // true fails and prevPage runs.
        boolean left = x <= 1 / 3f;
        if( clickAreaMode == AppUtils.ClickAreaMode.ALL_AREA_NEXT
                || (clickAreaMode == AppUtils.ClickAreaMode.LEFT_HAND) == left )
            nextPage();
        else
            prevPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key, so the system volume does not change; with
        // volumeTurnPage off, the keys fall through to the default handling.
        if( volumeTurnPage && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
        {
            nextPage();
            return true;
        }
        if( volumeTurnPage && keyCode == KeyEvent.KEYCODE_VOLUME_UP )
        {
            prevPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    void nextPage()
    {
        ScrollView sv = (ScrollView) findViewById(R.id.svContent);
        // In vertical modes the whole chapter is one page inside the ScrollView, so scrolling is
        // tried first, and only at the bottom does it move on to the next chapter.
        if( isVertical() && sv.canScrollVertically(1) )
            sv.pageScroll(View.FOCUS_DOWN);
        else if( page < pages.size() - 1 )
            showPage(page + 1, true);
        else
            openChapter(chapterIndex + 1, false);
    }

    void prevPage()
    {
        ScrollView sv = (ScrollView) findViewById(R.id.svContent);
        // At the top of the first page it opens the previous chapter at its last page (atEnd
        // true), so reading continues backwards.
        if( isVertical() && sv.canScrollVertically(-1) )
            sv.pageScroll(View.FOCUS_UP);
        else if( page > 0 )
            showPage(page - 1, false);
        else
            openChapter(chapterIndex - 1, true);
    }

    private void showPage(int index, boolean forward)
    {
        page = index;
        tvContent.setText(pages.get(page));
        // Each new page starts scrolled to the top.
        findViewById(R.id.svContent).scrollTo(0, 0);
        // Page and chapter numbers are shown 1-based: page index 2 of 5 in chapter index 9 reads
        // as 3, 5, 10 and the chapter count.
        tvPageNum.setText(getString(R.string.label_page_num, page + 1, pages.size(), chapterIndex + 1, chapterCount));
        if( turnPageMode == AppUtils.TurnPageMode.HORIZONTAL || turnPageMode == AppUtils.TurnPageMode.HORIZONTAL_SCROLL )
        {
            // In the two horizontal animated modes, the text slides in over 200 ms from the right
            // when going forward and from the left when going back; the other modes change
            // instantly.
            TranslateAnimation slide = new TranslateAnimation(forward ? tvContent.getWidth() : -tvContent.getWidth(), 0, 0, 0);
            slide.setDuration(200);
            tvContent.startAnimation(slide);
        }
    }

    /**
     * The loading overlay is visible in both states, and failed swaps the spinner layout for the
     * tappable retry tip. Only showChapter hides the overlay again.
     */
    private void showLoading(boolean failed)
    {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_loading).setVisibility(failed ? View.GONE : View.VISIBLE);
        findViewById(R.id.layout_request_fail_tips).setVisibility(failed ? View.VISIBLE : View.GONE);
    }

    /** Loads the chapter list (the stored one when there is one), then opens the chapter at index. */
    private void loadChapterList(final int index)
    {
        showLoading(false);
        // Passes the book's stored host when AppMain has details for it, and null otherwise.
        AppUtils.BookDetail detail = AppMain.getInstance().getBookDetail(bookName, bookAuthor);
        ApiHelper.loadChapterList(detail != null ? detail.host : null, bookName, bookAuthor, new ApiHelper.ChapterListCallback()
        {
            @Override
            public void onChapterList(CacheBase.ChapterListResult result, final ArrayList<Pair<String, String>> list, boolean fromCache)
            {
                runOnUi(new AppUtils.UiTask()
                {
                    @Override
                    public void execute()
                    {
                        chapters = list;
                        chapterCount = list.size();
                        // Clamps the wanted index into the list: index 12 with 10 chapters opens
                        // index 9, and an empty list gives max(0, -1) = 0, which openChapter turns
                        // down with the last-chapter toast.
                        openChapter(Math.max(0, Math.min(index, list.size() - 1)), false);
                    }
                });
            }

            @Override
            public void onError(Downloader.FetchError error, int httpCode)
            {
                runOnUi(new AppUtils.UiTask()
                {
                    @Override
                    public void execute()
                    {
                        // A failed list leaves chapters null, so a tap on the retry tip fetches
                        // the list again.
                        showLoading(true);
                    }
                });
            }
        }, false, true, Downloader.Priority.HIGH);
    }

    /** Fetches the chapter (kept in the cache) and shows its first page, or its last with atEnd. */
    void openChapter(final int index, final boolean atEnd)
    {
        // Ignores the call while no list is loaded or another chapter is loading, so fast taps
        // cannot start overlapping fetches.
        if( chapters == null || loading )
            return;
        if( index < 0 || index >= chapters.size() )
        {
            // An out-of-range index only shows a toast; chapterIndex and the screen stay as they
            // are.
            AppUtils.showToast(index < 0 ? R.string.toast_first_chapter : R.string.toast_last_chapter);
            return;
        }
        loading = true;
        showLoading(false);
        // The request is built from the chapter's list entry, so the index must already be in
        // range here.
        CacheBase.ChapterListResult req = ApiHelper.chapterRequest(bookName, bookAuthor, chapters.get(index));
        AppMain.getInstance().getDataManager().fetch(req, new CacheBase.NetResponseListener()
        {
            @Override
            public boolean onResponse(CacheBase.ChapterListResult[] requests, int idx, Downloader.FetchError error, int httpCode, byte[] data, boolean fromCache)
            {
                String title = null;
                final StringBuilder text = new StringBuilder();
                if( error == Downloader.FetchError.SUCCESS )
                {
                    try
                    {
                        AppUtils.BinaryReader reader = new AppUtils.BinaryReader(ApiHelper.unpack(data));
                        // The reply holds the title string, then text lines until the reader ends,
                        // and each line gets a newline added back.
                        title = reader.readString();
                        while( !reader.isEnd() )
                            text.append(reader.readLine()).append('\n');
                    }
                    catch( Exception e )
                    {
                        // A parse error is handled like a failed fetch, with the null title acting
                        // as the failure signal below.
                        title = null;
                    }
                }
                final String chapterTitle = title;
                runOnUi(new AppUtils.UiTask()
                {
                    @Override
                    public void execute()
                    {
                        loading = false;
                        if( chapterTitle == null )
                        {
                            // On failure, chapterIndex still moves to the requested chapter, so
                            // the retry tip reloads that chapter.
                            chapterIndex = index;
                            showLoading(true);
                            return;
                        }
                        showChapter(index, chapterTitle, text.toString(), atEnd);
                    }
                });
                // Returns true only when the data parsed into a title.
                return chapterTitle != null;
            }
        }, false, -1, Downloader.Priority.HIGH);
    }

    private boolean isVertical()
    {
        return turnPageMode == AppUtils.TurnPageMode.VERTICAL_SCROLL || turnPageMode == AppUtils.TurnPageMode.VERTICAL_FREE;
    }

    private void showChapter(int index, String title, String text, boolean atEnd)
    {
        findViewById(R.id.loading).setVisibility(View.GONE);
        chapterIndex = index;
        tvChapterTitle.setText(title);
        pages.clear();
        // Vertical modes put the whole chapter on one page, with a minimum of 1 so the loop step
        // is never 0. The side modes cut every 400 characters, so 1000 characters give pages of
        // 400, 400 and 200.
        int pageChars = isVertical() ? Math.max(1, text.length()) : PAGE_CHARS;
        for( int i = 0; i < text.length(); i += pageChars )
            pages.add(text.substring(i, Math.min(text.length(), i + pageChars)));
        // An empty chapter text still gets one blank page, so showPage has something to show.
        if( pages.isEmpty() )
            pages.add("");
        // forward is the opposite of atEnd, so a chapter entered backwards slides in from the
        // left.
        showPage(atEnd ? pages.size() - 1 : 0, !atEnd);
        // Progress is saved only after a chapter is actually shown, never after a failed fetch.
        saveProgress();
    }

    /** Keeps the chapter being read where the shelf, the book info and the reopen on launch read it. */
    private void saveProgress()
    {
        // Builds a new BookInfo with just the name, the author and the last-read chapter with the
        // current time, and hands it to AppMain.updateBook.
        AppUtils.BookInfo book = new AppUtils.BookInfo();
        book.name = bookName;
        book.author = bookAuthor;
        book.lastReadChapter = new AppUtils.LastReadChapter();
        book.lastReadChapter.chapterIndex = chapterIndex;
        book.lastReadChapter.chapterName = currentChapterName();
        book.lastReadChapter.updateTime = System.currentTimeMillis();
        AppMain.getInstance().updateBook(book);
        AppSettings.getInstance().setString("UI.ReadBookName", bookName);
        AppSettings.getInstance().setString("UI.ReadBookAuthor", bookAuthor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // These branches test resultCode rather than requestCode, so the called screens must
        // finish with 101 or 104 as their result code.
        if( resultCode == 101 && data != null )
        {
            // A missing SelectedChapterIndex reopens the current chapter.
            openChapter(data.getIntExtra("SelectedChapterIndex", chapterIndex), false);
        }
        else if( resultCode == 104 && data != null )
        {
            // The source changed, and with it the stored chapter list.
            int adjusted = data.getIntExtra("AdjustChapterIndex", -1);
            // Clearing chapters makes openChapter ignore calls until the new list arrives; an
            // absent or negative AdjustChapterIndex keeps the current index.
            chapters = null;
            loadChapterList(adjusted >= 0 ? adjusted : chapterIndex);
        }
    }
}
