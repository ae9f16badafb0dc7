/*
 * Checks push registration and push message handling against a local GenericServer on port 8765
 * that keeps the posts it receives and can serve seeded files. Tests start the app through Host,
 * log the user in, inject GCM or FCM payloads built by info, gcm and fcm, and then inspect
 * notifications, the latestUpdate table and the server's kept posts. Work on
 * AsyncTask.SERIAL_EXECUTOR is awaited with drainAsyncTasks, and other outcomes with await, which
 * polls a condition every 100 ms for up to 30 seconds. postsOf reads the server's private records
 * map by reflection to count the registration posts for one id.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.brisaria.whirlpoolmt.db.Database;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.GenericServer;

/**
 * Each test logs the user in first, as the page does: until then the start's registration post
 * waits for the user, holding up the app's serial AsyncTask queue (the FCM notifications use it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class PushTest {
    /**
     * Login arguments; the last one points at the local server's container, under which PICTURE is
     * served.
     */
    private static final String USER = "[\"u1\",\"p1\",\"30\",\"acct\",\"key\",\"container\",\"http://localhost:8765/container\"]";
    /**
     * Served from the file map written by seedWithPicture.
     */
    private static final String PICTURE = "http://localhost:8765/container/promo.png";

    @Test
    public void registrationIdIsAnsweredAndPostedOnceTheUserIsKnown() throws Exception {
        // No seed file: this test needs only the recorded posts.
        GenericServer srv = GenericServer.start(8765, null);
        try {
            Host host = Host.start(null);
            // The registration id is read from this preferences file, which the app fills once
            // registration completes.
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GCMClientManager", Context.MODE_PRIVATE);
            await(host, () -> !prefs.getString("registration_id", "").isEmpty());
            String id = prefs.getString("registration_id", "");
            // Both actions hand back the stored id, the first as plain text and the second inside
            // a regId object.
            assertEquals("OK " + id, answer(host, "getRegisterationId", "[]"));
            assertEquals("OK {\"regId\":\"" + id + "\"}", answer(host, "getdeviceID", "[]"));
            // Two posts of the id (the start's and getRegisterationId's), each once the user is known.
            host.call("GCMPlugin", "user", USER);
            // Exactly two posts are expected; postsOf also fails if either carries a user other
            // than u1.
            await(host, () -> postsOf(id, srv) == 2);
            // No stored id: the answer comes before the new id, which is then stored.
            prefs.edit().clear().commit();
            // With the preferences cleared, getdeviceID answers an empty object at once, and a new
            // id is stored only afterwards.
            assertEquals("OK {}", answer(host, "getdeviceID", "[]"));
            await(host, () -> !prefs.getString("registration_id", "").isEmpty());
        } finally {
            srv.stop();
        }
    }

    @Test
    public void aLateLoginIsFollowedSoonByTheStartsRegistrationPost() throws Exception {
        // Clearing both static user ids makes the start run with no user known.
        CommonUtilities.USER_ID = ""; // a new process: no user yet
        DownloadService.USER_ID = "";
        GenericServer srv = GenericServer.start(8765, null);
        try {
            Host host = Host.start(null);
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GCMClientManager", Context.MODE_PRIVATE);
            await(host, () -> !prefs.getString("registration_id", "").isEmpty());
            // The app sits for 22 seconds with no user before logging in.
            host.waitFor(22000); // the post has waited for the user since
            host.call("GCMPlugin", "user", USER);
            long login = System.currentTimeMillis();
            await(host, () -> postsOf(prefs.getString("registration_id", ""), srv) == 1);
            // The start's post must follow within 5 seconds of the login.
            assertTrue(System.currentTimeMillis() - login < 5000);
        } finally {
            srv.stop();
        }
    }

    @Test
    public void gcmPushStoresItsRowAndPostsANotification() throws Exception {
        GenericServer srv = GenericServer.start(8765, seedWithPicture());
        try {
            Host host = Host.start(null);
            host.call("GCMPlugin", "user", USER);
            // Nothing is waiting in latestUpdate before the pushes.
            assertEquals("OK false", answer(host, "latestUpdateRequired", "[]"));
            host.pushGcm(gcm("Opinion", info("7", "Short news").put("blobKey", PICTURE).put("subcategory", "s1")));
            // An info string that is not JSON is still shown, with its text as both message
            // fields, but it adds no latestUpdate row.
            host.pushGcm(new JSONObject().put("userName", "u1").put("category", "Alert").put("info", "plain text, not JSON"));
            // Without a category the message is stored as row 8 but not shown.
            host.pushGcm(gcm(null, info("8", "no category")));
            host.pushGcm(new JSONObject().put("userName", "u1").put("category", "Alert")); // no info: skipped
            List<String> shown = host.notifications();
            // Only the picture push and the plain-text push produce notifications.
            assertEquals(2, shown.size());
            assertTrue(shown.contains("Whirlpool MT | Short news | null | picture"));
            assertTrue(shown.contains("Whirlpool MT | plain text, not JSON | plain text, not JSON"));
            assertEquals("OK true", answer(host, "latestUpdateRequired", "[]"));
            // latestUpdate answers the stored rows as a JSON array in its message.
            JSONArray rows = new JSONArray(host.results.get(host.call("GCMPlugin", "latestUpdate", "[]")).get(0).getMessage());
            assertEquals(2, rows.length());
            assertEquals("7 u1 Short news", rows.getJSONObject(0).get("notificationNumber") + " " + rows.getJSONObject(0).get("recipient")
                    + " " + rows.getJSONObject(0).get("description"));
            assertEquals("8", rows.getJSONObject(1).get("notificationNumber"));
            // Reading the rows through latestUpdate empties the table, so the next check answers
            // false.
            assertEquals(0, Database.getCount("latestUpdate", ""));
            assertEquals("OK false", answer(host, "latestUpdateRequired", "[]"));
        } finally {
            srv.stop();
        }
    }

    @Test
    public void fcmPushPostsOnlyWithApplicationDataAndACategory() throws Exception {
        GenericServer srv = GenericServer.start(8765, seedWithPicture());
        try {
            Host host = Host.start(null);
            host.call("GCMPlugin", "user", USER);
            host.pushFcm(fcm("Opinion", info("9", "before any application data").put("recipient", "u1")));
            drainAsyncTasks(host);
            // Without application_data no FCM notification is posted, but the message is still
            // stored as row 9, as the final query shows.
            assertEquals(0, host.notifications().size());
            // EXECUTE_SQL_QUERY carries its statement in condition.
            javadb("{\"methodName\":\"EXECUTE_SQL_QUERY\",\"tableName\":\"application_data\",\"condition\":"
                    + "\"CREATE TABLE application_data(property TEXT PRIMARY KEY, value TEXT)\",\"data\":[]}", host);
            javadb("{\"methodName\":\"INSERT\",\"tableName\":\"application_data\",\"condition\":\"\","
                    + "\"data\":[{\"property\":\"userName\",\"value\":\"u1\"}]}", host);
            // The text is shown whole in both fields despite its length.
            String longText = "A message well over the forty characters of the limit";
            host.pushFcm(fcm("Opinion", info("10", longText).put("recipient", "u1")));
            // This push has no notificationNumber and is shown without being stored.
            host.pushFcm(fcm("Opinion", new JSONObject().put("description", "FCM picture").put("userName", "admin").put("blobKey", PICTURE)));
            host.pushFcm(fcm(null, info("11", "no category").put("recipient", "u1")));
            // Unlike the GCM path, an info string that is not JSON posts nothing here.
            host.pushFcm(new JSONObject().put("userName", "admin").put("category", "Opinion").put("info", "not JSON"));
            drainAsyncTasks(host);
            List<String> shown = host.notifications();
            assertEquals(2, shown.size());
            assertTrue(shown.contains("Whirlpool MT | " + longText + " | " + longText));
            assertTrue(shown.contains("Whirlpool MT | FCM picture | null | picture"));
            // Rows 9, 10 and 11 are stored, including the one sent before application_data existed
            // and the one without a category.
            assertEquals("[{\"n\":\"9\"},{\"n\":\"10\"},{\"n\":\"11\"}]",
                    Database.executeRawQuery("SELECT notificationNumber AS n FROM latestUpdate ORDER BY n").toString());
        } finally {
            srv.stop();
        }
    }

    @Test
    public void tappedGcmNotificationOpensTheAppOnItsRoute() throws Exception {
        // No server is started here, since the tap route needs none.
        Host host = Host.start(null);
        host.call("GCMPlugin", "user", USER);
        host.pushGcm(new JSONObject().put("userName", "u1").put("category", "Opinion").put("info",
                "{\"sender\":\"admin\",\"payload\":\"New opinion poll\",\"recipi\":\"u1\"}"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The intent saved in the notification's content PendingIntent, which a tap would send.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ApplicateProject.class.getName(), tap.getComponent().getClassName());
        // A second Host started with the tap intent, given 1.5 seconds to load its page.
        Host.start(tap).waitFor(1500);
        assertTrue(Host.pageLoads.contains(Constants.ENTRY_PAGE + "#openFeature#Opinion#true#Opinion"));
        // The tap also records one userAction row in AppsJobs.
        assertEquals(1, Database.getCount("AppsJobs", " WHERE categoryName='userAction'"));
    }

    private static JSONObject info(String number, String description) throws Exception {
        // An info payload that asks for a latestUpdate row; callers add or override fields with
        // put.
        return new JSONObject().put("isInsert", "true").put("notificationNumber", number).put("description", description)
                .put("userName", "admin").put("category", "Opinion").put("subcategory", "s").put("blobKey", "");
    }

    private static JSONObject gcm(String category, JSONObject info) throws Exception {
        // putOpt skips a null category, so gcm(null, ...) leaves the key out entirely.
        return new JSONObject().put("userName", "u1").put("info", info.toString()).putOpt("category", category);
    }

    private static JSONObject fcm(String category, JSONObject info) throws Exception {
        // Same shape as gcm but sent as userName admin.
        return new JSONObject().put("userName", "admin").put("info", info.toString()).putOpt("category", category);
    }

    private static String answer(Host host, String action, String args) {
        // Sends the action and returns its first answer as "STATUS message".
        return Host.describe(host.results.get(host.call("GCMPlugin", action, args)).get(0));
    }

    private static void javadb(String request, Host host) {
        // Wraps the one request in the JSON array that JAVADB takes as its arguments.
        host.call("GCMPlugin", "JAVADB", "[" + request + "]");
    }

    /** Waits until the AsyncTasks queued so far have run, and their results on the main looper. */
    private static void drainAsyncTasks(Host host) throws Exception {
        // The serial executor runs tasks in order, so once this latch task runs, every task queued
        // before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // await(0) only checks the latch without blocking, so the looper can keep running between
        // checks.
        await(host, () -> done.await(0, TimeUnit.MILLISECONDS));
        // Extra time for the tasks' results to be delivered on the main looper.
        host.waitFor(200);
    }

    private static void await(Host host, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            // The condition is tested before each wait, so the test fails only after 30 seconds
            // with it still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.waitFor(100);
        }
    }

    /** The registration posts the server stand-in kept for this id, each with the user. */
    @SuppressWarnings("unchecked")
    private static int postsOf(String id, GenericServer srv) throws Exception {
        Field records = GenericServer.class.getDeclaredField("records");
        records.setAccessible(true);
        // Posts are kept per path and query; only userContextUpdate posts are counted.
        List<Map<String, Object>> kept = ((Map<String, List<Map<String, Object>>>) records.get(srv))
                .get("/genericserver/index?action=userContextUpdate");
        int count = 0;
        // Counts over a copy of the kept list, or over an empty list when nothing was kept for
        // that path.
        for (Map<String, Object> post : kept == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(kept)) {
            Map<?, ?> fields = (Map<?, ?>) post.get("fields");
            if (id.equals(fields.get("regId"))) {
                // Every post for this id must name user u1; a different user fails the test
                // instead of being skipped.
                assertEquals("u1", fields.get("user"));
                count++;
            }
        }
        return count;
    }

    private static String seedWithPicture() throws Exception {
        // The app's own icon supplies the picture bytes.
        Path png = Path.of("src/main/res/drawable/icon.png");
        Path seed = Files.createTempFile("push-seed", ".json");
        // The seed maps each served path to its base64 file content.
        Files.writeString(seed, new JSONObject().put("files", new JSONObject().put("/container/promo.png",
                Base64.getEncoder().encodeToString(Files.readAllBytes(png)))).toString());
        return seed.toString();
    }
}
