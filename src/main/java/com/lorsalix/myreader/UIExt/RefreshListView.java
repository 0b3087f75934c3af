/*
 * A ListView with pull-down-to-refresh at the top and pull-up-to-load-more at the bottom, built
 * from two RefreshFooterView instances added as header and footer. onTouchEvent turns raw vertical
 * movement, damped by 1.8, into height changes through pullHeader and pullFooter, which also
 * update the arrow or release state. On UP, a header or footer pulled to full height starts a
 * refresh or load through RefreshListener. A Scroller advanced from computeScroll then animates
 * the height back to zero, or to full height while loading. The caller ends the work with
 * finishRefresh or finishLoadMore, which reset the view and collapse it after 500 ms.
 */
package com.lorsalix.myreader.UIExt;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;

import com.lorsalix.myreader.R;

/**
 * The list registers itself as its own scroll listener, so outside code must use
 * setOnScrollCallBack; setOnScrollListener would replace this listener and stop totalItemCount
 * from updating.
 */
public class RefreshListView extends ListView implements android.widget.AbsListView.OnScrollListener {

    public static class ScrollCallback {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)  {}
    }

    /**
     * Values for scrollTarget; SCROLL_DURATION is the snap-back time in milliseconds.
     */
    private static final int SCROLL_HEADER = 0;
    private static final int SCROLL_FOOTER = 1;
    private static final int SCROLL_DURATION = 400;

    private Context context;

    private RefreshFooterView headerView;
    private RefreshFooterView footerView;
    private ViewGroup headerContent;
    private ViewGroup footerContent;

    private Scroller scroller;

    /**
     * Full heights of the header and footer content, read once after the first layout. A pull is
     * clamped to them and a release at or above them triggers the action; both are 0 until that
     * layout.
     */
    private int headerContentHeight;
    private int footerContentHeight;
    /**
     * The count from the latest onScroll, used to detect that the last row is visible.
     */
    private int totalItemCount;

    private boolean refreshEnabled = true;
    private boolean refreshing = false;

    private boolean loadMoreEnabled = true;
    private boolean loadingMore = false;

    /**
     * Makes a dragged footer show the finish state instead of the drag arrow.
     */
    private boolean noMoreData = false;

    private RefreshListener refreshListener;
    private ScrollCallback scrollCallback;

    /**
     * There is one Scroller, so starting a scroll for one view abandons any running scroll of the
     * other.
     */
    private int scrollTarget = SCROLL_HEADER;
    /**
     * -1 means no gesture is in progress. It is reset on UP or CANCEL so the first event of the
     * next gesture becomes the anchor even without a DOWN.
     */
    private float lastRawY = -1;

    /**
     * Bound to the thread that creates the view; it runs the delayed snap-back after a finish
     * call.
     */
    private Handler handler = new Handler();

    public RefreshListView(Context context) {
        super(context);
        init(context);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context _context) {

        context = _context;

        scroller = new Scroller(context, new DecelerateInterpolator());
        setOnScrollListener(this);

        //添加头视图
        headerView = new RefreshFooterView(context, true);
        // The height of this inner content becomes the full pull height, and setRefreshEnable and
        // setLoadMoreEnable toggle its visibility.
        headerContent = (ViewGroup) headerView.findViewById(R.id.footer_content);
        // The header takes position 0 and the footer the last position, which the top and bottom
        // checks in onTouchEvent rely on.
        addHeaderView(headerView);

        //添加底部视图
        footerView = new RefreshFooterView(context, false);
        footerContent = (ViewGroup) footerView.findViewById(R.id.footer_content);
        addFooterView(footerView);

        //设置layout监听器
        ViewTreeObserver observer = headerView.getViewTreeObserver();
        if (observer != null) {
            // The listener is removed after the first global layout, so the heights are read once;
            // later size changes of the content are not picked up.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    headerContentHeight = headerContent.getHeight();
                    footerContentHeight = footerContent.getHeight();
                    ViewTreeObserver observer = getViewTreeObserver();
                    if (observer != null) {
                        // Below Jelly Bean only the older removeGlobalOnLayoutListener name
                        // exists.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            observer.removeGlobalOnLayoutListener(this);
                        else
                            observer.removeOnGlobalLayoutListener(this);

                    }
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastRawY == -1) {
            lastRawY = ev.getRawY();
        }

        // Both flags are computed before the event is handled; the bottom check compares against
        // the count from the last onScroll, which includes the header and footer rows.
        boolean atTopOfList = (getFirstVisiblePosition() == 0);
        boolean atBottomOfList = (getLastVisiblePosition() == totalItemCount - 1);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture starts nothing; the header or footer only scrolls back.
                boolean released = ev.getAction() == MotionEvent.ACTION_UP;
                // When both ends are visible on a short list, the header branch wins and the
                // footer is not scrolled back.
                if (atTopOfList) {
                    // A refresh starts only if the header reached full height; for example, with a
                    // headerContentHeight of 120, a header at 120 starts one, while a header at
                    // 119 just scrolls back to 0.
                    if (released && !refreshing && refreshEnabled && headerView.getFooterHeight() >= headerContentHeight) {
                        startRefresh();
                    }
                    // This runs after startRefresh, so refreshing is already set and the header
                    // settles at full height instead of closing.
                    scrollHeaderBack();
                } else if (atBottomOfList) {
                    if (released && !loadingMore && loadMoreEnabled&& footerView.getFooterHeight() >= footerContentHeight) {
                        startLoadMore();
                    }
                    scrollFooterBack();
                }
                lastRawY = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each delta is measured from the previous event, not from the start of the
                // gesture.
                float deltaY = ev.getRawY() - lastRawY;
                lastRawY = ev.getRawY();
                // Moving down first collapses an open footer, otherwise grows the header at the
                // top; moving up first collapses an open header, otherwise grows the footer at the
                // bottom. Dividing by 1.8 damps the pull, so an 18 pixel finger move changes the
                // height by 10.
                if(deltaY > 0) {
                    if (atBottomOfList && footerView.getFooterHeight() > 0) {
                        pullFooter(-deltaY / 1.8f);
                    } else if (atTopOfList) {
                        pullHeader(deltaY / 1.8f);
                    } else {
                        //Nothing to do
                    }
                }
                if(deltaY < 0) {
                    if (atTopOfList && headerView.getFooterHeight() > 0) {
                        pullHeader(deltaY / 1.8f);
                    } else if (atBottomOfList) {
                        pullFooter(-deltaY / 1.8f);
                    } else {
                        //Nothing to do
                    }
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame applies its current value as the height of the view
        // that scrollTarget names.
        if (scroller.computeScrollOffset()) {
            if (scrollTarget == SCROLL_HEADER) {
                headerView.setFooterHeight(scroller.getCurrY());
            } else {
                footerView.setFooterHeight(scroller.getCurrY());
            }
        }
        super.computeScroll();
    }

    public void setOnScrollCallBack(ScrollCallback cb) {
        this.scrollCallback = cb;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Nothing to do
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.totalItemCount = totalItemCount;
        if( scrollCallback != null )
            scrollCallback.onScroll( absListView, firstVisibleItem, visibleItemCount, totalItemCount );
    }

    /**
     * Also clears any load in progress. When disabled, the footer can still be pulled; only its
     * state changes and the release action are skipped.
     */
    public void setLoadMoreEnable(boolean enabled) {
        loadMoreEnabled = enabled;
        loadingMore = false;
        footerContent.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setRefreshEnable(boolean enabled) {
        refreshEnabled = enabled;
        headerContent.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /** After finishLoadMore, true tells the list that the last page is loaded. */
    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    public void finishLoadMore() {
        noMoreData = false;
        if (loadingMore) {
            loadingMore = false;
            // The view resets at once and the collapse waits 500 ms; since loadingMore is already
            // false by then, scrollFooterBack animates to 0.
            footerView.setFooterState(RefreshFooterView.STATE_RESET);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollFooterBack();
                }
            }, 500);
        }
    }

    public void finishRefresh() {
        if (refreshing) {
            refreshing = false;
            headerView.setFooterState(RefreshFooterView.STATE_RESET);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollHeaderBack();
                }
            }, 500);
        }
    }

    public void setOnRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * refreshing is set before the check, so it stays true even when refresh is disabled or no
     * listener is registered; only with both in place is the loading state shown and onRefresh
     * called.
     */
    public void startRefresh() {
        refreshing = true;

        if (refreshEnabled && refreshListener != null) {
            headerView.setFooterState(RefreshFooterView.STATE_LOADING);
            refreshListener.onRefresh();
        }
    }

    public void startLoadMore() {
        loadingMore = true;

        if (loadMoreEnabled && refreshListener != null) {
            footerView.setFooterState(RefreshFooterView.STATE_LOADING);
            refreshListener.onLoadMore();
        }
    }

    /**
     * Animates from the current height to 0, or to full content height while refreshing; for
     * example, a header at 80 that is not refreshing gets dy = -80 over 400 ms. Nothing happens if
     * the header is already collapsed.
     */
    private void scrollHeaderBack() {
        int h = headerView.getFooterHeight();
        if (h != 0) {
            int toHeight = 0;
            if (refreshing) {
                toHeight = headerContentHeight;
            }
            scrollTarget = SCROLL_HEADER;
            scroller.startScroll(0, h, 0, toHeight - h, SCROLL_DURATION);
            // invalidate starts the redraws through which computeScroll advances the Scroller.
            invalidate();
        }
    }

    private void scrollFooterBack() {
        int h = footerView.getFooterHeight();
        if (h != 0) {
            int toHeight = 0;
            if (loadingMore) {
                toHeight = footerContentHeight;
            }
            scrollTarget = SCROLL_FOOTER;
            scroller.startScroll(0, h, 0, toHeight - h, SCROLL_DURATION);
            invalidate();
        }
    }

    private void pullHeader(float delta) {
        // The (int) cast truncates toward zero, so a damped move under one pixel changes nothing.
        // The result is clamped to 0..headerContentHeight; for example, 110 plus a delta of 20
        // with a headerContentHeight of 120 gives 120 and the release state.
        int height = headerView.getFooterHeight() + (int) delta;
        if (height > headerContentHeight) {
            height = headerContentHeight;
        } else if (height < 0) {
            height = 0;
        }
        headerView.setFooterHeight(height);
        if( refreshEnabled && !refreshing ) {
            // This reads the laid-out height, which catches up with setFooterHeight on the next
            // layout pass.
            if (headerView.getFooterHeight() >= headerContentHeight) {
                headerView.setFooterState(RefreshFooterView.STATE_RELEASE);
            } else {
                headerView.setFooterState(RefreshFooterView.STATE_DRAG);
            }
        }
        // Keeps the list at its first row while the header grows.
        setSelection(0);
    }

    private void pullFooter(float delta) {
        int height = footerView.getFooterHeight() + (int) delta;
        if (height > footerContentHeight) {
            height = footerContentHeight;
        } else if (height < 0) {
            height = 0;
        }
        footerView.setFooterHeight(height);

        // With loading disabled, the footer still resizes but keeps its state; during a load the
        // state stays LOADING.
        if( loadMoreEnabled ) {
            if (footerView.getFooterHeight() >= footerContentHeight && !loadingMore) {
                footerView.setFooterState(RefreshFooterView.STATE_RELEASE);
            } else if(!loadingMore){
                footerView.setFooterState(noMoreData?RefreshFooterView.STATE_FINISH:RefreshFooterView.STATE_DRAG);
            }
        }
    }

    public interface RefreshListener {
        void onRefresh();
        void onLoadMore();
    }
}
