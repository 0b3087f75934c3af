/*
 * Base wrapper that lets native code drive an Android View it never holds directly. Subclasses
 * create the concrete view and pass it to genWeakReference; every other view method then fetches
 * it through wr and returns 0, false or zero arrays, or does nothing, once it is gone. Background
 * colour, border and radius edits share one RoundRectDrawable on the view, and colours cross
 * between the caller's format and Android's through the DeviceUtils rotate helpers. Click,
 * long-click, touch and measure listeners forward to native methods, while pause, resume, start
 * and stop forward only after the matching setOn…Callback call.
 */
package com.velronor.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velronor.async.ViewCleaner;
import com.velronor.device.DeviceUtils;
import com.velronor.drawable.RoundRectDrawable;
import com.velronor.kit.LImage;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class LVView {

	/**
	 * Fill colour in Android's format as last set by setBackgroundColor; setRadius reapplies it
	 * and getBgColor converts it back.
	 */
	private int bgColor = 0;
	/**
	 * Eight radius values, all equal, created by the first setRadius call; null before that.
	 */
	private float[] m_radius;
	
	/**
	 * Main handle to the wrapped view; setView replaces it while m_v keeps the view from
	 * genWeakReference.
	 */
	protected WeakReference<View> wr;
	
	protected WeakReference<Context> wrCtx;
	
	/**
	 * Softly reachable, so the view from genWeakReference may stay available through wr until
	 * memory runs short, even with no other holder.
	 */
	protected SoftReference<View> m_v;
	
	public LVView(Context context){
		wrCtx = new WeakReference<Context>(context);
	}
	
	/**
	 * Each subclass constructor must call this before any method that reads wr, since wr is null
	 * until then; it also registers this wrapper with ViewCleaner.
	 */
	public void genWeakReference(View view){
		wr = new WeakReference<View>(view);
		m_v = new SoftReference<View>(view);
		ViewCleaner.getInstance().register(this);
	}
	
	public int getBackgroundColor(){
		View view = (View) wr.get();
		if(view == null)
			return 0;
		
		// Only a RoundRectDrawable background has a readable fill; a bitmap background or none
		// reports 0.
		Drawable background = view.getBackground();
		if(background instanceof RoundRectDrawable){
			int nColor = ((RoundRectDrawable) background).getFillColor();
			
			nColor = DeviceUtils.rotateLeft8(nColor);
			return nColor;
		}
		
		return 0;
		
	}
	
	protected int getBgColor(){
		View view = (View) wr.get();
		if(view == null)
			return 0;
		
		int nColor = DeviceUtils.rotateLeft8(bgColor);
		
		return nColor;
	}
	
	public int getBorderColor(){
		View view = (View) wr.get();
		if(view == null)
			return 0;
		
		int nColor = 0;
		// Unlike getBackgroundColor, the conversion runs even when no RoundRectDrawable exists.
		Drawable dr = view.getBackground();
		if(dr instanceof RoundRectDrawable){
			nColor = ((RoundRectDrawable) dr).getBorderColor();
		}
		
		nColor = DeviceUtils.rotateLeft8(nColor);
		return nColor;
	}
	
	public int getBorderWidth(){
		View view = (View) wr.get();
		if(view == null)
			return 0;
		
		int nWidth = 0;
		Drawable dr = view.getBackground();
		if(dr instanceof RoundRectDrawable){
			nWidth = ((RoundRectDrawable) dr).getBorderWidth();
		}
		
		return nWidth;
	}
	
	public Context getContext(){
		return wrCtx.get();
	}
	
	public int[] getMargin(){
		View view = (View) wr.get();
		if(view == null)
			return new int[]{0,0,0,0};
		
		// Order is left, top, right, bottom; layout params that are missing or not
		// MarginLayoutParams leave all four at 0.
		int[] nMargin = new int[4];
		LayoutParams params = view.getLayoutParams();
		if(params != null){
			if(params instanceof MarginLayoutParams){
				nMargin[0] = ((MarginLayoutParams) params).leftMargin;
				nMargin[1] = ((MarginLayoutParams) params).topMargin;
				nMargin[2] = ((MarginLayoutParams) params).rightMargin;
				nMargin[3] = ((MarginLayoutParams) params).bottomMargin;
			}
		}
		
		return nMargin;
	}
	
	public int[] getPadding(){
		View view = (View) wr.get();
		if(view == null)
			return new int[]{0,0,0,0};
		
		int[] nPadding = new int[4];
		nPadding[0] = view.getPaddingLeft();
		nPadding[1] = view.getPaddingTop();
		nPadding[2] = view.getPaddingRight();
		nPadding[3] = view.getPaddingBottom();
		
		return nPadding;
	}
	
	public int[] getPosition(){
		View view = (View) wr.get();
		if(view == null)
			return new int[]{0,0};
		
		// Position is the left and top margin, the same pair setPosition writes.
		int[] nPosition = getMargin();
		
		return new int[]{nPosition[0], nPosition[1]};
	}
	
	public float getRadius(){
		if(m_radius != null && m_radius.length > 0){
			return m_radius[0];
		}
		return 0;
	}
	public float[] getRadiusArray(){
		return m_radius;
	}
	
	public int[] getSize(){
		View view = (View) wr.get();
		if(view == null)
			return new int[]{0,0};
		
		int w = view.getWidth();
		int h = view.getHeight();
		
		return new int[]{w,h};
	}
	
	public View getView(){
		return (View) wr.get();
	}
	
	public void hide(){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		view.setVisibility(View.GONE);
	}
	
	public void invalidate(){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		view.invalidate();
	}
	
	public boolean isEnabled(){
		View view = (View) wr.get();
		if(view == null)
			return false;
		
		return view.isEnabled();
	}
	
	public boolean isShow(){
		View view = (View) wr.get();
		if(view == null)
			return false;
		
		return (view.getVisibility() == View.VISIBLE);
	}
	
	public native void l_onClickCallBack(LVView view);
	
	public native boolean l_onLongClickCallBack(LVView view);
	
	public native void l_onMeasureCallBack(LVView view);
	
	public native boolean l_onTouchCallBack(LVView view, int nAction, float x, float y, float rawX, float rawY);
	
	public native boolean l_onPause(LVView view);
	
	public native boolean l_onStop(LVView view);
	
	public native boolean l_onStart(LVView view);
	
	public native boolean l_onResume(LVView view);
	
	public native boolean l_onDestroy(LVView view);
	
	public void pause(){
		final View view = (View) wr.get();
		if(view == null)
			return;
		
		if(bIsSetOnPauseCb){
			l_onPause(this);
		}
	}
	
	public void removeFromParent(){
		final View view = (View) wr.get();
		if(view == null)
			return;
		
		ViewGroup parent = (ViewGroup) view.getParent();
		if(parent != null)
			parent.removeView(view);
	}
	
	public void resume(){
		final View view = (View) wr.get();
		if(view == null)
			return;
		
		if(bIsSetOnResumeCb){
			l_onResume(this);
		}
	}
	
	public void setBackgroundColor(int color){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		// Stored and drawn in Android's format after conversion; getBgColor and getBackgroundColor
		// convert it back.
		color = DeviceUtils.rotateRight8(color);
		bgColor = color;
		
		RoundRectDrawable roundBg = null;
		// An existing RoundRectDrawable is reused so its border and radii survive; any other
		// background, such as an image, is replaced.
		if(view.getBackground() instanceof RoundRectDrawable){
			roundBg = (RoundRectDrawable) view.getBackground();
		}
		else{
			roundBg = new RoundRectDrawable();
		}
		
		roundBg.setFillColor(color);
		
		
		view.setBackgroundDrawable(roundBg);
	}
	
	public void setBackgroundImage(LImage image){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		if(image == null || null == image.getBitmap())
			return;
		
		// The bitmap replaces any RoundRectDrawable, so the fill and border getters then report 0.
		Drawable drawable = new BitmapDrawable(image.getBitmap());
		
		view.setBackgroundDrawable(drawable);
	}
	
	public void setBorderColor(int nColor){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		nColor = DeviceUtils.rotateRight8(nColor);
		
		RoundRectDrawable roundBg = null;
		if(view.getBackground() instanceof RoundRectDrawable){
			roundBg = (RoundRectDrawable) view.getBackground();
		}
		else{
			roundBg = new RoundRectDrawable();
		}
		
		roundBg.setBorderColor(nColor);
		
		view.setBackgroundDrawable(roundBg);
	}
	
	public void setBorderWidth(int nWidth){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		
		
		RoundRectDrawable roundBg = null;
		if(view.getBackground() instanceof RoundRectDrawable){
			roundBg = (RoundRectDrawable) view.getBackground();
		}
		else{
			roundBg = new RoundRectDrawable();
		}
		
		roundBg.setBorderWidth(nWidth);
		
		view.setBackgroundDrawable(roundBg);
	}
	
	public void setEnabled(boolean blEnabled){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		view.setEnabled(blEnabled);
	}
	
	// -1 keeps the current margin on that side
	public void setMargin(int nLeft, int nTop, int nRight, int nBottom){
		
		View view = (View) wr.get();
		if(view == null)
			return;
		
		LayoutParams params = view.getLayoutParams();
		if(params != null){
			if(params instanceof MarginLayoutParams){
				// Changes apply only with MarginLayoutParams; -1 can therefore never be set as a
				// margin, and setLayoutParams makes the view lay out again.
				if(nLeft != -1)
					((MarginLayoutParams) params).leftMargin = nLeft;
				if(nTop != -1)
					((MarginLayoutParams) params).topMargin = nTop;
				if(nRight != -1)
					((MarginLayoutParams) params).rightMargin = nRight;
				if(nBottom != -1)
					((MarginLayoutParams) params).bottomMargin = nBottom;
				
				view.setLayoutParams(params);
			}
		}
		
	}
	
	/**
	 * Lifecycle flags, set by the matching setOn…Callback while the view is alive and never
	 * cleared; pause, resume, start and stop forward to native only when theirs is set.
	 */
	private boolean bIsSetOnPauseCb = false;
	private boolean bIsSetOnStopCb = false;
	private boolean bIsSetOnStartCb = false;
	private boolean bIsSetOnResumeCb = false;
	
	public void setOnClickCallback(){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				l_onClickCallBack(LVView.this);
			}
		});
	}
	
	public void setOnLongclickCallback(){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The native result decides whether the long click is consumed.
				return l_onLongClickCallBack(LVView.this);
			}
		});
	}
	
	public void setOnMeasuredCallBack(){
		final View view = (View) wr.get();
		if(view == null)
			return;
		
		// The check is posted to the view so it runs later on the UI thread, when a layout may
		// already have measured the view.
		class MeasureRunnable implements Runnable{

			private View view;
			public MeasureRunnable(View view) {
				this.view = view;
			}
			
			@Override
			public void run() {
				int nWidth = view.getMeasuredWidth();
				int nHeight = view.getMeasuredHeight();
				
				if(nWidth == 0 || nHeight == 0){
					// not measured yet: report before the next draw
					class PreDrawListener implements ViewTreeObserver.OnPreDrawListener{

						private View target;
						public PreDrawListener(View target) {
							this.target = null;
							this.target = target;
						}
						
						@Override
						public boolean onPreDraw() {
							// The listener removes itself first so the callback fires once, and
							// skips it if wr has lost the view; returning true lets the pending
							// draw go ahead.
							target.getViewTreeObserver().removeOnPreDrawListener(this);
							
							if(wr.get() != null)
								l_onMeasureCallBack(LVView.this);

							return true;
						}
						
					}
					
					view.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(view));
				}
				else{
					l_onMeasureCallBack(LVView.this);
				}
			}
		}
		
		view.post(new MeasureRunnable(view));
	}
	
	public void setOnPauseCallback(){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		bIsSetOnPauseCb = true;
	}
	
	public void setOnResumeCallback(){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		bIsSetOnResumeCb = true;
	}
	
	public void setOnStartCallback(){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		bIsSetOnStartCb = true;
	}
	
	public void setOnStopCallback(){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		bIsSetOnStopCb = true;
	}
	
	public void setOnTouchCallback(){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only down (1), up (2) and move (3) reach native code; pointer, cancel and any
				// other action leave nAction 0 and are dropped.
				int nAction = 0;
    			switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                	nAction = 2;
                    break;
                case MotionEvent.ACTION_DOWN:
                	nAction = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                	nAction = 3;
                	break;
                case MotionEvent.ACTION_POINTER_2_UP:
                	
                case MotionEvent.ACTION_POINTER_2_DOWN:
                	
                case MotionEvent.ACTION_POINTER_3_UP:
                	
                case MotionEvent.ACTION_POINTER_3_DOWN:
                	
                case MotionEvent.ACTION_POINTER_1_UP:
                	
                case MotionEvent.ACTION_POINTER_1_DOWN:
                    break;

            }
    			
    			if(nAction != 0){
    				l_onTouchCallBack(LVView.this, nAction, event.getX(), event.getY(), event.getRawX(), event.getRawY());
    			}
				// Returning false leaves the event unconsumed, so click and long-click listeners
				// still get it; the native result is ignored.
				return false;
			}
		});
	}
	
	// -1 keeps the current padding on that side
	public void setPadding(int nLeft, int nTop, int nRight, int nBottom){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		// Example: setPadding(8, -1, -1, -1) changes only the left padding, to 8.
		nLeft = nLeft == -1 ? view.getPaddingLeft() : nLeft;
		nTop = nTop == -1 ? view.getPaddingTop() : nTop;
		nRight = nRight == -1 ? view.getPaddingRight() : nRight;
		nBottom = nBottom == -1 ? view.getPaddingBottom() : nBottom;
		
		view.setPadding(nLeft, nTop, nRight, nBottom);
		
	}
	
	public void setPosition(int nX, int nY){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		// Only the left and top margins move; -1 for right and bottom keeps them, and an nX or nY
		// of -1 keeps that side too.
		this.setMargin(nX, nY, -1, -1);
		
	}
	
	public void setRadius(float radius){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		if(m_radius == null){
			m_radius = new float[8];
		}
		
		// The same radius goes to all eight entries; getRadius reads back entry 0.
		m_radius[0] = radius;
		m_radius[1] = radius;
		m_radius[2] = radius;
		m_radius[3] = radius;
		m_radius[4] = radius;
		m_radius[5] = radius;
		m_radius[6] = radius;
		m_radius[7] = radius;

		// Only a TextView gets a RoundRectDrawable with the radii and the stored fill colour,
		// which is 0 if setBackgroundColor was never called; any other view just keeps the values
		// and is invalidated to redraw.
		if(view instanceof TextView){
			RoundRectDrawable roundBg = null;
			if(view.getBackground() instanceof RoundRectDrawable){
				roundBg = (RoundRectDrawable) view.getBackground();
			}
			else{
				roundBg = new RoundRectDrawable();
			}
			
			roundBg.setCornerRadii(m_radius);

			roundBg.setFillColor(bgColor);

			view.setBackgroundDrawable(roundBg);
		}
		else{
			view.invalidate();
		}
		
	}
	
	public void setSize(int nWidth, int nHeight){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		LayoutParams params = view.getLayoutParams();
		// A view with no layout params yet is left as it is.
		if(params == null)
			return;
		
		// -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT; any other negative in either
		// argument leaves both sizes unchanged, so setSize(100, -3) does nothing.
		if((nWidth >= 0 || nWidth == -1 || nWidth == -2) && (nHeight >= 0 || nHeight == -1 || nHeight == -2)){
			nWidth = nWidth == -1 ? LayoutParams.MATCH_PARENT : nWidth;
			nWidth = nWidth == -2 ? LayoutParams.WRAP_CONTENT : nWidth;
			
			nHeight = nHeight == -1 ? LayoutParams.MATCH_PARENT : nHeight;
			nHeight = nHeight == -2 ? LayoutParams.WRAP_CONTENT : nHeight;
			
			params.width = nWidth;
			params.height = nHeight;
			
			view.setLayoutParams(params);
		}
	}

	public void setView(View view){
		// Replaces only the weak handle; m_v still holds the view from genWeakReference.
		wr = new WeakReference<View>(view);
	}
	
	public void show(){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Unlike pause, resume and stop, start does not require the view to be alive.
	 */
	public void start(){
		if(bIsSetOnStartCb){
			l_onStart(this);
		}
	}
	
	public void stop(){
		View view = (View) wr.get();
		if(view == null)
			return;
		
		if(bIsSetOnStopCb){
			l_onStop(this);
		}
	}
	
	
}
