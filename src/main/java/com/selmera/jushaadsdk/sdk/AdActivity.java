/*
 * Activity shell whose lifecycle and key events are forwarded to the IActivityImp obtained from
 * SDKMananger. The lifecycle overrides call super first and then the delegate. Each skips the
 * delegate when none exists.
 */
package com.selmera.jushaadsdk.sdk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

public class AdActivity extends FragmentActivity {
    /**
     * Fetched once per instance at construction, so it is null if SDKMananger.init has not run
     * yet, and a later init never reaches an activity already created.
     */
    IActivityImp activityImp = SDKMananger.getInstance().getActivity();

    @Override
    public void onBackPressed() {
        // super.onBackPressed may finish the activity before the delegate sees the event.
        super.onBackPressed();
        if (activityImp != null) {
            activityImp.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityImp != null) {
            activityImp.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activityImp != null) {
            activityImp.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (activityImp != null) {
            // The delegate's return value is ignored; the result always comes from the framework's
            // default handling.
            activityImp.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (activityImp != null) {
            activityImp.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (activityImp != null) {
            activityImp.onRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (activityImp != null) {
            activityImp.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (activityImp != null) {
            activityImp.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (activityImp != null) {
            activityImp.onStop();
        }
    }
}
