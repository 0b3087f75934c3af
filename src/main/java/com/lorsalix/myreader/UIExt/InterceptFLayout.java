/*
 * Reports the first finger lift that passes through this layout's interception to an
 * OnWelcomeAdClickListener. The interception decision itself is still left to the parent class.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velronor.widget.AdView;

public class InterceptFLayout extends AdView {
    int clickCount;
    private OnWelcomeAdClickListener welcomeAdListener;
    public InterceptFLayout(@NonNull Context context) {
        super(context);
    }

    public InterceptFLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptFLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // 第一次抬起手指时通知欢迎页广告被点击，事件仍交给父类处理
        if (motionEvent.getAction() == MotionEvent.ACTION_UP){
            // clickCount allows one notification per instance and counts up even when no listener
            // is set. A listener set after the first lift is therefore never called.
            if(clickCount < 1) {
                if (welcomeAdListener != null) {
                    welcomeAdListener.onWelcomeAdClick();

                }
                clickCount++;
            }
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    public interface OnWelcomeAdClickListener{

        public void onWelcomeAdClick();
    }

    public void setOnWelcomeAdClickListener(OnWelcomeAdClickListener listener){
        this.welcomeAdListener = listener;
    }
    }
