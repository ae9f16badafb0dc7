/*
 * Tracks the device's visits to outlets stored in a database table. Each location fix goes into a
 * five-slot buffer, and the most accurate buffered fix is compared with every outlet's
 * coordinates. Entries and exits are written to the NewGeofence table, one row per outlet code. A
 * row goes from Pending on entry, to Queued on exit, to Submitted once sendDataToServer hands it
 * to the job queue; the JavaScript route leaves rows Queued. All state sits in static fields
 * reached through one lazily built instance, so init must run before onLocationChanged or
 * manualInOut to set the context, preferences and radius.
 */
package com.brisaria.whirlpoolmt.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import com.brisaria.whirlpoolmt.db.Database;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;
import org.apache.cordova.FirestoreRefresh.ApplicateJSBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geofence {

    /**
     * Set from the chosen fix on each accurate update. It stays null until a fix with accuracy
     * above 0 and at most 500 has been processed, and manualInOut then ends in its catch with 99.
     */
    public LatLng currentLocation;
    private static SharedPreferences pref;
    /**
     * Up to five fixes, each row holding latitude, longitude and accuracy as strings. getGPS picks
     * from it, and sendDataToServer reads the row at updateGPSLOC.
     */
    private static String gps[][] = new String[5][3];
    /**
     * Fallback radius in meters, replaced by init. It is used for every outlet when the radius
     * type is DEFAULT. A value of zero is handled specially by autoIn and by the AUTO_OUT check.
     */
    private static double Radius = 500;
    private static Context context;
    private static Geofence INSTANCE;
    /**
     * Day stamp written into each NewGeofence row. autoOut only closes rows whose date equals
     * today's stamp in this exact format.
     */
    private static SimpleDateFormat SDF = new SimpleDateFormat("dd-MM-yyyy");
    private final ApplicateJSBridge bridge = new ApplicateJSBridge();
    /**
     * Spoken messages collected by sendNotification during one pass. findDistance speaks and
     * clears them, and onLocationChanged replaces the list on each accurate fix.
     */
    private List<String> speechs;
    private TextToSpeech textToSpeech;
    /**
     * Fallback notification ids; the first value handed out is 1.
     */
    private static AtomicInteger notificationID = new AtomicInteger(0);

    private Geofence() {

    }

    /**
     * Must run before any other entry point, because it fills the static context and pref that the
     * rest of the class reads. A rad that is not numeric throws NumberFormatException before pref
     * or the table is set up.
     */
    public static void init(Context contexts, String rad, Location gpsData) {
        // Creates the instance first, so the INSTANCE.onLocationChanged call at the end has a
        // target.
        getInstance();
        context = contexts;
        Radius = Double.parseDouble(rad);
        pref = context.getSharedPreferences("ApplicateGeofence", 0);
        // Creates the visit table only when it is missing. outletCode is its primary key, so each
        // outlet keeps at most one row, and later entries and exits rewrite that row.
        if (!Database.checkExistingTables("NewGeofence")) {
            String dbStructure = "CREATE TABLE IF NOT EXISTS NewGeofence(outletCode TEXT PRIMARY KEY,outletName Text,enteredTime TEXT," +
                    "exitTime TEXT,date TEXT,latitude TEXT,longitude TEXT,status TEXT)";
            Database.createNewTables(dbStructure, true, "ID", "NewGeofence", "outletCode");
        }

        // The fix passed to init is processed at once, like any later update.
        INSTANCE.onLocationChanged(gpsData);
    }

    public static Geofence getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Geofence();
        }
        return INSTANCE;
    }

    public void onLocationChanged(Location location) {

        setGPS(location);
        Double[] gpsData = getGPS();

        // getGPS never returns null. Accuracy must be above 0 and at most 500 meters. An accuracy
        // of 0 means getGPS found no qualifying slot, so that case also gets the warning, as does
        // a fix reported at, say, 650 meters.
        if (gpsData != null && gpsData.length > 0 && gpsData[2] > 0 && gpsData[2] <= 500) {
            currentLocation = new LatLng(gpsData[0], gpsData[1]);
            speechs = new ArrayList<String>();
            String sqlQuery = "SELECT latitude,longitude,outletCode,outletName FROM " + ReadPropertyFile.getProperty("GEOFENCE_DATA_TABLE") + " WHERE latitude IS NOT NULL AND latitude !='' AND longitude IS NOT NULL AND longitude !=''";
            // With the DEFAULT radius type, every outlet with coordinates is loaded. Otherwise
            // only outlets with a non-empty geoDist are loaded, so each one carries its own
            // radius.
            if (!fetchRadiusType())
                sqlQuery = "SELECT latitude,longitude,outletCode,outletName,geoDist FROM " + ReadPropertyFile.getProperty("GEOFENCE_DATA_TABLE") + " WHERE latitude IS NOT NULL AND latitude !='' AND longitude IS NOT NULL AND longitude !='' AND geoDist IS NOT NULL AND geoDist != ''";
            runSorting(sqlQuery);
        } else {
            lowAccuracyNotification(gpsData[2]);
        }
    }

    /**
     * Loads the outlets and handles them according to the MODE preference. It always returns 99,
     * including after a JSON error.
     */
    private int runSorting(String sqlQuery) {
        try {
            JSONArray outlets = executeDB(sqlQuery);

            String mode = fetchMode();
            // AUTO handles both entry and exit and then speaks a summary. The AUTO_OUT and AUTO_IN
            // branches below only notify: messages they add to speechs are not spoken here.
            if (mode.equals("AUTO")) {
                findDistance(outlets);
            } else {
                for (int i = 0; i < outlets.length(); ++i) {
                    JSONObject outlet = outlets.getJSONObject(i);
                    Double distance = distance(currentLocation.latitude, currentLocation.longitude, Double.parseDouble(outlet.getString("latitude")), Double.parseDouble(outlet.getString("longitude")));

                    // In per-outlet mode a non-empty geoDist replaces the global radius. Example:
                    // geoDist "150" gives a 150 m fence even when Radius is 500.
                    double radius = Radius;
                    if (!fetchRadiusType()) {
                        if (outlet.has("geoDist") && !outlet.optString("geoDist", "").equals(""))
                            radius = Double.parseDouble(outlet.getString("geoDist"));
                    }

                    // Exits are recorded only in a ring just outside the fence. With radius 500, a
                    // distance of 3000 qualifies because 5000 >= 3000, while 6000 does not. With
                    // radius 0, any positive distance qualifies.
                    if (mode.equals("AUTO_OUT") && radius < distance && (radius == 0 || (10.0 * radius) >= distance)) {
                        autoOut(radius, distance, outlet, SDF.format(new Date()));
                    } else if (mode.equals("AUTO_IN")) {
                        // Every outlet is passed on; autoIn itself returns 103 for those outside
                        // the radius.
                        autoIn(radius, distance, outlet, SDF.format(new Date()));
                    }

                }
            }
        } catch (JSONException e) {
            // A bad outlet record stops the loop there; outlets handled before it keep their
            // writes.
            e.printStackTrace();
        }
        return 99;
    }

    /**
     * Runs the query and returns its result as a JSONArray. Any failure, such as a null or
     * non-array result, gives an empty array, so callers simply loop zero times.
     */
    private JSONArray executeDB(String sqlQuery) {
        JSONArray jsonArray;

        Object object = Database.executeRawQuery(sqlQuery);

        try {
            // Gson parse fails fast on a result that is not a JSON array
            new JsonParser().parse(object.toString()).getAsJsonArray();

            jsonArray = new JSONArray(object.toString());
        } catch (Exception e) {
            jsonArray = new JSONArray();
            e.printStackTrace();
        }
        return jsonArray;
    }

    protected static String getStatusOfOutlet(String outletID) {
        // Single quotes are doubled to keep the code inside the SQL string literal. The raw query
        // result is returned as text for the caller to parse.
        return Database.executeRawQuery("SELECT * FROM NewGeofence WHERE outletCode=" + "'" + String.valueOf(outletID).replace("'", "''") + "'").toString();
    }

    /**
     * True when the GEODISTANCE preference is missing or equals DEFAULT; any other value selects
     * per-outlet geoDist radii.
     */
    private boolean fetchRadiusType() {
        String type = pref.getString("GEODISTANCE", "DEFAULT");
        if (type.equals("DEFAULT"))
            return true;
        else
            return false;
    }

    private String fetchMode() {
        return pref.getString("MODE", "AUTO");
    }

    private String dataSendingMode() {
        // A missing or empty property falls back to JAVA, which builds the upload here rather than
        // handing the outlet code to JavaScript.
        String type = ReadPropertyFile.getProperty("GEOFENCE_DATA_SENDING_THROUGH");
        return (type == null || type.equals("")) ? "JAVA" : type;
    }

    private boolean text2Speech() {
        return pref.getBoolean("T2S", true);
    }

    /**
     * Checks one outlet by code against the current location and returns autoIn or autoOut status
     * codes, 105 when no outlet row matches, or 99 on any exception.
     */
    public int manualInOut(String outletCode) {
        try {
            String safeOutletCode = String.valueOf(outletCode).replace("'", "''");
            String sqlQuery = "SELECT latitude,longitude,outletCode,outletName FROM " + ReadPropertyFile.getProperty("GEOFENCE_DATA_TABLE") + " WHERE latitude IS NOT NULL AND latitude !='' AND longitude IS NOT NULL AND longitude !='' AND outletCode='" + safeOutletCode + "'";


            if (!fetchRadiusType())
                sqlQuery = "SELECT latitude,longitude,outletCode,outletName,geoDist FROM " + ReadPropertyFile.getProperty("GEOFENCE_DATA_TABLE") + " WHERE latitude IS NOT NULL AND latitude !='' AND longitude IS NOT NULL AND longitude !='' AND outletCode='" + safeOutletCode + "'  AND geoDist IS NOT NULL AND geoDist != ''";
            JSONArray outlets = executeDB(sqlQuery);

            // No match happens for an unknown code, or, in per-outlet mode, for an outlet without
            // geoDist.
            if (outlets.length() > 0) {
                JSONObject outlet = outlets.getJSONObject(0);
                Double distance = distance(currentLocation.latitude, currentLocation.longitude, Double.parseDouble(outlet.getString("latitude")), Double.parseDouble(outlet.getString("longitude")));

                double radius = Radius;
                if (!fetchRadiusType()) {
                    if (outlet.has("geoDist") && !outlet.optString("geoDist", "").equals(""))
                        radius = Double.parseDouble(outlet.getString("geoDist"));
                }
                int status;
                // When the mode is AUTO_OUT the call records an entry through autoIn; for any
                // other mode it records an exit through autoOut.
                if (fetchMode().equals("AUTO_OUT")) {
                    status = autoIn(radius, distance, outlet, SDF.format(new Date()));
                } else
                    status = autoOut(radius, distance, outlet, SDF.format(new Date()));
                return status;
            } else {
                return 105;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 99;
        }
    }

    /**
     * Applies both entry and exit rules to every outlet and then speaks once. The date is computed
     * once, so all outlets in one pass share the same day stamp.
     */
    private void findDistance(JSONArray outlets) throws JSONException {
        Date currentTime = new Date();
        String dateFormat = "dd-MM-yyyy";
        String date = new SimpleDateFormat(dateFormat).format(currentTime);
        for (int i = 0; i < outlets.length(); ++i) {
            JSONObject outlet = outlets.getJSONObject(i);

            Double distance = distance(currentLocation.latitude, currentLocation.longitude, Double.parseDouble(outlet.getString("latitude")), Double.parseDouble(outlet.getString("longitude")));

            double radius = Radius;
            if (!fetchRadiusType()) {
                if (outlet.has("geoDist") && !outlet.optString("geoDist", "").equals(""))
                    radius = Double.parseDouble(outlet.getString("geoDist"));
            }
            // A distance exactly equal to the radius triggers neither branch. Unlike the AUTO_OUT
            // branch in runSorting, a radius of 0 never reaches autoOut here.
            if (radius > distance) {
                autoIn(radius, distance, outlet, date);
            } else {
                if (radius < distance && (10.0 * radius) >= distance) {
                    autoOut(radius, distance, outlet, date);
                }
            }
        }

        // Two or more notifications in one pass give a single generic message instead of reading
        // each one out.
        if (speechs.size() > 1) {
            String speech = "Multiple outlets detected. Kindly pay attention on notification area";
            t2S(speech);
        } else if (speechs.size() == 1) {
            t2S(speechs.get(0));
        }
        speechs.clear();
    }

    /**
     * Records an entry and returns 100 when the write succeeds, 101 when insertOrUpdate returns
     * -1, 102 when the last entry is too recent, and 103 when the outlet is outside the radius.
     */
    private int autoIn(double radius, double distance, JSONObject outlet, String date) throws JSONException {
        int status;
        // A radius of 0 counts as inside at any distance.
        if (radius > distance || radius == 0) {
            String sqlQuery = "SELECT enteredTime FROM NewGeofence WHERE outletCode=" + "'" + outlet.getString("outletCode").replace("'", "''") + "'";
            Object object = Database.executeRawQuery(sqlQuery);
            JSONArray jsonArray = new JSONArray(object.toString());
            if (jsonArray.length() > 0 && jsonArray.getJSONObject(0).length() > 0) {
                Long time = Long.parseLong(jsonArray.getJSONObject(0).getString("enteredTime"));
                // maxTime is compared with a millisecond difference. Example: entered at 1,000,000
                // and now 4,600,000 gives 3,600,000, so with maxTime 3,600,000 a fresh Pending
                // entry replaces the old row, whatever its status.
                if (System.currentTimeMillis() - time >= Long.parseLong(ReadPropertyFile.getProperty("maxTime"))) {
                    JSONObject data = new JSONObject();
                    JSONArray dataArray = new JSONArray();
                    data.put("outletCode", outlet.getString("outletCode"));
                    data.put("outletName", outlet.getString("outletName"));
                    // enteredTime is epoch milliseconds as text. exitTime and status stay Pending
                    // until autoOut closes the row.
                    data.put("enteredTime", System.currentTimeMillis() + "");
                    data.put("exitTime", "Pending");
                    data.put("status", "Pending");
                    data.put("date", date);
                    data.put("latitude", outlet.getString("latitude"));
                    data.put("longitude", outlet.getString("longitude"));

                    dataArray.put(data);

                    long value = Database.insertOrUpdate("NewGeofence", dataArray);

                    if (value != -1) {
                        status = 100;
                        sendNotification(outlet.getString("outletCode"), outlet.getString("outletName"), "Entered");
                    } else {
                        status = 101;
                    }
                } else {
                    status = 102;
                }
            } else if (jsonArray.length() == 0 || jsonArray.getJSONObject(0).length() == 0) {
                JSONObject data = new JSONObject();
                JSONArray dataArray = new JSONArray();
                data.put("outletCode", outlet.getString("outletCode"));
                data.put("outletName", outlet.getString("outletName"));
                data.put("enteredTime", System.currentTimeMillis() + "");
                data.put("exitTime", "Pending");
                data.put("status", "Pending");
                data.put("date", date);
                data.put("latitude", outlet.getString("latitude"));
                data.put("longitude", outlet.getString("longitude"));

                dataArray.put(data);

                long value = Database.insertOrUpdate("NewGeofence", dataArray);

                if (value != -1) {
                    status = 100;
                    sendNotification(outlet.getString("outletCode"), outlet.getString("outletName"), "Entered");
                } else {
                    status = 101;
                }
            } else {
                status = 99;
            }
        } else {
            status = 103;
        }

        return status;
    }

    /**
     * Closes today's open entry for the outlet. Returns 100 on a successful write, 101 on a failed
     * write, 104 if the stay was too short, and 99 if there is no open row.
     */
    private int autoOut(double radius, double distance, JSONObject outlet, String date) throws JSONException {
        int status;
        String sqlQuery = "SELECT * FROM NewGeofence WHERE outletCode=" + "'" + outlet.getString("outletCode").replace("'", "''") + "'" + " AND date='" + date + "' AND " + "exitTime='Pending'";
        Object object = Database.executeRawQuery(sqlQuery);
        JSONArray jsonArray = new JSONArray(object.toString());
        if (jsonArray.length() > 0) {
            JSONObject data = new JSONObject();
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            JSONArray dataArray = new JSONArray();
            Long entTime = Long.parseLong(jsonObject.getString("enteredTime"));
            // The stay is measured in whole seconds. Example: entered 270,000 ms ago gives 270; if
            // MIN_TIME_IN_OUTLET is 300, the result is 104 and the row stays Pending.
            Long time = (System.currentTimeMillis() - entTime) / 1000;
            if (time >= Long.parseLong(ReadPropertyFile.getProperty("MIN_TIME_IN_OUTLET"))) {
                data.put("outletCode", jsonObject.getString("outletCode"));
                data.put("outletName", jsonObject.getString("outletName"));
                data.put("enteredTime", jsonObject.getString("enteredTime") + "");
                data.put("exitTime", System.currentTimeMillis() + "");
                // Queued marks the row as ready for either sender, and both senders select rows by
                // this status.
                data.put("status", "Queued");
                data.put("date", date);
                data.put("latitude", jsonObject.getString("latitude"));
                data.put("longitude", jsonObject.getString("longitude"));

                dataArray.put(data);

                long value = Database.insertOrUpdate("NewGeofence", dataArray);

                if (value != -1) {
                    status = 100;
                    sendNotification(outlet.getString("outletCode"), outlet.getString("outletName"), "Exited");
                    // Sending runs only after the write succeeded, so the row being sent is
                    // already Queued. It picks up any other Queued rows as well.
                    if (dataSendingMode().equals("JAVA"))
                        sendDataToServer();
                    else
                        sendDataThroughJS();

                } else {
                    status = 101;
                }
            } else {
                status = 104;
            }
        } else {
            // Reached when the outlet was never entered, is already closed, or was entered on an
            // earlier day under a different date stamp.
            status = 99;
        }
        return status;
    }

    /**
     * Great-circle distance in meters by the spherical law of cosines. Example: two points 0.01
     * degrees of latitude apart on the same meridian give 0.01 degrees, which is 0.6 nautical
     * miles, 0.6909 statute miles, and about 1112 m.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can push the cosine of a zero distance just above 1, where acos gives NaN.
        dist = Math.acos(Math.min(dist, 1.0));
        dist = rad2deg(dist);
        // Degrees times 60 gives nautical miles, and times 1.1515 gives statute miles.
        dist = dist * 60 * 1.1515;
        // Miles to kilometres, then to meters, so the result is compared directly with radii in
        // meters.
        dist = dist * 1.609344 * 1000.0;
        return dist;
    }

    /**
     * Posts an entry or exit notification and queues the matching spoken message. Any failure is
     * only printed, so the caller's status code is unaffected.
     */
    private void sendNotification(String outletId, String outletName, String action) {
        try {
            android.app.NotificationManager notifMg;
            Intent intent = new Intent(context, ApplicateProject.class);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notifMg = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("channel1", "channel1", NotificationManager.IMPORTANCE_HIGH);
                notifMg.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel1");

            // Defaults to the exit wording; only an action of Entered, in any letter case,
            // switches to the arrival text.
            String notificaitonText = "Data sent successfully : " + outletId;

            String speech = "You have visited " + outletName;

            if (action.equalsIgnoreCase("Entered")) {
                notificaitonText = "You have reached to : " + outletId;
                speech = "You are arriving to " + outletName;
            }

            // The later setDefaults(0) replaces DEFAULT_ALL, so sound and lights come only from
            // the channel, while vibration uses the explicit pattern.
            builder.setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_ALL).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.notificationicon)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon)).setTicker("notification").setContentTitle("'" + outletName + "' " + action).setContentText(notificaitonText)
            .setDefaults(0).setContentIntent(pIntent)
            .setVibrate(new long[] { 500, 500 }).setContentInfo(action);
            // Both branches set the same small icon; Lollipop and later also get a white accent
            // color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.notificationicon);
                builder.setColor(Color.parseColor("#ffffff"));
            } else {
                builder.setSmallIcon(R.drawable.notificationicon);
            }

            // Notification id is the first number in the outlet code, or a running counter
            Scanner sc = new Scanner(outletId).useDelimiter("[^0-9]+");
            // Example: outlet "OUT123A45" gives 123, since the leading letters are skipped as a
            // delimiter. "ABC", or digits beyond the int range, throw and fall back to 0.
            int nodeID = 0;

            try {
                nodeID = sc.nextInt();
            } catch (Exception e) {
                nodeID = 0;
            }

            // Zero means no usable number, so a counter value is used. Outlets that share a
            // leading number share an id, and a later notification replaces the earlier one.
            if (nodeID == 0)
                nodeID = getID();

            // Queued before the notify call; findDistance speaks it after the whole pass.
            speechs.add(speech);
            notifMg.notify(nodeID, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new TextToSpeech engine on every call and shuts the previous one down. Speaking
     * happens later, in onInit, and only if the T2S preference is on, which is the default.
     */
    private void t2S(final String textString) {
        if (text2Speech()) {
            if (textToSpeech != null) textToSpeech.shutdown();
            textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.setLanguage(Locale.US);
                        textToSpeech.speak(textString, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            });
        }
    }

    private void dropData() {
        // Removes every visit row, whatever its status.
        Database.executeRawQuery("DELETE FROM NewGeofence");
    }

    private int getID() {
        // Returns 1, 2, 3 and so on across all instances, since the counter is static.
        return notificationID.incrementAndGet();
    }

    /**
     * Returns latitude, longitude and accuracy of the buffered fix with the smallest accuracy
     * value below 1000. Example: slots with accuracy 30 and 12 give the 12-meter fix.
     */
    private Double[] getGPS() {
        String pre = "1000";
        String latitude = "0.0";
        String longitude = "0.0";
        String accuracy = "0.0";
        for (int i = 0; i < 5; ++i) {
            // Strict less-than means a tie keeps the earlier slot, and a fix at 1000 m or worse is
            // never chosen.
            if (gps[i][2] != null && gps[i][2] != "" && Double.parseDouble(gps[i][2]) < Double.parseDouble(pre)) {
                latitude = gps[i][0];
                longitude = gps[i][1];
                accuracy = gps[i][2];
                pre = gps[i][2];
            }
        }

        // With no qualifying slot the result is all zeros, which onLocationChanged treats as low
        // accuracy.
        return new Double[] { Double.parseDouble(latitude), Double.parseDouble(longitude), Double.parseDouble(accuracy) };
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Passes the code of each Queued outlet to JavaScript through the bridge. The row status is
     * not changed here, so those rows remain Queued.
     */
    private void sendDataThroughJS() {
        Object object;
        JSONArray outlets;
        String sqlQuery = "SELECT * FROM NewGeofence WHERE status='Queued'";
        object = Database.executeRawQuery(sqlQuery);
        SharedPreferences pref = context.getSharedPreferences("ApplicateGeofence", 0);
        SharedPreferences.Editor editor = pref.edit();
        String username = pref.getString("USERNAME", null);
        try {
            outlets = new JSONArray(object.toString());
            for(int i=0;i<outlets.length(); i++) {
                JSONObject outlet = outlets.getJSONObject(i);
                bridge.sendToJavascript("Geofence Data Sender",outlet.getString("outletCode"),"geofenceDataJSSender");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Date currentDate = new Date(System.currentTimeMillis());
            // The report key combines user id, local time and exception text, so the report itself
            // carries no exception object.
            ACRA.getErrorReporter().putCustomData(CommonUtilities.USER_ID + "~Geofence Error~" + currentDate.toLocaleString() + "~" + e.toString(), "");
            ACRA.getErrorReporter().handleException(null);
        }
    }

    /**
     * Builds one upload job per Queued row, adds it to JobsQueue, and marks the row Submitted. If
     * an exception occurs, rows already handled stay Submitted, and the rest stay Queued for the
     * next exit.
     */
    private void sendDataToServer() {
        Object object;
        JSONArray outlets;
        String sqlQuery = "SELECT * FROM NewGeofence WHERE status='Queued'";
        object = Database.executeRawQuery(sqlQuery);
        SharedPreferences pref = context.getSharedPreferences("ApplicateGeofence", 0);
        SharedPreferences.Editor editor = pref.edit();
        String username = pref.getString("USERNAME", null);
        try {
            outlets = new JSONArray(object.toString());
            for (int i = 0; i < outlets.length(); ++i) {
                JSONObject outlet = outlets.getJSONObject(i);

                JSONObject fmcgJObject = new JSONObject();
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                fmcgJObject.put("user", username);
                fmcgJObject.put("outletCode", outlet.getString("outletCode"));
                fmcgJObject.put("outletName", outlet.getString("outletName"));

                Long startTime = Long.parseLong(outlet.getString("enteredTime"));
                Long endTime = Long.parseLong(outlet.getString("exitTime"));

                // Example: entered 1,000,000 and exited 1,450,000 gives 450 seconds.
                Long timeInOutletInSeconds = (endTime - startTime) / 1000;
                fmcgJObject.put("timeSpentInOutlet", timeInOutletInSeconds);
                fmcgJObject.put("enteredTime", outlet.getString("enteredTime"));
                fmcgJObject.put("exitTime", outlet.getString("exitTime"));
                fmcgJObject.put("date", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                fmcgJObject.put("time", "" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
                fmcgJObject.put("feature", "GeofenceOutlet");
                fmcgJObject.put("component", "GeofenceOutletComp");

                // These are the device's buffered coordinates at updateGPSLOC, not the outlet's
                // stored ones.
                fmcgJObject.put("latitude", gps[updateGPSLOC][0]);
                fmcgJObject.put("longitude", gps[updateGPSLOC][1]);

                JSONObject jsonHeader = new JSONObject();

                JSONObject jsonChildObject = new JSONObject();

                // The payload is nested as text: this object is stringified into data, placed in
                // the objects array, and the parent is stringified again into details.
                jsonChildObject.put("data", fmcgJObject + "");
                jsonChildObject.put("referenceNo", username + ":" + System.currentTimeMillis());
                jsonChildObject.put("header", jsonHeader + "");
                jsonChildObject.put("user", username);

                JSONArray jsonChildArray = new JSONArray();
                jsonChildArray.put(jsonChildObject);

                JSONObject jsonArrayParent = new JSONObject();

                jsonArrayParent.put("action", "GeoFence Outlet");
                jsonArrayParent.put("date", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                jsonArrayParent.put("dateToCheck", "" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
                jsonArrayParent.put("docChoice", "Send");
                jsonArrayParent.put("lob", ReadPropertyFile.getProperty("CLIENT_LOB"));
                jsonArrayParent.put("objectClass", "GeoFence Outlet");
                jsonArrayParent.put("organization", ReadPropertyFile.getProperty("CLIENT_LOB"));
                jsonArrayParent.put("upType", "GeoFence Outlet");

                jsonArrayParent.put("objects", jsonChildArray);

                JSONObject finalJSON = new JSONObject();
                finalJSON.put("details", jsonArrayParent + "");
                // The upload target is built from SERVER_URL and CLIENT_LOB, and the job carries
                // it along.
                finalJSON.put("targetUrl", ReadPropertyFile.getProperty("SERVER_URL") + "/formdata/v2?lob=" + ReadPropertyFile.getProperty("CLIENT_LOB"));
                finalJSON.put("postParametrName", "SimpleUpload");
                finalJSON.put("imageURIAttribute", "null");
                finalJSON.put("date", "" + formatter.format(new Date()));
                finalJSON.put("isEditalbeNode", true);
                finalJSON.put("currDate", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                finalJSON.put("upChoice", "Send");
                finalJSON.put("nodeID", "null");
                finalJSON.put("userName", username);

                finalJSON.put("categoryName", "geofenceOutlet");
                finalJSON.put("logCategory", "serializeData");
                finalJSON.put("methodName", "serializeData");

                finalJSON.put("postReqID", "" + System.currentTimeMillis());
                finalJSON.put("postStatus", "Pending");
                finalJSON.put("postReason", "N/A");
                finalJSON.put("postBlobUpload", "N/A");
                finalJSON.put("postBlobUploadURL", "N/A");
                finalJSON.put("pKey", "N/A");
                finalJSON.put("fKey", "N/A");
                finalJSON.put("engageStatus", "N");
                finalJSON.put("engagedAt", "" + System.currentTimeMillis());

                // The job is queued before the row is marked, so a failure in between leaves the
                // row Queued for a later send.
                JobsQueue.addJob(finalJSON);

                changeStatusAtGeofenceTable(outlet.getString("outletCode"), outlet.getString("outletName"), outlet.getString("enteredTime"), outlet.getString("exitTime"), outlet.getString("latitude"), outlet.getString("longitude"), outlet.getString("date"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Date currentDate = new Date(System.currentTimeMillis());
            ACRA.getErrorReporter().putCustomData(CommonUtilities.USER_ID + "~Geofence Error~" + currentDate.toLocaleString() + "~" + e.toString(), "");
            ACRA.getErrorReporter().handleException(null);
        }
    }

    /**
     * Rewrites the whole row with status Submitted, so every other column must be passed back
     * unchanged.
     */
    private void changeStatusAtGeofenceTable(String outletCode, String outletName, String enteredTime, String exitTime, String latitude, String longitude, String date) throws JSONException {
        JSONObject outletJSON = new JSONObject();
        JSONArray outletArray = new JSONArray();

        outletJSON.put("outletCode", outletCode);
        outletJSON.put("outletName", outletName);
        outletJSON.put("enteredTime", enteredTime);
        outletJSON.put("exitTime", exitTime);
        outletJSON.put("status", "Submitted");
        outletJSON.put("date", date);
        outletJSON.put("latitude", latitude);
        outletJSON.put("longitude", longitude);

        outletArray.put(outletJSON);

        Database.insertOrUpdate("NewGeofence", outletArray);
    }

    private static int updateGPSLOC = 0;

    /**
     * Stores the fix in the slot at updateGPSLOC while the index is below 5. At 5 or more it only
     * resets the index, and that fix is not stored.
     */
    private void setGPS(Location location) {
        if (updateGPSLOC < 5) {
            gps[updateGPSLOC][0] = location.getLatitude() + "";
            gps[updateGPSLOC][1] = location.getLongitude() + "";
            gps[updateGPSLOC][2] = location.getAccuracy() + "";
        } else {
            updateGPSLOC = 0;
        }
    }

    private void lowAccuracyNotification(Double accuracy) {
        try {
            android.app.NotificationManager notifMg;
            Intent intent = new Intent(context, ApplicateProject.class);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notifMg = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A separate channel from the visit notifications, so users can control the two
                // kinds apart.
                NotificationChannel channel = new NotificationChannel("channel2", "Low accuracy notification", NotificationManager.IMPORTANCE_HIGH);
                notifMg.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel2");

            String notificaitonText = "Accuracy more than 500m detected";

            builder.setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_ALL).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.icon).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon)).setTicker("notification").setContentTitle("Low Accuracy Rate").setContentText(notificaitonText).setStyle(new NotificationCompat.BigTextStyle().bigText("Check your internet connectivity or open app to refresh location.")).setDefaults(0).setContentIntent(pIntent).setContentInfo("Attention");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.icon);
                builder.setColor(Color.parseColor("#ffffff"));
            } else {
                builder.setSmallIcon(R.drawable.icon);
            }
            // A fixed id, so each new warning replaces the previous one instead of stacking.
            notifMg.notify(18018, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
