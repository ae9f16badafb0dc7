// Stand-in for the Google Play services location client (com.google.android.gms.location): the
// Task form of the last known location (see LocationServices.lastLocation). A missing location
// permission throws SecurityException, as in the real client.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Completes with the last known fix, or with null when there is none. */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        source.setResult(LocationServices.lastLocation(context));
        return source.getTask();
    }
}
