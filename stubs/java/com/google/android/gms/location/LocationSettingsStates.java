// Stand-in for the Google Play services location client (com.google.android.gms.location): which
// location sources are usable, as carried in the extras of a settings resolution's result Intent.
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationSettingsStates {
    private static final String EXTRA_GPS_USABLE = "com.google.android.gms.location.GPS_USABLE";
    private static final String EXTRA_NETWORK_LOCATION_USABLE = "com.google.android.gms.location.NETWORK_LOCATION_USABLE";

    private final boolean gpsUsable;
    private final boolean networkLocationUsable;

    private LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }

    /** Returns null when the intent is null or carries no location settings states. */
    public static LocationSettingsStates fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_GPS_USABLE) || !intent.hasExtra(EXTRA_NETWORK_LOCATION_USABLE)) {
            return null;
        }
        return new LocationSettingsStates(intent.getBooleanExtra(EXTRA_GPS_USABLE, false),
                intent.getBooleanExtra(EXTRA_NETWORK_LOCATION_USABLE, false));
    }

    @Override
    public String toString() {
        return "LocationSettingsStates{gpsUsable=" + gpsUsable + ", networkLocationUsable=" + networkLocationUsable + "}";
    }
}
