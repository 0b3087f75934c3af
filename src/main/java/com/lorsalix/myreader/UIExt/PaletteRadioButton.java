/*
 * Draws a palette swatch in place of the radio button's normal look: a filled circle in
 * paletteColor and a ring in the theme's ring colour. onDraw does not call the parent, so no
 * standard button or text is painted.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.lorsalix.myreader.R;

public class PaletteRadioButton extends RadioButton {

    public PaletteRadioButton(Context context) {
        super(context);
    }

    public PaletteRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaletteRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Paint paint = new Paint();
    /**
     * The swatch colour until setPaletteColor is called. The setter does not invalidate, so a
     * change appears on the next draw.
     */
    private int paletteColor = 0xffff8080;

    public void setPaletteColor(int color) {
        this.paletteColor = color;
    }

    public int getPaletteColor() {
        return paletteColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        int x = width / 2;
        int y = height / 2;
        // The fill uses 80% and the ring 90% of half the smaller side, so a 48x40 view gives
        // radius 20, a fill of 16 and a ring of 18.
        int radius = Math.min(width, height) / 2;

        // drawCircle
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(paletteColor);
        canvas.drawCircle(x, y, radius* 0.8f, paint);

        TypedArray typedArray = getContext().obtainStyledAttributes(R.styleable.palette);
        int color = typedArray.getColor(R.styleable.palette_color_ring, 0xffff8080);
        typedArray.recycle();

        int borderWidth = getResources().getDimensionPixelSize(R.dimen.palette_border_size);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(borderWidth);
        canvas.drawCircle(x, y, radius* 0.9f, paint);
    }



}
