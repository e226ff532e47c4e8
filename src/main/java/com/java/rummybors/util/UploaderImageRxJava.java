/*
 * Uploads one image file to a server as a multipart/form-data POST while a horizontal progress
 * dialog shows how far it has got. run() first creates the shared static dialog, and then
 * uploadImage() takes a reference to it and returns a Single that streams the file on an IO
 * thread. When the Single ends, doFinally dismisses the dialog. It then hands the response's
 * message_url header, escaped, to a JavaScript callback on the GL thread. The dialog must exist
 * before uploadImage() is called, because it is captured at call time.
 */
package com.java.rummybors.util;

import android.app.ProgressDialog;
import android.util.Log;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Constants;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class UploaderImageRxJava {

    /**
     * Each multipart part opens with "--" plus the boundary, and the body closes with "--" plus
     * the boundary plus "--", with CRLF line ends. The boundary must match the one declared in the
     * Content-Type header.
     */
    private static String twoHyphene = "--";
    private static String boundary = "*****";
    private static String lineEnd = "\r\n";
    /**
     * Set by showProgressDialog. A later run replaces it, but an upload already started keeps the
     * dialog it captured.
     */
    private static ProgressDialog pgDialog;

    /**
     * Nothing is sent until the Single is subscribed. It emits an empty string on HTTP 200 and an
     * error for any other code or exception.
     */
    public static Single<Object> uploadImage(File file) {
        // This upload's own dialog, and its connection once the server has answered.
        ProgressDialog dialog = pgDialog;
        HttpURLConnection[] answered = new HttpURLConnection[1];
        return Single.create(emitter -> {
            long totalSize = file.length();  // bytes总大小
            String targetPath = AppActivity.instance.mCameraImagePath;
            Log.e("targetPath 图片地址", targetPath);
            HttpURLConnection httpURLConnection = null;
            FileInputStream fis = null;

            try {
                URL url = new URL(Constants.stsserver);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestMethod("POST");
                // Chunk length 0 selects the default chunk size, so the body streams out without a
                // known length and is not buffered whole.
                httpURLConnection.setChunkedStreamingMode(0);
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                httpURLConnection.setRequestProperty("token", Constants.imglosef);
                httpURLConnection.setRequestProperty("playerid", AppActivity.playerid);

                fis = new FileInputStream(file);
                DataOutputStream ds = new DataOutputStream(httpURLConnection.getOutputStream());
                ds.writeBytes(twoHyphene + boundary + lineEnd);
                // The filename sent is the camera image path, not the name of the uploaded file.
                ds.writeBytes("Content-Disposition:form-data;name=\"uploadedfile\";filename=\"" + targetPath + "\"" + lineEnd);
                ds.writeBytes(lineEnd);

                // Reads at most 256 KiB per pass, sized by available(). A 600 KiB file goes out as
                // 256, 256 and 88 KiB. For an empty file the first read asks for 0 bytes and
                // returns 0, so the loop and its division by totalSize are skipped.
                int bufferSize = 256 * 1024;
                int bytesAvailable = Math.min(fis.available(), bufferSize);
                byte[] buffer = new byte[bytesAvailable];
                int bytesRead = fis.read(buffer, 0, bytesAvailable);
                long uploadedSize = 0;
                while (bytesRead > 0) {
                    ds.write(buffer, 0, bytesAvailable);
                    uploadedSize += bytesAvailable;
                    // uploadedSize is a long, so multiplying by 100 cannot overflow int range. For
                    // example, 512 KiB of 1024 KiB gives 50.
                    int progress = (int) ((uploadedSize * 100) / totalSize);
                    dialog.setProgress(progress);
                    bytesAvailable = Math.min(fis.available(), bufferSize);
                    bytesRead = fis.read(buffer, 0, bytesAvailable);
                }

                ds.writeBytes(lineEnd);
                // Closing delimiter, which ends the multipart body.
                ds.writeBytes(twoHyphene + boundary + twoHyphene + lineEnd);
                dialog.setProgress(100);
                fis.close();
                ds.flush();
                ds.close();

                // This call completes the request and blocks until the server answers.
                int serverResponseCode = httpURLConnection.getResponseCode();
                // Stored for any status code, so the header can still be read after a non-200
                // reply.
                answered[0] = httpURLConnection;
                if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                    emitter.onSuccess("");
                } else {
                    emitter.onError(new Exception("Upload failed"));
                }
            } catch (Exception e) {
                if (fis != null) fis.close();
                if (httpURLConnection != null) httpURLConnection.disconnect();
                emitter.onError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .doFinally(() -> {
                    try {
                        dialog.dismiss();
                        AppActivity.instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // The header is read from this upload's connection on the GL
                                // thread, and is passed to JavaScript only when the server sent it.
                                String message_url = answered[0] == null ? null : answered[0].getHeaderField("message_url");
                                if (message_url != null) {
                                    Cocos2dxJavascriptJavaBridge.evalString("JavascriptWindow.onUpdatePhotoCallBcak('" + escapeJsString(message_url) + "')");
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.e("targetPath", e.toString());
                    }
                });
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private static void showProgressDialog() {
        pgDialog = new ProgressDialog(AppActivity.instance);
        pgDialog.setMessage("UpLoading");
        pgDialog.setIndeterminate(false);
        pgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pgDialog.setProgress(0);
        pgDialog.show();
    }

    /**
     * The subscribe handlers only log the outcome. JavaScript is reached solely through the
     * doFinally callback in uploadImage.
     */
    public static void run(String filepath) {
        showProgressDialog();
        File file = new File(filepath);
        uploadImage(file).subscribe(
                result -> {
                    Log.d("Upload", "Success: " + result);
                },
                throwable -> {
                    Log.e("Upload", "Error: " + throwable.getMessage());
                }
        );
    }
}
