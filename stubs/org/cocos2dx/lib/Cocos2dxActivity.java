// Stand-in for the cocos2d-x engine's Cocos2dxActivity: loads the game's native library and runs
// what is posted to the GL thread at once, as there is no GL thread here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {
    /**
     * The real onCreate also builds the GL surface view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("cocos2dcpp");
    }

    @Override
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
