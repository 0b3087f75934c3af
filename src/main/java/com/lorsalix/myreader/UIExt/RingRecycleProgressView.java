/*
 * Draws an indeterminate progress ring as an arc that alternately lengthens and shortens while its
 * start angle keeps advancing. The first onDraw sizes the ring to the canvas and starts a Handler
 * loop that calls postInvalidate every 10 ms. Each later onDraw advances the arc by an amount
 * taken from the time since the previous draw, and updateColor shifts the arc's color with its
 * phase. Detaching stops the loop and clears mInited, so the next draw sets everything up again.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

//圆环不断patch的进度条
public class RingRecycleProgressView extends View {

    /**
     * Each message posts the next one 10 ms later, so once the first onDraw starts it, redraws
     * continue at that pace until the view is detached.
     */
    private Handler animHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    postInvalidate();
                    //渐变
                    Message message = new Message();
                    message.what = 1;
                    animHandler.sendMessageDelayed(message, 10);
                    break;
            }
        }
    };

    //mArcGrow: 记录圆环增长或减小的值， mArcStartAngle：圆弧的开始角度， mArcSweepAngle：圆弧经过的角度
    //mArcGrowing：是否是增长阶段
    private int mArcGrow = 0;
    /**
     * Angles in degrees as Canvas.drawArc uses them: 270 starts at the top, and 30 is the shortest
     * arc length.
     */
    private int mArcStartAngle = 270;
    private int mArcSweepAngle = 30;
    private boolean mInited = false, mArcGrowing = true;
    //画笔：圆环
    private Paint mArcPaint = new Paint();
    //绘制圆所在的矩阵
    private RectF mArcRect = new RectF(0, 0, 0, 0 );
    private long mLastTime = System.currentTimeMillis();

    public RingRecycleProgressView(Context context) {
        super(context);
    }

    public RingRecycleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RingRecycleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width;
        int radius;
        int strokeWidth;

        mArcPaint.setAntiAlias( true );

        // Geometry is computed once from the canvas size, so a later size change takes effect only
        // after the view is detached and drawn again.
        if( !mInited ) {
            width = canvas.getWidth();

            int height = canvas.getHeight();
            // The stroke is 1/14 of the smaller side, and the radius leaves half a stroke inside
            // the bounds; for example, a 140x100 canvas gives a stroke of 7, a radius of (100 - 7)
            // / 2 = 46, and a rect from (24, 4) to (116, 96).
            strokeWidth = Math.min( width, height ) / 14;
            radius = ( Math.min( width, height ) - strokeWidth ) / 2 ;

            //设置圆圈所在的矩阵
            int centerX = width / 2;
            int centerY = height / 2;
            mArcRect.left = centerX - radius;
            mArcRect.top = centerY - radius;
            mArcRect.right = centerX + radius;
            mArcRect.bottom = centerY + radius;

            mArcPaint.setStyle( Paint.Style.STROKE );
            mArcPaint.setStrokeWidth(strokeWidth);

            //渐变
            Message message = new Message();
            message.what = 1;
            animHandler.sendMessageDelayed(message, 10);
            mLastTime = System.currentTimeMillis();
            mInited = true;
        }

        // Time since the last draw maps to 300 degrees per 900 ms and wraps every 900 ms; for
        // example, 30 ms gives (30 / 900) * 300 = 10, and a 930 ms gap also gives 10.
        int step = (int)( (System.currentTimeMillis() - mLastTime) % 900 / 900.0f * 300.0f );
        // In the growing phase the arc lengthens by mArcGrow and its start moves by 30% of
        // mArcGrow, until mArcGrow would pass 300.
        if( mArcGrowing ) {
            boolean stepped = false;
            if( mArcGrow + step > 300 ) {
                mArcGrowing = false;
                mArcGrow = 300;
                stepped = true;
            }
            else {
                mArcGrow += step;
            }
            updateColor( mArcGrow / 300.0f, false );
            canvas.drawArc( mArcRect, mArcStartAngle + (int)( mArcGrow * 0.3 ), mArcSweepAngle + mArcGrow, false, mArcPaint );

            // When growth ends, the grown length and start offset are folded into the base angles,
            // so the shrinking phase starts from the arc just drawn; for example, start 270 and
            // sweep 30 become 360 and 330.
            if( stepped ) {
                mArcSweepAngle += mArcGrow;
                mArcStartAngle += (int)( mArcGrow * 0.3 );
                mArcGrow = 0;
            }
        }
        else {
            mArcGrow += step;
            // In the shrinking phase the start moves by the full mArcGrow while the length drops
            // by 70% of it, so the head advances at 30% of the tail's speed until the length would
            // fall below 30.
            int angle = mArcSweepAngle - mArcGrow + (int)( mArcGrow * 0.3 );
            boolean stepped = false;
            if( angle < 30 ) {
                mArcGrowing = true;
                angle = 30;
                stepped = true;
            }
            // (mArcSweepAngle - angle) / 300 rises as the arc shrinks, and colorReverse flips it,
            // so the color runs back the way it went during growth.
            updateColor( ( mArcSweepAngle - angle ) / 300.0f, true );
            canvas.drawArc( mArcRect, mArcStartAngle + mArcGrow, angle, false, mArcPaint );

            // Folding in the start offset and resetting the length to 30 makes the next growth
            // phase begin where this arc ends.
            if( stepped ) {
                mArcStartAngle += mArcGrow;
                mArcSweepAngle = 30;
                mArcGrow = 0;
            }
        }

        // Taken after drawing, so the next step measures only the time between draws.
        mLastTime = System.currentTimeMillis();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the redraws; the first draw after the view is attached again starts them anew.
        animHandler.removeMessages(1);
        mInited = false;
        super.onDetachedFromWindow();
    }

    /**
     * Clamps progress to 0..1, optionally reverses it, and squares it so the change starts slowly.
     * Alpha runs from 155 to 255, and red, green and blue all run from 0 to 255 together; for
     * example, progress 0.5 squares to 0.25, giving alpha 180 and 63 for each color channel.
     */
    private void updateColor( float progress, boolean colorReverse ) {
        progress = Math.max( 0.0f, Math.min( 1.0f, progress ) );
        if( colorReverse )
            progress = 1.0f - progress;

        //渐变
        progress *= progress;
        int alpha = (int)(100 * ( progress ) + 155);
        int red = (int)(255 * ( progress ));
        int green = (int)(255 * ( progress ));
        int blue = (int)(255 * ( progress ));
        // Packs the four channels into one ARGB int, the format Paint.setColor takes.
        int color = (alpha << 24) | (red << 16) | (green << 8) | (blue);
        mArcPaint.setColor( color );
    }

}
