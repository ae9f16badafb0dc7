// Stand-in for the Google Play services location client (com.google.android.gms.location): the
// Task form of the location settings check. The task fails with a ResolvableApiException when the
// settings fall short (see LocationServices.checkSettings).
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        Status status = LocationServices.checkSettings(context, request);
        if (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {
            source.setResult(new LocationSettingsResponse(new LocationSettingsResult(status)));
        } else {
            source.setException(new ResolvableApiException(status));
        }
        return source.getTask();
    }
}
