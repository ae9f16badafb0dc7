package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.brisaria.whirlpoolmt.db.Database;
import com.dravalor.scaffolder.plugin.MyFirebaseMessagingService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start harness. It does the Android host's and the page's part: starts ApplicateApp and
 * ApplicateProject as Android does (answering the permission request), starts the services and
 * activities the app starts, delivers activity results, and runs a script of lines:
 * <pre>
 * call SERVICE ACTION JSON_ARGS_ARRAY   the page's cordova.exec, through the activity's PluginManager
 * push fcm JSON_DATA_MAP | push gcm JSON_BUNDLE   a push message to the real handler service
 * service CLASS [INTENT_ACTION]         creates and starts one of the app's services
 * location LAT LON ACCURACY             a new GPS fix on the phone
 * gps on|off, network on|off            the GPS provider, the data connection
 * permission grant|deny NAME            a runtime permission
 * upgrade OLD_VERSION                   the app's first start after an update from OLD_VERSION
 * wait MS                               lets the loopers and background threads run
 * sql QUERY                             prints the rows
 * notifications                         prints the notifications posted so far
 * firestore set|delete COLLECTION DOC [JSON]   the backend merges into or deletes a Firestore document
 * </pre>
 * $EXTERNAL in a line stands for the phone's external storage folder (a temp folder here).
 * Run: mvn test -Dtest=Host -Dhost.script=FILE [-Dhost.message=NOTIFICATION_MESSAGE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class Host {
    /** Every page load, including the javascript: calls that ApplicateJSBridge makes. */
    static final List<String> pageLoads = Collections.synchronizedList(new ArrayList<String>());

    ActivityController<ApplicateProject> controller;
    ApplicateProject activity;
    static final String[] DANGEROUS_PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE" };
    final Map<String, List<PluginResult>> results = Collections.synchronizedMap(new LinkedHashMap<String, List<PluginResult>>());
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> printed = new HashMap<>();
    private CordovaWebViewImpl webView;
    private NetworkInfo connectedNetwork;
    private int callCount;
    private int printedLoads;

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            pageLoads.add(url);
        }
    }

    /** Catches the plugin results that Cordova would hand to the page. */
    private class ResultQueue extends NativeToJsMessageQueue {
        @Override
        public void addPluginResult(PluginResult result, String callbackId) {
            List<PluginResult> list = results.get(callbackId);
            if (list == null) {
                list = Collections.synchronizedList(new ArrayList<PluginResult>());
                results.put(callbackId, list);
            }
            list.add(result);
        }
    }

    private void launch(Intent intent) throws Exception {
        pageLoads.clear();
        Application app = RuntimeEnvironment.getApplication();
        // What the phone knows of the platform's dangerous permissions that the app asks for.
        for (String name : DANGEROUS_PERMISSIONS) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        setGps(true);
        // A phone has an IMEI (FireStoreDB names the device's document by it).
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        // A new process's statics, for tests that start the app more than once in one JVM.
        ApplicateProject.instance = null;
        Database.context = null;
        Database.dbHelper = null;
        controller = Robolectric.buildActivity(ApplicateProject.class, intent).setup();
        activity = controller.get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        Field queue = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        queue.setAccessible(true);
        webView = (CordovaWebViewImpl) appView.get(activity);
        queue.set(webView, new ResultQueue());
        // The user grants every permission the app asks for at start.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] grants = new int[request.requestedPermissions.length];
            shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        }
        runHost();
    }

    /** Starts the app as the launcher does; the intent may carry a notification's extras. */
    public static Host start(Intent intent) throws Exception {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), ApplicateProject.class);
        }
        Host host = new Host();
        host.launch(intent);
        return host;
    }

    @Test
    public void run() throws Exception {
        String message = System.getProperty("host.message");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicateProject.class);
        if (message != null) {
            intent.putExtra("message", message);
        }
        Host host = start(intent);
        host.waitFor(2000);
        String script = System.getProperty("host.script");
        if (script != null) {
            for (String line : Files.readAllLines(Paths.get(script))) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    System.out.println(">> " + line);
                    host.exec(line.trim().replace("$EXTERNAL", Environment.getExternalStorageDirectory().getPath()));
                }
            }
        }
        host.waitFor(500);
        host.printNew();
    }

    public void exec(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "call": {
                String[] call = rest.split("\\s+", 3);
                call(call[0], call[1], call.length > 2 ? call[2] : "[]");
                break;
            }
            case "push": {
                String[] push = rest.split("\\s+", 2);
                if (push[0].equals("fcm")) pushFcm(new JSONObject(push[1]));
                else pushGcm(new JSONObject(push[1]));
                break;
            }
            case "service": {
                String[] service = rest.split("\\s+");
                Intent intent = new Intent(activity, Class.forName(getClass().getPackage().getName() + "." + service[0]));
                if (service.length > 1) intent.setAction(service[1]);
                startService(intent);
                break;
            }
            case "location": {
                String[] fix = rest.split("\\s+");
                setLocation(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), Float.parseFloat(fix[2]));
                break;
            }
            case "gps":
                setGps(rest.equals("on"));
                break;
            case "network":
                setNetwork(rest.equals("on"));
                break;
            case "permission": {
                String[] permission = rest.split("\\s+");
                if (permission[0].equals("grant")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission[1]);
                else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission[1]);
                break;
            }
            case "upgrade":
                RuntimeEnvironment.getApplication().getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE).edit()
                        .putString("LOGGED_APP_VERSION", rest).commit();
                printedLoads = 0;
                launch(new Intent(RuntimeEnvironment.getApplication(), ApplicateProject.class));
                break;
            case "wait":
                waitFor(Long.parseLong(rest));
                break;
            case "sql":
                System.out.println("ROWS " + Database.executeRawQuery(rest));
                break;
            case "notifications":
                for (String notification : notifications()) System.out.println("NOTIFICATION " + notification);
                break;
            case "firestore": {
                String[] change = rest.split("\\s+", 4);
                DocumentReference document = FirebaseFirestore.getInstance().backend().collection(change[1]).document(change[2]);
                if (change[0].equals("delete")) document.delete();
                else document.set(new ObjectMapper().readValue(change[3], Map.class), SetOptions.merge());
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown script line: " + line);
        }
        runHost();
        printNew();
    }

    /** The page's cordova.exec; returns the callback id whose results arrive in results. */
    public String call(String service, String action, String argsJson) {
        String callbackId = service + (++callCount);
        results.put(callbackId, Collections.synchronizedList(new ArrayList<PluginResult>()));
        webView.getPluginManager().exec(service, action, callbackId, argsJson);
        return callbackId;
    }

    /** Calls, lets it work for 200 ms and describes the last result, or null when none came. */
    public String callForLast(String service, String action, String argsJson) throws Exception {
        List<PluginResult> list = results.get(call(service, action, argsJson));
        waitFor(200);
        return list.isEmpty() ? null : describe(list.get(list.size() - 1));
    }

    public void pushFcm(JSONObject data) throws Exception {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("host");
        for (Iterator<String> keys = data.keys(); keys.hasNext();) {
            String key = keys.next();
            builder.addData(key, data.getString(key));
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(builder.build());
    }

    public void pushGcm(JSONObject data) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = data.keys(); keys.hasNext();) {
            String key = keys.next();
            bundle.putString(key, data.getString(key));
        }
        Robolectric.buildService(GcmMessageHandler.class).create().get().onMessageReceived("host", bundle);
    }

    public void setLocation(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
    }

    public void setGps(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    public void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectedNetwork == null) connectedNetwork = cm.getActiveNetworkInfo(); // the phone's network at start
        shadowOf(cm).setActiveNetworkInfo(on ? connectedNetwork : null);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs the main looper and lets background threads work for about ms milliseconds. */
    public void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            runHost();
        } while (System.currentTimeMillis() < end);
    }

    /** Waits up to 20 s for a row of the table to match, then asserts that one row does. */
    public void awaitRow(String table, String where) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Database.getCount(table, where) == 0 && System.currentTimeMillis() < end) waitFor(100);
        assertEquals(1, Database.getCount(table, where));
    }

    /** Sets a setting as the properties files would; a class that keeps it reads it when it loads. */
    static void setting(String key, String value) throws Exception {
        ReadPropertyFile.getProperty("CLIENT_NAME"); // the files are loaded first
        Field prop = ReadPropertyFile.class.getDeclaredField("prop");
        prop.setAccessible(true);
        ((Properties) prop.get(null)).setProperty(key, value);
    }

    public List<String> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> list = new ArrayList<>();
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            list.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                    + (notification.extras.get(Notification.EXTRA_PICTURE) != null ? " | picture" : ""));
        }
        return list;
    }

    /** Android's part: starts the services and activities that the app started. */
    private void runHost() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(classOf(intent));
            if (service != null) service.destroy();
        }
        ShadowActivity.IntentForResult forResult;
        // An activity's start is listed both here and among the application's starts.
        Set<Intent> started = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
        while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            started.add(forResult.intent);
            startActivity(forResult.intent, forResult.requestCode >= 0);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (!started.remove(intent)) startActivity(intent, false);
        }
    }

    private Class<?> classOf(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            return component == null ? null : Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> cls = (Class<? extends Service>) classOf(intent);
        if (cls == null) return;
        ServiceController<? extends Service> service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create();
            services.put(cls, service);
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, boolean forResult) {
        Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // answered in launch, as the user would
        }
        if (cls == null || cls == ApplicateProject.class) {
            System.out.println("ACTIVITY " + intent);
            return;
        }
        Activity started = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (forResult && started.isFinishing()) {
            shadowOf(activity).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        }
    }

    /** Prints the plugin results and page loads that arrived since the last print. */
    public void printNew() {
        synchronized (results) {
            for (Map.Entry<String, List<PluginResult>> entry : results.entrySet()) {
                List<PluginResult> list = entry.getValue();
                synchronized (list) {
                    int done = printed.containsKey(entry.getKey()) ? printed.get(entry.getKey()) : 0;
                    for (; done < list.size(); done++) System.out.println("RESULT " + entry.getKey() + " " + describe(list.get(done)));
                    printed.put(entry.getKey(), done);
                }
            }
        }
        synchronized (pageLoads) {
            for (; printedLoads < pageLoads.size(); printedLoads++) System.out.println("PAGE " + pageLoads.get(printedLoads));
        }
    }

    static String describe(PluginResult result) {
        String status = PluginResult.Status.values()[result.getStatus()].name();
        String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        return status + " " + message;
    }
}
