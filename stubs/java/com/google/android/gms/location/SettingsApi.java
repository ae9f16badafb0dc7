// Stand-in for the Google Play services location client (com.google.android.gms.location): the
// GoogleApiClient form of the location settings check; see LocationServices.checkSettings.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public final class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        return new PendingResult<>(new LocationSettingsResult(LocationServices.checkSettings(client.getContext(), request)));
    }
}
