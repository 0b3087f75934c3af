package com.velronor.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of an LVViewGroup: it takes LVView wrappers and holds their views.
 */
public class CusViewGroup extends FrameLayout {
    public CusViewGroup(Context context) {
        super(context);
    }

    public void addView(LVView view) {
        if (view.getView() != null)
            addView(view.getView());
    }

    public void removeView(LVView view) {
        if (view.getView() != null)
            removeView(view.getView());
    }
}
