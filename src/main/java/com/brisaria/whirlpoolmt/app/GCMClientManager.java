package com.brisaria.whirlpoolmt.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets this device's push registration id. The id is stored per app version: a stored id answers
 * at once as not new; otherwise a new one is obtained from the push service off the main thread,
 * stored, and answered on the main thread as new.
 */
public class GCMClientManager {
	private static final Logger logger = LoggerFactory.getLogger(GCMClientManager.class);
	private static final String PREFERENCES = "GCMClientManager";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private final Activity activity;
	private final String senderId;

	public static abstract class RegistrationCompletedHandler {
		public abstract void onSuccess(String registrationId, boolean isNewRegistration);

		public void onFailure(String reason) {
			logger.error("Push registration failed: " + reason);
		}
	}

	public GCMClientManager(Activity activity, String senderId) {
		this.activity = activity;
		this.senderId = senderId;
	}

	public void registerIfNeeded(final RegistrationCompletedHandler handler) {
		String regId = getRegistrationId();
		if (!regId.isEmpty()) {
			handler.onSuccess(regId, false);
			return;
		}
		final Context context = activity.getApplicationContext();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String newId = GoogleCloudMessaging.getInstance(context).register(senderId);
					getPreferences().edit().putString(PROPERTY_REG_ID, newId).putInt(PROPERTY_APP_VERSION, getAppVersion()).commit();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							handler.onSuccess(newId, true);
						}
					});
				} catch (final IOException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							handler.onFailure(e.getMessage());
						}
					});
				}
			}
		}, "GCMRegistration").start();
	}

	/** The stored id, or "" when there is none or it was stored by another app version. */
	private String getRegistrationId() {
		SharedPreferences prefs = getPreferences();
		String regId = prefs.getString(PROPERTY_REG_ID, "");
		if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion()) {
			return "";
		}
		return regId;
	}

	private SharedPreferences getPreferences() {
		return activity.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private int getAppVersion() {
		try {
			Context context = activity.getApplicationContext();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package name", e);
		}
	}
}
