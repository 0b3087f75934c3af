package com.velronor.drawable;

import android.graphics.drawable.GradientDrawable;

/**
 * A rectangle background with a fill, a border and corner radii, which keeps its values to be
 * read back.
 */
public class RoundRectDrawable extends GradientDrawable {
    private int fillColor;
    private int borderColor;
    private int borderWidth;

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int argb) {
        fillColor = argb;
        setColor(argb);
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int argb) {
        borderColor = argb;
        setStroke(borderWidth, argb);
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        setStroke(width, borderColor);
    }
}
