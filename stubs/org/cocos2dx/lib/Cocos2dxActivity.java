// Stand-in for the cocos2d-x engine's activity, which is not to be had here: only what this
// project calls. The UI thread plays the engine's GL thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
