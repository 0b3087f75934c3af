/*
 * Takes a search text and opens ActBookSearchResult with it under the SearchText extra. The OK
 * button and the keyboard's editor action both go through search, which receives the trimmed text
 * and ignores it when blank.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.R;

/**
 * The query box: a search opens ActBookSearchResult with the text as "SearchText".
 */
public class ActBookSearch extends ActivityEx
{
    public ActBookSearch()
    {
        super(ActBookSearch.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_search);
        ((TextView) findViewById(R.id.labelCaption)).setText(R.string.act_book_search_name);
        initCaption((LinearLayout) findViewById(R.id.caption));

        final EditText input = (EditText) findViewById(R.id.etInput);
        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                search(input.getText().toString().trim());
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                search(input.getText().toString().trim());
                // Returning true marks every editor action as handled, including those that did
                // not search because the text was blank.
                return true;
            }
        });
    }

    private void search(String text)
    {
        // An empty or whitespace-only entry opens nothing, and the screen stays as it is.
        if( TextUtils.isEmpty(text) )
            return;
        Intent intent = new Intent(this, ActBookSearchResult.class);
        intent.putExtra("SearchText", text);
        startActivity(intent);
    }
}
