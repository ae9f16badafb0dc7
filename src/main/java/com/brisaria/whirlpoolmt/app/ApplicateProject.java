/*
 * Main Cordova activity that starts the web app and the device-side services around it. onCreate
 * loads the entry page, which a notification message can override, then asks for runtime
 * permissions or starts the services directly. It creates every table from the schema and connects
 * a Google API client for a location-settings check. It also registers for push, hooks the
 * location-restart receiver, loads remote config and finally runs the version check. Permission
 * results come back through onRequestPermissionsResult, which starts the location and download
 * services once those permissions are granted. The GPS resolution dialog from
 * GPSEnableSetHighAccuracy reports back through onActivityResult with request code 1001. A cancel
 * there asks again. Static instance and mainContext expose the latest activity and its application
 * context to other classes.
 */
package com.brisaria.whirlpoolmt.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisaria.whirlpoolmt.db.Database;
import com.brisaria.whirlpoolmt.db.SQLiteTableSchema;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.FirestoreRefresh.ApplicateJSBridge;
import org.apache.cordova.FirestoreRefresh.FireStoreDB;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicateProject extends CordovaActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static Logger logger = LoggerFactory.getLogger(ApplicateProject.class);
    /**
     * Replaced by each new activity's onCreate and never cleared, so it can point to a destroyed
     * activity after onDestroy.
     */
    protected static ApplicateProject instance;

    /**
     * Application context taken in onCreate; it stays null until the first activity has been
     * created.
     */
    static Context mainContext;

    // region Google api objects
    private LocationRequest mLocationRequest = null;
    private GoogleApiClient mGoogleApiClient = null;
    private LocationSettingsRequest.Builder builder = null;
    /**
     * Kept per activity, so the settings check is built only on the first onConnected of this
     * instance and reused on later reconnects.
     */
    private PendingResult<LocationSettingsResult> result = null;
    /**
     * Used to push the GPS dialog outcome to the JavaScript side as "GPSEnable" events.
     */
    private final ApplicateJSBridge bridge = new ApplicateJSBridge();
    static final int REQUEST_LOCATION = 199;
    //endregion

    private GCMClientManager pushClientManager;

    /**
     * Sender id handed to GCMClientManager for push registration.
     */
    String PROJECT_NUMBER;
    /**
     * Request code for the first bulk permission request. The rationale re-request uses 100, and
     * onRequestPermissionsResult treats both codes the same.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    public static boolean isLocationPermissionGranted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicateProject.mainContext = getApplicationContext();

        // Set by every instance, so after the activity is recreated getInstance returns the new one.
        ApplicateProject.instance = this;

        PROJECT_NUMBER = Constants.SENDER_ID;
        String entryPoint = Constants.ENTRY_PAGE;

        // A message extra means the activity was opened with a payload. DemoActivity maps it to a
        // page, and a null mapping keeps ENTRY_PAGE.
        Intent intent = cordovaInterface.getActivity().getIntent();
        if (intent != null && intent.getExtras() != null) {
            String msg = (String) cordovaInterface.getActivity().getIntent().getExtras().get("message");
            if (msg != null) {
                String tempEntryPoint = new DemoActivity().getEntryURL(msg);
                if (tempEntryPoint != null)
                    entryPoint = tempEntryPoint;
            }
        }

        super.loadUrl(entryPoint);

        // On API 23 and up the services start only after the permission result arrives. Below
        // that, permissions are granted at install, so the services start here at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(this);
        } else {
            startService(new Intent(this, DownloadService.class));
            startService(new Intent(this, NewLocationService.class));
            if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) startService(new Intent(this, LocationService.class));
        }

        // Built only for its side effect; the instance is not kept, and the static Database calls
        // below run after it.
        new Database(getApplication().getBaseContext());
        SQLiteTableSchema dbSchema = new SQLiteTableSchema();

        JSONObject complianceSchema = dbSchema.tableSchema();
        Iterator<String> keys = complianceSchema.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject value = complianceSchema.getJSONObject(key);
                // Each schema entry must hold query, indexReq, indexName, tableName and indexCols.
                // A missing key throws JSONException, which skips only that table, and the loop
                // goes on with the next one.
                Database.createNewTables(value.get("query").toString(),
                        Boolean.parseBoolean(value.get("indexReq").toString()),
                        value.get("indexName").toString(),
                        value.get("tableName").toString(),
                        value.get("indexCols").toString());
                if (value.get("tableName").toString().equalsIgnoreCase("latestUpdate")) {
                    long count = Database.getCount("latestUpdate", "");
                    // An empty latestUpdate table turns off the last-update notification flag.
                    if (count == 0) {
                        Constants.lastUpdateNotification = false;
                    }
                }
                // constantTable exists only for the Whirlpool client; it holds the fetched MIN_TIME_IN_OUTLET.
                if (value.get("tableName").toString().equalsIgnoreCase("constantTable")) {
                    // Fetched in the background; the loop does not wait for the response.
                    new HttpAsyncTask().execute(ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=fetchdata&cnName=Constants"
                            + "&cnVal@@lob=" + ReadPropertyFile.getProperty("CLIENT_LOB"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                logger.error("Exception : ", e);
            }
        }
        /*Update Device Location*/
        if (mGoogleApiClient == null)
            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        // connect is asynchronous; the settings check runs later in onConnected.
        mGoogleApiClient.connect();

        try {
            CommonUtilities.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        pushClientManager = new GCMClientManager(this, PROJECT_NUMBER);
        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {
                logger.info("GCM Registration Successfully Done.. " + registrationId + " and isNewRegistration " + isNewRegistration);
                // The id is sent to the server only when it is non-empty and the device has a
                // connection. With no connection, nothing here retries.
                if (!registrationId.isEmpty()) {
                    try {
                        if (isOnline())
                            ServerUtilities.runAsync(registrationId);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(String ex) {
                super.onFailure(ex);
                logger.info("GCM Registration Failed..");
            }
        });

        // The receiver is static, so a recreated activity drops the earlier registration first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LocationServiceRestarterBroadcaster.mMessageReceiver);
        // Receives local broadcasts with the action "FETCHLOCATION_OREO".
        LocalBroadcastManager.getInstance(this).registerReceiver(LocationServiceRestarterBroadcaster.mMessageReceiver, new IntentFilter("FETCHLOCATION_OREO"));

        /*Remote config updates.*/
        RemoteConfigImpl remoteConfig = new RemoteConfigImpl();
        remoteConfig.loadConfigOnBackgroundThread();
        // Runs after the table loop so AppsJobs exists before modifyAppsJobs renames it. On a
        // first install nothing is stored yet, so the rebuild and the upload queueing run as well.
        new AppUpdate().checkForUpdate(this);

    }


    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.cordovaInterface.setActivityResultCallback(plugin);
    }

    //region startActivityForResult
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The plugin is registered before starting, so Cordova can route the result back to it.
        this.cordovaInterface.setActivityResultCallback(command);
        // Do we need to call activity backup for non-cordova plugins
        if (command != null) {
            this.keepRunning = false;
        }
        super.startActivityForResult(intent, requestCode);
    }

    //endregion

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // super runs first so Cordova can deliver results meant for plugins. The GPS handling
        // below then looks only at request code 1001.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            LocationSettingsStates.fromIntent(data);
            if (requestCode == 1001) {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        bridge.sendToJavascript("GPSEnable", "ok", "GPSEnableAction");
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        bridge.sendToJavascript("GPSEnable", "cancel", "GPSEnableAction");
                        // A cancel shows the settings dialog again, so the user is asked until
                        // they accept or the settings cannot be changed. Result codes other than
                        // OK and CANCELED are ignored.
                        GPSEnableSetHighAccuracy(cordovaInterface.getActivity());
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Exception in Enable GPS alert activity :", ex);
        }
    }


    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Counts a connection that is still being set up as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Entries equal to "Location", ignoring case, are skipped. Example: CAMERA denied once shows a
     * rationale and is re-requested with code 100, while READ_CONTACTS denied with "don't ask
     * again" gets no rationale and only fills the settings notice. Both dialogs can appear in the
     * same call.
     */
    public void checkAndGrantPermission(final String[] permissions) {
        final List<String> permissionsList = new ArrayList<String>();
        boolean isRationaleShow = false;
        boolean isDeniedWithoutRationale = false;
        for (int i = 0; i < permissions.length; i++) {
            if (!permissions[i].equalsIgnoreCase("Location")) {
                // Android returns false here both for a permission never asked and for one denied
                // permanently. The granted check below separates a plain grant from a denial.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    isRationaleShow = true;
                    permissionsList.add(permissions[i]);
                } else {
                    if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        isDeniedWithoutRationale = true;
                    }
                }
            }
        }
        if (isRationaleShow) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the only way out is OK, which sends the request again.
            builder.setCancelable(false);
            builder.setTitle("Need Permission");
            builder.setMessage("This app will not work properly if these permissions are not provided. Kindly grant them.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    ActivityCompat.requestPermissions(ApplicateProject.this, permissionsList.toArray(new String[permissionsList.size()]), 100);
                }
            });
            builder.show();
        }
        if (isDeniedWithoutRationale) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Permissions Not Granted");
            builder.setMessage("Some permissions are not granted.App may not work properly.You can enable them by going to your Settings>Installed App>'App Name'>Permissions");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Returns true only for the property value "true", ignoring case. An empty value, another
     * value, or a missing property returns false; a missing one returns false through the logged
     * exception.
     */
    public boolean isStrictPermissionEnable() {
        try {
            Object strictOption = ReadPropertyFile.getAllProperty().get("StrictPermissionsRequire");
            if (strictOption.toString().equalsIgnoreCase("")) return false;
            else if (strictOption.toString().equalsIgnoreCase("true")) return true;
        } catch (Exception e) {
            logger.error("Exception in isStrictPermissionEnable :" + e.getMessage());
        }
        return false;
    }

    //region location callbacks
    @Override
    public void onConnected(Bundle bundle) {

        // RESOLUTION_REQUIRED is only noted here. The dialog that can change the setting is shown
        // by GPSEnableSetHighAccuracy.
        try {
            if (result == null) {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
                builder.setAlwaysShow(true);
                result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            }

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Toast.makeText(ApplicateProject.this, "Location is disabled", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    }

    /**
     * Suspension needs no handling; the client is left as it is.
     */
    @Override
    public void onConnectionSuspended(int suspendCause) {

    }

    /**
     * A failed connection is ignored, so the settings check in onConnected does not run.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    //endregion

    public static Context getAppContext() {

        // Returns null before any activity onCreate, unlike ApplicateApp.getAppContext, which
        // throws in that case.
        return ApplicateProject.mainContext;
    }

    /**
     * Every dangerous permission in the manifest is requested in one batch, and the answer comes
     * back in onRequestPermissionsResult. An empty array still makes the request.
     */
    private void requestPermissions(Context context) {
        try {
            List<PermissionInfo> dangerousPermissions = getDangerousPermissions(context);
            String[] permissionNames = new String[dangerousPermissions.size()];
            int i = 0;
            for (PermissionInfo pi : dangerousPermissions) {
                permissionNames[i] = pi.name;
                ++i;
            }
            ActivityCompat.requestPermissions(this, permissionNames, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException ex) {
            logger.error("Exception :", ex);
        }
    }

    /**
     * Reads the permissions the manifest requests and keeps those whose base protection level is
     * dangerous. The mask strips flag bits from protectionLevel, so a dangerous permission with
     * extra flags still matches. An unknown name is logged and skipped, and a package with no
     * requested permissions gives an empty list.
     */
    public static List<PermissionInfo> getDangerousPermissions(Context context) throws PackageManager.NameNotFoundException {
        final List<PermissionInfo> dangerousPermissions = new ArrayList<PermissionInfo>();
        final PackageManager pm = context.getPackageManager();
        final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (pi.requestedPermissions != null) {
            for (String pName : pi.requestedPermissions) {
                try {
                    final PermissionInfo permissionInfo = pm.getPermissionInfo(pName, 0);
                    final int basePermissionType = permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                    if (basePermissionType == PermissionInfo.PROTECTION_DANGEROUS) {
                        dangerousPermissions.add(permissionInfo);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    logger.error("NameNotFoundException : ", e);
                }
            }
        }
        return dangerousPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked, so both the first batch and the re-request with code
        // 100 come through here.
        if (isStrictPermissionEnable()) {
            checkAndGrantPermission(permissions);
        }
        // Each permission result starts the services whose permission is now granted, whatever the
        // request was for.
        if (ContextCompat.checkSelfPermission(ApplicateProject.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(ApplicateProject.getAppContext(), NewLocationService.class));
            if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED)
                startService(new Intent(ApplicateProject.getAppContext(), LocationService.class));
        }
        /*Start Download Service if write permission granted*/
        if (ContextCompat.checkSelfPermission(ApplicateProject.this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(ApplicateProject.getAppContext(), DownloadService.class));
        }
        // Called last so Cordova can still pass the result to any plugin that asked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Get Own Instance
    public static ApplicateProject getInstance() {
        // May return null before the first onCreate; otherwise it returns the newest activity.
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is detached on each destroy, including when the activity is recreated.
        FireStoreDB.init().detachListener();
        // A recreated activity connects its own client.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
    }

    /**
     * Asks for high-accuracy location settings with the dialog always allowed. Only
     * RESOLUTION_REQUIRED shows the system dialog, with request code 1001, and the answer reaches
     * the given activity's onActivityResult. Success and SETTINGS_CHANGE_UNAVAILABLE end quietly.
     */
    public void GPSEnableSetHighAccuracy(final Activity activity) {
        try {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder settingsRequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            settingsRequestBuilder.setAlwaysShow(true);
            SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
            Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(settingsRequestBuilder.build());
            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {
                    try {
                        LocationSettingsResponse response = task.getResult(ApiException.class);
                        // All required changes were successfully made
                    } catch (ApiException exception) {
                        switch (exception.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied. But could be fixed by showing the
                                // user a dialog.
                                try {
                                    // Cast to a resolvable exception.
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    // Code 1001 must match the check in onActivityResult, or the
                                    // OK and cancel handling there is skipped.
                                    resolvable.startResolutionForResult(activity, 1001);
                                } catch (Exception ex) {
                                    logger.error("Exception in Enable GPS ResolvableApi:", ex);
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                //Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog
                                break;
                        }
                    }
                }
            });
        } catch (Exception ex) {
            logger.error("Exception in Enable GPS LocationSettingsRequest:", ex);
        }
    }

}
