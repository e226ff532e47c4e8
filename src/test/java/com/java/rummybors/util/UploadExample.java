package com.java.rummybors.util;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// Does the engine's part: starts the game's activity and calls the upload as the bridge does.
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    @Test
    public void upload() throws Exception {
        ShadowLog.stream = System.out;
        upload(System.getProperty("photo"), System.getProperty("playerid"));
    }

    // Uploads as the bridge does, then runs the main looper, the UI and GL threads here, until the
    // dialog is gone and the GL-thread step after it has run; gives up after ten seconds.
    static void upload(String photo, String playerid) throws InterruptedException {
        AppActivity.playerid = playerid;
        Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.instance.mCameraImagePath = photo;
        UploaderImageRxJava.run(photo);
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
