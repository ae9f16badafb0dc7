// Stand-in for the Google Play services client (com.google.android.gms.common.api): a client that
// connects at once (there is no Play services app to bind to) and reports the connection to its
// ConnectionCallbacks on the main looper. A connection never fails here, so the
// OnConnectionFailedListeners are accepted but never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private boolean connected;
    private boolean connecting;
    // Raised by every reconnect and disconnect, so a connection posted before it is not reported.
    private int generation;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    public Context getContext() {
        return context;
    }

    /** Connects unless already connected or connecting; onConnected(null) follows on the main looper. */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final int connectGeneration = generation;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ConnectionCallbacks> callbacks;
                synchronized (GoogleApiClient.this) {
                    if (connectGeneration != generation) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                    callbacks = new ArrayList<>(connectionCallbacks);
                }
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /** Drops the connection and connects again. */
    public synchronized void reconnect() {
        generation++;
        connected = false;
        connecting = false;
        connect();
    }

    /** Drops the connection; a connection still being made is not reported. */
    public synchronized void disconnect() {
        generation++;
        connected = false;
        connecting = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }
}
