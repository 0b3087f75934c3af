/*
 * Shows the about screen: the caption carries the about title, and two labels give the launcher
 * name and the version text, both from AppUtils.
 */
package com.lorsalix.myreader.Act;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;

/**
 * About: the app's name and version.
 */
public class ActAbout extends ActivityEx
{
    public ActAbout()
    {
        // Passes the class name to the ActivityEx constructor, as each screen shown here does.
        super(ActAbout.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the findViewById calls below look up views in it.
        setContentView(R.layout.act_about);
        ((TextView) findViewById(R.id.labelCaption)).setText(R.string.menu_about);
        initCaption((LinearLayout) findViewById(R.id.caption));
        ((TextView) findViewById(R.id.tvAppName)).setText(AppUtils.getLauncherName(this));
        ((TextView) findViewById(R.id.tvVersion)).setText(getString(R.string.label_version, AppUtils.versionCode));
    }
}
