/*
 * Shows a fixed data-update screen, without a back button or the request-fail tips, and waits for
 * AppMain to report ready. When it does, the screen shows a completion toast, clears AppMain's
 * data-updating flag, returns result 102 and closes. The caption text is set and initCaption runs
 * before the ready listener is registered.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppUtils;
import com.lorsalix.myreader.R;

public class ActDataUpdate extends ActivityEx
{

    public ActDataUpdate()
    {
        super(ActDataUpdate.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_data_update);
        // This screen shows no back button.
        findViewById(R.id.btnBack).setVisibility(View.GONE);
        TextView labelCaption = findViewById(R.id.labelCaption);
        if(labelCaption != null)
        {
            labelCaption.setText(getResources().getString(R.string.act_db_update));
        }
        // The tips view is looked up inside the loading view, so the layout must nest
        // layout_request_fail_tips under loading or this line throws a NullPointerException.
        findViewById(R.id.loading).findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);
        super.initCaption((LinearLayout)findViewById(R.id.caption));
        AppMain.getInstance().addOnReadyListener(new AppMain.OnReadyListener() {

            @Override
            public void onReady()
            {
                // The toast, the flag change and finish go through runOnUi, so they run as a UI
                // task whatever thread calls onReady.
                runOnUi(new AppUtils.UiTask() {
                    @Override
                    public void execute()
                    {
                        AppUtils.showToast(R.string.toast_db_update_complete);
                        AppMain.getInstance().setDataUpdating(false);
                        // Result code 102 goes back to the calling screen with an Intent that
                        // carries no extras.
                        ActDataUpdate.this.setResult(102, new Intent());
                        ActDataUpdate.this.finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
