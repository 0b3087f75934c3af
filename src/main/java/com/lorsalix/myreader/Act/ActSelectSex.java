/*
 * Records the user's chosen gender in AppSettings, 1 for male and 2 for female, then closes with
 * RESULT_OK.
 */
package com.lorsalix.myreader.Act;

import android.os.Bundle;
import android.view.View;

import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.support.AppSettings;

/**
 * Asks the reader's gender once (1 male, 2 female) and does not ask again.
 */
public class ActSelectSex extends ActivityEx
{
    public ActSelectSex()
    {
        super(ActSelectSex.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_sex);
        findViewById(R.id.btnMale).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                select(1);
            }
        });
        findViewById(R.id.btnFemale).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                select(2);
            }
        });
    }

    private void select(int sex)
    {
        AppSettings settings = AppSettings.getInstance();
        // Both keys take AppUtils.userKey as a suffix, so each user key keeps its own answer and
        // its own flag.
        settings.setInt("UI.Sex" + AppUtils.userKey, sex);
        // Marks the question as answered for this user key.
        settings.setBoolean("UI.ShowSelectSexAct" + AppUtils.userKey, true);
        setResult(RESULT_OK);
        finish();
    }
}
