/*
 * Drives the GCMPlugin and LogUpdater actions through a Robolectric host against a local
 * GenericServer on port 8765, then checks AppsJobs rows, the server's kept records and blobs, and
 * toasts. Each test calls start first, which seeds the server when asked, starts the app and sends
 * the "user" action for u1; stop shuts the server after each test. Saves go through saveArgs,
 * which lays out the page's positional arguments in FIELDS order. Because the plugin answers and
 * writes in the background, results are polled with await and finalResult. runUploadJob fires the
 * scheduled upload job directly instead of waiting out its period.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.brisaria.whirlpoolmt.db.Database;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: saving, uploading and managing the page's form records (AppsJobs). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class FormRecordsTest {
    /** The "user" action's arguments; the blob account (acct1), key, container (photos) and URL as getEncryptedData gives them. */
    private static final String USER = "[\"u1\",\"pw1\",\"30 min\",\"d3732NK1leqDrcBCY0NTvDvvM5EWk/8ch9Wdk7aocbY=\","
            + "\"BOaFwtoNE8IMpkV93vbrx5ou3w30PrfFwa6cHk2L45HUp5TX0V8UaaGPON/RuFzD\",\"0Ywa2ZuWMSciBM6QYxIpPXQ7GlAS3LBlI4l6/n29NIk=\","
            + "\"DUfYsYA6MIcdgZqf8WGlOPr2GesN+hJutVsE/iKCMCyFe/+UckrcXyTFc9Iifk46\"]";
    /**
     * saveArgs emits values in exactly this order, and saveInventoryXML reads its arguments by
     * position, so reordering or removing an entry shifts every later argument.
     */
    private static final String[] FIELDS = { "details", "targetUrl", "postParametrName", "imageURIAttribute", "date", "isEditalbeNode",
            "currDate", "upChoice", "nodeID", "userName", "categoryName", "logCategory", "pKey", "fKey", "interServerEnable",
            "interServerURL", "clientLob", "online" };
    /** The blob account whose SharedKey signatures the server checks. */
    private static final String BLOBS = "{\"blobAccounts\":{\"acct1\":\"a2V5LWZvci1ibG9icw==\"}}";
    /**
     * Kept per test so stop can reach it; a test that stops it early sets it to null so stop does
     * not stop it twice.
     */
    private server.GenericServer srv;

    @After
    public void stop() {
        // Null when the test never called start, as in readAppJobsTable, or already stopped the
        // server itself.
        if (srv != null) srv.stop();
    }

    /**
     * Package-private so FormRecordsXmlTest can reuse it. With a null seedJson the server starts
     * with a null seed path; either way the app is then started and u1 logged in with the blob
     * account from USER, which later saves and uploads rely on.
     */
    Host start(String seedJson) throws Exception {
        String seed = null;
        if (seedJson != null) {
            // GenericServer.start takes a file path, so the seed text is written to a temporary
            // file first.
            File file = File.createTempFile("seed", ".json");
            Files.write(file.toPath(), seedJson.getBytes(StandardCharsets.UTF_8));
            seed = file.getPath();
        }
        srv = server.GenericServer.start(8765, seed);
        Host host = Host.start(null);
        host.call("GCMPlugin", "user", USER);
        return host;
    }

    /** A picture in the page's image folder, named with a '+'. */
    private static File photo() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Teem/Images");
        // createTempFile throws if the folder does not exist, so the folder is made first; mkdirs
        // simply returns false when it is already there.
        folder.mkdirs();
        // createTempFile inserts a random part between prefix and suffix, so each call gives a
        // distinct name such as shelf+<digits>.jpg and two photos in one test never clash; the '+'
        // stays in the name the blob is stored under.
        File photo = File.createTempFile("shelf+", ".jpg", folder);
        // The first two bytes are the JPEG start-of-image marker, followed by a few filler bytes.
        Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
        return photo;
    }

    private static String today() {
        // Uses the same dd-MM-yyyy pattern as currDate, and as the day part of date, so records
        // are dated today.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    /** The page's 18 saveInventoryXML arguments for a record reqId; overrides are field, value pairs. */
    static JSONArray saveArgs(String reqId, String upChoice, String... overrides) throws Exception {
        // The record id appears twice, as the key under objects[0].data in details and as nodeID;
        // overrides of details must keep that shape if the server is to see the id.
        JSONObject v = new JSONObject().put("details", "{\"objects\":[{\"data\":{\"" + reqId + "\":{\"qty\":\"1\"}}}]}")
                .put("targetUrl", "http://localhost:8765/genericserver/orders").put("postParametrName", "SimpleUpload")
                .put("imageURIAttribute", "photo").put("date", today() + " 10:00:00").put("isEditalbeNode", false)
                .put("currDate", today()).put("upChoice", upChoice).put("nodeID", reqId).put("userName", "u1")
                .put("categoryName", "Survey").put("logCategory", "Survey").put("pKey", "N/A").put("fKey", "N/A")
                .put("interServerEnable", "false").put("interServerURL", "").put("clientLob", "Whirlpool").put("online", "true");
        // Overrides are read in pairs, so their count must be even: an odd count makes overrides[i
        // + 1] throw. Values go in as strings, so ("isEditalbeNode", "false") sends the text false
        // rather than the boolean.
        for (int i = 0; i < overrides.length; i += 2) v.put(overrides[i], overrides[i + 1]);
        JSONArray args = new JSONArray();
        // v.get throws for a missing key; every FIELDS entry is set above, and an override whose
        // field is not in FIELDS is set but never sent.
        for (String field : FIELDS) args.put(v.get(field));
        return args;
    }

    static String save(Host host, String reqId, String upChoice, String... overrides) throws Exception {
        // Returns the call's callback id, which tests use as the key into host.results.
        return host.call("GCMPlugin", "saveInventoryXML", saveArgs(reqId, upChoice, overrides).toString());
    }

    static JSONObject row(String reqId) throws Exception {
        // executeRawQuery's result is cast to a JSONArray of row objects; the first row is
        // returned, or null when no row has that reqId.
        JSONArray rows = (JSONArray) Database.executeRawQuery("SELECT * FROM AppsJobs WHERE reqId='" + reqId + "'");
        return rows.length() == 0 ? null : rows.getJSONObject(0);
    }

    /** Waits until the record's column holds the value (null: until the record is gone). */
    private static JSONObject await(Host host, String reqId, String column, String value) throws Exception {
        // Polls every 100 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        JSONObject r = row(reqId);
        // With value null the loop runs while the row still exists; otherwise while the row is
        // missing or its column differs. optString gives "" for a missing column, so a non-empty
        // expected value keeps waiting.
        while ((value == null ? r != null : r == null || !value.equals(r.optString(column))) && System.currentTimeMillis() < end) {
            host.waitFor(100);
            r = row(reqId);
        }
        // Runs after the deadline too, so a timeout fails with both the expected and the last-read
        // value; with a null value it checks that the row is gone.
        assertEquals(reqId + " " + column, value, r == null ? null : r.optString(column));
        return r;
    }

    /** The call's final result; LogUpdater keeps its callback open with NO_RESULT, sent before or after it. */
    private static String finalResult(Host host, String callbackId) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            // Iterates a copy of the list, so results added in the meantime do not disturb the
            // loop.
            for (PluginResult r : new ArrayList<>(host.results.get(callbackId))) {
                // getStatus returns an int, hence the comparison with the enum's ordinal; the
                // first result that is not NO_RESULT is the final one.
                if (r.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) return Host.describe(r);
            }
            host.waitFor(100);
        } while (System.currentTimeMillis() < end);
        // Null after 20 s without a final result, so the caller's assertEquals fails.
        return null;
    }

    /** What the server stand-in answers for a GET of the path (kept records, stored blobs). */
    static String served(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/" + path).openConnection();
        int code = c.getResponseCode();
        // For status 400 and above getInputStream throws and the body comes from getErrorStream,
        // which may be null when there is no body.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            // The answer is the status code, a space, then the body, e.g. "200 [...]"; callers
            // test startsWith("200") or cut the first four characters.
            return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs DownloadService's upload job as its scheduler does when the job's period is up; returns the period. */
    static long runUploadJob() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Looks up the job scheduled under id 99927 in the application's SmartScheduler.
        Job job = SmartScheduler.getInstance(app).get(99927);
        Method callback = Job.class.getDeclaredMethod("getCallback"); // the stand-in's package-private getter
        callback.setAccessible(true);
        ((SmartScheduler.JobScheduledCallback) callback.invoke(job)).onJobScheduled(app, job);
        // The job's period in milliseconds; the upload test expects 300000, five minutes.
        return job.getIntervalMillis();
    }

    private static void idle(Host host, int seconds) throws Exception {
        // Advances the main looper's clock by the given seconds, running every delayed task due in
        // that span, then allows 100 ms for work it hands to other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.waitFor(100);
    }

    @Test
    public void savedRecordIsStoredAndSentAtOnceWhenChosen() throws Exception {
        Host host = start(BLOBS);
        // R1 is sent at once; R2 is only stored.
        String sent = save(host, "R1", "Send");
        save(host, "R2", "Save");
        File photo = photo();
        File second = photo();
        // M3 posts as MultiUpload to the audits path with two pictures in its objects.
        save(host, "M3", "Send", "postParametrName", "MultiUpload", "targetUrl", "http://localhost:8765/genericserver/audits",
                "details", "{\"objects\":[{\"data\":{\"M3\":{}},\"photo\":\"" + photo.getPath() + "\"},{\"photo\":\"" + second.getPath() + "\"}]}");
        // Host.describe gives status and message, here the save's first result.
        assertEquals("OK OK", Host.describe(host.results.get(sent).get(0)));
        JSONObject r1 = await(host, "R1", "status", "submitted");
        assertEquals("N/A", r1.getString("reason"));
        assertEquals("Y", r1.getString("isEngaged"));
        assertEquals("Pending", await(host, "R2", "uploadChoice", "Save").getString("status"));
        String orders = served("genericserver/orders");
        // The orders listing holds R1's quoted id but not R2's, since Save records are not posted.
        assertTrue(orders, orders.contains("\"R1\"") && !orders.contains("\"R2\""));
        // blopUpload turns "true" only after M3's pictures are stored.
        assertEquals("true", await(host, "M3", "status", "submitted").getString("blopUpload"));
        assertTrue(served("photos/u1_" + photo.getName()).startsWith("200"));
        assertTrue(served("photos/u1_" + second.getName()).startsWith("200")); // not deleted before its upload
        // The audit record names the blob path rather than the local file.
        assertTrue(served("genericserver/audits").contains("photos/u1_" + photo.getName()));
    }

    @Test
    public void saveWithMissingFields() throws Exception {
        Host host = start(null);
        JSONArray shortArgs = saveArgs("R3", "Send");
        while (shortArgs.length() > 13) shortArgs.remove(shortArgs.length() - 1); // no fKey, inter-server, lob, online
        host.call("GCMPlugin", "saveInventoryXML", shortArgs.toString());
        // The id "null" is replaced by the save time, a number.
        save(host, "null", "Save"); // no record id from the page: the save time becomes its id
        String flagText = save(host, "R4", "Save", "isEditalbeNode", "false");
        // "maybe" is no boolean, so this save answers with an ERROR.
        String badFlag = save(host, "R5", "Save", "isEditalbeNode", "maybe");
        assertEquals("OK OK", Host.describe(host.results.get(flagText).get(0)));
        assertTrue(Host.describe(host.results.get(badFlag).get(0)).startsWith("ERROR "));
        await(host, "R4", "status", "Pending");
        JSONObject r3 = await(host, "R3", "status", "submitted");
        // Columns with no argument are stored as "N/A".
        assertEquals("N/A", r3.getString("fKey"));
        assertEquals("N/A", r3.getString("online"));
        // SQLite casts 'R4' to 0, since it does not start with a digit, so only the row keyed by
        // its save time passes the > 0 test.
        assertEquals(1, Database.getCount("AppsJobs", "WHERE uploadChoice='Save' AND CAST(reqId AS INTEGER) > 0"));
    }

    @Test
    public void failedPostsAreMarkedFailedWithTheServersReason() throws Exception {
        // Seeds the server with a u1 entry other than the password the app logs in with, so its
        // posts are refused.
        Host host = start("{\"users\":{\"u1\":\"another\"}}");
        save(host, "N1", "Send");
        assertEquals("Failed", await(host, "N1", "reason", "NO_ACCESS").getString("status")); // the reason is queued after the status
        // The details are not valid JSON.
        save(host, "F1", "Send", "details", "{objects:[{data:{F1:{qty:1}}}]}"); // the server's failure marker: not JSON
        assertEquals("N/A", await(host, "F1", "status", "Failed").getString("reason"));
        // With the server stopped the post cannot connect; clearing srv keeps stop from stopping
        // it again.
        srv.stop();
        srv = null;
        save(host, "D1", "Send");
        // A connection failure leaves the reason at N/A.
        assertEquals("N/A", await(host, "D1", "status", "Failed").getString("reason"));
    }

    @Test
    public void uploadJobPostsPendingRecordsAndThenTheirPictures() throws Exception {
        Host host = start(BLOBS);
        File photo = photo();
        save(host, "M1", "Save", "postParametrName", "MultiUpload", "targetUrl", "http://localhost:8765/genericserver/audits",
                "details", "{\"objects\":[{\"data\":{\"M1\":{}},\"photo\":\"" + photo.getPath() + "\"}]}");
        save(host, "S2", "Save");
        save(host, "F2", "Save", "details", "{objects:[{data:{F2:{}}}]}");
        File kept = photo(); // a record's picture that waits in the same folder
        save(host, "M2", "Save", "postParametrName", "MultiUpload", "details", "{\"objects\":[{\"photo\":\"" + kept.getPath() + "\"}]}");
        // The single argument is a string that itself holds a JSON array of reqIds, hence the
        // doubled escaping.
        host.call("GCMPlugin", "saveOrsend", "[\"[\\\"M1\\\",\\\"S2\\\",\\\"F2\\\"]\"]");
        // F2 is the last listed id, so once it shows Send the ids before it have been handled too.
        await(host, "F2", "uploadChoice", "Send");
        // M2 stays on Save, so the job leaves it and its picture alone.
        assertEquals(300000, runUploadJob());
        await(host, "S2", "status", "submitted");
        await(host, "F2", "status", "Failed");
        // The first run posts M1's record and stops at Phase-2, with its picture not yet uploaded.
        JSONObject m1 = await(host, "M1", "status", "Phase-2");
        String blob = "photos/u1_" + photo.getName();
        // blopUploadUrls maps the local file name to the blob URL on the server.
        assertEquals("http://localhost:8765/" + blob, new JSONObject(m1.getString("blopUploadUrls")).getString(photo.getName()));
        assertTrue(served("genericserver/audits").contains(blob));
        runUploadJob(); // its next run uploads the picture
        assertEquals("true", await(host, "M1", "status", "submitted").getString("blopUpload"));
        assertTrue(served(blob).startsWith("200"));
        // The uploaded picture is deleted from the folder, while M2's picture, whose record is
        // still on Save, remains.
        assertFalse(photo.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void logUpdaterUploadsAChildOnlyAfterItsParentAndReportsErrors() throws Exception {
        Host host = start(null);
        save(host, "P1", "Save", "pKey", "P1");
        // C1 names P1 as its fKey, making it P1's child.
        save(host, "C1", "Send", "fKey", "P1");
        save(host, "B1", "Save", "targetUrl", "no url");
        await(host, "B1", "status", "Pending");
        String early = host.call("LogUpdater", "startRefresh", "[\"C1\"]");
        assertEquals("OK TASK_DONE", finalResult(host, early));
        // C1 was saved with Send, yet the refresh finishes with TASK_DONE and leaves it Pending,
        // because P1 has not been submitted.
        assertEquals("Pending", row("C1").getString("status"));
        // Marks P1 and B1 Send so startRefresh will try them.
        host.call("GCMPlugin", "saveOrsend", "[\"[\\\"P1\\\",\\\"B1\\\"]\"]");
        await(host, "B1", "uploadChoice", "Send");
        host.call("LogUpdater", "startRefresh", "[\"P1\"]");
        await(host, "P1", "status", "submitted");
        String child = host.call("LogUpdater", "startRefresh", "[\"C1\"]");
        await(host, "C1", "status", "submitted");
        assertEquals("OK TASK_DONE", finalResult(host, child));
        String bad = host.call("LogUpdater", "startRefresh", "[\"B1\"]");
        // The error message quotes the bad targetUrl.
        assertEquals("ERROR invalid url: no url", finalResult(host, bad));
    }

    @Test
    public void pageListsMarksAndDeletesRecords() throws Exception {
        Host host = start(null);
        save(host, "R5", "Save");
        save(host, "R6", "Save", "categoryName", "Store's Order");
        await(host, "R6", "status", "Pending");
        String all = host.call("GCMPlugin", "fetchAppsJob", "[]");
        // Filters by column values; fetchAppsJobwithCondition instead passes a raw WHERE clause.
        String filtered = host.call("GCMPlugin", "fetchAppsJob", "[{\"categoryName\":\"Store's Order\",\"uploadChoice\":\"Save\"}]");
        String condition = host.call("GCMPlugin", "fetchAppsJobwithCondition", "[{\"condition\":\"WHERE categoryName='Survey'\"}]");
        // Without filters both rows come back, R6 listed before R5.
        assertEquals("[R6, R5]", reqIds(host, all));
        assertEquals("[R6]", reqIds(host, filtered));
        assertEquals("[R5]", reqIds(host, condition));
        host.call("GCMPlugin", "saveOrsend", "[\"[\\\"R5\\\"]\"]");
        await(host, "R5", "uploadChoice", "Send");
        // Deletes R6 by its id; only R5 remains afterwards.
        host.call("GCMPlugin", "deleteLogs", "[\"\",[\"R6\"]]");
        await(host, "R6", "reqId", null);
        assertEquals(1, Database.getCount("AppsJobs", ""));
    }

    private static String reqIds(Host host, String callbackId) throws Exception {
        // Parses the first result's message as an array of rows and joins their reqIds, e.g. "[R6,
        // R5]".
        JSONArray rows = new JSONArray(host.results.get(callbackId).get(0).getMessage());
        StringBuilder ids = new StringBuilder("[");
        for (int i = 0; i < rows.length(); i++) ids.append(i == 0 ? "" : ", ").append(rows.getJSONObject(i).getString("reqId"));
        return ids.append("]").toString();
    }

    @Test
    public void readAppJobsTableRebuildsAnOlderTableAndKeepsItsRows() throws Exception {
        // Starts the app without the server, since no record is sent.
        Host host = Host.start(null);
        Database.dropTable("AppsJobs");
        // An older four-column AppsJobs with one row, K1, to be rebuilt.
        Database.execSQL("CREATE TABLE AppsJobs (reqId TEXT PRIMARY KEY, data TEXT, status TEXT, userName TEXT)");
        Database.execSQL("INSERT INTO AppsJobs VALUES ('K1', '{}', 'Pending', 'u1')");
        String cb = host.call("GCMPlugin", "readAppJobsTable", "[]");
        // The answer's message is empty.
        assertEquals("OK ", Host.describe(host.results.get(cb).get(0)));
        assertTrue(Database.isFieldExist("AppsJobs", "referenceId"));
        JSONObject k1 = row("K1");
        assertEquals("Pending", k1.getString("status"));
        // Columns the older table lacked come back as "N/A" for carried-over rows.
        assertEquals("N/A", k1.getString("lastUpdate"));
    }

    @Test
    public void serviceCleansOldRecordsAndWarnsOfALongStoreIn() throws Exception {
        Host host = start(null);
        save(host, "OLD1", "Save");
        save(host, "S1", "Save", "categoryName", "timeSpentInStore");
        await(host, "S1", "status", "Pending");
        long now = System.currentTimeMillis();
        // 86400000 ms is one day, so OLD1 is dated ten days back; 3600000 ms is one hour, so S1 is
        // nine hours back.
        Database.execSQL("UPDATE AppsJobs SET dateInMilli=" + (now - 10 * 86400000L) + " WHERE reqId='OLD1'");
        Database.execSQL("UPDATE AppsJobs SET dateInMilli=" + (now - 9 * 3600000L) + " WHERE reqId='S1'");
        idle(host, 21); // the log cleaner's first run (8 s) and the store-in check (20 s)
        await(host, "OLD1", "reqId", null);
        // The nine-hour store-in record is kept, not cleaned away; it only triggers the warning.
        assertEquals("Pending", row("S1").getString("status"));
        // The toast may appear after background work finishes, so it is polled for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) host.waitFor(100);
        assertEquals("Your Store-In have been more than 8 hours. Please Store-Out now!", ShadowToast.getTextOfLatestToast());
    }
}
