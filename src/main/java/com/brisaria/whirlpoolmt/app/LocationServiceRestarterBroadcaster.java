package com.brisaria.whirlpoolmt.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers NewLocationService's broadcasts: "RestartLocationService" (a system broadcast, through
 * the manifest) and "FETCHLOCATION_OREO" (a local broadcast, through mMessageReceiver, which
 * ApplicateProject registers). Both start NewLocationService again, except that a broadcast with
 * FetchLocation false means the requested fix has come, and only dismisses GPSPlugin's "Fetching
 * location" dialog.
 */
public class LocationServiceRestarterBroadcaster extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger(LocationServiceRestarterBroadcaster.class);

	public static BroadcastReceiver mMessageReceiver = new LocationServiceRestarterBroadcaster();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!intent.getBooleanExtra("FetchLocation", true)) {
			if (GPSPlugin.dialog != null && GPSPlugin.dialog.isShowing()) {
				GPSPlugin.dialog.dismiss();
			}
			return;
		}
		logger.info("Restarting NewLocationService on " + intent.getAction());
		context.startService(new Intent(context, NewLocationService.class));
	}
}
