/*
 * Lists the books of the genre named by the TagName extra, fetched from the book server through
 * the app's Downloader. loadBooks enqueues the request, and the listener parses the reply into
 * name and author pairs. It then passes the list to runOnUi, which refills the books list and the
 * adapter rows together so that their positions line up. The empty label also acts as status: it
 * tells an empty genre from a failed request, and it is tappable to call loadBooks again only
 * after a failure.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.ApiHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.cache.CacheBase;
import com.lorsalix.myreader.cache.Downloader;

import java.util.ArrayList;
import java.util.List;

/**
 * The books of one genre (extra "TagName") from the book server; a tap opens the book's info.
 */
public class ActBookLib extends ActivityEx
{
    /**
     * Runs parallel to the adapter rows: entry i holds {name, author} for row i, and the click
     * handler reads it by position.
     */
    private final List<String[]> books = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public ActBookLib()
    {
        super(ActBookLib.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_list);
        String tagName = getIntent().getStringExtra("TagName");
        ((TextView) findViewById(R.id.labelCaption)).setText(tagName);
        initCaption((LinearLayout) findViewById(R.id.caption));

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.lvItems);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(ActBookLib.this, ActBookInfo.class);
                // Works because books and adapter are filled in the same UI task, so one position
                // indexes both.
                intent.putExtra("BookName", books.get(position)[0]);
                intent.putExtra("BookAuthor", books.get(position)[1]);
                startActivity(intent);
            }
        });

        findViewById(R.id.tvEmpty).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadBooks();
            }
        });
        loadBooks();
    }

    /** Lists the genre's books; the failure text is tapped to try again. */
    private void loadBooks()
    {
        final TextView empty = (TextView) findViewById(R.id.tvEmpty);
        // The label is not clickable while a request is in flight, so repeated taps cannot enqueue
        // duplicates; the response sets clickability again.
        empty.setClickable(false);
        // The genre tag fills the %s placeholder of the query path.
        CacheBase.ChapterListResult req = ApiHelper.buildRequest("negnovellist?tag=%s&fmt=ztext", null, getIntent().getStringExtra("TagName"));
        AppMain.getInstance().getDownloader().enqueue(req, new CacheBase.NetResponseListener()
        {
            @Override
            public boolean onResponse(CacheBase.ChapterListResult[] requests, int index, Downloader.FetchError error, int httpCode, byte[] data, boolean fromCache)
            {
                final List<String[]> found = new ArrayList<>();
                boolean ok = error == Downloader.FetchError.SUCCESS;
                if( ok )
                {
                    try
                    {
                        AppUtils.BinaryReader reader = new AppUtils.BinaryReader(ApiHelper.unpack(data));
                        // The reply is a count written as a string, then that many name and author
                        // string pairs. A non-numeric count or data that ends too soon throws, and
                        // that counts as failure.
                        int count = Integer.parseInt(reader.readString());
                        for( int i = 0; i < count; i++ )
                            found.add(new String[]{reader.readString(), reader.readString()});
                    }
                    catch( Exception e )
                    {
                        // Books parsed before the error stay in found and are still shown, but the
                        // status text then reads as a failure.
                        ok = false;
                    }
                }
                // A final copy is needed so the anonymous UI task can read it.
                final boolean loaded = ok;
                runOnUi(new AppUtils.UiTask()
                {
                    @Override
                    public void execute()
                    {
                        books.clear();
                        books.addAll(found);
                        adapter.clear();
                        for( String[] book : found )
                            adapter.add(book[0] + "  " + book[1]);
                        // For example, success with zero books shows the empty-genre text, while a
                        // failure with no rows shows the retry text and makes the label tappable.
                        empty.setText(loaded ? R.string.label_book_lib_empty : R.string.label_request_fail_retry);
                        empty.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
                        empty.setClickable(!loaded);
                    }
                });
                return false;
            }
        }, false, false, false, 0, Downloader.Priority.HIGH);
    }
}
