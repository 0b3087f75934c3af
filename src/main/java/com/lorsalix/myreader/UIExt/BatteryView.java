/*
 * Draws a battery icon that tracks the device charge. A receiver created in every constructor is
 * registered for battery-change broadcasts while the view is attached. It stores the level in
 * batteryPercent as hundredths of a percent, from 0 to 10000, and requests a redraw. onDraw sizes
 * the outline, terminal and fill from the smaller side of the canvas. In percent mode it fills the
 * whole body and writes the whole-number percentage over it. The setters only store values, which
 * take effect on the next draw.
 */
package com.lorsalix.myreader.UIExt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;

import com.lorsalix.myreader.R;

public class BatteryView extends View {

    public BatteryView(Context context) {
        super(context);
        initReceiver();
    }
    public BatteryView(Context context, AttributeSet attrs){
        super(context,attrs);
        initReceiver();
    }
    public BatteryView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        initReceiver();
    }
    @Override
    protected void onDraw(Canvas canvas){
        int	width = canvas.getWidth();
        int	height = canvas.getHeight();

        int	minSize = width < height? width:height;
        // Stroke and terminal thickness scale with the smaller side. The division happens before
        // the multiply, so a 20px side gives a stroke of 2 and a terminal of 8.
        int strokeWidth = minSize / 8;
        int cornerSize = minSize / 8 * 4;

        TypedArray typedArray = getContext().obtainStyledAttributes(R.styleable.palette);
        // A value of -1 means no colour was set, so the theme's palette attribute is used. Opaque
        // white has the int value -1, so it also falls back to the theme.
        int color = paletteColor == -1 ? typedArray.getColor(R.styleable.palette_color_battery, 0xffff8080) : paletteColor;
        int fontColor  = this.fontColor == -1 ? typedArray.getColor(R.styleable.palette_color_swatch, 0xffff8080) : this.fontColor;
        typedArray.recycle();

        int	left	= strokeWidth / 2;
        int	top		= strokeWidth / 2;
        // width / 8 is kept free on the right for the terminal drawn below.
        int	right	= width - strokeWidth / 2 - width / 8;
        int	bottom	= height - strokeWidth / 2;
        int cornerY = height / 2;
        paint.setColor(color);

        // 画边框
        paint.setStrokeWidth(strokeWidth);
        // Each edge is stretched by half a stroke so that the four lines overlap fully at the
        // corners.
        canvas.drawLine(left - strokeWidth/2, top, right + strokeWidth/2, top, paint);
        canvas.drawLine(left - strokeWidth/2, bottom, right + strokeWidth/2, bottom, paint);
        canvas.drawLine(left, top - strokeWidth/2, left, bottom + strokeWidth/2, paint);
        canvas.drawLine(right, top - strokeWidth / 2, right, bottom + strokeWidth / 2, paint);

        // 画电池头部
        paint.setStrokeWidth(cornerSize);
        canvas.drawLine(right, cornerY, right + width / 8, cornerY, paint);

        int powerRight;
        int powerLeft;
        int powerTop;
        int powerBottom;
        paint.setStrokeWidth(1);
        if( !needShowPercent ) {
            // The fill is inset from the outline by stroke + 2 for thin strokes and by 1.5 strokes
            // otherwise. The same inset is used on the top, left and bottom.
            if (strokeWidth / 2 <= 2) {
                powerTop = powerLeft = strokeWidth + 2;
            } else {
                powerTop = powerLeft = strokeWidth / 2 + strokeWidth;
            }
            // Fill width scales batteryPercent over the inner span. On a 40x20 canvas, stroke 2,
            // right 34 and inset 4 give a span of 34 + 1 - 8 = 27, so 5000 ends the fill at 4 + 13
            // = 17.
            powerRight = powerLeft + (right + strokeWidth / 2 - powerLeft - powerLeft) * batteryPercent / 10000;
            powerBottom = height - powerLeft;
        }else{
            powerLeft = powerTop = 0;
            powerRight = right + strokeWidth/2 - powerLeft - powerTop + powerLeft;
            powerBottom = height - powerTop;
        }
        // 画电量
        canvas.drawRect(powerLeft, powerTop, powerRight, powerBottom, paint);

        if( needShowPercent ) {
            paint.setColor(fontColor);
            paint.setAntiAlias(true);
            int textSize = height - strokeWidth * 2;
            float wordStartX;
            float wordStartY;
            paint.setTextSize(textSize);

            // Dividing by 100 gives a whole percent, clamped to at least 1 so a nearly empty
            // battery never reads 0.
            String text = String.format("%d",  Math.max(1, batteryPercent / 100));
            // The text is centred across the width minus half the terminal thickness. Vertically,
            // leading - ascent moves from the top of the centred text box to the baseline that
            // drawText expects.
            wordStartX = (width - cornerSize / 2 - measureTextWidth(paint,text)) / 2.0f;
            wordStartY = (height - getTextHeight(paint)) / 2.0f + getTextBaseline(paint);
            canvas.drawText(text, wordStartX, wordStartY, paint);
        }
    }

    public static float measureTextWidth(Paint paint, String string) {
        return paint.measureText(string);
    }

    public static float getTextHeight(Paint paint){
        Paint.FontMetrics fm= paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    public static float getTextBaseline(Paint paint){
        Paint.FontMetrics fm= paint.getFontMetrics();
        return fm.leading - fm.ascent;
    }
    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        // The battery-change broadcast is sticky, so registering here delivers the current level
        // at once.
        getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Any exception from unregistering, such as one for a receiver that was never registered,
        // is swallowed so that detaching cannot throw.
        try{
            getContext().unregisterReceiver(batteryReceiver);
        }catch(Exception e){

        }
    }
    private void initReceiver()
    {
        this.batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int status = intent.getIntExtra("status",-1);
                // Only a valid pair updates the value, so missing extras keep the last level. For
                // example, level 57 with scale 100 gives 5700.
                if ((level >= 0) && (scale > 0)) {
                    batteryPercent = ((level * 10000) / scale);
                    postInvalidate();
                }
                switch(status){
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        break;
                }
            }
        };
    }

    private Paint paint = new Paint();
    private BroadcastReceiver batteryReceiver;
    private int batteryPercent = 10000;
    private boolean needShowPercent = false;
    private int paletteColor = -1;
    private int fontColor = -1;

    public void setBatteryPercent(int batteryPercent)
    {
        this.batteryPercent = batteryPercent;
    }

    public void setNeedShowPercent(boolean needShow){
        this.needShowPercent = needShow;
    }

    public void setMainColor(int color){
        this.paletteColor = color;
    }

    public void setFontColor(int color)
    {
        this.fontColor = color;
    }
}
