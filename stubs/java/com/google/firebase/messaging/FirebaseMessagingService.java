// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the base class of the
// app's push handler service. Without the Play services app nothing delivers messages; a caller
// (the start harness) creates the service and calls onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
