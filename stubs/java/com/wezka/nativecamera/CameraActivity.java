// Stand-in for the native camera Cordova plugin's activity (com.wezka.nativecamera): there is no
// camera here, so the activity "takes" a picture by writing a small solid-colour JPEG (blue for
// the front camera in selfie mode, orange for the back camera) into the app's files folder,
// answers the callback with the file's absolute path (or an error when writing fails) and
// finishes.
package com.wezka.nativecamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;

public class CameraActivity extends Activity {
    private static final String TAG = "CameraActivity";
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    public static CallbackContext callbackContext;
    public static Activity mActivity;
    private static boolean selfiMode;

    public static void setSelfiMode(boolean selfie) {
        selfiMode = selfie;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackContext callback = callbackContext;
        try {
            File picture = takePicture();
            if (callback != null) {
                callback.success(picture.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not save the picture", e);
            if (callback != null) {
                callback.error("Could not save the picture: " + e.getMessage());
            }
        }
        finish();
    }

    private File takePicture() throws IOException {
        File folder = getExternalFilesDir(null);
        if (folder == null) {
            folder = getFilesDir();
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder.getAbsolutePath());
        }
        File picture = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(selfiMode ? Color.rgb(0x30, 0x80, 0xE0) : Color.rgb(0xE0, 0x80, 0x30));
        try (OutputStream out = new FileOutputStream(picture)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("JPEG compression failed for " + picture.getAbsolutePath());
            }
        } finally {
            bitmap.recycle();
        }
        return picture;
    }
}
