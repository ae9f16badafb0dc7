/*
 * Keeps a fused-location client connected while the service runs, copies each fix into the
 * SingletonGtrStr store and, when the "IS_ENABLE" flag in the "ApplicateGeofence" preferences is
 * true, holds a foreground notification and hands the fix to Geofence.init. onCreate builds the
 * GoogleApiClient, onStartCommand connects or reconnects it, and onConnected starts the periodic
 * updates that arrive in onLocationChanged. onDestroy removes the updates and broadcasts a restart
 * signal. The static resolveGPS answers a Cordova call from the last known location and needs
 * locationContext, which is set only once onCreate has run.
 */
package com.brisaria.whirlpoolmt.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class NewLocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,LocationListener {
    /**
     * Set from the "FetchPopup" extra of a start intent and read once in onConnected, which sends
     * a broadcast with "FetchLocation" false and clears it; being static, it survives the service
     * being recreated within the same process.
     */
    private static boolean fetchPopup;
    /**
     * Application context kept statically so resolveGPS can check permissions and reach the
     * location provider without a service instance; it stays null until onCreate runs.
     */
    private static Context locationContext;
    private LocationRequest mLocationRequest=null;
    private GoogleApiClient mGoogleApiClient=null;
    private static int temp;
    private static final String LOGSERVICE="#######";
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The client must exist before onStartCommand, which calls isConnected on it without a
        // null check.
        buildGoogleApiClient();
        Log.i(LOGSERVICE, "onCreate");
        locationContext=getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOGSERVICE, "onStartCommand");
        // An already connected client is reconnected, which leads to a fresh onConnected and so
        // re-registers location updates; a new or dropped client is simply connected.
        if (mGoogleApiClient.isConnected() ){
            mGoogleApiClient.reconnect();

        }else{
            mGoogleApiClient.connect();
        }
        try {
        // A restart under START_STICKY can deliver a null intent, which skips the action handling.
        // The action "STOP", in any letter case, removes the notification; any other action starts
        // it.
        if ((intent != null) && (intent.getAction() != null)) {
            if (intent.getAction().equalsIgnoreCase("STOP")) {
                stopForeground(true);
            } else {
                runForeground();
            }
        }
        SharedPreferences prefs = getSharedPreferences("ApplicateGeofence", Context.MODE_PRIVATE);
        prefs.edit();
        // This check runs whatever the action was, so with IS_ENABLE true a "STOP" intent ends
        // with the notification shown again: stopForeground, then runForeground.
        if (prefs.getBoolean("IS_ENABLE", false)) {
            runForeground();
        }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Without the extra the previous value is kept, so a plain start does not cancel a pending
        // popup request.
        if (intent != null && intent.hasExtra("FetchPopup")) {
            fetchPopup = intent.getBooleanExtra("FetchPopup", false);
        }
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(LOGSERVICE, "onConnected"+ bundle);

        // Both coarse and fine permissions are needed; with either missing no broadcast is sent,
        // though startLocationUpdate is still called and rechecks them itself.
        if ((ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)
                &&  (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED))  {
            LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if(fetchPopup){
                // VERSION_CODES.N is API 24, so API 25 and above get an in-process
                // LocalBroadcastManager broadcast while 24 and below get a system-wide one;
                // onDestroy uses the same split without the extra.
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N){
                    Intent intent=new Intent("FETCHLOCATION_OREO");
                    intent.putExtra("FetchLocation",false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }else {
                    Intent intent=new Intent("RestartLocationService");
                    intent.putExtra("FetchLocation",false);
                    sendBroadcast(intent);
                }

                // Cleared so the broadcast goes out once per flagged start, not on every
                // reconnect.
                fetchPopup=false;
            }
        }

       startLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(LOGSERVICE,  "onConnectionSuspended "+i);
    }

    @Override
    public void onLocationChanged(Location location) {
        new LatLng(location.getLatitude(), location.getLongitude());

        // Each fix overwrites the shared values; the stored time is the device clock at receipt,
        // not the fix's own timestamp.
        SingletonGtrStr singletonGtrStr = SingletonGtrStr.getInstance();
        singletonGtrStr.setLongitude(location.getLongitude());
        singletonGtrStr.setLatitude(location.getLatitude());
        singletonGtrStr.setAccuracy(location.getAccuracy());
        singletonGtrStr.setAltitude(location.getAltitude());
        singletonGtrStr.setGPSUpdateTimeInMl(Calendar.getInstance().getTimeInMillis());
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("ApplicateGeofence", Context.MODE_PRIVATE);
        prefs.edit();
        // Only with the flag on does a fix restart the foreground notification and feed the
        // geofence check; "500.0" is passed as text when no radius is saved.
        if (prefs.getBoolean("IS_ENABLE", false)) {
            runForeground();
            Geofence.init(getApplicationContext(), prefs.getString("RADIUS", "500.0"), location);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(LOGSERVICE, "Service destroys here");
        try{
            // The dead service takes no more fixes and lets go of the client.
            if (mGoogleApiClient.isConnected()) stopLocationUpdate();
            mGoogleApiClient.disconnect();
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N){
                Intent intent=new Intent("FETCHLOCATION_OREO");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }else {
                sendBroadcast(new Intent("RestartLocationService"));
            }
        SharedPreferences prefs = getSharedPreferences("ApplicateGeofence", Context.MODE_PRIVATE);
        prefs.edit();
        // With IS_ENABLE true the service posts its notification again before super.onDestroy
        // runs.
        if (prefs.getBoolean("IS_ENABLE", false)) {
            runForeground();
        }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(LOGSERVICE,
                "onConnectionFailed ");
        // Each failure triggers an immediate reconnect attempt.
        mGoogleApiClient.reconnect();
    }

    @SuppressLint("RestrictedApi")
    private void initLocationRequest() {
        // Built once and reused by every later startLocationUpdate call, so reconnects keep the
        // same settings.
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
            // Updates are asked for every 30 000 ms but accepted as often as every 5 000 ms when
            // other requests produce fixes sooner.
            mLocationRequest.setInterval(30000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    private void startLocationUpdate() {
        initLocationRequest();
        // Without both permissions no request is made and no updates arrive, with nothing logged.
        if ((ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)
                &&  (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED))
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest
                    , this);
    }
    private void stopLocationUpdate() {
        // Removes the same listener, this service, that startLocationUpdate registered; onDestroy
        // calls it only while the client is connected.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,this);
    }

    protected synchronized void buildGoogleApiClient() {
        // The null check and synchronized keep one client per service instance even if this is
        // called again.
        if(mGoogleApiClient==null)
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }
    /**
     * Answers the Cordova callback with one "latitude~longitude~accuracy~time" string. The
     * accuracy compared is the smaller of maxAccuracy and the fix's accuracy: with maxAccuracy 100
     * and a fix of 20 it is 20, and if GCMPlugin.gps_desiredaccuracy is 30 the real coordinates go
     * out with the current time. A fix of 80 gives "0.0~0.0~80.0~0.0". When either permission is
     * missing the callback is never answered.
     */
    public static void resolveGPS(double maxAccuracy, final CallbackContext callbackContext) {
        if ((ContextCompat.checkSelfPermission(locationContext,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)
                &&  (ContextCompat.checkSelfPermission(locationContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)){
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(locationContext);
            Task<Location> lastLocation = fusedLocationProviderClient.getLastLocation();
            lastLocation.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A null last location, possible when no fix is cached, is reported as OK with
                    // all fields zero; a failed task reports the same zeros with ERROR.
                    if    (location !=    null)    {
                        SingletonGtrStr singletonGtrStr = SingletonGtrStr.getInstance();
                        singletonGtrStr.setLongitude(location.getLongitude());
                        singletonGtrStr.setLatitude(location.getLatitude());
                        singletonGtrStr.setAccuracy(location.getAccuracy());
                        singletonGtrStr.setAltitude(location.getAltitude());
                        singletonGtrStr.setGPSUpdateTimeInMl(Calendar.getInstance().getTimeInMillis());
                        double location_accuracy = maxAccuracy > location.getAccuracy() ? location.getAccuracy() : maxAccuracy;
                        if ((location_accuracy == 1000000.0d) || (location_accuracy > GCMPlugin.gps_desiredaccuracy))
                        {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                                    "0.0~0.0~" + location_accuracy + "~" + "0.0"));
                        }
                        else
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                                    location.getLatitude() + "~" +
                                            location.getLongitude() + "~" + location.getAccuracy()+"~"+ Calendar.getInstance().getTimeInMillis()));
                    }   else{
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "0.0~0.0~0.0~0.0"));
                    }
                }
            });
            lastLocation.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "0.0~0.0~0.0~0.0"));
                }
            });
        }
    }

    /**
     * Builds the ongoing notification and moves the service to the foreground; any exception is
     * printed and swallowed, leaving the service in the background.
     */
    private void runForeground() {
        try {
            Intent notifIntent = new Intent(this, ApplicateProject.class);
            notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);
            notifIntent.setAction("START");
            // getAllProperty rereads the property files on every call, so each notification
            // refresh reads the assets again.
            String clientName = ReadPropertyFile.getAllProperty().optString("CLIENT_NAME",
                    "Applicate App");

            // Set the info for the views that show in the notification panel.
            NotificationCompat.Builder builder;
            // The id of the channel.
            String CHANNEL_ID = "locationid";// The user-visible name of the channel.
            CharSequence name =
                    "Location background service";
            int importance = NotificationManager.IMPORTANCE_NONE;// Create a notification and set the notification channel.
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel =
                        new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);
            }
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);

             builder.setContentTitle(clientName)
                            .setTicker(clientName)
                            .setContentText("Process running for location")
                            .setSmallIcon(R.drawable.notificationicon)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                            .setContentIntent(pendingIntent).setOngoing(true);


            notification = builder.build();

            // The fixed id 330 means each call replaces the one notification rather than adding
            // another.
            startForeground(330, notification);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
