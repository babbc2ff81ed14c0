/*
 * Starts the game's Android helpers once the engine activity exists: device services, audio,
 * location, photo taking and Play billing, with billing then listening for store events. It routes
 * every activity result to the photo and billing helpers, and tears billing down before the
 * activity is destroyed.
 */
package com.lanrazo.casino;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.init(this);
        AudioUtility.init(this);
        LocationUtility.init(this);
        TakePhoto.init(this);
        GooglePlayIAB.init(this);
        GooglePlayIAB.startListen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TakePhoto.handleActivityResult(requestCode, resultCode, data);
        GooglePlayIAB.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        GooglePlayIAB.destroy();
        super.onDestroy();
    }
}
