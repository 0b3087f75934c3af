/*
 * Builds a statistics screen: one list row with the process run time from ApiHelper.getRunTime,
 * then one row for each event EventTracker has counted, shown on the shared list layout with the
 * themed caption bar.
 */
package com.lorsalix.myreader.Act;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.support.EventTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Developer statistics: how long the app has run, and each event that EventTracker counted.
 */
public class ActStatistics extends ActivityEx
{
    public ActStatistics()
    {
        // The class name is passed on so that ActivityEx logs this screen's show event as
        // "UI.Show." plus the name.
        super(ActStatistics.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_list);
        ((TextView) findViewById(R.id.labelCaption)).setText(R.string.setting_item_statistics);
        // This must come after setContentView, because the caption bar and its back button are
        // looked up in the layout it inflates.
        initCaption((LinearLayout) findViewById(R.id.caption));

        List<String> rows = new ArrayList<>();
        rows.add(getString(R.string.label_run_time, ApiHelper.getRunTime()));
        // Each event maps to a long array: index 0 is printed as the count and index 1 with "ms".
        // For example, {3, 120} under "UI.Show.X" gives "UI.Show.X  ×3  120ms".
        for( Map.Entry<String, long[]> e : EventTracker.getInstance().getEvents().entrySet() )
            rows.add(String.format(Locale.ENGLISH, "%s  ×%d  %dms", e.getKey(), e.getValue()[0], e.getValue()[1]));
        ((ListView) findViewById(R.id.lvItems)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
