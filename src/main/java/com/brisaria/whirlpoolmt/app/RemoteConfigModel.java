/*
 * Schedules and runs a periodic remote-configuration check. createBackendAsyncTaskAndRun registers
 * a SmartScheduler job, replacing any job with the same id, and fires the callback once right
 * after the job is added. The shared callback moves to a Needle background thread and asks
 * isEligibleTORun whether enough time has passed. If so, it lazily builds one static
 * AppUpdateConfig executor and calls its executeService. The APP_UPDATE_THROUGH_FIREBASE property
 * picks both the executor and the table (FirebaseRemoteData or App_version) that holds the last
 * update time, so every method here follows the same path; subclasses supply the loading and
 * per-key execution hooks.
 */
package com.brisaria.whirlpoolmt.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.brisaria.whirlpoolmt.db.Database;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RemoteConfigModel {

    protected static FirebaseRemoteConfig mFirebaseRemoteConfig;
    static org.slf4j.Logger log = LoggerFactory.getLogger(RemoteConfigModel.class);
    /**
     * Read once when the class loads. Only the text "true", in any letter case, selects the
     * Firebase path; null or any other value selects the App_version path.
     */
    public static final String update_mode = ReadPropertyFile.getProperty("APP_UPDATE_THROUGH_FIREBASE");
    private static String appVersionQuery = "CREATE TABLE IF NOT EXISTS App_version(appVersion TEXT," +
            "appPkgName TEXT,lob TEXT,typeOfUpdate TEXT,Link TEXT,LAST_UPDATED_TIME TEXT,otherValues TEXT,PRIMARY KEY (appPkgName))";
    /**
     * Expected column list. createRemoteConfigTable compares its count, seven, with the live
     * table's columns to detect an older schema.
     */
    private static String appVersionColumns = "appVersion,appPkgName,lob,typeOfUpdate,Link,LAST_UPDATED_TIME,otherValues";
    /**
     * Created on the first eligible run and reused by every later run.
     */
    protected static AppUpdateConfig ServiceExecutor = null;

    protected abstract void loadConfigOnBackgroundThread();

    /**
     * Default fallback: the new exception only supplies a stack trace for the log, and valueObject
     * is ignored.
     */
    protected void methodNotFound(JSONObject valueObject) {
        log.error("Method not found : ", new NoSuchMethodException());
    }

    protected abstract void executeCustomCode(JSONObject valueObject) throws JSONException;

    protected abstract void execute(String key, String value);

    /**
     * Empty default, so subclasses that do not handle whole JSON objects need not override it.
     */
    protected void execute(JSONObject jObj) throws Exception {
    }


    /**
     * Callback shared by the scheduled job; it also runs directly from
     * createBackendAsyncTaskAndRun right after scheduling.
     */
    protected static SmartScheduler.JobScheduledCallback FirebaseRemoteConfigCallback = new SmartScheduler.JobScheduledCallback() {
        @Override
        public void onJobScheduled(Context context, Job job) {
            Log.v("FirebaseRemoteConfig", "Awake");
            SmartScheduler.getInstance(context);
            // The eligibility query and the service run on a Needle background thread instead of
            // the thread that delivered the callback.
            Needle.onBackgroundThread().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isEligibleTORun()) {

                            // The subclass is chosen only once, and update_mode is final, so the
                            // choice holds for the life of the process.
                            if (ServiceExecutor == null) {
                                if (update_mode != null && update_mode.equalsIgnoreCase("true"))
                                    ServiceExecutor = new RemoteConfigExecutor();
                                else
                                    ServiceExecutor = new FetchAndUpdateAppVersion();
                            }
                            ServiceExecutor.executeService();
                        }
                    } catch (Exception e) {
                        // Any exception from the eligibility check or the service is logged here
                        // and does not reach the scheduler.
                        Log.e("FirebaseRemoteConfig", e.getMessage());
                    }
                }
            });

        }
    };


    /**
     * Makes sure the table read by isEligibleTORun exists before that method queries it.
     */
    protected static void createRemoteConfigTable() {
        if (update_mode != null && update_mode.equalsIgnoreCase("true")) {
            if (!Database.checkExistingTables("FirebaseRemoteData")) {
                String query = "CREATE TABLE IF NOT EXISTS FirebaseRemoteData(key TEXT PRIMARY KEY," +
                        "value Text)";
                Database.createNewTables(query, true, "key", "FirebaseRemoteData", "key");
            }
        } else {
            try {
                JSONArray getColumns = (JSONArray) Database.executeRawQuery("SELECT name FROM pragma_table_info('App_version');");
                if (getColumns != null && getColumns.length() < appVersionColumns.split(",").length) {
                    Database.executeRawQuery("DROP TABLE IF EXISTS App_version");
                }
                if (!Database.checkExistingTables("App_version")) {
                    Database.createNewTables(appVersionQuery, true, "appVersion", "App_version", "appVersion");
                }
            } catch (Exception e) {
                log.error("Exception : " + e);
            }
        }


    }

    /**
     * Returns true only when an active network exists and is connected or connecting; any
     * exception while querying it yields false.
     */
    protected final static boolean isOnline() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) ApplicateProject.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Scheduler instance cached after the first call to createBackendAsyncTaskAndRun.
     */
    private static SmartScheduler jobScheduler = null;

    /**
     * A job already registered under jobId is removed first, so a new period or network
     * requirement replaces the old one instead of clashing with it. Only after addJob succeeds is
     * the callback invoked once right away, so one run happens without waiting for the first
     * period.
     */
    protected static void createBackendAsyncTaskAndRun(Context context, int networkType, int jobId, SmartScheduler.JobScheduledCallback jobScheduleCallBack, int executorType, String tag, long periodicPeriod) {
        Job.Builder jobBuilder = new Job.Builder(jobId, jobScheduleCallBack, executorType, tag)
                .setPeriodic(periodicPeriod)
                .setRequiredNetworkType(networkType);
        if (jobScheduler == null) {
            jobScheduler = SmartScheduler.getInstance(context);
        }
        if (jobScheduler.contains(jobId)) {
            jobScheduler.removeJob(jobId);
        }
        if (jobScheduler.addJob(jobBuilder.build())) {
            log.info("JobId : " + jobId + " created successfully");
            jobScheduleCallBack.onJobScheduled(context, jobScheduler.get(jobId));
        }

    }

    /**
     * Returns true only when SQLite is enabled, the query result is not null, and either the table
     * has no rows or the stored time is nonzero and at least the threshold old. For example,
     * last=1,000,000, now=1,500,000, threshold=600,000 gives 500,000 < 600,000, so the result is
     * false. A stored time of 0 also gives false. A non-numeric value throws inside the try and
     * leaves false.
     */
    protected static boolean isEligibleTORun() {
        boolean isEligible = false;
        if (Constants.isSqliteEnabled) {
            createRemoteConfigTable();
            Object responseObj = null;
            if (update_mode != null && update_mode.equalsIgnoreCase("true") )
                responseObj = Database.executeRawQuery("SELECT value FROM FirebaseRemoteData WHERE key='LAST_UPDATED_TIME'");
            else
                responseObj = Database.executeRawQuery("SELECT LAST_UPDATED_TIME AS value FROM App_version");
            if (responseObj != null) {
                try {
                    JSONArray responseArr = new JSONArray(responseObj.toString());
                    if (responseArr.length() > 0) {
                        JSONObject responseObject = responseArr.getJSONObject(0);
                        // A missing value falls back to "0" and so counts as not eligible.
                        long last_updated_time = Long.valueOf(responseObject.optString("value", "0"));
                        if (last_updated_time == 0) {
                            return isEligible;
                        }
                        long currentTime = System.currentTimeMillis();
                        // The threshold is parsed as milliseconds, because it is compared with a
                        // difference of System.currentTimeMillis values.
                        long threshold = Long.valueOf(RemoteConfigHolder.THRESHOLD_LIMIT.getId().toString());
                        if ((currentTime - last_updated_time) < threshold) {
                            return isEligible;
                        }
                    }
                    // Also reached when the query returns no rows, so a table with no stored time
                    // makes the check eligible.
                    isEligible = true;
                } catch (Exception e) {
                    log.error("Error : " + e);
                }
            }

        }
        return isEligible;
    }


}
