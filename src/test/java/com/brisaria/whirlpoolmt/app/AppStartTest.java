/*
 * Robolectric checks of app start. They cover the application's crash-report setup, the activity's
 * first start (page load, tables, location settings check, push registration, version record), a
 * recreate, and a start from a tapped notification. Host drives every start and records page
 * loads.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brisaria.whirlpoolmt.db.Database;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Field;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * REQIDIGNORE=false, the setting the shipped file does not take (PushTest taps a notification with
 * the shipped one). Constants reads it once, when the class loads at the first start in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class AppStartTest {

    @Before
    public void requestIdsFromTheRecords() throws Exception {
        // Set before every test, not only one, because JUnit fixes no order for the tests.
        Host.setting("REQIDIGNORE", "false");
    }

    @Test
    public void applicationStartsWithCrashReportsAndStrings() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ApplicateApp);
        assertSame(app, ApplicateApp.getAppContext());
        assertNotNull(ACRA.getErrorReporter());
        // Crash reports are posted to the sendCrashInfo action of the same local server address
        // the other tests use.
        assertEquals("http://localhost:8765/genericserver/index?action=sendCrashInfo", ACRA.getConfig().formUri());
        assertFalse(app.getString(R.string.crash_toast_text).isEmpty());
        assertEquals("Whirlpool", Constants.CLIENT_NAME);
    }

    @Test
    public void activityStartLoadsPageMakesTablesAndRegisters() throws Exception {
        // A start with no intent, as from the launcher; the 1500 ms wait lets the background start
        // work finish.
        Host host = Host.start(null);
        host.waitFor(1500);
        assertTrue(Host.pageLoads.contains(Constants.ENTRY_PAGE));
        for (String table : new String[] { "AppsJobs", "latestUpdate", "constantTable", "geofenceTable", "App_version" }) {
            assertTrue(table, Database.checkExistingTables(table));
        }
        // The private field is read by reflection; a non-null value shows the location settings
        // check ran.
        Field settingsCheck = ApplicateProject.class.getDeclaredField("result");
        settingsCheck.setAccessible(true);
        assertNotNull("location settings checked", settingsCheck.get(host.activity));
        Context app = RuntimeEnvironment.getApplication();
        // A non-empty id under GCMClientManager's preference keys shows registration finished and
        // was stored.
        assertFalse(app.getSharedPreferences("GCMClientManager", Context.MODE_PRIVATE).getString("registration_id", "").isEmpty());
        SharedPreferences details = app.getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE);
        assertEquals("1.0.0", details.getString("LOGGED_APP_VERSION", null));
        // On a first start the app counts as a new version, so DropTables is already "true".
        assertEquals("true", details.getString("DropTables", null));

        Field client = ApplicateProject.class.getDeclaredField("mGoogleApiClient");
        client.setAccessible(true);
        GoogleApiClient first = (GoogleApiClient) client.get(host.activity);
        // Destroys the activity and builds a new one, as a rotation does. getInstance must then
        // give the new one, and the old client must be disconnected.
        host.controller.recreate(); // a rotation
        host.waitFor(300);
        assertSame(host.controller.get(), ApplicateProject.getInstance());
        assertFalse("the old activity's location client let go", first.isConnected());
    }

    @Test
    public void notificationMessageOpensItsRouteAndQueuesTheViewAction() throws Exception {
        // The first start puts the app in the running state; the second start, with the intent,
        // acts as the tap.
        Host.start(null).waitFor(500); // the app is running when the notification is tapped
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicateProject.class);
        intent.putExtra("message", "{\"category\":\"Opinion\",\"recipi\":\"u1\"}");
        Host host = Host.start(intent);
        host.waitFor(1500);
        // The category appears twice in the fragment after the entry page, between the openFeature
        // and true parts.
        assertTrue(Host.pageLoads.contains(Constants.ENTRY_PAGE + "#openFeature#Opinion#true#Opinion"));
        // Exactly one row, so a single tap queues the view action once.
        assertEquals(1, Database.getCount("AppsJobs", " WHERE categoryName='userAction'"));
    }
}

