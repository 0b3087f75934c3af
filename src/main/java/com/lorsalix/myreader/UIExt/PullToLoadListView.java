/*
 * A ListView that asks for more data when the user pulls up past its last row. initView inflates a
 * footer, measures it and hides it with a negative top padding equal to its height. onScroll
 * records whether the list is near its end; only then does onTouchEvent move a four-state machine
 * in refreshState and reveal the footer by the pull distance. Releasing while armed shows the
 * footer fully, spins its icon and calls onRefresh. The owner must then call onRefreshComplete to
 * hide it. Every touch event still reaches ListView.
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

public class PullToLoadListView extends ListView implements AbsListView.OnScrollListener{

	private ImageView refreshIcon;
	private RotateAnimation flipUpAnim, flipDownAnim,spinAnim;
	private View headerView;
	/**
	 * 3 is idle with the footer hidden, 1 is pulling but short of the footer height, 0 is armed so
	 * a release loads, and 2 is loading until onRefreshComplete.
	 */
	private int refreshState;
	private OnRefreshListener refreshListener;


	private boolean isTouching; //是否有一个滑动事件正在进行
	private int headerHeight; // FootView的高度
	private int touchStartY; //记录手指按下时的Y坐标
	private boolean flipBack; //是否需要翻转回来
	private boolean atListBottom; //判断是否滑动到列表的底部

	private OnScrollCallBack scrollCallback;

    public PullToLoadListView (Context context) {
        super(context);
        initView(context);
    }

    /*
    PullToLoadListView 带参数的构造函数。有两个参数
    上下文的实例对象、扩展属性集合对象

     */
    public PullToLoadListView (Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    /*
    方法：initView 功能：初始函数化列表视图
    参数：Context 上下文
    无返回值

     */
    private void initView (Context context) {
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		TypedArray typedArray = context.obtainStyledAttributes(R.styleable.palette);
		int cacheColorHint = typedArray.getColor(R.styleable.palette_color_list_background, 0xffff8080);
		this.setCacheColorHint(cacheColorHint);
		typedArray.recycle();
		// Named headerView, but it is added below as a non-selectable footer.
		headerView = LayoutInflater.from(context).inflate(R.layout.composite_listview_head, null);
		refreshIcon = headerView.findViewById(R.id.ivRefresh);
		refreshIcon.setMinimumWidth(70);
		refreshIcon.setMinimumHeight(50);


		// 先测量一下FootView，才能获取到它的高度
		measureHeader(headerView);
		headerHeight = headerView.getMeasuredHeight(); // 获取FootView的高度

		headerView.setPadding(0, headerHeight * -1, 0, 0);// 设置FootView的顶部内边距为负的高度，将其隐藏
		headerView.invalidate();// 通知控件重绘

		// addFooterView makes ListView wrap the adapter, so getAdapter().getCount() - 1 later
		// refers to this footer's position.
		addFooterView(headerView, null, false);

		// 设置监听以检测滑动事件
		setOnScrollListener(this);

		// flipUp turns the icon to -180 when the pull is armed, and fillAfter holds it there.
		// flipDown turns it back, and spin loops from -180 through 180 while loading.
		flipUpAnim = new RotateAnimation(0f, -180f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnim.setInterpolator(new LinearInterpolator());// 匀速线性插值器
		flipUpAnim.setDuration(250);
		flipUpAnim.setFillAfter(true);

		flipDownAnim = new RotateAnimation(-180f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnim.setInterpolator(new LinearInterpolator());// 匀速线性插值器
		flipDownAnim.setDuration(200);
		flipDownAnim.setFillAfter(true);

		spinAnim = new RotateAnimation(-180f, 180f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnim.setInterpolator(new LinearInterpolator());// 匀速线性插值器
		spinAnim.setDuration(500);
		spinAnim.setRepeatCount(Animation.INFINITE); //设置循环播放动画
		spinAnim.setFillAfter(true);

		refreshState = 3; //初始状态
		atListBottom = false;
    }

	public void setOnScrollCallBack(OnScrollCallBack onScrollCallBack) {
		this.scrollCallback = onScrollCallBack;
	}
/**
 * An overridable hook. onScroll forwards each scroll to it after updating atListBottom.
 */
public static class OnScrollCallBack
{

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{

	}
}
    /*
    自定义滚动相应事件

     */

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(
			AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{ // ListView开始滑动
		// Near the end means within one item. With 10 items, first visible 3 and 6 visible, 3 + 6
		// + 1 = 10 counts as the bottom.
		if (firstVisibleItem + visibleItemCount + 1 >= totalItemCount)
			atListBottom = true; // 滑动到底部
		else
			atListBottom = false;

		if (scrollCallback != null)
		{
			scrollCallback.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

    /**
     *捕获触摸动作
     */
    @Override
	public boolean onTouchEvent(MotionEvent event)
    {
		if( atListBottom) {
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					if (!isTouching)
					{
						isTouching = true;
                        touchStartY = (int)event.getY();
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:

					// On release, state 1 returns to idle, while state 0 starts loading and fires
					// the listener once; a cancelled gesture returns to idle. State 2 ignores both.
					if (refreshState != 2) // 不是正在刷新中
					{
						if (refreshState == 1 || event.getAction() == MotionEvent.ACTION_CANCEL) // 快速上拉抬起手指的情况
						{
                            refreshState = 3;
							updateHeaderState();
						}
						// This check comes after the block above, so a cancel first resets state 0
						// to 3 and never reaches the listener.
						if (refreshState == 0) // 处于完全刷新状态
						{
                            refreshState = 2;
							// 重新更新状态图标
							updateHeaderState();

							if (refreshListener != null) // 回调刷新监听函数
								refreshListener.onRefresh();
						}
					}

					isTouching = false;
					flipBack = false;

					break;

				case MotionEvent.ACTION_MOVE:
					// 获取当前触摸事件中的Y坐标,在第一次检测到滑动时记录滑动起始坐标
					int currentY = (int) event.getY();

					if (!isTouching)
					{
						isTouching = true;
						touchStartY = currentY;
					}

					// A negative deltaY means the finger moved up from the gesture's start, so
					// -deltaY is the pull distance.
					int deltaY = currentY - touchStartY;

					if (refreshState != 2) // 不是处于正在刷新状态
					{

						if (refreshState == 0) // 已经是完全刷新的状态(代表已经被拖起，但没释放，即将刷新)
						{
							// Keeps the footer row in view while the finger drags.
							setSelection(getAdapter().getCount()-1);

							// Dropping back below the footer height disarms to state 1, and moving
							// below the start point resets to idle.
							if ((-deltaY) / 1 < headerHeight && deltaY < 0)
							{
                                refreshState = 1;
								updateHeaderState();
							} else if (deltaY >= 0)
							{
                                refreshState = 3;
								// 刷新视图，组件回到原来状态
								updateHeaderState();
							}
						}

						// These checks run in sequence, so a state set by an earlier block is
						// re-examined in the same move. The change from 3 to 1 comes last, so
						// arming waits for the next move.
						if (refreshState == 1) // 已经是释放状态
						{
							setSelection(getAdapter().getCount()-1);

							// Pulling at least the footer height arms loading. flipBack makes the
							// icon flip back if the pull then falls short again.
							if ((-deltaY) / 1 >= headerHeight) // 处于可完成刷新的状态
							{
                                refreshState = 0;
								flipBack = true;


								updateHeaderState();
							} else if (deltaY >= 0) // 不够完成刷新的条件，又一直上拉到顶部
							{
                                refreshState = 3;
								updateHeaderState();
							}
						}

						if (refreshState == 3)
						{
							if (deltaY < 0) // 继续上拉，进入释放状态
							{
                                refreshState = 1;
								updateHeaderState();
							}
						}

						// 根据当前状态更新FootView的内边距，即设置FootView的滚动效果
						if (refreshState == 1)
						{
							// The footer shows as much as the finger pulled, so a height of 60 and
							// a pull of 25 give padding -35.
							headerView.setPadding(0,
									headerHeight * -1 + (-deltaY) / 1, 0, 0);
						}
						if (refreshState == 0)
						{
							// Once armed, the padding stops at 0. A pull of 80 with height 60
							// gives 20, which is clamped to 0, so the footer never stretches past
							// its height.
							int temp = (-deltaY) / 1 - headerHeight;
							temp = Math.min(0, temp);
							headerView.setPadding(0, temp, 0, 0);
						}
					}
					break;
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// A gesture that ends away from the bottom ends here too, so the next one takes a new
			// start.
			isTouching = false;
		}
		return super.onTouchEvent(event);
    }

	private void updateHeaderState()
	{
		switch (refreshState)
		{
			case 0: // 完全刷新到抬起手指的状态
				// clearAnimation before each start drops any rotation that fillAfter was holding.
				refreshIcon.clearAnimation();
                refreshIcon.startAnimation(flipUpAnim);
				break;
			case 2: // 刷新状态
                // Padding 0 shows the whole footer while loading.
                headerView.setPadding(0, 0, 0, 0);
                refreshIcon.clearAnimation();

                refreshIcon.startAnimation(spinAnim);
				break;
			case 1: // 释放状态
				// 实际上在滑动时会不断调用到此，需要做对应的处理
                refreshIcon.clearAnimation();
				// This case runs on every move in state 1, and the clear above stops any running
				// animation each time. Only a return from state 0, flagged by flipBack, plays
				// flip-down.
				if (flipBack) // 从完全刷新状态退回时才翻转回来
				{
                    flipBack = false;
                    refreshIcon.clearAnimation();
                    refreshIcon.startAnimation(flipDownAnim);
				}
				break;
			case 3: // 回到原始状态
                headerView.setPadding(0, headerHeight * -1, 0, 0);
                refreshIcon.clearAnimation();
                refreshIcon.setImageResource(R.drawable.vec_refresh);
				break;
		}
	}

	/*
    方法：measureHeader void measureHeader(View child)<br>
    功能：测量FootView<br>
    无返回值
     */
	private void measureHeader(View child) {
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) child.getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// The footer is not attached yet, so it is measured by hand. Width is unconstrained, and
		// height is exact when the layout params give a positive height and unconstrained
		// otherwise, which yields the footer's natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int lpHeight = params.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}

		// 因为版本兼容问题，需要重新设置一下参数
		if (Build.VERSION.SDK_INT < 19) {
			child.setLayoutParams(params);
		}

		child.measure(childWidthSpec, childHeightSpec);
	}

	/*
    刷新监听接口
     */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	/*
    方法：setOnRefreshListener void setOnRefreshListener(OnRefreshListener listener)
    功能：设置刷新监听
    无返回值
     */
	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
		// Also treats the list as being at its bottom until the next onScroll recomputes it.
		atListBottom = true;
	}

	/*
    方法：onRefreshComplete void onRefreshComplete()
    功能：刷新完成后的回调，用于更新界面
    无返回值
     */
	public void onRefreshComplete()
	{
		// Returns to idle and hides the footer. Without this call the list stays in state 2, and
		// the state machine ignores further pulls.
		refreshState = 3;
		updateHeaderState();
	}

}
