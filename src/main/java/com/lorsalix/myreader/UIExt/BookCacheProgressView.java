/*
 * Overlays a cover with the caching progress of one book, identified by name and author. While
 * attached, it listens to AppMain cache events and redraws on start, progress and stop for that
 * book only. Each draw looks up the book's BookCacheInfo. When one exists, it darkens the whole
 * view with a rounded rectangle and draws a ring holding a pie slice whose angle is the cached
 * share of the total.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorsalix.myreader.AppMain;

public class BookCacheProgressView extends View{

    public BookCacheProgressView(Context context) {
        super(context);
    }

    public BookCacheProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookCacheProgressView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
    }
    private RectF bgRect = null;
    private RectF arcRect = new RectF();
    private Paint paint = new Paint();
    private String bookName = "";
    private String bookAuthor = "";
    @Override
    protected void onDraw(Canvas canvas) {
        // An empty name or a missing cache entry draws nothing, which leaves the cover underneath
        // unchanged.
        if (bookName.isEmpty() )
            return;
        paint.setAntiAlias(true);

        AppMain.BookCacheInfo info = AppMain.getInstance().getCacheInfo(bookName, bookAuthor);
        if (info == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        int margin = 3;
        int	x = (width / 2);
        int	y = (height / 2);
        // The radius is 70% of half the smaller side, and the pie is 80% of that. A 100px side
        // gives 35 and 28, with a ring stroke of (35 - 28) / 2 = 3.
        int	radius = Math.min(width, height) / 2 * (10 - margin) / 10;
        int	innerRadius = radius * 8 / 10;
        // The sweep starts at -90, the top, and runs clockwise, so 30 cached out of 120 gives 90
        // degrees.
        float arcAngle = (float)info.cachedCount.get() / info.totalCount * 360;
        paint.setColor(0x80000000);
        paint.setStyle(Paint.Style.FILL);

        if( bgRect == null )
            bgRect = new RectF();
        // Set at each draw, so that the overlay follows a change of size.
        bgRect.set(0, 0, width, height);
        // Uses the cover's corner radius so the overlay matches BookCoverImageView's rounded
        // corners.
        canvas.drawRoundRect(bgRect, BookCoverImageView.cornerRadius, BookCoverImageView.cornerRadius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((radius - innerRadius)/2);
        paint.setColor(0xa0ffffff);
        canvas.drawCircle(x, y, radius, paint);

        paint.setColor(0xa0ffffff);
        paint.setStyle(Paint.Style.FILL);
        arcRect.left = x - innerRadius;
        arcRect.top = y - innerRadius;
        arcRect.right = x + innerRadius;
        arcRect.bottom = y + innerRadius;
        canvas.drawArc(arcRect, -90, arcAngle, true, paint);

    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with removal in onDetachedFromWindow, so AppMain stops calling a
        // detached view.
        AppMain.getInstance().addCacheListener(cacheListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        AppMain.getInstance().removeCacheListener(cacheListener);
        super.onDetachedFromWindow();
    }

    /**
     * Each callback ignores events for other books. It uses postInvalidate, which may be called
     * from a thread other than the UI thread.
     */
    private AppMain.CacheListener cacheListener = new AppMain.CacheListener() {
        @Override
        public void onCacheStart(AppMain.BookCacheInfo info) {
            if (!info.bookName.equals(bookName) || !info.bookAuthor.equals(bookAuthor))
                return;
            postInvalidate();
        }

        @Override
        public void onCacheProgress(AppMain.BookCacheInfo info) {
            if (!info.bookName.equals(bookName) || !info.bookAuthor.equals(bookAuthor))
                return;
            postInvalidate();
        }

        @Override
        public void onCacheStop(AppMain.BookCacheInfo info) {
            if (!info.bookName.equals(bookName) || !info.bookAuthor.equals(bookAuthor))
                return;
            postInvalidate();
        }
    };

}
