package com.sdkbox.plugin;

import android.app.Activity;

/**
 * Stand-in for the game engine's activity, which can't be had here: a plain Activity whose
 * runOnGLThread runs the task on the app's main thread in place of the engine's GL thread.
 */
public class SDKBoxActivity extends Activity {

    public void runOnGLThread(Runnable task) {
        runOnUiThread(task);
    }
}
