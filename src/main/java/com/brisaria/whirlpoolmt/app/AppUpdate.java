/*
 * Detects a change of the installed app version against the one stored in the "APP_DETAILS"
 * preferences and runs the one-time upgrade work for it. checkForUpdate is the entry point: on a
 * first run or a changed version it sets a "DropTables" flag, rebuilds the AppsJobs table in place
 * through modifyAppsJobs, and queues a device-details upload job through sendDeviceDetails. It
 * then stores the current version so the same version does not trigger the work twice. The rebuild
 * and the upload both go through the static Database helper, and the upload is only queued through
 * JobsQueue, not sent here.
 */
package com.brisaria.whirlpoolmt.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.brisaria.whirlpoolmt.db.Database;
import com.brisaria.whirlpoolmt.db.SQLiteTableSchema;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * this class have methods related to app update
 * */
public class AppUpdate {

    private static Logger logger = LoggerFactory.getLogger(AppUpdate.class);

    /**
     * Loaded on the first checkForUpdate call and reused after that, so later calls ignore the
     * Context they are given for preferences.
     */
    private SharedPreferences pref = null;

    /**
     * Example: stored "1.2" and installed "1.3" runs the upgrade work and stores "1.3", so the
     * next launch with "1.3" skips it. A first install with nothing stored also runs it.
     */
    public void checkForUpdate(Context context) {
        if (pref == null) pref = context.getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE);
        String logeedAppVersion = pref.getString("LOGGED_APP_VERSION", null);
        String currentAppVersion = null;

