/*
 * Exercises GCMPlugin actions for credentials, device state and the camera, each called through
 * Host and read back with the result helper. The blob test encrypts four settings with
 * getEncryptedData and passes them in the user login call. It then has saveInventoryXML upload a
 * photo, which must reach the seeded GenericServer's files map. The device test changes IMEI,
 * ANDROID_ID, permissions, cell info, network and auto-time through Robolectric shadows, checking
 * each answer after each change. The camera test relies on the front and back pictures differing
 * in colour.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;

/** Credentials (getEncryptedData, the user action's blob settings), device info and the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class DeviceServicesTest {

    @Test
    @SuppressWarnings("unchecked")
    public void encryptedBlobSettingsGivenAtLoginDecryptForTheBlobUpload() throws Exception {
        Path seed = Files.createTempFile("blob", ".json");
        // The seeded account name and key are the same strings encrypted below, so the login hands
        // the app matching blob settings.
        Files.writeString(seed, "{\"blobAccounts\":{\"whirlpoolacct\":\"c2hlbGYta2V5LWZvci10ZXN0cw==\"}}");
        server.GenericServer srv = server.GenericServer.start(8765, seed.toString());
        try {
            Host host = Host.start(null);
            StringBuilder login = new StringBuilder("[\"u1\",\"pass1\",\"30 min\"");
            for (String plain : new String[] { "whirlpoolacct", "c2hlbGYta2V5LWZvci10ZXN0cw==", "shelfpics", "http://localhost:8765/shelfpics/" }) {
                // substring(3) drops the "OK " prefix of the description; the ciphertext must
                // differ from its input.
                String encrypted = result(host, "getEncryptedData", "[\"" + plain + "\"]").substring(3);
                assertNotEquals(plain, encrypted);
                login.append(",\"").append(encrypted).append('"');
            }
            // Login arguments: user, password, the third value "30 min", then the four encrypted
            // settings in the order account, key, container, URL.
            host.call("GCMPlugin", "user", login.append(']').toString());
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shelf.jpg");
            Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4 });
            // The JSON is written with ' for " and \' for a quote escaped inside the first
            // argument string. Its shelfPhoto field points at the file just written.
            host.call("GCMPlugin", "saveInventoryXML", ("['{\\'objects\\':[{\\'data\\':{\\'R100\\':{}},\\'shelfPhoto\\':\\'" + photo
                    + "\\'}]}','http://localhost:8765/genericserver/audits','MultiUpload','shelfPhoto','17-12-2026',false,'17-12-2026',"
                    + "'Send','R100','u1','Audit','Audit','N/A','N/A','false','N/A','Whirlpool','true']").replace('\'', '"'));
            Field files = srv.getClass().getDeclaredField("files");
            files.setAccessible(true);
            Map<String, byte[]> stored = (Map<String, byte[]>) files.get(srv); // the server checks the SharedKey signature
            long end = System.currentTimeMillis() + 15000;
            // The stored key is the container path plus u1_ and the file name, so polling for it
            // waits out the upload.
            while (!stored.containsKey("/shelfpics/u1_shelf.jpg") && System.currentTimeMillis() < end) {
                host.waitFor(100);
            }
            // 4 bytes, the size of the photo written above.
            assertEquals(4, stored.get("/shelfpics/u1_shelf.jpg").length);
        } finally {
            srv.stop();
        }
    }

    @Test
    public void deviceDetailsPermissionsNetworkAndDateSettings() throws Exception {
        Host host = Host.start(null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // While the phone permission is held, deviceID is the IMEI.
        assertEquals("356938035643809", new JSONObject(result(host, "getdeviceDetails", "[]").substring(3)).getString("deviceID"));
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        JSONObject details = new JSONObject(result(host, "getdeviceDetails", "[]").substring(3));
        // Once READ_PHONE_STATE is denied, deviceID falls back to ANDROID_ID, and
        // ServerUtilities.deviceID holds the same value.
        assertEquals("a1b2c3d4", details.getString("deviceID"));
        assertEquals("a1b2c3d4", ServerUtilities.deviceID);
        JSONObject granted = new JSONObject(result(host, "getdevicePermissionsInfo", "[]").substring(3));
        assertFalse(granted.getBoolean(Manifest.permission.CAMERA));
        // Location was never denied, so it still reads as granted.
        assertTrue(granted.getBoolean(Manifest.permission.ACCESS_FINE_LOCATION));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.singletonList(
                CellInfoGsmBuilder.newBuilder().setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build()).build()));
        // The answer is the RSSI of the single GSM cell set above.
        assertEquals("OK -75", result(host, "networkStrength", "[]"));
        host.setNetwork(false);
        assertEquals("OK false", result(host, "checkNetworkStatus", "[]"));
        // With the network off, the strength answers 0 even though the cell info is unchanged.
        assertEquals("OK 0", result(host, "networkStrength", "[]"));

        assertEquals("ERROR Failed", result(host, "automaticDateTime", "[\"false\"]")); // no auto_time setting to read
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertEquals("OK false", result(host, "automaticDateTime", "[\"false\"]"));
        // Only "false" answers false; "other" and "true" both answer true.
        assertEquals("OK true", result(host, "automaticDateTime", "[\"other\"]"));
        assertEquals("OK true", result(host, "automaticDateTime", "[\"true\"]"));
        // The next started activity is the date settings screen.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // dateSettingRedirect starts the same screen directly.
        host.call("GCMPlugin", "dateSettingRedirect", "[]");
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void cameraAnswersWithThePictureFromTheFrontOrBackCamera() throws Exception {
        Host host = Host.start(null);
        // The second argument picks the camera: "true" for the front one, "false" for the back.
        String selfie = host.call("GCMPlugin", "camera", "[\"\",\"true\"]");
        host.waitFor(300); // Android starts the camera activity
        String back = host.call("GCMPlugin", "camera", "[\"\",\"false\"]");
        host.waitFor(300);
        // Each call's first result message holds the picture's file path, and the pixel at (2, 2)
        // is sampled from each picture.
        int front = BitmapFactory.decodeFile(host.results.get(selfie).get(0).getStrMessage()).getPixel(2, 2);
        int rear = BitmapFactory.decodeFile(host.results.get(back).get(0).getStrMessage()).getPixel(2, 2);
        // Blue outweighs red in the front picture and red outweighs blue in the back one, showing
        // the two calls used different cameras.
        assertTrue(Color.blue(front) > Color.red(front));
        assertTrue(Color.red(rear) > Color.blue(rear));
    }

    /**
     * Calls a GCMPlugin action and returns the description of its first result, such as "OK -75".
     */
    private static String result(Host host, String action, String args) {
        String id = host.call("GCMPlugin", action, args);
        return Host.describe(host.results.get(id).get(0));
    }
}
