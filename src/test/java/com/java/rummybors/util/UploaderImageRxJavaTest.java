/*
 * Checks the photo upload end to end under Robolectric against a local UploadServer. The helper
 * upload gives each call a fresh temporary folder and server, aims Constants.stsserver at it and
 * uploads as player p7. Tests then read the stored file, the last progress dialog and the first
 * log line under the Upload or bridge tag.
 */
package com.java.rummybors.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.cocos2dx.javascript.Constants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploaderImageRxJavaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Uploads path to a stand-in server that wants token; returns the server's folder.
    private File upload(String token, String path) throws Exception {
        File folder = tmp.newFolder();
        // Port 0 lets the system choose a free port, which the next line reads back.
        HttpServer server = UploadServer.start(0, folder, token);
        Constants.stsserver = "http://localhost:" + server.getAddress().getPort() + "/upload";
        UploadExample.upload(path, "p7");
        server.stop(0);
        // Checked on every call, so the dialog must also close when the upload fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return folder;
    }

    private static String log(String tag) {
        // Gives the first message logged under tag, or null if there is none, so a null bridge log
        // means no script reached JavaScript.
        return ShadowLog.getLogsForTag(tag).isEmpty() ? null : ShadowLog.getLogsForTag(tag).get(0).msg;
    }

    @Test
    public void uploadsPhotoInPassesAndHandsMessageUrlToJavascript() throws Exception {
        byte[] photo = new byte[600 * 1024];
        new Random(1).nextBytes(photo);
        // The apostrophe makes the expected script escape it as \' inside its quoted argument.
        File file = new File(tmp.newFolder("camera"), "it's.jpg");
        Files.write(file.toPath(), photo);
        // The server stores the file as playerid_name.
        File stored = new File(upload(Constants.imglosef, file.getPath()), "p7_it's.jpg");
        assertArrayEquals(photo, Files.readAllBytes(stored.toPath()));
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertEquals("JavascriptWindow.onUpdatePhotoCallBcak('" + stored.toURI().toString().replace("'", "\\'") + "')",
                log("Cocos2dxJavascriptJavaBridge"));
    }

    @Test
    public void failedUploadsLogErrorWithoutCallback() throws Exception {
        File file = tmp.newFile("photo.jpg");
        upload("another token", file.getPath());
        assertEquals("Error: Upload failed", log("Upload"));
        assertEquals(null, log("Cocos2dxJavascriptJavaBridge"));

        ShadowLog.clear();
        upload(Constants.imglosef, tmp.getRoot() + "/missing.jpg");
        assertTrue(log("Upload").contains("missing.jpg"));
        assertEquals(null, log("Cocos2dxJavascriptJavaBridge"));

        upload(Constants.imglosef, file.getPath());
        ShadowLog.clear();
        // A string with no scheme makes java.net.URL fail with "no protocol". The helper upload is
        // bypassed here because it would replace this value.
        Constants.stsserver = "no server";
        UploadExample.upload(file.getPath(), "p7");
        assertEquals("Error: no protocol: no server", log("Upload"));
        assertEquals(null, log("Cocos2dxJavascriptJavaBridge"));
    }
}
