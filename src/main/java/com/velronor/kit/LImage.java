package com.velronor.kit;

import android.graphics.Bitmap;

/**
 * An image the native side made, for backgrounds and notifications.
 */
public class LImage {
    private final Bitmap bitmap;

    public LImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
