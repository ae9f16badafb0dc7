// Stand-in for the Google Play services location client (com.google.android.gms.location): the
// entry points of the location APIs, backed by Android's LocationManager (no Play services app
// here). The LocationManager is always taken from the application context, so every caller sees
// the same providers and fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }

    static LocationManager locationManager(Context context) {
        Context appContext = context.getApplicationContext();
        return (LocationManager) (appContext != null ? appContext : context).getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known fix of the GPS provider, else of the network provider; enabled providers only. */
    static Location lastLocation(Context context) {
        LocationManager locationManager = locationManager(context);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        }
        return null;
    }

    /**
     * High accuracy requests need the GPS provider on; other requests need any location provider
     * on. When the settings fall short, the status asks for RESOLUTION_REQUIRED with the system's
     * location settings screen as resolution.
     */
    static Status checkSettings(Context context, LocationSettingsRequest request) {
        LocationManager locationManager = locationManager(context);
        boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean needsGps = false;
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                needsGps = true;
            }
        }
        boolean satisfied = needsGps ? gpsOn : (gpsOn || networkOn);
        if (satisfied) {
            return new Status(LocationSettingsStatusCodes.SUCCESS, "SUCCESS", null);
        }
        return new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED",
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
