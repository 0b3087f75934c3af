/*
 * Collects feedback text and passes it to ShareHelper.shareTo with a subject made from the
 * feedback title, the launcher name and the version code, then closes the screen.
 */
package com.lorsalix.myreader.Act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.support.ShareHelper;

/**
 * Feedback: the text written is sent through Android's share sheet.
 */
public class ActFeedback extends ActivityEx
{
    public ActFeedback()
    {
        super(ActFeedback.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feedback);
        ((TextView) findViewById(R.id.labelCaption)).setText(R.string.menu_feedback);
        initCaption((LinearLayout) findViewById(R.id.caption));

        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String text = ((EditText) findViewById(R.id.etInput)).getText().toString().trim();
                // Blank text is ignored and the screen stays open.
                if( TextUtils.isEmpty(text) )
                    return;
                // For example, the subject reads as the feedback title, a space, the app name, a
                // space and the version code.
                String subject = getString(R.string.menu_feedback) + " " + AppUtils.getLauncherName(ActFeedback.this) + " " + AppUtils.versionCode;
                ShareHelper.shareTo(ActFeedback.this, "", "", null, text, subject);
                // The screen closes right after the share starts, whether or not the share is
                // completed.
                finish();
            }
        });
    }
}
