/*
 * Runs the app with remote-config app updates enabled, storing fetched values in the
 * FirebaseRemoteData table and forwarding Firestore document changes to the page. @Before sets the
 * setting, writes a values file whose path goes to Remote Config through a system property, and
 * resets FireStoreDB's static INSTANCE and IMEI by reflection. Tests then poll the table through
 * value and awaitValue, advance the main looper's clock so the periodic job runs, and write to the
 * Firestore backend to check the javascript loads that Host records. Each test reads the same
 * table, so the order of fetches and stored timestamps decides what value() returns.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.brisaria.whirlpoolmt.db.Database;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.FirestoreRefresh.FireStoreDB;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * APP_UPDATE_THROUGH_FIREBASE=true, the branch the shipped settings do not take. RemoteConfigModel
 * reads it once, when the class loads, so it is set here before the app first starts in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class RemoteConfigTest {
    /**
     * Device document id that the first Firestore test writes to and reads back.
     */
    private static final String IMEI = "356938035643809";
    /**
     * Rewritten in the middle of a test to change what the next fetch returns.
     */
    private Path values;

    @Before
    public void remoteConfigMode() throws Exception {
        Host.setting("APP_UPDATE_THROUGH_FIREBASE", "true");
        values = Files.createTempFile("remote-config", ".json");
        Files.writeString(values, "{\"APP_VERSION_NAME\":\"1.0.1\",\"FIRESTORE_DB_NAME\":\"whirlpoolDB\",\"CONFIG\":{\"BANNER\":\"Diwali\"}}");
        // Pointing this property at a missing path makes a fetch fail, which the first test uses.
        System.setProperty("firebase.remoteconfig.file", values.toString());
        // Resets both statics so each test builds its FireStoreDB instance and device id afresh.
        for (String name : new String[] { "INSTANCE", "IMEI" }) { // FireStoreDB as a new process has it
            Field field = FireStoreDB.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("IMEI") ? "" : null);
        }
    }

    @Test
    public void fetchedValuesAreStoredThenNotFetchedAgainWithinTheThreshold() throws Exception {
        Host host = Host.start(null);
        String first = awaitValue(host, "LAST_UPDATED_TIME");
        assertEquals("1.0.1", value("APP_VERSION_NAME"));
        // The nested CONFIG.BANNER value is stored flattened under CONFIG_BANNER.
        assertEquals("Diwali", value("CONFIG_BANNER"));
        // Keys missing from the values file keep their default values.
        assertEquals("42", value("APP_VERSION_CODE")); // the default, which the file does not change
        Files.writeString(values, "{\"APP_VERSION_NAME\":\"1.0.2\"}");
        // Within the threshold the job does not fetch again, so both values stay unchanged.
        runScheduledJob(host);
        assertEquals("1.0.1", value("APP_VERSION_NAME"));
        assertEquals(first, value("LAST_UPDATED_TIME"));
        // A failed fetch (no values file) stores nothing; the next successful one does.
        long older = System.currentTimeMillis() - 15 * 60 * 1000 - 1000;
        Database.execSQL("UPDATE FirebaseRemoteData SET value='" + older + "' WHERE key='LAST_UPDATED_TIME'");
        System.setProperty("firebase.remoteconfig.file", values + ".missing");
        runScheduledJob(host);
        // The failed fetch leaves the backdated timestamp in place.
        assertEquals("" + older, value("LAST_UPDATED_TIME"));
        System.setProperty("firebase.remoteconfig.file", values.toString());
        runScheduledJob(host);
        // Polls up to 20 seconds for the successful fetch to store the new version.
        for (long end = System.currentTimeMillis() + 20000; !"1.0.2".equals(value("APP_VERSION_NAME")); host.waitFor(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        assertTrue(Long.parseLong(value("LAST_UPDATED_TIME")) > older);
    }

    @Test
    public void firestoreChangesFromTheBackendReachThePage() throws Exception {
        Host host = Host.start(null);
        awaitValue(host, "FIRESTORE_DB_NAME");
        assertEquals("OK OK", call(host, "initialize", "[\"store42\"]"));
        host.waitFor(300);
        // The path combines the FIRESTORE_DB_NAME value with the store id passed to initialize.
        CollectionReference devices = FirebaseFirestore.getInstance().backend().collection("whirlpoolDB/store42/devices");
        Map<String, Object> change = new HashMap<>();
        change.put("collections", Collections.singletonList("OutletMaster"));
        devices.document(IMEI).set(change, SetOptions.merge());
        host.waitFor(300);
        assertTrue(Host.pageLoads.contains("javascript:getCallbackContext('FIREBASE_REFRESH','[OutletMaster]','triggerRefresh')"));
        // removeTable leaves the collections list as [OutletMaster, SKU], as the listener below
        // reads it.
        assertEquals("OK OK", call(host, "removeTable", "[\"store42\",\"OutletMaster,SKU\"]"));
        host.waitFor(300);
        List<Object> stored = new ArrayList<>();
        // A one-off snapshot listener reads what the app wrote to the device document.
        ListenerRegistration reader = devices.whereEqualTo(FieldPath.documentId(), IMEI).addSnapshotListener((snapshot, e) ->
                stored.add(snapshot.getDocumentChanges().get(0).getDocument().get("collections")));
        host.waitFor(100);
        reader.remove();
        assertEquals("[[OutletMaster, SKU]]", stored.toString());
        devices.document(IMEI).delete();
        host.waitFor(300);
        // Deleting the document sends a Document removed. callback, and writing it again sends
        // triggerAddedRefresh instead of triggerRefresh.
        assertTrue(Host.pageLoads.contains("javascript:getCallbackContext('FIREBASE_REFRESH','Document removed.','triggerDocumentRemove')"));
        devices.document(IMEI).set(change, SetOptions.merge());
        host.waitFor(300);
        assertTrue(Host.pageLoads.contains("javascript:getCallbackContext('FIREBASE_REFRESH','[OutletMaster]','triggerAddedRefresh')"));
        assertEquals("OK OK", call(host, "detach", "[]"));
        int loads = Host.pageLoads.size();
        change.put("collections", Collections.singletonList("SKU"));
        devices.document(IMEI).set(change, SetOptions.merge());
        host.waitFor(300);
        // After detach a further change adds no page load.
        assertEquals(loads, Host.pageLoads.size());
    }

    @Test
    public void firestoreNamesTheDeviceByItsAndroidIdWithoutTheImei() throws Exception {
        Host host = Host.start(null);
        awaitValue(host, "FIRESTORE_DB_NAME");
        Application app = RuntimeEnvironment.getApplication();
        // Without phone-state permission the device document is named by ANDROID_ID, set on the
        // next line.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("OK OK", call(host, "initialize", "[\"store43\"]"));
        host.waitFor(300);
        Map<String, Object> change = Collections.singletonMap("collections", Collections.singletonList("SKU"));
        FirebaseFirestore.getInstance().backend().collection("whirlpoolDB/store43/devices").document("a1b2c3d4").set(change, SetOptions.merge());
        host.waitFor(300);
        assertTrue(Host.pageLoads.contains("javascript:getCallbackContext('FIREBASE_REFRESH','[SKU]','triggerRefresh')"));
    }

    /** One period of job 99929 passes on the scheduler's clock. */
    private static void runScheduledJob(Host host) throws Exception {
        // Advances the main looper's clock by 60 seconds, then waits 1 second of real time for the
        // job's work to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        host.waitFor(1000);
    }

    private static String awaitValue(Host host, String key) throws Exception {
        // Polls every 100 ms and fails after 20 seconds without a stored value.
        for (long end = System.currentTimeMillis() + 20000; value(key) == null; host.waitFor(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        return value(key);
    }

    private static String value(String key) throws Exception {
        // Returns the first row's value, or null when no row has that key.
        JSONArray rows = (JSONArray) Database.executeRawQuery("SELECT value FROM FirebaseRemoteData WHERE key='" + key + "'");
        return rows.length() == 0 ? null : rows.getJSONObject(0).getString("value");
    }

    private static String call(Host host, String action, String args) {
        // Sends the action to the FirestoreRefresh service and returns its first answer as "STATUS
        // message".
        return Host.describe(host.results.get(host.call("FirestoreRefresh", action, args)).get(0));
    }
}
