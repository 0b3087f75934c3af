/*
 * Shows a book cover bitmap with rounded corners. setImageBitmap keeps the bitmap here instead of
 * passing it to ImageView. onDraw paints an anti-aliased rounded-rectangle mask into an offscreen
 * bitmap, then draws the scaled cover over it with SRC_IN so only the masked area keeps pixels,
 * and copies the result to the canvas.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorsalix.myreader.Act.ActivityEx;

public class BookCoverImageView extends ImageView {
    public BookCoverImageView(Context context) {
        super(context);
    }

    public BookCoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookCoverImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    /**
     * Public and static so that BookCacheProgressView draws its overlay with the same corners.
     */
    public static float cornerRadius = ActivityEx.dpToPx(4.0f);
    private Paint paint = new Paint();
    private Bitmap sourceBitmap = null;
    private Bitmap scaledBitmap = null;
    private RectF bitmapRect = null;

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A different bitmap by hashCode, or null on either side, drops the cached scaled copy and
        // its rect so the next draw rebuilds them.
        if (sourceBitmap == null || bm == null || sourceBitmap.hashCode() != bm.hashCode()) {
            sourceBitmap = bm;
            scaledBitmap = null;
            bitmapRect = null;
            postInvalidate();
        }
    }

    public Bitmap getImageBitmap(){
        return sourceBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {

            if( sourceBitmap != null ){
                // reset clears the SRC_IN mode left over from the previous draw. Without it, the
                // mask itself would be drawn with SRC_IN onto an empty bitmap and come out blank.
                paint.reset();
                paint.setAntiAlias(true);

                int width = canvas.getWidth();
                int height = canvas.getHeight();

                Bitmap tmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas maskCanvas = new Canvas(tmp);
                if( bitmapRect == null )
                    bitmapRect = new RectF(0,0,width,height);
                maskCanvas.drawRoundRect(bitmapRect, cornerRadius, cornerRadius, paint);

                paint.setXfermode(xfermode);

                // The cover is stretched to the canvas size without keeping its aspect ratio, and
                // the copy is reused until a new bitmap arrives.
                if( scaledBitmap == null )
                    scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, false);

                maskCanvas.drawBitmap(scaledBitmap, 0.0f, 0.0f, paint);

                canvas.drawBitmap(tmp, 0.0f, 0.0f, null);
            }

    }

}
