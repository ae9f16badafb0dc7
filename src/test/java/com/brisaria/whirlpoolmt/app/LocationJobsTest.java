/*
 * Covers location reads and GPS prompts through GCMPlugin, GPSPlugin, GPSActivity and
 * NewLocationService in an app run under Robolectric. Tests set the position, the GPS provider
 * state, the network and permissions through Host and Robolectric shadows, then call plugin
 * actions and compare the last answer as "STATUS message". Many answers arrive only after the main
 * looper runs or a service connects, so tests pause with host.waitFor or idle the main looper
 * before asserting. Dialogs are driven by clicking their buttons, and activity results are fed in
 * with receiveResult.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 9: location reads (GCMPlugin) and GPS prompts (GPSPlugin, GPSActivity, NewLocationService). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class LocationJobsTest {
    /**
     * Denied together with COARSE so that neither location permission is held.
     */
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    private Host host;

    /** The last result of the call, or null when none came. */
    private String call(String service, String action, String args) throws Exception {
        return host.callForLast(service, action, args);
    }

    /**
     * The pause gives start-up work that the app posts time to run before the first call.
     */
    private void start() throws Exception {
        host = Host.start(null);
        host.waitFor(300);
    }

    @Test
    public void locationReadsAnswerFromTheLastFix() throws Exception {
        start();
        host.setLocation(12.9716, 77.5946, 20);
        host.waitFor(200);
        // The answer is latitude~longitude~accuracy~a fourth field, with the accuracy of 20
        // printed as "20.0".
        assertEquals("OK 12.9716~77.5946~20.0~0.0", call("GCMPlugin", "getGPS", "[]"));
        // netDate answers "OK <millis>"; substring(3) drops the "OK " prefix before parsing.
        long fixTime = Long.parseLong(call("GCMPlugin", "netDate", "[]").substring(3));
        assertTrue(Math.abs(System.currentTimeMillis() - fixTime) < 5000);
        assertEquals(12.9716, SingletonGtrStr.getInstance().getLatitude(), 1e-9); // from NewLocationService
        // Only the prefix is compared, because the fourth field of this answer is not fixed.
        assertTrue(call("GCMPlugin", "getGPSThroughService", "[]").startsWith("OK 12.9716~77.5946~20.0~"));
        assertEquals("OK GPS", call("GCMPlugin", "Status", "[]"));

        // A stopped service lets go of its updates; its restart signal starts a new one, which asks again.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Number of GPS requests before the stop; the count after restart matches only if the
        // stopped service removed its request and the new service added one.
        int requests = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), NewLocationService.class));
        host.waitFor(300);
        assertEquals(requests, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        host.setGps(false);
        // With GPS off, isGPSEnabled answers with an error status instead of false.
        assertEquals("ERROR Error", call("GCMPlugin", "isGPSEnabled", "[]"));
        assertEquals("OK NETWORK", call("GCMPlugin", "Status", "[]"));
    }

    @Test
    public void poorFixAndDeniedPermission() throws Exception {
        start();
        host.setLocation(12.9720, 77.5950, 800); // worse than gps_desiredaccuracy (500)
        host.waitFor(200);
        // With accuracy 800, latitude and longitude come back as 0.0 but the accuracy is still
        // reported.
        assertEquals("OK 0.0~0.0~800.0~0.0", call("GCMPlugin", "getGPSThroughService", "[]"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE, COARSE);
        // ResolveGPS answers at once and also shows the "Attention !!!" dialog checked next.
        assertEquals("OK PERMISSION_NOT_GRANTED", call("GPSPlugin", "ResolveGPS", "[]"));
        assertEquals("Attention !!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("OK false", call("GPSPlugin", "validateGps", "[]"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the user opens the app's settings
        // Idling runs the work posted by the click, so the settings activity has been started
        // before the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // null because no result came for this call.
        assertEquals(null, call("GCMPlugin", "getGPSThroughService", "[]")); // resolveGPS answers nothing
    }

    @Test
    public void userStoresCredentialsAndAnswersItsOwnCall() throws Exception {
        start();
        String args = "[\"u1\",\"p1\",\"30s\",\"acct\",\"key\",\"cont\",\"https://blob.example\"]";
        // Blocks the serial executor so that both calls below are queued behind it; countDown
        // releases it.
        CountDownLatch busy = new CountDownLatch(1); // AsyncTasks run one at a time, and another is still running
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String user = host.call("GCMPlugin", "user", args);
        String other = host.call("GCMPlugin", "getGPS", "[]");
        busy.countDown();
        long end = System.currentTimeMillis() + 20000; // an earlier test's registration post may still wait for a user in the AsyncTask queue
        // Polls up to 20 seconds for the user call's answer once the executor is free.
        while (host.results.get(user).isEmpty() && System.currentTimeMillis() < end) {
            host.waitFor(100);
        }
        assertEquals("OK User Location Updated!!", Host.describe(host.results.get(user).get(0)));
        // The getGPS call, made while the executor was blocked, still got exactly one answer.
        assertEquals(1, host.results.get(other).size());

        host.setNetwork(false);
        // With no network the registration fails, yet the new user id and timeout are stored, as
        // the next two asserts show.
        assertEquals("ERROR Registration Failed due to Network Connection Unavailability",
                call("GCMPlugin", "user", args.replace("u1", "u2")));
        assertEquals("u2", CommonUtilities.USER_ID);
        // The third argument "30s" ends up stored as "30".
        assertEquals("30", DownloadService.timeOut);
    }

    @Test
    public void gpsChecksFollowTheProvider() throws Exception {
        start();
        assertEquals("OK GPS", call("GPSPlugin", "checkGPSEnabled", "[]"));
        assertEquals("OK PROCEED", call("GPSPlugin", "ResolveGPS", "[]"));
        assertEquals("OK OK", call("GPSPlugin", "gpsMode", "[]"));
        assertEquals("OK true", call("GPSPlugin", "validateGps", "[]"));
        host.setGps(false);
        assertEquals("OK NETWORK", call("GPSPlugin", "checkGPSEnabled", "[]"));
        assertEquals("OK GPSOFF", call("GPSPlugin", "ResolveGPS", "[]"));
        // With GPS off, gpsMode answers anything except "OK OK".
        assertFalse(call("GPSPlugin", "gpsMode", "[]").equals("OK OK"));
    }

    @Test
    public void validateGpsAnswerReachesThePage() throws Exception {
        start();
        host.setGps(false);
        assertEquals("OK false", call("GPSPlugin", "validateGps", "[]"));
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); // the stand-in's resolution, code 1001
        // A cancelled settings result reaches the page as a 'cancel' callback; the OK result below
        // with GPS on reaches it as 'ok'.
        shadowOf(host.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.waitFor(200);
        assertTrue(Host.pageLoads.contains("javascript:getCallbackContext('GPSEnable','cancel','GPSEnableAction')"));
        host.setGps(true);
        shadowOf(host.activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.waitFor(200);
        assertTrue(Host.pageLoads.contains("javascript:getCallbackContext('GPSEnable','ok','GPSEnableAction')"));
    }

    @Test
    public void promptGpsSpinnerEndsWithTheServiceBroadcast() throws Exception {
        start();
        host.setGps(false);
        // promptGPS answers Y at once and leaves the "Application Requires GPS" dialog open.
        assertEquals("OK Y", call("GPSPlugin", "promptGPS", "[]"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Application Requires GPS", shadowOf(alert).getTitle().toString());
        host.setGps(true);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the user turned GPS on
        shadowOf(Looper.getMainLooper()).idle();
        // After the click a spinner dialog shows until the location service reports back.
        assertTrue(GPSPlugin.dialog.isShowing());
        host.waitFor(300); // NewLocationService connects and sends FETCHLOCATION_OREO
        assertFalse(GPSPlugin.dialog.isShowing());

        // The show request answers PERMISSION_NOT_GRANTED yet still shows the spinner.
        assertEquals("OK PERMISSION_NOT_GRANTED", call("GPSPlugin", "DialogueOperation", "[\"show\",\"Saving\"]"));
        assertTrue(GPSPlugin.dialog.isShowing());
        call("GPSPlugin", "DialogueOperation", "[\"hide\"]");
        assertFalse(GPSPlugin.dialog.isShowing());
    }

    @Test
    public void gpsActivityReturnsWhetherGpsIsOn() throws Exception {
        start();
        // setup() runs the activity through resume; with GPS on it finishes by itself and returns
        // isGPSOn Y.
        Activity on = Robolectric.buildActivity(GPSActivity.class).setup().get();
        host.waitFor(100);
        assertTrue(on.isFinishing());
        assertEquals("Y", shadowOf(on).getResultIntent().getStringExtra("isGPSOn"));

        host.setGps(false);
        Activity off = Robolectric.buildActivity(GPSActivity.class).setup().get();
        host.waitFor(100);
        // With GPS off the activity stays open until the settings screen returns, and a cancelled
        // return ends it with N.
        assertFalse(off.isFinishing());
        shadowOf(off).receiveResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Activity.RESULT_CANCELED, null);
        assertTrue(off.isFinishing());
        assertEquals("N", shadowOf(off).getResultIntent().getStringExtra("isGPSOn"));
    }
}
