package com.velronor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view an ad is shown in. It holds the object handed to it (the show listener) strongly for
 * as long as the ad is up, since the SDK keeps only weak references of its own.
 */
public class AdView extends FrameLayout {
    private Object referenced;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void referenceObject(Object obj) {
        referenced = obj;
    }

    public void cleanReferenceObject() {
        referenced = null;
    }
}
