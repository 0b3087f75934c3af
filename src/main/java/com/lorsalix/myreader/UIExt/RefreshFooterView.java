/*
 * A LinearLayout that wraps one inflated content view and serves as either the pull header or the
 * pull footer of RefreshListView, as the header flag selects. The owning list sets the visible
 * size with setFooterHeight and reads it back with getFooterHeight. setFooterState chooses which
 * of the tip text, the spinning loading icon and the up or down arrow are shown. The header and
 * footer show opposite arrows for the same state.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;

public class RefreshFooterView extends LinearLayout {

    /**
     * STATE_RESET and any unknown value hide every element; STATE_FINISH shows a toast and then
     * hides them as well.
     */
    public static final int STATE_RESET = -1;
    public static final int STATE_DRAG = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_FINISH = 2;
    public static final int STATE_RELEASE = 3;

    private TextView tipsText;
    private ImageView loadingIcon;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private boolean isHeader;

    private View contentView;

    private RotateAnimation loadingAnimation;

    private int footerState = STATE_DRAG;
    /**
     * True until the first setFooterState call, so that first call applies its state even when it
     * equals the initial STATE_DRAG.
     */
    private boolean stateDirty = true;

    public RefreshFooterView(Context context, boolean header) {
        super(context);

        initView(context, header);
    }

    private void initView(Context context, boolean header) {
        isHeader = header;
        // The content is inflated without a parent and given a height of 0, so the view starts
        // collapsed and grows only through setFooterHeight.
        contentView = LayoutInflater.from(context).inflate(R.layout.refresh_footer, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0));

        addView(contentView);

        tipsText = (TextView) contentView.findViewById(R.id.pull_tips);
        tipsText.setVisibility(View.GONE);

        // These lookups run on this layout and find the views inside contentView, its only child.
        loadingIcon = (ImageView) findViewById(R.id.loading_dynamic);
        loadingIcon.setVisibility( View.GONE );

        arrowUp = (ImageView) findViewById(R.id.arrow_up);
        arrowUp.setVisibility( View.GONE );

        arrowDown = (ImageView) findViewById(R.id.arrow_down);
        arrowDown.setVisibility( View.GONE );

        // One turn every 500 ms around the icon's center, repeating until the animation is
        // cleared.
        loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation .setDuration(500);
        loadingAnimation .setRepeatCount(Animation.INFINITE);
        loadingAnimation .setInterpolator(new LinearInterpolator());
    }

    /**
     * Because of the early return, the list's pull code can call this on every move without
     * restarting the loading animation or showing the toast again.
     */
    public void setFooterState(int state) {
        //避免重复设置
        if(footerState == state && !stateDirty)
            return;
        stateDirty = false;

        switch (state) {
            case STATE_DRAG:
                //显示箭头图片
                loadingIcon.clearAnimation();
                tipsText.setVisibility( View.GONE );
                loadingIcon.setVisibility( View.GONE );
                // While dragging, the header shows the down arrow and the footer the up arrow;
                // STATE_RELEASE swaps them.
                arrowUp.setVisibility( isHeader? View.GONE : View.VISIBLE );
                arrowDown.setVisibility( isHeader? View.VISIBLE : View.GONE );
                break;
            case STATE_LOADING:
                // Shows a fixed text beside the spinning icon.
                tipsText.setText("正在加载");
                loadingIcon.startAnimation(loadingAnimation);
                tipsText.setVisibility( View.VISIBLE );
                loadingIcon.setVisibility( View.VISIBLE );
                arrowUp.setVisibility( View.GONE );
                arrowDown.setVisibility( View.GONE );
                break;
            case STATE_RELEASE:
                loadingIcon.clearAnimation();
                tipsText.setVisibility( View.GONE );
                loadingIcon.setVisibility( View.GONE );
                arrowUp.setVisibility( isHeader? View.VISIBLE : View.GONE );
                arrowDown.setVisibility( isHeader? View.GONE : View.VISIBLE );
                break;
            case STATE_FINISH:
                // The toast appears only when the state changes into STATE_FINISH; repeated calls
                // return early.
                AppUtils.showToast( "没有更多数据" );
                //之后同 default 一样全部隐藏
            default:
                loadingIcon.clearAnimation();
                tipsText.setVisibility( View.GONE );
                loadingIcon.setVisibility( View.GONE );
                arrowUp.setVisibility( View.GONE );
                arrowDown.setVisibility( View.GONE );
        }
        footerState = state;
    }

    public int getFooterHeight() {
        // Returns the laid-out height, which catches up with a setFooterHeight call only on the
        // next layout pass.
        return contentView.getHeight();
    }

    public void setFooterHeight(int height) {
        // Negative heights are clamped to 0; no upper bound is applied here.
        if (height < 0)
            height = 0;
        LayoutParams lp = (LayoutParams) contentView
                .getLayoutParams();
        lp.height = height;
        // Setting the params again requests a new layout with the new height.
        contentView.setLayoutParams(lp);
    }
}
