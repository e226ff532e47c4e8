// Stand-in for the cocos2d-x engine's Java-to-JavaScript bridge, which is not to be had here:
// it logs each script where the engine would run it.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static int evalString(String value) {
        Log.d("Cocos2dxJavascriptJavaBridge", value);
        return 0;
    }
}
