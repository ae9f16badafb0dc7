/*
 * Tests the GCMPlugin geofence actions (InitalizeOrResetGeofence, geofenceTransitionHandler and
 * FetchOutletDistanceThroughJava) against outlets O1 and O2 that each test creates in OutletMaster
 * through the JAVADB action. A GenericServer on port 8765 runs for every test, and
 * startWithOutlets starts a fresh host. Location fixes go in through host.setLocation, with the
 * main looper's clock moved on so the fused client accepts them. Visits are read back from
 * NewGeofence and their queued records from AppsJobs, and sendVisitRecord runs the upload job
 * twice to check that the server keeps exactly one visit record.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.brisaria.whirlpoolmt.db.Database;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import server.GenericServer;

/** Issue 10: geofencing and outlet distances, with outlets in OutletMaster (GEOFENCE_DATA_TABLE). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class GeofenceJobsTest {
    /**
     * The Initialize arguments for user u1, as the page sends them.
     */
    private static final String INIT = "[\"Initialize\",\"u1\",\"null\",\"AUTO\",\"DEFAULT\",true]";
    private Host host;
    private GenericServer srv;

    @Before
    public void startServer() throws Exception {
        // Runs before each test with no seed file; the host starts later, inside the test.
        srv = GenericServer.start(8765, null);
    }

    @After
    public void stopServer() {
        srv.stop();
    }

    private String call(String action, String args) throws Exception {
        // callForLast returns the described last result of the call, e.g. "OK true", rather than a
        // callback id.
        return host.callForLast("GCMPlugin", action, args);
    }

    /** Starts the app and makes two outlets the way the page does, through JAVADB. */
    private void startWithOutlets() throws Exception {
        host = Host.start(null);
        // Gives the app 300 ms after start before the page's table calls.
        host.waitFor(300);
        // The CREATE statement travels in condition.query; IF NOT EXISTS keeps a repeat harmless.
        call("JAVADB", "[{\"methodName\":\"CREATE_TABLE\",\"tableName\":\"OutletMaster\",\"data\":\"\",\"condition\":{\"query\":"
                + "\"CREATE TABLE IF NOT EXISTS OutletMaster(outletCode TEXT PRIMARY KEY, outletName TEXT, latitude TEXT, longitude TEXT)\","
                + "\"indexRequired\":false,\"indexName\":\"\",\"indexCols\":\"\"}}]");
        // O1 and O2 lie about 2.1 km apart, which the distance test checks as 2.11 and 2.13.
        call("JAVADB", "[{\"methodName\":\"INSERT_OR_UPDATE\",\"tableName\":\"OutletMaster\",\"condition\":\"\",\"data\":["
                + "{\"outletCode\":\"O1\",\"outletName\":\"Market One\",\"latitude\":\"12.9716\",\"longitude\":\"77.5946\"},"
                + "{\"outletCode\":\"O2\",\"outletName\":\"Market Two\",\"latitude\":\"12.9900\",\"longitude\":\"77.6000\"}]}]");
    }

    /** A later fix; the fused client takes one every 30 s, so the phone's clock moves on first. */
    private void fix(double lat, double lon, float accuracy) throws Exception {
        // 31 s is just past the fused client's 30 s interval, so the next fix is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.setLocation(lat, lon, accuracy);
        host.waitFor(300);
    }

    /** Logs u1 in (the job sends the user's own records), runs the upload job and waits for the stand-in to take the visit record, once. */
    private void sendVisitRecord() throws Exception {
        // Logs in as u1 with the remaining credential slots empty.
        call("user", "[\"u1\",\"p1\",\"30\",\"\",\"\",\"\",\"\"]");
        FormRecordsTest.runUploadJob();
        host.awaitRow("AppsJobs", "WHERE categoryName='geofenceOutlet' AND status='submitted'");
        FormRecordsTest.runUploadJob(); // a later run does not send it again
        host.waitFor(1000);
        // served answers "200 [...]", so substring(4) drops the code and the space; a one-element
        // array shows the record was kept once.
        assertEquals(1, new JSONArray(FormRecordsTest.served("genericserver/formdata/v2").substring(4)).length());
    }

    private static String visit(String column) throws Exception {
        // Reads a column of O1's NewGeofence row, or null when there is none.
        JSONArray rows = (JSONArray) Database.executeRawQuery("SELECT " + column + " FROM NewGeofence WHERE outletCode='O1'");
        return rows.length() == 0 ? null : rows.getJSONObject(0).getString(column);
    }

    /** The handler's visit record (by AppsJobs status) carries the time it was made, to the second, as dateToCheck. */
    private static void assertMadeNow(String status) throws Exception {
        JSONArray rows = (JSONArray) Database.executeRawQuery("SELECT data FROM AppsJobs WHERE categoryName='geofenceOutlet' AND status='" + status + "'");
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Non-lenient, so an out-of-range field fails the parse instead of rolling over.
        format.setLenient(false);
        long made = format.parse(new JSONObject(rows.getJSONObject(0).getString("data")).getString("dateToCheck")).getTime();
        // The record must have been made within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - made) < 60000);
    }

    @Test
    public void initializeStatusInsertAndReset() throws Exception {
        startWithOutlets();
        // The first Initialize asks for the instructions with ~SHOWINSTRUCTIONS; a repeat answers
        // plain true.
        assertEquals("OK true~SHOWINSTRUCTIONS", call("InitalizeOrResetGeofence", INIT));
        assertEquals("OK true", call("InitalizeOrResetGeofence", INIT));
        // "Start" is answered ERROR false.
        assertEquals("ERROR false", call("InitalizeOrResetGeofence", "[\"Start\"]"));
        host.setLocation(12.9717, 77.5947, 20);
        host.waitFor(300);
        // The fix inside O1's area brings up the running-process notification.
        assertTrue(host.notifications().contains("Whirlpool | Process running for location | null"));
        assertTrue(call("InitalizeOrResetGeofence", "[\"Status\",\"O1\"]").contains("\"exitTime\":\"Pending\""));
        assertEquals("OK 104", call("InitalizeOrResetGeofence", "[\"Insert\",\"O1\"]")); // too soon to leave
        assertEquals("OK 105", call("InitalizeOrResetGeofence", "[\"Insert\",\"O9\"]")); // no such outlet

        assertEquals("OK true", call("InitalizeOrResetGeofence", "[\"Reset\"]"));
        host.waitFor(200);
        // Reset clears the ApplicateGeofence preferences, empties NewGeofence and OutletMaster,
        // and removes the running notification.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("ApplicateGeofence", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, Database.getCount("NewGeofence", "") + Database.getCount("OutletMaster", ""));
        assertFalse(host.notifications().toString().contains("Process running for location"));
    }

    @Test
    public void fixesEnterAnOutletAndLeaveItAfterTheMinimumTime() throws Exception {
        startWithOutlets();
        call("InitalizeOrResetGeofence", INIT);
        host.setLocation(12.9717, 77.5947, 20); // about 15 m from O1
        host.waitFor(300);
        // Entry opens a visit whose exit time stays Pending.
        assertEquals("Pending", visit("exitTime"));
        assertTrue(host.notifications().contains("'Market One' Entered | You have reached to : O1 | null"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine, where there is one
        // Spoken only once the engine reports SUCCESS.
        assertEquals("You are arriving to Market One", shadowOf(tts).getLastSpokenText());

        fix(12.9800, 77.5946, 20); // about 930 m away, but within a minute of entering
        assertEquals("Pending", visit("exitTime"));

        // MIN_TIME_IN_OUTLET is read in seconds and turned into ms; dating entry that long plus 5
        // s back makes the next fix an exit long enough to count.
        long entered = System.currentTimeMillis() - (Long.parseLong(ReadPropertyFile.getProperty("MIN_TIME_IN_OUTLET")) + 5) * 1000;
        Database.execSQL("UPDATE NewGeofence SET enteredTime='" + entered + "'");
        fix(12.9800, 77.5946, 20);
        assertEquals("Submitted", visit("status")); // Queued, then handed to JobsQueue
        assertFalse("Pending".equals(visit("exitTime")));
        assertTrue(host.notifications().contains("'Market One' Exited | Data sent successfully : O1 | null"));
        host.awaitRow("AppsJobs", "WHERE categoryName='geofenceOutlet' AND status='Pending'"); // the visit record
        sendVisitRecord();

        // A 900 m accuracy is over the 500 m limit the notification names.
        fix(12.9800, 77.5946, 900);
        assertTrue(host.notifications().toString().contains("Low Accuracy Rate | Accuracy more than 500m detected"));
    }

    @Test
    public void transitionHandlerRecordsEntryOnceAndSendsLongVisits() throws Exception {
        startWithOutlets();
        // The visit id is user, outlet code and name joined by @@; the transition type follows as
        // the second argument.
        String visit = "[\"u1@@O1@@Market One\",\"";
        assertEquals("OK Market One ENTERED", call("geofenceTransitionHandler", visit + "ENTER\"]"));
        assertEquals("OK You've already entered Market One", call("geofenceTransitionHandler", visit + "ENTER\"]"));
        assertTrue(call("geofenceTransitionHandler", visit + "EXIT\"]").contains("@~@ Not able to send data, as time spent in store is less than"));
        // The short visit's record is queued as Discarded with this reason.
        host.awaitRow("AppsJobs", "WHERE categoryName='geofenceOutlet' AND status='Discarded' AND reason='Exit time is less than 2 minutes'");
        assertMadeNow("Discarded");
        // A second EXIT without an open entry is refused.
        assertEquals("OK u1@@O1@@Market One@~@ You've not entered ", call("geofenceTransitionHandler", visit + "EXIT\"]"));

        // MIN_TIME_IN_OUTLET is static, so it is restored in finally lest a zero leak into later
        // tests in the same JVM.
        long minimum = Constants.MIN_TIME_IN_OUTLET;
        try {
            call("geofenceTransitionHandler", visit + "ENTER\"]");
            Constants.MIN_TIME_IN_OUTLET = 0;
            assertEquals("OK u1@@O1@@Market One@~@ Data sent successfully", call("geofenceTransitionHandler", visit + "EXIT\"]"));
        } finally {
            Constants.MIN_TIME_IN_OUTLET = minimum;
        }
        // The exit removes O1's row from geofenceTable.
        assertEquals(0, Database.getCount("geofenceTable", "WHERE outletCode='O1'"));
        host.awaitRow("AppsJobs", "WHERE categoryName='geofenceOutlet' AND status='Pending'"); // the long visit's record, through JobsQueue
        assertMadeNow("Pending");
        // The handler queues its record as engaged; the upload job takes it once XML_NODE_UNLOCK_THRESHOLD ms have passed.
        Database.execSQL("UPDATE AppsJobs SET engagedAt='" + (System.currentTimeMillis() - Constants.XML_NODE_UNLOCK_THRESHOLD - 1000) + "'");
        // With the engaged time backdated, the upload job can take the record.
        sendVisitRecord();
    }

    @Test
    public void outletDistancesFollowTheLastFix() throws Exception {
        startWithOutlets();
        host.setLocation(12.9717, 77.5947, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // DownloadService job 99928
        long end = System.currentTimeMillis() + 5000;
        // Polls up to 5 s until both outlets carry distances: about 15 m to O1 gives 0.02 and 2.11
        // for O2, both to two decimals.
        while (Database.getCount("OutletMaster", "WHERE distance IN ('0.02','2.11')") < 2 && System.currentTimeMillis() < end) {
            host.waitFor(100);
        }
        assertEquals("[{\"distance\":\"0.02\"},{\"distance\":\"2.11\"}]",
                Database.executeRawQuery("SELECT distance FROM OutletMaster ORDER BY outletCode").toString());

        fix(12.9900, 77.6000, 20);
        // From O2's own position O2 reads "0" and O1 "2.13".
        assertEquals("OK true", call("FetchOutletDistanceThroughJava", "[]"));
        assertEquals("[{\"distance\":\"2.13\"},{\"distance\":\"0\"}]",
                Database.executeRawQuery("SELECT distance FROM OutletMaster ORDER BY outletCode").toString());

        // One calculator for several tables, as isEligibleToRun has: OutletMaster has the distance column, OutletB
        // not yet; OutletB's outlet is where the phone is (at this latitude the rounded cosine comes out above 1).
        Database.execSQL("CREATE TABLE OutletB(outletCode TEXT PRIMARY KEY, outletName TEXT, latitude TEXT, longitude TEXT)");
        Database.execSQL("INSERT INTO OutletB VALUES('B1','Market B','12.7651','19.8493')");
        fix(12.7651, 19.8493, 20);
        // One calculator instance serves both tables in turn.
        OutletDistanceCalculator calculator = new OutletDistanceCalculator();
        calculator.runSorting("OutletMaster");
        calculator.runSorting("OutletB");
        assertEquals("[{\"distance\":\"0\"}]", Database.executeRawQuery("SELECT distance FROM OutletB").toString());
    }
}
