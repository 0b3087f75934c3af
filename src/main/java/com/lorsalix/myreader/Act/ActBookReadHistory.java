/*
 * Lists the user's read history from AccountManager, newest first, as two-line rows: book with
 * author, then last chapter with its formatted time. The sorted entries list is final, so the
 * click handler can map a row position back to its entry and reopen the book through
 * ApiHelper.openBook. The rows are built once in onCreate and are not rebuilt while the screen
 * stays open.
 */
package com.lorsalix.myreader.Act;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.Driver.AccountManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The books read, the latest first, each with its last chapter and time; a tap reopens the book.
 */
public class ActBookReadHistory extends ActivityEx
{
    public ActBookReadHistory()
    {
        super(ActBookReadHistory.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_list);
        ((TextView) findViewById(R.id.labelCaption)).setText(R.string.setting_next_my_read_history);
        initCaption((LinearLayout) findViewById(R.id.caption));

        // A new list over the history map's values, so sorting reorders only this list.
        final List<AccountManager.HistoryEntry> entries = new ArrayList<>(AccountManager.getInstance().getReadHistory().getEntries().values());
        Collections.sort(entries, new Comparator<AccountManager.HistoryEntry>()
        {
            @Override
            public int compare(AccountManager.HistoryEntry a, AccountManager.HistoryEntry b)
            {
                // Comparing b before a gives descending time, so times 300, 100 and 200 sort as
                // 300, 200, 100. Long.compare avoids the overflow that subtracting longs can
                // cause.
                return Long.compare(b.lastReadTime, a.lastReadTime);
            }
        });
        List<Map<String, String>> rows = new ArrayList<>();
        for( AccountManager.HistoryEntry e : entries )
        {
            // The keys title and detail must match the from array given to SimpleAdapter below.
            Map<String, String> row = new HashMap<>();
            row.put("title", e.bookName + "  " + e.bookAuthor);
            row.put("detail", e.chapterName + "  " + ApiHelper.formatTime(e.lastReadTime));
            rows.add(row);
        }
        TextView empty = (TextView) findViewById(R.id.tvEmpty);
        empty.setText(R.string.label_no_read_yet);
        // The empty label shows only when there is no history at all.
        empty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);

        ListView list = (ListView) findViewById(R.id.lvItems);
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // rows and entries share the same order, so the position indexes entries directly.
                ApiHelper.openBook(ActBookReadHistory.this, entries.get(position).bookName, entries.get(position).bookAuthor);
            }
        });
    }
}
