/*
 * A ListView with a header row that the user drags down from the top of the list to ask for a
 * refresh. onScroll records whether the header row is visible, and only then does onTouchEvent
 * turn the drag distance from the gesture's anchor into one of DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH or REFRESHING, moving the header's top padding with the finger. updateHeader
 * applies the padding and icon animation for each state. Lifting the finger in RELEASE_TO_REFRESH
 * calls startRefresh, which notifies the PullToRefreshListener; the header then stays open until
 * the caller invokes stopRefresh.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorsalix.myreader.R;

/**
 * The list registers itself as its own scroll listener, so outside code that needs scroll events
 * must use setOnScrollCallBack; calling setOnScrollListener would replace this listener and atTop
 * would stop updating.
 */
public class PullToRefreshListView
    extends ListView
    implements AbsListView.OnScrollListener {

    /**
     * A no-op base class; override onScroll to receive each scroll event after this list has
     * updated its own top-of-list flag.
     */
    public static class ScrollCallback {
        public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)  {}
    }

    /**
     * DONE hides the header, PULL_TO_REFRESH follows the finger below the threshold,
     * RELEASE_TO_REFRESH means the pull reached the header's full height, and REFRESHING keeps the
     * header open; touch input never leaves REFRESHING.
     */
    protected static final int RELEASE_TO_REFRESH = 0;
    protected static final int PULL_TO_REFRESH    = 1;
    protected static final int REFRESHING         = 2;
    protected static final int DONE               = 3;

    /**
     * The Y of the first DOWN or MOVE of the current gesture at the top; every pull distance is y
     * - downY.
     */
    private int      downY;
    private View     headerView;

    /**
     * Measured once in init. It is both the pull distance that arms a refresh and the negative top
     * padding that hides the header.
     */
    private int      headerHeight;
    private int      state;
    private boolean  touching;
    /**
     * True when the first row, which is the header, is visible; all pull handling in onTouchEvent
     * depends on it.
     */
    private boolean  atTop;
    private ImageView refreshIcon;

    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;
    private RotateAnimation loadingAnimation;

    private PullToRefreshListener refreshListener;
    /**
     * Set on entering RELEASE_TO_REFRESH so that falling back to PULL_TO_REFRESH plays the
     * flip-down animation once; it is cleared by updateHeader and at the end of the gesture.
     */
    private boolean readyToRefresh;

    private ScrollCallback scrollCallback;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Over-scroll effects stay enabled even when the content fits on screen.
        setOverScrollMode(OVER_SCROLL_ALWAYS);

        // Reads the list background color from the theme's palette attributes, with a literal
        // fallback, and uses it as the cache color hint.
        TypedArray ta = context.obtainStyledAttributes(R.styleable.palette);
        setCacheColorHint(ta.getColor(R.styleable.palette_color_list_background, 0xffff8080));
        ta.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        headerView = inflater.inflate(R.layout.composite_listview_head, null);
        refreshIcon = (ImageView) headerView.findViewById(R.id.ivRefresh);
        refreshIcon.setMinimumWidth(70);
        refreshIcon.setMinimumHeight( 50 );

        // The header is measured before it is attached so its height is known; a top padding of
        // minus that height then hides it above the list until a pull reduces the padding.
        measureHeaderView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        headerView.setPadding(0, -1 * headerHeight, 0, 0);
        headerView.invalidate();
        // The header is added as a non-selectable row with no data, so it occupies position 0 and
        // firstVisibleItem == 0 means it is on screen.
        addHeaderView(headerView, null, false);

        setOnScrollListener(this);

        // flipUp turns the icon 180 degrees counterclockwise when the release threshold is
        // reached, and flipDown turns it back; fillAfter keeps the end angle after each animation.
        flipUpAnimation = new RotateAnimation(0f, -180f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);

        flipDownAnimation = new RotateAnimation(-180f, 0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(200);
        flipDownAnimation.setFillAfter(true);

        // Spins a full turn from -180 to 180 degrees every 500 ms and repeats until updateHeader
        // clears it.
        loadingAnimation = new RotateAnimation(-180f, 180f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setDuration(500);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setFillAfter(true);

        // The header starts hidden, and atTop stays false until the first onScroll or
        // setOnRefreshListener.
        state = DONE;
        atTop = false;
    }

    public void setOnScrollCallBack(ScrollCallback cb) {
        this.scrollCallback = cb;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //Nothing to do
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        atTop = firstVisibleItem == 0;

        if( scrollCallback != null) {
            scrollCallback.onScroll( view, firstVisibleItem, visibleItemCount, totalItemCount );
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Pull handling runs only while the header row is visible; otherwise only the end of a
        // gesture is noted, so the next gesture takes a fresh anchor.
        if( atTop ) {
            switch( ev.getAction() ) {
                case MotionEvent.ACTION_DOWN: {
                    // Only the first DOWN or MOVE of a gesture sets the anchor; touching is
                    // cleared again on UP or CANCEL, at the top or not.
                    if( !touching ) {
                        touching = true;
                        downY = (int) ev.getY();
                    }
                }
                break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // During a refresh, lifting the finger changes nothing, and the header stays
                    // open until stopRefresh.
                    if( state != REFRESHING ) {
                        // A cancelled gesture closes the header without refreshing.
                        if( state == PULL_TO_REFRESH || ev.getAction() == MotionEvent.ACTION_CANCEL ) {
                            state = DONE;
                            updateHeader();
                        }
                        // Reached only on UP, because CANCEL has already moved the state to DONE.
                        if( state == RELEASE_TO_REFRESH )
                            startRefresh();

                    }
                    touching = false;
                    readyToRefresh = false;
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    int y = (int) ev.getY();
                    if (!touching) {
                        touching = true;
                        downY = y;
                    }

                    // With a headerHeight of 60, for example: from DONE any downward move enters
                    // PULL_TO_REFRESH, a pull of 60 or more becomes RELEASE_TO_REFRESH, a pull of
                    // 59 down to 1 goes back to PULL_TO_REFRESH, and 0 or above the anchor returns
                    // to DONE.
                    if (state != REFRESHING) {
                        if (state == RELEASE_TO_REFRESH) {
                            // Pins the list to its first row while the header is being pulled.
                            setSelection(0);
                            if ((y - downY) / 1 < headerHeight && y - downY > 0) {
                                state = PULL_TO_REFRESH;
                                updateHeader();
                            } else if (y - downY <= 0) {
                                state = DONE;
                                updateHeader();
                            }
                        }
                        if (state == PULL_TO_REFRESH) {
                            setSelection(0);

                            if ((y - downY) / 1 >= headerHeight) {
                                state = RELEASE_TO_REFRESH;
                                readyToRefresh = true;
                                updateHeader();
                            } else if (y - downY <= 0) {
                                state = DONE;
                                updateHeader();
                            }
                        }

                        // This check comes after the two blocks above, so a gesture that starts
                        // from DONE reaches RELEASE_TO_REFRESH no sooner than the next MOVE event.
                        if (state == DONE && y - downY > 0) {
                            state = PULL_TO_REFRESH;
                            updateHeader();
                        }

                        if (state == PULL_TO_REFRESH) {
                            // The padding grows from -headerHeight with the pull; for example, a
                            // headerHeight of 60 and a 25 pixel pull give -35, which shows 25
                            // pixels of the header.
                            int pad = -1 * headerHeight + (y - downY) / 1;
                            headerView.setPadding(0, pad, 0, 0);
                        }

                        if (state == RELEASE_TO_REFRESH) {
                            // Past the threshold the padding is capped at 0, so the header shows
                            // in full and is never pushed further down; a 90 pixel pull with a
                            // headerHeight of 60 gives min(0, 30) = 0.
                            int pad = Math.min(0, (y - downY) / 1 - headerHeight);
                            headerView.setPadding(0, pad, 0, 0);
                        }
                    }
                }
                break;
            }
        } else if( ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL ) {
            touching = false;
        }

        // The list still handles the event normally; the pull only changes header padding
        // alongside that.
        return super.onTouchEvent(ev);
    }

    /**
     * Public so a caller can start a refresh without a gesture. It opens the header and starts the
     * spinner before the listener runs.
     */
    public void startRefresh() {
        state = REFRESHING;
        updateHeader();

        if( refreshListener != null ) {
            refreshListener.onRefresh();
        }
    }

    /**
     * Applies the padding and icon animation for the current state only, so callers must assign
     * state before calling it.
     */
    private void updateHeader() {
        switch( state ) {
            case RELEASE_TO_REFRESH: {
                refreshIcon.clearAnimation();
                refreshIcon.startAnimation( flipUpAnimation );
            }
            break;

            case PULL_TO_REFRESH: {
                refreshIcon.clearAnimation();
                // The flip-down plays only when the state comes back from RELEASE_TO_REFRESH,
                // which readyToRefresh records.
                if( readyToRefresh ) {
                    readyToRefresh = false;
                    refreshIcon.clearAnimation();
                    refreshIcon.startAnimation(flipDownAnimation);
               }
            }
            break;

            case REFRESHING: {
                // Zero padding shows the whole header while loading.
                headerView.setPadding(0, 0, 0, 0);

                refreshIcon.clearAnimation();
                refreshIcon.startAnimation(loadingAnimation);
            }
            break;

            case DONE: {
                headerView.setPadding(0, -1 * headerHeight, 0, 0);

                refreshIcon.clearAnimation();
                refreshIcon.setImageResource(R.drawable.vec_refresh);
            }
            break;
        }

    }

    /**
     * Measures a view that has no parent yet. The width spec comes from getChildMeasureSpec with a
     * zero parent spec, and the height is exact when the params give a positive height, otherwise
     * unspecified so the view takes its natural height.
     */
    private void measureHeaderView(View view) {
        AbsListView.LayoutParams p = (AbsListView.LayoutParams) view.getLayoutParams();
        if( p == null )
            p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int w = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int h;
        if( lpHeight > 0 )
            h = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        else
            h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
            view.setLayoutParams(p);

        view.measure(w, h);
    }

    public interface PullToRefreshListener {
        void onRefresh();
    }

    public void setOnRefreshListener(PullToRefreshListener listener) {
        refreshListener = listener;
        // Also sets atTop, so a pull works before any onScroll has updated it.
        atTop = true;
    }

    /**
     * Hides the header and resets the icon. The caller must call this after handling onRefresh,
     * since touch input cannot leave REFRESHING.
     */
    public void stopRefresh() {
        state = DONE;
        updateHeader();
    }

}
