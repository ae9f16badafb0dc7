// Stand-in for the Google Play services location client (com.google.android.gms.location): the
// successful outcome of SettingsClient.checkLocationSettings.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    private final LocationSettingsResult result;

    public LocationSettingsResponse(LocationSettingsResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "LocationSettingsResponse{status=" + result.getStatus() + "}";
    }
}
