/*
 * Activity that asks location settings to allow high-accuracy location, shows the system
 * resolution dialog when needed, and returns the answer to its caller as an "isGPSOn" extra of "Y"
 * or "N", always with RESULT_OK. onStart builds and connects the GoogleApiClient, builds the
 * request and submits the check. onResult handles the check's status, and onActivityResult handles
 * the dialog's answer. Both paths finish the activity once a result is set, and getLocationMode
 * reads the system setting apart from this flow.
 */
package com.brisaria.whirlpoolmt.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;

/**
 * Class to invoke GPS Settings dialog inside the app.
 *
 */

public class GPSActivity extends CordovaActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult> {
	
	private GoogleApiClient googleApiClient;
	protected LocationRequest mLocationRequest;
	protected LocationSettingsRequest mLocationSettingsRequest;
	  
	
	/**
	 * Request code passed to startResolutionForResult and matched again in onActivityResult.
	 */
	protected static final int REQUEST_CHECK_SETTINGS = 1;
	protected static final int SUCCESS_SETTINGS_SATISFIED = 0;
	protected static final int SUCCESS_USER_AGREED = 1;
	protected static final int ERROR_CANNOT_CHANGE_ACCURACY = 3;
	protected static final int ERROR_USER_DISAGREED = 4;
	
	protected CallbackContext context;
	PluginResult.Status SUCCESS = PluginResult.Status.OK;
	
	/**
	 * Returns the Settings.Secure.LOCATION_MODE value, treating a missing setting as
	 * LOCATION_MODE_OFF.
	 */
	public int getLocationMode() {
	    int locationMode = 0;	    
	        try {
	            locationMode = Settings.Secure.getInt(this.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
	    
	        } catch (SettingNotFoundException e) {
	            return Settings.Secure.LOCATION_MODE_OFF;
	        }
	       return locationMode;
	}
	
	@Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
    	
        final Status status = locationSettingsResult.getStatus();
        
        // SUCCESS means settings already meet the request, so "Y" is returned at once;
        // RESOLUTION_REQUIRED opens the system dialog, whose answer arrives in onActivityResult;
        // any other code sets no result and does not finish.
        switch (status.getStatusCode()) {
      	case LocationSettingsStatusCodes.SUCCESS:
      		Intent gpsResultIntent = new Intent();
      		gpsResultIntent.putExtra("isGPSOn", "Y");
      		setResult(Activity.RESULT_OK, gpsResultIntent);
      		finish(); 
      		break;
      	case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
      		try {
      			status.startResolutionForResult(GPSActivity.this, REQUEST_CHECK_SETTINGS);
      		} catch (IntentSender.SendIntentException e) {}
      		break;
          }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Check for the integer request code originally supplied to startResolutionForResult().
		switch (requestCode) {
			case REQUEST_CHECK_SETTINGS:
				switch (resultCode) {
					case Activity.RESULT_OK:
						
						Intent gpsResultIntent = new Intent();
			      		gpsResultIntent.putExtra("isGPSOn", "Y");
			      		setResult(Activity.RESULT_OK,gpsResultIntent);
			      		finish();
						break;
					// A declined dialog still returns RESULT_OK, so callers must read the
					// "isGPSOn" extra rather than the result code.
					case Activity.RESULT_CANCELED:
						
						Intent MaybelaterresultIntent = new Intent();
						MaybelaterresultIntent.putExtra("isGPSOn", "N");
						setResult(Activity.RESULT_OK, MaybelaterresultIntent);
						finish();
						break;
				}
				
				break;
			}
	}
	
	/**
	 * Repeats the onStart steps with the existing googleApiClient, so buildGoogleApiClient must
	 * have run first; it returns true once the check is submitted, before any result.
	 */
	public boolean request() throws Exception {
		
		createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
		buildLocationSettingsRequest();
		checkLocationSettings();
		return true;
		
	}
	protected void createLocationRequest(int priority) {
	    mLocationRequest = new LocationRequest();
	    mLocationRequest.setPriority(priority);
	}
	protected void buildLocationSettingsRequest() {
	    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
	    builder.addLocationRequest(mLocationRequest);
	    // Asks for the settings dialog to be shown even when the user chose not to be asked again.
	    builder.setAlwaysShow(true);
	    mLocationSettingsRequest = builder.build();
	}
	protected void checkLocationSettings() {
	    PendingResult<LocationSettingsResult> result = 
	            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, mLocationSettingsRequest);
	    // The outcome is delivered to this activity's onResult.
	    result.setResultCallback(this);
	}
	protected synchronized void buildGoogleApiClient() {
	    googleApiClient = new GoogleApiClient.Builder(this)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)
	        .build();
	    // Connecting is asynchronous, and onStart submits the settings check right after this call
	    // instead of from onConnected.
	    googleApiClient.connect();
	}
		
	

		
	@Override
	protected void onStart() {
	    super.onStart();
	    // The client must exist before checkLocationSettings uses it, and mLocationRequest before
	    // the settings request is built from it.
	    buildGoogleApiClient();	    
	    createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    buildLocationSettingsRequest();
	    checkLocationSettings();
	}
		
	/**
	 * The connection callbacks do nothing; only onResult acts on the settings check.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	
}
