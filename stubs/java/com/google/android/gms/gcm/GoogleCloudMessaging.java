// Stand-in for the Google Cloud Messaging client (com.google.android.gms.gcm): registration of this
// app instance with a sender. There is no messaging server here, so register makes the
// registration id itself: this app instance's id (one per process) joined to a new random token.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String TAG = "GoogleCloudMessaging";
    private static GoogleCloudMessaging instance;

    private final Context context;
    private final String instanceId = UUID.randomUUID().toString().replace("-", "");

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new GoogleCloudMessaging(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * Blocking, so it must not run on the main thread (IOException "MAIN_THREAD"). Every sender id
     * must be non-empty (IOException "INVALID_SENDER"). Returns a new registration id.
     */
    public String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
        }
        String registrationId = instanceId + ":" + UUID.randomUUID().toString().replace("-", "")
                + UUID.randomUUID().toString().replace("-", "");
        Log.i(TAG, "Registered " + context.getPackageName() + " with sender " + String.join(",", senderIds));
        return registrationId;
    }
}
