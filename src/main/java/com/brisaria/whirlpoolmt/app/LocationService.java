/*
 * Android service that asks the GPS and network providers for updates when it is created and stops
 * them when it is destroyed. Each reading goes to the server on a new thread, so the main thread
 * never waits on the network.
 */
package com.brisaria.whirlpoolmt.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic location posts, started when PERIODIC_LOCATION_SERVICES_REQUIRED is true. It takes a
 * fix from each enabled provider every LOCATION_INTERVAL ms and posts it to the server through
 * ServerUtilities.updateUserContext, off the main thread.
 */
public class LocationService extends Service implements LocationListener {
	private static final Logger logger = LoggerFactory.getLogger(LocationService.class);
	/**
	 * 60000 ms is one minute. The minimum distance passed with it is 0, so only time limits how
	 * often readings come.
	 */
	private static final long LOCATION_INTERVAL = 60000;

	/**
	 * Public and static, and null until onCreate has run.
	 */
	public static LocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Providers the device lacks are skipped. A missing permission is logged, and the other
		// provider is still tried.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (locationManager.getAllProviders().contains(provider)) {
					locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, 0, this);
				}
			} catch (SecurityException e) {
				logger.error("Location permission not granted for " + provider, e);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system recreates the service after killing it for memory.
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(final Location location) {
		// Each provider reports on its own, so two providers can give about two posts a minute.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerUtilities.updateUserContext("" + location.getLatitude(), "" + location.getLongitude());
			}
		}, "LocationPost").start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		// Without this the manager would keep calling a destroyed listener.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
