package com.velronor.widget;

import android.app.Dialog;
import android.content.Context;

import com.velronor.async.ViewCleaner;

import java.lang.ref.WeakReference;

/**
 * A dialog of an ad template, held weakly; the native side hears when it is gone.
 */
public class LVDialog {
    private final WeakReference<Dialog> dialog;

    public LVDialog(Context context) {
        dialog = new WeakReference<>(new Dialog(context));
        ViewCleaner.getInstance().register(this);
    }

    public Object getDialog() {
        return dialog.get();
    }

    public native void l_onDestroyback(LVDialog dialog);
}
