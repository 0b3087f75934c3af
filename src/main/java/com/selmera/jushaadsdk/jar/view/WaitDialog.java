package com.selmera.jushaadsdk.jar.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class WaitDialog extends Dialog {

    public WaitDialog(Context context) {
        super(context);
        this.context = context;
        setupWindow();
    }

    private void setupWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The dialog window fills the screen.
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        container.setBackgroundColor(Color.TRANSPARENT);
        // The title bar is removed. That has to be requested before setContentView, which comes
        // next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(container);
        setCanceledOnTouchOutside(false);
    }

    public void addMyView(final View view) {
        container.addView(view);
        // Each call replaces the dismiss listener; on dismiss every added view is removed, so each
        // can be added again.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                container.removeAllViews();
            }
        });
    }

    Context context;
    LinearLayout container;
}
