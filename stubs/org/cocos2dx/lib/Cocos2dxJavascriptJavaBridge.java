package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the game engine's script bridge, which can't be had here: it logs the script it is
 * given, so a run or a test sees what reached the scripts.
 */
public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String script) {
        Log.i("Cocos2dxJavascriptJavaBridge", script);
    }
}
