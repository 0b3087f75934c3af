package com.velronor.act;

import android.app.Activity;
import android.os.Bundle;

import com.velronor.widget.LVWebView;

/**
 * The in-app page of an ad: shows the "url" extra; back goes back in the page first.
 */
public class AdViewAct extends Activity {
    private LVWebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new LVWebView(this);
        setContentView(web.getView());
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack())
            web.goBack();
        else
            super.onBackPressed();
    }
}
