package com.selmera.jushaadsdk.sdk;

import android.os.Bundle;
import android.view.KeyEvent;

/**
 * What AdActivity forwards to the library: its lifecycle and keys.
 */
public interface IActivityImp {
    void onBackPressed();

    void onCreate(Bundle savedInstanceState);

    void onDestroy();

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onPause();

    void onRestart();

    void onResume();

    void onStart();

    void onStop();
}
