/*
 * Bridges JavaScript calls from a Cordova page to Android location checks and dialogs. execute
 * dispatches on the action string, stores the latest callback in the context field and answers
 * each action through it; onActivityResult later reuses that stored callback. Several actions
 * first call checkLocationPermission, which shows a settings prompt as a side effect when neither
 * coarse nor fine location is granted. enableGPSAlert loops through a non-cancelable alert until
 * GPS is on, then starts NewLocationService, and the static dialog field holds the one progress
 * spinner that the show and hide helpers share.
 */
package com.brisaria.whirlpoolmt.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GPSPlugin extends CordovaPlugin {
	
	/**
	 * Overwritten on every execute call, so onActivityResult answers whichever call arrived last.
	 */
	protected CallbackContext context;
	PluginResult.Status SUCCESS = PluginResult.Status.OK;
	
	/**
	 * Set when enableGPSAlert had to prompt for GPS; it makes the next pass with GPS on show the
	 * fetching spinner, and fetchLocationByShowingPopup clears it again.
	 */
	private boolean showProgressDialog=false;
	/**
	 * Static, so every plugin instance shows and hides the same spinner.
	 */
	protected static ProgressDialog dialog;
	Logger log = LoggerFactory.getLogger(GPSPlugin.class);
    protected static final int ERROR_USER_DISAGREED = 4;
	
	/**
	 * Action names are matched case-insensitively except checkGPSEnabled, which needs the exact
	 * case; an unknown action sends no result but still returns true.
	 */
	@Override
	public boolean execute(String action, CordovaArgs args, final CallbackContext
	  callbackContext) throws JSONException {
	  this.context = callbackContext;
	  
	  if(action.equalsIgnoreCase("promptGPS")) {
	   try {
		
		final Context context = cordova.getActivity().getApplicationContext();
	    // The result is sent right after this returns, so "Y" means the prompt was started, not
	    // that GPS is on.
	    this.enableGPSAlert();
	    callbackContext.sendPluginResult(new 
	      PluginResult(SUCCESS, "Y"));
	    return true;
	   } catch(Exception e) {
		log.error("Exception in prmoptGPS :" + e.getMessage());
	    callbackContext.sendPluginResult(new 
	      PluginResult(PluginResult.Status.ERROR, "N"));
	    return true;
	   }
	  }
	  else if(action.equalsIgnoreCase("gpsMode")) {
		boolean gpsenabled = false;
		int gpsStatus = 0;
		LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
		try {
		// A device without a GPS provider is reported as enabled, so the caller goes ahead.
		if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			// An exception from either call is caught below and leaves gpsenabled false, which
			// selects the second branch.
			gpsStatus = getLocationMode();
			gpsenabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		else {
			gpsenabled = true;
		}
		}
		catch(Exception e) {
			log.error("Exception in gpsMode :" + e.getMessage());
		}
		// Enabled sends OK with no message; disabled also sends OK but with the location mode as
		// text, for example "0" when location is off, so the caller tells the cases apart by the
		// payload, not the status.
		if(gpsenabled) {

		callbackContext.sendPluginResult(new PluginResult(
		 PluginResult.Status.OK));
		}
		else {
		new PluginResult(
		 PluginResult.Status.ERROR);
		PluginResult result = new PluginResult(SUCCESS, ""+gpsStatus);
		callbackContext.sendPluginResult(result);
		}
	  }
	  else if(action.equals("checkGPSEnabled")) {
		boolean gps_enabled = false;
		LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
		try {
		// Anything but a present and enabled GPS provider, including an exception, is reported as
		// "NETWORK".
		if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		}
		catch(Exception e) {
			log.error("Exception in checkGPSEnabled :" + e.getMessage());
		}
		if(gps_enabled) {
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, "GPS"));
		}
		else {
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, "NETWORK"));
		}
	  }
	  else if(action.equalsIgnoreCase("ResolveGPS")) {
		try {
		// When permission is missing, the settings alert is already showing by the time
		// PERMISSION_NOT_GRANTED is sent.
		if(checkLocationPermission()) {
			
			LocationManager service = (LocationManager) cordova.getActivity().getApplicationContext().
			getSystemService(Context.LOCATION_SERVICE);
			boolean gpsEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(gpsEnabled) {
				callbackContext.sendPluginResult(new 
					PluginResult(PluginResult.Status.OK, "PROCEED"));
			}
			else {
				callbackContext.sendPluginResult(new 
				PluginResult(PluginResult.Status.OK, "GPSOFF"));
			}
		}
		else {
			callbackContext.sendPluginResult(new 
			PluginResult(PluginResult.Status.OK, "PERMISSION_NOT_GRANTED"));
		}
		}
		catch(Exception e) {
			log.error("Exception in ResolveGPS :" + e.getMessage());
			callbackContext.sendPluginResult(new 
					PluginResult(PluginResult.Status.ERROR, "error"));
		}
	  }
	  else if(action.equalsIgnoreCase("DialogueOperation")) {
		
		// optString gives an empty string for a missing argument, so neither branch runs and only
		// the reply is sent; a second show while the spinner is visible is ignored, so the static
		// dialog is not replaced while on screen.
		String param = args.optString(0);
		if(param != null && param.equalsIgnoreCase("show") && (dialog == null || ! dialog.isShowing()))
			showProgressDialog(args.optString(1));
		if(param != null && param.equalsIgnoreCase("hide"))
			hideProgressDialog();
		
		// The same reply text is sent for show, hide and any other parameter.
		callbackContext.sendPluginResult(new 
			PluginResult(PluginResult.Status.OK, "PERMISSION_NOT_GRANTED"));
	  }
	  else if(action.equalsIgnoreCase("validateGps")) {
		try {
		if(checkLocationPermission()) {
			LocationManager service = (LocationManager) cordova.getActivity().getApplicationContext().
			getSystemService(Context.LOCATION_SERVICE);
			boolean gpsEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(gpsEnabled) {
				// GPS on replies with the boolean true, while both other outcomes reply with the
				// string "false", so the page receives different types.
				callbackContext.sendPluginResult(new 
					PluginResult(PluginResult.Status.OK, true));
			}
			else {
				callbackContext.sendPluginResult(new 
				PluginResult(PluginResult.Status.OK, "false"));
				// The "false" reply is already sent before this call, so the caller is not told
				// how it turns out.
				ApplicateProject  project = new ApplicateProject();
				project.GPSEnableSetHighAccuracy(cordova.getActivity());
			}
		}
		else {
			callbackContext.sendPluginResult(new 
			PluginResult(PluginResult.Status.OK, "false"));
		}
		}
		catch(Exception e) {
			log.error("Exception in validateGps :", e);
			callbackContext.sendPluginResult(new 
			PluginResult(PluginResult.Status.ERROR, "N"));
		}
	  }
	  return true;
	}
	
	/**
	 * Returns the Settings.Secure LOCATION_MODE value, or 0 (LOCATION_MODE_OFF) when the setting
	 * is missing.
	 */
	public int getLocationMode() {
		int locationMode;
		try {
		  locationMode = Settings.Secure.getInt(
		    cordova.getActivity().getApplicationContext().getContentResolver(),
		     Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {
		  locationMode = 0;
		}
		
		return locationMode;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  
	 // Without result data the answer is "Y"; with data it is the isGPSOn extra, and if reading it
	 // throws, for example because the intent has no extras, the catch still answers "Y".
	 try {
	  super.onActivityResult(requestCode, resultCode, data);
	  String isGpsOn = "Y";
	  if(data != null) {
		  Bundle bundle = data.getExtras();
		  isGpsOn = bundle.getString("isGPSOn");
	  }
	  context.sendPluginResult(new 
	   PluginResult(PluginResult.Status.OK, isGpsOn));
	 } catch(Exception e){
	  try {
	  context.sendPluginResult(new 
	   PluginResult(PluginResult.Status.OK, "Y"));
	  }
	  catch(Exception e1) {
	   log.error("Exception in onActivityResult :" + e1.getMessage());
		  
	  }
	  e.printStackTrace();

	 }
	}
	 
	/**
	 * Each Yes press re-enters this method, so the non-cancelable alert keeps reappearing until
	 * GPS is on; the first pass that finds GPS on starts NewLocationService, with the spinner only
	 * if an alert was shown on the way. Without permission it does nothing beyond the permission
	 * alert.
	 */
	public void enableGPSAlert() {
		
		if(checkLocationPermission()) {
	    // get a handle to the system GPS service
	    LocationManager service = (LocationManager) cordova.getActivity().getApplicationContext().
	    getSystemService(Context.LOCATION_SERVICE);
	    // find out if the user has selected GPS in the settings
	    boolean gpsEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    // if not, keep asking the user to turn it on
	    if (!gpsEnabled) {
			showProgressDialog = true;
			AlertDialog.Builder alertDialogBuilder = null;
			// Before Lollipop the builder uses the application context instead of the activity.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			alertDialogBuilder = new AlertDialog.Builder(cordova.getActivity(), android.R.style.Theme_Material_Dialog_Alert);
			else
			alertDialogBuilder = new AlertDialog.Builder(cordova.getActivity().getApplicationContext());
	 
			// Setting Dialog Title
			alertDialogBuilder.setTitle("Application Requires GPS");
	 
			// Setting Dialog Message
			alertDialogBuilder.setMessage("Your device's GPS is turned off. Kindly turn it on.");
	 
				// Setting Positive "Yes" Button
				alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		 
				// check the GPS state again
				public void onClick(DialogInterface dialog, int which) {
					enableGPSAlert();
				}
			});
		 
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert) ;
			alertDialogBuilder.show();
	    }
	    else {
	    	if(showProgressDialog)
	    		fetchLocationByShowingPopup();
	    	else
	    	{
	    		Intent i = new Intent(cordova.getActivity().getApplicationContext(), NewLocationService.class);
	    		cordova.getActivity().getApplicationContext().startService(i);
	    	}
	    }
		}
	}

	/**
	 * Returns false only when neither coarse nor fine location is granted; either one is enough
	 * for true. Each call that returns false also shows a non-cancelable alert whose Yes button
	 * opens this app's details page in system settings.
	 */
	public boolean checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(ApplicateApp.getAppContext(),Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED && !(ContextCompat.checkSelfPermission(ApplicateApp.getAppContext(),Manifest.permission.ACCESS_FINE_LOCATION)
		  		  == PackageManager.PERMISSION_GRANTED)) 
		  { 
		  
		  AlertDialog.Builder alertDialogBuilder = null;
		  		  
		  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
		  alertDialogBuilder = new AlertDialog.Builder(cordova.getActivity(), android.R.style.Theme_Material_Dialog_Alert);
		  else
		  alertDialogBuilder = new AlertDialog.Builder(cordova.getActivity().getApplicationContext());
		//Setting Dialog Title
		alertDialogBuilder.setTitle("Attention !!!");
		//Setting Dialog Message
		alertDialogBuilder.setMessage("You have not granted location permissions."
		  + "Application may not work properly.");
		// Setting Positive "Yes" Button
		alertDialogBuilder.setPositiveButton(android.R.string.yes,
		  new DialogInterface.OnClickListener() {
		 // open this app's details page in the system settings
		 public void onClick(DialogInterface dialog, int which) {
		  try {
		   Intent intent = new Intent();
		   // sets intent action with SETTINGS GET ACTION
		   intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		   // intent URL with PACKAGE Name that is used by
		   // PackageManager
				   
		   intent.setData(Uri.fromParts("package", cordova.getActivity()
		     .getApplicationContext().getPackageName(), null));
		   // start the settings screen
		   cordova.getActivity().startActivity(intent);
				   
		  } catch (Exception e) {  
			  log.error("Exception in checkLocationPermission :" + e.getMessage());
		  }
		 }
		});
		  
		alertDialogBuilder.setCancelable(false);
		  
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert) ;
		alertDialogBuilder.show();  
		return false;
		}
		else
			return true;
	}
	
	public void fetchLocationByShowingPopup()
	{
		Intent i = new Intent(cordova.getActivity().getApplicationContext(), NewLocationService.class);
		// The FetchPopup extra sets this start apart from the plain one in enableGPSAlert.
		i.putExtra("FetchPopup", true);
		cordova.getActivity().getApplicationContext().startService(i);
		
		// Dismisses any earlier spinner before the static field is replaced, so the old one does
		// not stay on screen.
		hideProgressDialog();
		dialog = new ProgressDialog(cordova.getActivity());	
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		dialog.setMessage("Fetching location. Please Wait...");
		
		dialog.setIndeterminate(true);
		// Unlike showProgressDialog, this spinner can be dismissed by touching outside it.
		dialog.setCanceledOnTouchOutside(true);			
		dialog.show();
		showProgressDialog=false;
	}
	
	public void showProgressDialog(String text)
	{
		// Replaces the static field without dismissing an earlier dialog; DialogueOperation only
		// calls this when no spinner is visible.
		dialog = new ProgressDialog(cordova.getActivity());	
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		dialog.setMessage(text);
		
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);			
		dialog.show();
	}
	public void hideProgressDialog()
	{
		// Does nothing when no spinner has been created yet.
		if(dialog != null)
			dialog.dismiss();
	}
}
