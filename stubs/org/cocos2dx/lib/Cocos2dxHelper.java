// Stand-in for the cocos2d-x engine's Cocos2dxHelper: only the listener that the helpers post
// their native callbacks through.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    /**
     * The real listener also declares showDialog.
     */
    public interface Cocos2dxHelperListener {
        void runOnGLThread(Runnable runnable);
    }
}
