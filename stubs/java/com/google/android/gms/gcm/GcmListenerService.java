// Stand-in for the Google Cloud Messaging client (com.google.android.gms.gcm): the base class of
// the service that receives push messages. Whoever delivers a message calls onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    /** Called with the sender id and the message's data. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
