package com.lorsalix.myreader.Act;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.support.AppSettings;
import com.lorsalix.myreader.support.EventTracker;

/**
 * Every screen's base: the stored theme, the caption bar, UI tasks from any thread, and telling
 * AppMain which screen is current.
 */
public class ActivityEx extends Activity {
    protected final String className;
    private int shownTheme;

    public ActivityEx(String className) {
        this.className = className;
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shownTheme = AppSettings.getInstance().getInt("UI.CurrentTheme", 0);
        setTheme(ApiHelper.themeRes(shownTheme));
        super.onCreate(savedInstanceState);
        EventTracker.getInstance().logEvent("UI.Show." + className);
    }

    /** A screen shown again after a theme change is made anew in the new theme. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (shownTheme != AppSettings.getInstance().getInt("UI.CurrentTheme", 0))
            recreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppMain.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (AppMain.getInstance().getCurrentActivity() == this)
            AppMain.getInstance().setCurrentActivity(null);
        super.onDestroy();
    }

    /** Colours the caption bar from the theme and makes its back button (btnBack) close the screen. */
    protected void initCaption(LinearLayout caption) {
        if (caption == null)
            return;
        TypedArray ta = obtainStyledAttributes(R.styleable.palette);
        caption.setBackgroundColor(ta.getColor(R.styleable.palette_color_accent, 0xFFFF8080));
        ta.recycle();
        View back = caption.findViewById(R.id.btnBack);
        if (back != null)
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
    }

    /** Runs the task on the UI thread: at once there, else posted. */
    public void runOnUi(AppUtils.UiTask task) {
        runOnUiThread(task);
    }
}
