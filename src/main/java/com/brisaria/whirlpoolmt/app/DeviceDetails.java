package com.brisaria.whirlpoolmt.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device facts for the page: the device's details (which also fix the device id sent with every
 * upload), which permissions are granted, and the automatic date setting.
 */
public class DeviceDetails {

	/**
	 * Returns the details as JSON text. The device id is the IMEI when the phone state permission
	 * allows reading it, else the Android id.
	 */
	public String getdeviceDetails(TelephonyManager tm, CordovaInterface cordova) throws JSONException {
		Context context = cordova.getActivity().getApplicationContext();
		String deviceId = null;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				deviceId = tm.getImei();
			} catch (SecurityException e) {
				deviceId = null;
			}
		}
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		ServerUtilities.deviceID = deviceId;

		JSONObject details = new JSONObject();
		details.put("deviceID", deviceId);
		details.put("manufacturer", Build.MANUFACTURER);
		details.put("brand", Build.BRAND);
		details.put("model", Build.MODEL);
		details.put("osVersion", Build.VERSION.RELEASE);
		details.put("sdkVersion", Build.VERSION.SDK_INT);
		details.put("networkOperator", tm.getNetworkOperatorName());
		details.put("appVersion", CommonUtilities.APP_VERSION);
		return details.toString();
	}

	/**
	 * Returns JSON text naming each permission with true when it is granted, else false.
	 */
	public String hasPermissions(Context context, String[] permissions) throws JSONException {
		JSONObject granted = new JSONObject();
		for (String permission : permissions) {
			granted.put(permission, ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
		}
		return granted.toString();
	}

	public void goToDateSetting(Context context) {
		Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public boolean isTimeAutomatic(Context context) throws Settings.SettingNotFoundException {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME) == 1;
	}
}