        try {
            // If the version cannot be read, currentAppVersion stays null and the block below is
            // skipped, so nothing is rebuilt, queued or stored.
            currentAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Exception : ", e);
        }
        if (currentAppVersion != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (logeedAppVersion == null || (logeedAppVersion != null && !currentAppVersion.equals(logeedAppVersion))) {
                // Written to the same editor as the version, so both land in the single commit
                // below; this class only ever writes "true" to this key.
                editor.putString("DropTables", "true");
                modifyAppsJobs();
                sendDeviceDetails(currentAppVersion);
            }
            // Written on every call with a readable version, so an unchanged version is simply
            // rewritten.
            editor.putString("LOGGED_APP_VERSION", currentAppVersion);
            // commit writes synchronously, so the stored version is already on disk when this
            // method returns.
            editor.commit();
        }
    }

    /**
     * Rebuilds AppsJobs from the current schema and keeps its rows: rename, create, copy, then
     * drop, in one transaction. Any exception is logged and swallowed. It is committed only when
     * the rows were copied; else it is rolled back, so AppsJobs keeps its old schema and rows and
     * no AppsJobs_OLD is left.
     */
    public void modifyAppsJobs() {
        // Starts as FAILURE, so an exception anywhere before the INSERT leaves it unchanged and
        // the final statement rolls back.
        String copied = Database.FAILURE;
        Database.execSQL("BEGIN");
        try {
            logger.info("=====AppsJobs : Recreating --> ");
            Database.execSQL("ALTER TABLE AppsJobs RENAME TO AppsJobs_OLD");
            logger.info("=====AppsJobs : Table altered to OLD --> ");

            SQLiteTableSchema dbSchema = new SQLiteTableSchema();
            JSONObject tablesSchema = dbSchema.tableSchema();
            // The create statement comes from the same schema source that creates tables at
            // startup, so AppsJobs gets the current column set.
            String appsJobs = tablesSchema.getJSONObject("AppsJobs").getString("query");

            Database.execSQL(appsJobs);

            // The column list is read from the old table. Example: old columns (a,b) give "a,b",
            // so the copy fills a and b and any column that only the new schema has gets its
            // default. An old column missing from the new schema makes the INSERT fail, and the
            // work rolls back.
            JSONArray colsList = (JSONArray) Database.executeRawQuery("select group_concat(name,',') as cols from pragma_table_info('AppsJobs_OLD')");

            String colNAmes = colsList.getJSONObject(0).getString("cols");

            copied = Database.execSQL("INSERT INTO AppsJobs(" + colNAmes + ") SELECT " + colNAmes + " FROM AppsJobs_OLD;");
            // Runs inside the open transaction, so a rollback also restores AppsJobs_OLD's rename
            // and this drop.
            Database.execSQL("DROP TABLE IF EXISTS AppsJobs_OLD;");
            logger.info("=====AppsJobs : Recreating ends--> ");
        } catch (Exception e) {
            logger.error("=====AppsJobs Schema check(Exception) -- ", e);
        }
        Database.execSQL(Database.SUCCESS.equals(copied) ? "COMMIT" : "ROLLBACK");

    }

    /**
     * Builds one upload job from the first deviceInfo row and the stored userName, then hands it
     * to JobsQueue. If either query returns null nothing is queued. If the userName query returns
     * no row, getJSONObject(0) throws, the exception is logged, and nothing is queued.
     */
    public void sendDeviceDetails(String currentAppVersion) {
        Object deviceInfoObjectsList = null;
        Object metaDataObjectsList = null;

        deviceInfoObjectsList = Database.executeRawQuery("Select * from deviceInfo");
        metaDataObjectsList = Database.executeRawQuery("Select * from application_data where property='userName'");

        if (deviceInfoObjectsList != null && metaDataObjectsList != null) {
            try {
                // The query results are reparsed from their string form, so this works with
                // whatever JSON text executeRawQuery produces.
                JSONArray deviceInfoList = new JSONArray(deviceInfoObjectsList.toString());
                JSONArray metaDataList = new JSONArray(metaDataObjectsList.toString());
                String userNmae = metaDataList.getJSONObject(0).getString("value");
                if (deviceInfoList.length() > 0 && userNmae != null) {
                    // Only the first deviceInfo row is sent, with all of its columns copied as
                    // keys.
                    JSONObject data = deviceInfoList.getJSONObject(0);
                    Iterator<String> keys = data.keys();
                    JSONObject deviceDetails = new JSONObject();
                    String key = "";
                    while (keys.hasNext()) {
                        key = keys.next();
                        deviceDetails.put(key, data.get(key));
                    }
                    deviceDetails.put("appVersion", currentAppVersion);
                    // The millisecond timestamp is used as the request id. It appears in
                    // referenceNo as "<userName>:<millis>", in postReqID and in engagedAt, which
                    // ties the queued job to its payload.
                    String reqId = "" + System.currentTimeMillis();
                    deviceDetails.put("date", new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "");
                    deviceDetails.put("time", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + "");
                    deviceDetails.put("feature", "AppDeviceDetails");
                    deviceDetails.put("component", "AppDeviceDetailsComp");
                    deviceDetails.put("userName", userNmae);

                    JSONObject header = new JSONObject();
                    JSONObject object = new JSONObject();
                    // data and header are stored as JSON text inside the object, not as nested
                    // objects, so the receiver must parse them again.
                    object.put("data", deviceDetails + "");
                    object.put("referenceNo", userNmae + ":" + reqId);
                    object.put("header", header + "");
                    object.put("user", userNmae);
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(object);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action", "AppDetails");
                    jsonObject.put("date", new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "");
                    jsonObject.put("dateToCheck", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + "");
                    jsonObject.put("docChoice", "Send");
                    jsonObject.put("objectClass", "AppDetails");
                    jsonObject.put("upType", "AppDetails");
                    jsonObject.put("objects", jsonArray);
                    jsonObject.put("details", "App Details");

                    JSONObject job = new JSONObject();
                    // The whole request is stored as a string in details, nested inside the job
                    // record that JobsQueue keeps.
                    job.put("details", jsonObject + "");
                    job.put("targetUrl", ReadPropertyFile.getProperty("SERVER_URL") + "/formdata/v2");
                    job.put("postParametrName", "SimpleUpload");
                    job.put("imageURIAttribute", "null");
                    job.put("date", new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "");
                    job.put("isEditalbeNode", true);
                    job.put("currDate", new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "");
                    job.put("upChoice", "Send");
                    job.put("nodeID", "null");
                    job.put("userName", userNmae);
                    job.put("categoryName", "AppDetails");
                    job.put("logCategory", "serializeData");
                    job.put("methodName", "serializeData");
                    job.put("postReqID", reqId);
                    // Queued as Pending with engageStatus "N", so the upload is left to whatever
                    // processes the jobs queue.
                    job.put("postStatus", "Pending");
                    job.put("postReason", "N/A");
                    job.put("postBlobUpload", "N/A");
                    job.put("postBlobUploadURL", "N/A");
                    job.put("pKey", "N/A");
                    job.put("fKey", "N/A");
                    job.put("engageStatus", "N");
                    job.put("engagedAt", reqId);
                    JobsQueue.addJob(job);
                }
            } catch (JSONException e) {
                logger.error("Exception : ", e);
            }
        }
    }
}
