// Stand-in for the Google Play services location client (com.google.android.gms.location): the
// GoogleApiClient form of the fused location provider. Updates come from the LocationManager's GPS
// and network providers, on the main looper. A missing location permission throws
// SecurityException, as in the real client.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private static final class Registration {
        final LocationManager locationManager;
        final List<android.location.LocationListener> forwarders = new ArrayList<>();

        Registration(LocationManager locationManager) {
            this.locationManager = locationManager;
        }
    }

    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        return LocationServices.lastLocation(client.getContext());
    }

    /**
     * Forwards the updates of the GPS and network providers (those that exist) to the listener. A
     * listener that is already registered gets the new request in place of the old one.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        checkConnected(client);
        LocationManager locationManager = LocationServices.locationManager(client.getContext());
        synchronized (registrations) {
            removeRegistration(listener);
            Registration registration = new Registration(locationManager);
            List<String> providers = locationManager.getAllProviders();
            try {
                for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (providers.contains(provider)) {
                        android.location.LocationListener forwarder = new android.location.LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                listener.onLocationChanged(location);
                            }
                        };
                        locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder, Looper.getMainLooper());
                        registration.forwarders.add(forwarder);
                    }
                }
            } finally {
                registrations.put(listener, registration);
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        synchronized (registrations) {
            removeRegistration(listener);
        }
    }

    private void removeRegistration(LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            for (android.location.LocationListener forwarder : registration.forwarders) {
                registration.locationManager.removeUpdates(forwarder);
            }
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
