package com.minovik.jw3;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher's activity. PlaybackService's notification opens it, and swiping the task away
 * finishes the live one through getInstance().
 */
public class MainActivity extends Activity {
    private static MainActivity instance;

    public static MainActivity getInstance() { return instance; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
