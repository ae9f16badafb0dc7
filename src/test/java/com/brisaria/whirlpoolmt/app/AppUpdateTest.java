/*
 * Robolectric checks of the update path against a local GenericServer on port 8765. They cover
 * fetching the app version row, the AppUpdate plugin answers, rebuilding AppsJobs when the version
 * changes, and the settings JSON and the store and settings pages. Each server is stopped in
 * finally, so the port is free for the next test.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.brisaria.whirlpoolmt.db.Database;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.GenericServer;

/** The shipped settings: APP_UPDATE_THROUGH_FIREBASE=false. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class AppUpdateTest {

    @Test
    public void appVersionIsFetchedOnStartAndFirestoreRefreshIsOff() throws Exception {
        // The seed file gives the server one App_Version row whose otherValues is itself JSON
        // text.
        Path seed = Files.createTempFile("app-version", ".json");
        Files.writeString(seed, "{\"tables\":{\"App_Version\":[{\"appVersion\":\"1.0.1\",\"appPkgName\":\"com.brisaria.whirlpoolmt.app\","
                + "\"lob\":\"Whirlpool\",\"typeOfUpdate\":\"optional\",\"Link\":\"market://x\",\"otherValues\":\"{\\\"STRICT_APP_UPDATE\\\":\\\"false\\\"}\"}]}}");
        GenericServer srv = GenericServer.start(8765, seed.toString());
        try {
            Host host = Host.start(null);
            JSONArray rows = new JSONArray();
            // The fetch runs in the background, so the table is polled every 100 ms for up to 20
            // seconds.
            for (long end = System.currentTimeMillis() + 20000; rows.length() == 0 && System.currentTimeMillis() < end; host.waitFor(100)) {
                rows = (JSONArray) Database.executeRawQuery("SELECT * FROM App_version");
            }
            assertEquals(1, rows.length());
            JSONObject row = rows.getJSONObject(0);
            assertEquals("1.0.1 optional market://x", row.get("appVersion") + " " + row.get("typeOfUpdate") + " " + row.get("Link"));
            assertTrue(Long.parseLong(row.getString("LAST_UPDATED_TIME")) > 0);
            // otherValues is merged: the server's STRICT_APP_UPDATE is kept, and APP_VERSION_NAME
            // is filled from remote config.
            JSONObject other = new JSONObject(row.getString("otherValues"));
            assertEquals("false", other.get("STRICT_APP_UPDATE")); // the server's value
            assertEquals("3.1", other.get("APP_VERSION_NAME")); // remote config's default
            // With the Firebase update path off, all three actions answer NO_RESULT.
            for (String action : new String[] { "initialize", "removeTable", "detach" }) {
                String id = host.call("FirestoreRefresh", action, "[\"store42\",\"OutletMaster\"]");
                assertEquals("NO_RESULT No result", Host.describe(host.results.get(id).get(0)));
            }
        } finally {
            srv.stop();
        }
    }

    @Test
    public void newVersionSetsDropTablesAndRebuildsAppsJobsKeepingItsRows() throws Exception {
        // A null seed starts the server with no table data.
        GenericServer srv = GenericServer.start(8765, null);
        try {
            rebuildAppsJobsAndSendTheDeviceDetails();
        } finally {
            srv.stop();
        }
    }

    private void rebuildAppsJobsAndSendTheDeviceDetails() throws Exception {
        Host host = Host.start(null);
        // An AppsJobs row written under an older schema.
        for (String sql : new String[] { "DROP TABLE AppsJobs", "CREATE TABLE AppsJobs(reqId TEXT PRIMARY KEY, userName TEXT)",
                "INSERT INTO AppsJobs VALUES('R1','u1')", "CREATE TABLE deviceInfo(model TEXT)", "INSERT INTO deviceInfo VALUES('X1')",
                "CREATE TABLE application_data(property TEXT, value TEXT)", "INSERT INTO application_data VALUES('userName','u1')" }) {
            // Each statement goes through JAVADB as EXECUTE_SQL_QUERY in the condition field.
            // deviceInfo and application_data supply the X1 and u1 values the device-details
            // record must carry.
            host.call("GCMPlugin", "JAVADB", "[{\"methodName\":\"EXECUTE_SQL_QUERY\",\"tableName\":\"\",\"condition\":\"" + sql + "\",\"data\":[]}]");
        }
        // A fresh start reports true. ResetDropTables turns it off, and NoUpdate stores a version
        // that NoUpdateVersion then returns.
        assertEquals("OK true", answer(host, "[\"DropTables\"]"));
        assertEquals("OK SUCCESS", answer(host, "[\"ResetDropTables\"]"));
        assertEquals("OK false", answer(host, "[\"DropTables\"]"));
        assertEquals("OK SUCCESS", answer(host, "[\"NoUpdate\",\"1.0.1\"]"));
        assertEquals("OK 1.0.1", answer(host, "[\"NoUpdateVersion\"]"));
        // The phone had version 0.9.0; this start is the first of 1.0.0.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE).edit()
                .putString("LOGGED_APP_VERSION", "0.9.0").commit();
        // With 0.9.0 logged, this start is the first one after an upgrade.
        host = Host.start(null);
        assertEquals("OK true", answer(host, "[\"DropTables\"]"));
        // referenceId is not in the old two-column table, so a NULL there shows AppsJobs was
        // rebuilt with the new schema and the old row copied in.
        assertEquals(1, Database.getCount("AppsJobs", "WHERE reqId='R1' AND userName='u1' AND referenceId IS NULL"));
        host.awaitRow("AppsJobs", "WHERE categoryName='AppDetails' AND data LIKE '%X1%' AND userName='u1'"); // the device-details record, through JobsQueue
        host.call("GCMPlugin", "user", "[\"u1\",\"p1\",\"30\",\"\",\"\",\"\",\"\"]"); // the job sends the user's own records
        FormRecordsTest.runUploadJob(); // the stand-in takes it
        // The record reaches submitted only after the user is set and the upload job has run.
        host.awaitRow("AppsJobs", "WHERE categoryName='AppDetails' AND status='submitted'");
        // The same version again changes nothing.
        host.call("GCMPlugin", "AppUpdate", "[\"ResetDropTables\"]");
        host = Host.start(null);
        // The logged version now matches, so DropTables stays false.
        assertEquals("OK false", answer(host, "[\"DropTables\"]"));
        // A column the new schema lacks: the copy fails, and the rebuild is rolled back with the rows kept.
        Database.execSQL("ALTER TABLE AppsJobs ADD COLUMN legacyCol TEXT");
        host.exec("upgrade 0.9.0"); // the start harness's line for the first start after an update
        // After the failed copy the row is still there, and no AppsJobs_OLD table is left.
        assertEquals(1, Database.getCount("AppsJobs", "WHERE reqId='R1' AND userName='u1'"));
        assertFalse(Database.checkExistingTables("AppsJobs_OLD"));
    }

    @Test
    public void settingsAsJsonAndTheStoreAndSettingsPages() throws Exception {
        Host host = Host.start(null);
        // A null client name and "Whirlpool" give the same settings.
        for (String args : new String[] { "[null]", "[\"Whirlpool\"]" }) {
            JSONObject settings = new JSONObject(host.results.get(host.call("GCMPlugin", "clientFilesConfiguration", args)).get(0).getMessage());
            assertEquals("Whirlpool http://localhost:8765/genericserver", settings.get("CLIENT_NAME") + " " + settings.get("SERVER_URL"));
        }
        host.call("GCMPlugin", "redirectToAppStore", "[]");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The store link is the market details URL for the app's own package.
        assertEquals("market://details?id=com.brisaria.whirlpoolmt.app", store.getDataString());
        host.call("Settings", "openCache", "[]");
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // openCache opens the system's details page for this package.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.brisaria.whirlpoolmt.app",
                settings.getAction() + " " + settings.getDataString());
    }

    /**
     * Calls AppUpdate with the given arguments and describes the first result as status and
     * message, such as "OK true".
     */
    private static String answer(Host host, String args) {
        return Host.describe(host.results.get(host.call("GCMPlugin", "AppUpdate", args)).get(0));
    }
}
