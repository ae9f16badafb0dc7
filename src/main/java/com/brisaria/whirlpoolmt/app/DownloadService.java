/*
 * Runs as a long-lived Android service that drives the app's periodic background work. Handler
 * loops drain queued file downloads, pass the user id on, clean logs and warn about old store-ins,
 * while SmartScheduler jobs fetch tuning settings, sync user data, process pending uploads and
 * sort outlets. onCreate starts all of them and onDestroy removes the handler callbacks and the
 * four job ids. Static fields hold shared state: the download queue and history that enque fills,
 * and tuning values that the settings job overwrites and the sync jobs read on each run. Each job
 * callback reschedules itself by removing its id and calling createBackendAsyncTask again.
 */
package com.brisaria.whirlpoolmt.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.brisaria.whirlpoolmt.db.Database;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadService extends Service {

    /**
     * Read by periodicTask on each run; an empty or null value counts as no logged-in user.
     */
    public static String USER_ID="";
    /**
     * Pending downloads. periodicTask drains this, and because it is a Vector each single add or
     * clear call is synchronized.
     */
    private static Vector<FileDownloadData> notifications = new Vector<FileDownloadData>();
    /**
     * URLs that were enqueued but have not yet finished downloading; downloadFile removes a URL
     * only after a full copy.
     */
    public static Vector<String> downloadHistory = new Vector<String>();
    /**
     * Starts at the external storage root; autoLogsCleaner switches it to the app folder path when
     * Files_Folder_Name is set, and notificationConfig then also uses that path.
     */
    private static String APP_CONFIG_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + Constants.APP_CONFIG_FILE_NAME;
    public static int TEN_SECONDS=10000;
    public static int EIGHT_SECONDS=8000;
    public static int TWENTY_SECONDS=20000;
    public static int ONE_MINUTE=60000;
    public static int ONE_MINUTE_TEN_SECONDS=66000;
    public static int TEN_MINUTE=10*60000;
    /**
     * 8 * 3,600,000 = 28,800,000 ms; the L suffix keeps the product in long arithmetic.
     */
    public static long EIGHT_HOURS=8*3600000L;
    public static long ONE_HOUR=60*60000L;
    /**
     * -1 means no user id has been seen yet; otherwise it counts periodicTask runs since USER_ID
     * was last copied.
     */
    private static int upCount=-1;
    public static String timeOut="0";
    private static long SyncRunByStart;
    /**
     * Period of the user-sync and app-jobs jobs after their first run; the settings job replaces
     * it with the server's BACKGROUND_JOB_RUN_INTERVAL.
     */
    public static int BACKGRND_JOB_RUN_MILLIS = ONE_MINUTE;
    public static int QUICK_BACKGRND_JOB_RUN_SECONDS=1000;
    public static int BACKGROUND_JOB_RUNTIME_UPDATE = ONE_MINUTE*360;

    public static String  IMAGE_CONATINER_PATH = Environment.getExternalStorageDirectory().getPath()
            + "/Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/images/";

    /**
     * This value, DATA_FETCH_LIMIT and DOWNLOAD_IMAGES_IN_BACKEND are passed to
     * synchroniseUserData on every sync, so a settings fetch changes the next sync run.
     */
    public static int STREAM_ITEM_PERSIST_LIMIT = 1000;
    public static int DATA_FETCH_LIMIT = 10000;
    public static boolean DOWNLOAD_IMAGES_IN_BACKEND = false;

    /**
     * Returns the shared static queue itself, so a caller's changes affect what periodicTask
     * downloads.
     */
    public Vector<FileDownloadData> getNotifications() {
        return notifications;
    }

    /**
     * The field is static, so this replaces the queue for every instance and for enque.
     */
    public void setNotifications(Vector<FileDownloadData> notifications) {
        this.notifications = notifications;
    }

    /*
     * This method will run the backgroundjobsyncing bit
     * right then and there, not after intervals
     * */
    public void runBackgroundJobNow(Context context){
        // Acts only when the property is RUN, an isLoggedOut row exists and CHANGELESS_TABLES_JSO
        // is empty. It then swaps job 99926 for one with a 1000 ms period; the sync callback later
        // re-creates it with BACKGRND_JOB_RUN_MILLIS.
        try{
            String runBackgroundJobProp = ReadPropertyFile.getProperty("RUN_BACKGROUND_DATA_SYNC_JOB");
            if(runBackgroundJobProp!=null && runBackgroundJobProp.equals("RUN")){
                // Stays true until the sync callback starts a run and resets it.
                dataSyncFlag = true;
                JSONArray ja = (JSONArray) Database.executeRawQuery("SELECT * FROM application_data WHERE property='isLoggedOut'");
                if(ja.length()>0 && BackendUserDataSynchroniser.CHANGELESS_TABLES_JSO.length()==0){
                    SmartScheduler instance = SmartScheduler.getInstance(context);
                    instance.removeJob(99926);
                    createBackendAsyncTask(context,0,99926,backendDataSyncTaskCallback,2,"JobTestPeriodicTaskTag",1000);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates the NotificationConfig node when none exists; otherwise it updates the node in
     * place.
     */
    public static void notificationConfig(String notificationData){
        AppConfigXML appcfgxml = new AppConfigXML(APP_CONFIG_FILE_PATH);
        try {
            if(appcfgxml.getConfigModel("NotificationConfig") == null){
                updateNotificationConfigNode(notificationData, appcfgxml, true);
            } else {
                updateNotificationConfigNode(notificationData, appcfgxml, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises or updates the notification config node with the current date.
     * @param isNewNode For creating the node and for updating the node.
     */
    private static void updateNotificationConfigNode(String notificationData, AppConfigXML appcfgxml, boolean isNewNode){
        try {
            DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            String currentDate = formatter.format(new Date());
            // The millis come from re-parsing the formatted string, so they drop the sub-second
            // part: a time of 12:00:00.750 gives a value ending in 000. Formatting and parsing
            // both use the default time zone, so the zone cancels out.
            String currentMillis = "" + formatter.parse(currentDate).getTime();
            if(isNewNode){
                appcfgxml.serializeNotificationData("NotificationConfig", currentDate, currentMillis, notificationData);
            } else {
                appcfgxml.updateNotificatioProperties(currentDate, currentMillis, notificationData);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private static Context context = null;

    /**
     * Each no-argument Handler binds to the looper of the thread that builds the service, so
     * posted runnables run on that thread.
     */
    private Handler mHandler = new Handler();
    private Handler jobsHandler =  new Handler();
    private Handler logsHandler =  new Handler();
    private Handler storeInHandler = new Handler();
    /**
     * Lets background work show toasts by posting a ToastRunnable back to the service's thread.
     */
    private Handler toastHandler = new Handler();
    /**
     * Writes to the rolling file only after configureLogbackDirectly has run in onCreate.
     */
    Logger log = LoggerFactory.getLogger(DownloadService.class);
    public static int TWO_MINUTE=2*60000;
    private  static Timer timer = null;
    public static boolean DATA_PROGRESS_BAR_FEATURE_ENABLE = false;
    public static boolean dataSyncFlag = false;

    private Runnable periodicTask = new Runnable()
    {
        // Each run drains the download queue, updates the user id, then reposts itself ONE_MINUTE
        // later.
        public void run() {
            Log.v("PeriodicTimerService", "Awake");
            // Each pass snapshots the queue into an array and clears it, and each batch gets its
            // own RetreiveFileTask. The loop repeats while items keep arriving.
            while (notifications.size() > 0) {
                FileDownloadData[] files = notifications.toArray(new FileDownloadData[0]);
                notifications.clear();
                new RetreiveFileTask().execute(files);
            }
            // Post-increment compares the old value. Starting from 0, the check passes on the run
            // where upCount is 15, which is the 16th run, so USER_ID is copied again about every
            // 16 minutes. upCount returns to -1 if USER_ID has been cleared.
            if(upCount!=-1){
                if((upCount++)==15){
                    if(USER_ID==null || USER_ID.isEmpty()){
                        upCount=-1;
                    } else
                    {
                        CommonUtilities.USER_ID = USER_ID;
                        upCount = 0;
                        // ONE_MINUTE is public and mutable and sets this runnable's repost delay,
                        // so it is set back to 60000 whenever the user id is copied.
                        ONE_MINUTE=60000;
                    }
                }
            }else
            {
                // While no user has been seen, USER_ID is copied on the first run that finds it
                // non-empty.
                if(USER_ID!=null && !USER_ID.isEmpty()){
                    CommonUtilities.USER_ID = USER_ID;
                    upCount = 0;
                    ONE_MINUTE=60000;
                }
            }
            DownloadService.this.mHandler.postDelayed(DownloadService.this.periodicTask, ONE_MINUTE);
            // Repeat this runnable code block again after ONE_MINUTE
        }
    };

    private SmartScheduler.JobScheduledCallback backendDataSyncTaskCallback = new SmartScheduler.JobScheduledCallback() {
        private static final long serialVersionUID = -1324872323353222823L;

        @Override
        public void onJobScheduled(Context context, Job job) {
            // Does nothing without a 'user' row in application_data, and in that case the job
            // keeps its current period.
            Log.v("backendDataSyncTask","backendDataSyncTask Awake");
            JSONArray ja=
                    (JSONArray) Database.executeRawQuery("SELECT * FROM application_data WHERE property='user'");
            SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
            if(ja.length()>0){
                try{
                    dataSyncFlag = false;
                    Log.v("BackendUserDataSync","BackendUserDataSynchroniser Started");
                    long SyncRuntimeStart=System.currentTimeMillis();
                    try {
                        // Only the first matching row's value is used as the user passed to the
                        // synchroniser.
                        String user = ja.getJSONObject(0).getString("value");
                        BackendUserDataSynchroniser.synchroniseUserData(user, STREAM_ITEM_PERSIST_LIMIT,DOWNLOAD_IMAGES_IN_BACKEND,IMAGE_CONATINER_PATH,DATA_FETCH_LIMIT,DATA_PROGRESS_BAR_FEATURE_ENABLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        // This finally block re-creates job 99926 even when the sync throws, so
                        // one failed sync does not stop later ones.
                        jobScheduler.removeJob(99926);
                        // The period is taken in milliseconds. The default
                        // BACKGRND_JOB_RUN_MILLIS of 60000 means one minute. A server value is
                        // used exactly as sent.
                        createBackendAsyncTask(context, 0, 99926, backendDataSyncTaskCallback, 2, "JobTestPeriodicTaskTag", BACKGRND_JOB_RUN_MILLIS);
                    }
                    // Integer division logs whole seconds: a 2500 ms run logs 2.
                    Log.v("BackendUserDataSync","BackendUserDataSynchroniser TimeTaken : "+(System.currentTimeMillis()-SyncRuntimeStart)/1000+"");
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    };

    private SmartScheduler.JobScheduledCallback backendJobTimeUpdatorCallback = new SmartScheduler.JobScheduledCallback() {
        private static final long serialVersionUID = -1324872323353222823L;

        @Override
        public void onJobScheduled(Context context, Job job) {
            Log.v("backendJobTimeUpdator","backendJobTimeUpdatorCallback Awake");
            SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
            InputStream is = null;
            InputStreamReader streamReader = null;
            BufferedReader rd = null;
            try {
                is = ServerUtilities.commonGET(ReadPropertyFile.getProperty("SERVER_URL")+
                        "/index?action=fetchdata&cnName=OptionData&supressGlobalFilter=true&&cnVal@@key=JOBPARAMS&isToCompress=true&lob="
                        + ReadPropertyFile.getProperty("CLIENT_LOB"));
                if (is != null) {
                    streamReader = new InputStreamReader(is,"UTF-8");
                    rd = new BufferedReader(streamReader);
                    JsonParser parser = new JsonParser();
                    // Gson parses the stream and the compact re-serialised string is handed to
                    // org.json. A top-level value that is not an array throws, which is caught,
                    // and all fields keep their old values.
                    JsonElement node = parser.parse(rd);
                    String compactJSONString = node.toString();
                    JSONArray ja1=new JSONArray(compactJSONString);

                    // Only the first array element is read. Each key is optional, and an absent
                    // key leaves its field unchanged.
                    if(ja1.length()>0){
                        JSONObject jsonObject = ja1.getJSONObject(0);
                        if (jsonObject.has("BACKGROUND_JOB_RUN_INTERVAL")) {
                            BACKGRND_JOB_RUN_MILLIS = jsonObject.getInt("BACKGROUND_JOB_RUN_INTERVAL");
                        }
                        if (jsonObject.has("QUICK_BJ_RUN")) {
                            QUICK_BACKGRND_JOB_RUN_SECONDS = jsonObject.getInt("QUICK_BJ_RUN");
                        }
                        if (jsonObject.has("STREAM_ITEM_PERSIST_LIMIT")) {
                            STREAM_ITEM_PERSIST_LIMIT = jsonObject.getInt("STREAM_ITEM_PERSIST_LIMIT");
                        }
                        if (jsonObject.has("DOWNLOAD_IMAGES_IN_BACKEND")) {
                            DOWNLOAD_IMAGES_IN_BACKEND = jsonObject.getBoolean("DOWNLOAD_IMAGES_IN_BACKEND");
                        }
                        if (jsonObject.has("DATA_FETCH_LIMIT")) {
                            DATA_FETCH_LIMIT = jsonObject.getInt("DATA_FETCH_LIMIT");
                        }
                        if (jsonObject.has("DATA_PROGRESS_BAR_FEATURE_ENABLE")) {
                            DATA_PROGRESS_BAR_FEATURE_ENABLE = jsonObject.getBoolean("DATA_PROGRESS_BAR_FEATURE_ENABLE");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // The updater reschedules itself whether or not the fetch worked, so a server that
                // cannot be reached is not asked again every second.
                // BACKGROUND_JOB_RUNTIME_UPDATE is 60000 * 360 = 21,600,000 ms, which is six
                // hours.
                jobScheduler.removeJob(99925);
                createBackendAsyncTask(context, 0, 99925, backendJobTimeUpdatorCallback,2, "backendJobTimeUpdatorCallbackTag",BACKGROUND_JOB_RUNTIME_UPDATE);
                // Starts the sync job only if it is not already scheduled. Its first period is
                // 1000 ms so a sync follows the first settings fetch soon.
                if(!jobScheduler.contains(99926)){
                    createBackendAsyncTask(context, 0, 99926, backendDataSyncTaskCallback,2, "JobTestPeriodicTaskTag",1000);
                }
                Utils.closeTheResorceStream(streamReader,rd,is);
            }
        }
    };

    private Runnable storeInTimeout = new Runnable()
    {

        // Every eight hours it checks each time-limit entry in the app-jobs file and warns through
        // a toast on the service's thread.
        public void run() {
            Log.v("storeInTimeout", "Awake");
            // Uses the app folder when Files_Folder_Name is set and the storage root otherwise;
            // the app-jobs callback builds the same path.
            DataInventoryXML datainvxml = Constants.Files_Folder_Name != null ? new DataInventoryXML(Environment.getExternalStorageDirectory().getPath()
                    + "/Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/"
                    + Constants.APPJOBS_FILE_NAME) : new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/"
                    + Constants.APPJOBS_FILE_NAME);
            try {
                // The file read runs off the handler thread, and the toasts are posted back
                // through toastHandler.
                ServerUtilities.runAsync(new ExecuteWithAsync() {
                    @Override
                    public void goAsync(Object... params) {
                        try {
                            List<DataInventoryXML.DataInventoryModel> lst = datainvxml.getTimeLimitModels();
                            if(lst != null){
                                for(DataInventoryXML.DataInventoryModel model : lst){
                                    // A non-numeric date throws; the inner catch handles it and
                                    // skips the remaining models for this run.
                                    long storeInTime=Long.parseLong(model.getDateInMilli());
                                    // The time zone passed to Calendar does not change
                                    // getTimeInMillis, which is always epoch milliseconds.
                                    long currentTime= Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")).getTimeInMillis();
                                    long timeSinceStoreIn = currentTime - storeInTime;
                                    // A negative gap means the stored store-in time is later than
                                    // the device clock.
                                    if(timeSinceStoreIn < 0){
                                        DownloadService.ToastRunnable rn = new DownloadService.ToastRunnable("Your mobile date is incorrect. Please set date and time.", Toast.LENGTH_LONG);
                                        DownloadService.this.toastHandler.post(rn);
                                        log.debug("Mobile date Incorrect while checking storeIn Timeout.");
                                    } else if(timeSinceStoreIn >= EIGHT_HOURS){
                                        DownloadService.ToastRunnable rn = new DownloadService.ToastRunnable("Your Store-In have been more than 8 hours. Please Store-Out now!", Toast.LENGTH_LONG);
                                        DownloadService.this.toastHandler.post(rn);
                                        log.debug("Store-In timeout for Store-In at "+model.getDateInMilli());
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            // Reposted right away without waiting for the async check, so the eight-hour cycle
            // keeps going whatever the check finds.
            DownloadService.this.storeInHandler.postDelayed(DownloadService.this.storeInTimeout, EIGHT_HOURS);
        }
    };

    /**
     *  Runnable for cleaning up the logs once in
     *  8h, also just at the starting it will
     *  clean the property if it has different date
     */
    private Runnable autoLogsCleaner = new Runnable(){

        public void run() {
            log.info("LogCleaner", "Awake");
            // This changes the shared static path, so notificationConfig calls after this point
            // use the app folder file as well.
            if (Constants.Files_Folder_Name != null) {
                APP_CONFIG_FILE_PATH = Environment.getExternalStorageDirectory().getPath()
                        + "/Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/" + Constants.APP_CONFIG_FILE_NAME;
            }
            AppConfigXML appcfgxml = new AppConfigXML(APP_CONFIG_FILE_PATH);
            try {
                AppConfigXML.AppConfigModel model = appcfgxml.getConfigModel("LogsConfig");
                // With no LogsConfig node, a cleanup is queued and the node is created at once.
                if(model == null){
                    updateLogConfigNode(appcfgxml, true);
                } else {
                    long currtm = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")).getTimeInMillis();
                    String currentDate = Utils.milliSecToDate(currtm+"");
                    // Logs are cleaned only when the stored delete date differs from today's date.
                    // When the dates match, the next check is eight hours on.
                    if(!model.getLastLogDeleteDate().equals(currentDate)){
                        log.info("AutoCleanLogs - Date different and it will clean the logs");
                        updateLogConfigNode(appcfgxml,false);
                    } else {
                        logsHandler.postDelayed(autoLogsCleaner, EIGHT_HOURS);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Async method for serialising or updating the log config xml.
         * @param appcfgxml
         * @param isNewNode For creating the node and for updating the node.
         */
        private void updateLogConfigNode(final AppConfigXML appcfgxml, final boolean isNewNode) {
            // Queues a periodicLogsCleaner job carrying the current millis, then writes the node,
            // then schedules the next check eight hours later, all on the async thread.
            ServerUtilities.runAsync(new ExecuteWithAsync() {
                @Override
                public void goAsync(Object... params) {
                    try {
                        long currtm = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")).getTimeInMillis();
                        JSONObject deleteJob = new JSONObject();
                        deleteJob.put("methodName","periodicLogsCleaner");
                        deleteJob.put("CurrentTimeInMilli", currtm+"");
                        JobsQueue.addJob(deleteJob);
                        log.info("AutoLogDelete: Added to JobsQueue");
                        if(isNewNode){
                            appcfgxml.serializeData("LogsConfig", currtm+"", Utils.milliSecToDate(currtm+""));
                            log.info("AutoLogDelete: Created config xml file");
                        } else {
                            appcfgxml.updateLogProperties(currtm+"", Utils.milliSecToDate(currtm+""));
                            log.info("AutoLogDelete: Updated config xml file");
                        }
                        logsHandler.postDelayed(autoLogsCleaner, EIGHT_HOURS);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Returns true for a connected or connecting active network; a missing network or any
     * exception gives false.
     */
    public boolean isOnline() {
        try{
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    private SmartScheduler.JobScheduledCallback appJobsSyncCallback = new SmartScheduler.JobScheduledCallback() {
        @Override
        public void onJobScheduled(Context context, Job job) {
                Log.v("appJobsSyncTask","appJobsSyncTask Awake");
                SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
            if(isOnline()){
                DataInventoryXML datainvxml = Constants.Files_Folder_Name != null ? new DataInventoryXML(Environment.getExternalStorageDirectory().getPath()
                        + "/Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/"
                        + Constants.APPJOBS_FILE_NAME) : new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/"
                        + Constants.APPJOBS_FILE_NAME);
                try {
                    // Uploads run on a Needle background thread, and the job is re-created only
                    // after they finish, so the next period counts from completion.
                    Needle.onBackgroundThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                List<DataInventoryXML.DataInventoryModel> lst = datainvxml.getInventoryModels();
                                if(lst != null){
                                    log.info("JobsTimerService  wokeup with "+lst.size()+" number of pending nodes.");
                                    for(DataInventoryXML.DataInventoryModel model : lst){
                                        // Only the MultiUpload and SimpleUpload parameters are
                                        // handled; entries with any other value stay untouched.
                                        if(model.getDataParam().equals("MultiUpload")){
                                            ServerUtilities.processDataInventoryModel(model);
                                        } else if(model.getDataParam().equals("SimpleUpload")){
                                            ServerUtilities.processSimpleInventoryModel(model);
                                        }
                                    }
                                }
                            }catch (Exception e){
                                Log.e("appJobsSyncTask",e.getMessage());
                                log.info("TimerTask");
                                e.printStackTrace();
                            }
                            jobScheduler.removeJob(99927);
                            createBackendAsyncTask(context, 0, 99927, appJobsSyncCallback, 2, "appJobsPeriodicTag", BACKGRND_JOB_RUN_MILLIS);
                        }
                    });
                } catch (Exception e){
                    jobScheduler.removeJob(99927);
                    createBackendAsyncTask(context, 0, 99927, appJobsSyncCallback, 2, "appJobsPeriodicTag", BACKGRND_JOB_RUN_MILLIS);
                    e.printStackTrace();
                }
            }
        }
    };

    private SmartScheduler.JobScheduledCallback outletSortSyncCallback = new SmartScheduler.JobScheduledCallback() {
        @Override
        public void onJobScheduled(Context context, Job job) {
            Log.v("outletSortTask","outletSortTask Awake");
            SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
            try {
            Needle.onBackgroundThread().execute(new Runnable() {
                @Override
                public void run() {
                    try{
                        OutletDistanceCalculator outletDistanceCalculator = new OutletDistanceCalculator();
                        if(outletDistanceCalculator.isEligibleToRun()){
                            // Task is eligible to run here again
                            jobScheduler.removeJob(99928);
                            // Network type 2 is kept for this job, both here and in onCreate.
                            createBackendAsyncTask(context, 2, 99928,
                                    outletSortSyncCallback,
                                    2,
                                    "outletSortPeriodicTag",
                                    TWENTY_SECONDS);
                        } else {
                            jobScheduler.removeJob(99928);
                        }
                    }catch (Exception e){
                        Log.e("outletSortTask",e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            } catch (Exception e){
                jobScheduler.removeJob(99928);
                createBackendAsyncTask(context, 2, 99928,
                        outletSortSyncCallback,
                        2,
                        "outletSortPeriodicTag",
                        TWENTY_SECONDS);
                e.printStackTrace();
            }
        }
    };


    /**
     * Returns null, so clients cannot bind; the service only runs when started.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {

        return null;
    }

    @Override
    public void onCreate() {
        // First delays: the download loop after ten seconds, log cleanup after eight and the
        // store-in check after twenty.
        log.error("DownloadService Started");
        mHandler.postDelayed(periodicTask, TEN_SECONDS);
        if(logsHandler != null){
            logsHandler.postDelayed(autoLogsCleaner, EIGHT_SECONDS);
        }
        if(storeInHandler != null){
            storeInHandler.postDelayed(storeInTimeout, TWENTY_SECONDS);
        }

        String runBackgroundJobProp = ReadPropertyFile.getProperty("RUN_BACKGROUND_DATA_SYNC_JOB");
        if(runBackgroundJobProp !=null && runBackgroundJobProp.equals("RUN")){
            // The settings job first fires after 1000 ms, then every six hours, and it creates the
            // sync job when that is missing.
            createBackendAsyncTask(getApplicationContext(), 0, 99925, backendJobTimeUpdatorCallback, 2, "backendJobTimeUpdatorCallbackTag",1000);
        }
        // The app-jobs job first waits 300000 ms, which is five minutes; later periods use
        // BACKGRND_JOB_RUN_MILLIS.
        createBackendAsyncTask(getApplicationContext(), 0, 99927, appJobsSyncCallback, 2, "appJobsPeriodicTag", 300000L);
        createBackendAsyncTask(getApplicationContext(), 2, 99928, outletSortSyncCallback, 2, "outletSortPeriodicTag",EIGHT_SECONDS);

        try{
            // If logging setup throws, the jobs queue consumer and the downloader are not started
            // either, because they follow it in the same try block.
            configureLogbackDirectly();
            JobsQueue.startConsumer();
            DownloaderQueue.startDownloader();
            log.info("Confugurations Done.");
        }
        catch (Exception e){
            log.error("Error while initializing. "+e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes only pending posts. The scheduler jobs are held by SmartScheduler, not by the
        // service, so they are removed by id below.
        this.mHandler.removeCallbacks(this.periodicTask);
        this.logsHandler.removeCallbacks(this.autoLogsCleaner);
        this.storeInHandler.removeCallbacks(this.storeInTimeout);
        this.jobsHandler = null;

        try {
            SmartScheduler jobScheduler = SmartScheduler.getInstance(getApplicationContext());
            jobScheduler.removeJob(99925);
            jobScheduler.removeJob(99926);
            jobScheduler.removeJob(99927);
            jobScheduler.removeJob(99928);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Downloads one batch in order on an AsyncTask worker. An exception that downloadFile does not
     * catch skips the rest of the batch, is kept in exception, and returns false.
     */
    class RetreiveFileTask extends AsyncTask<FileDownloadData, Void, Boolean> {

        private Exception exception;

        protected Boolean doInBackground(FileDownloadData... files) {
            try {
                for(FileDownloadData file : files) {
                    downloadFile(file);
                }
                return true;
            } catch (Exception e) {
                this.exception = e;
                return false;
            }
        }
        protected void onPostExecute(String feed) {

        }
    }

    /**
     * Copies the URL's content to the target directory under the given file name; URLs that fail
     * with an IOException stay in downloadHistory.
     */
    private static void downloadFile(FileDownloadData file){
        InputStream input=null;
        OutputStream output=null;
        try {
            URL url = new URL(file.getUrl());
            URLConnection connection = url.openConnection();
            connection.connect();
            connection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream());
            // Every "file:/" substring is removed from the target directory before the file name
            // is appended.
            output = new FileOutputStream(file.getTargetDirectory().replace("file:/","")+"/"+ file.getFileName());

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            // Removal happens only after a full copy and flush, so isDownloaded turns true only on
            // success. Vector.remove drops a single occurrence.
            DownloadService.downloadHistory.remove(file.getUrl());
        }catch (IOException ioe){
            ioe.printStackTrace();
        }finally {
            Utils.closeTheResorceStream(input,output);
        }
    }

    /**
     * Duplicates are added to both lists. A URL enqueued twice stays not downloaded until both
     * copies succeed, since each success removes one history entry.
     */
    public static void enque(FileDownloadData fdd){
        notifications.add(fdd);
        downloadHistory.add(fdd.getUrl());
    }

    public static boolean isDownloaded(String url){
        // Also true for a URL that was never enqueued, because the check is only that the URL is
        // absent from the history.
        return !downloadHistory.contains(url);
    }

    private void configureLogbackDirectly() {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset drops every appender and setting already in the context, so only the file appender
        // below remains.
        lc.reset();

        // setup FileAppender
        String storage = null;
        if (Constants.Files_Folder_Name != null) {
            storage = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                    + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name;
        } else {
            storage = Environment.getExternalStorageDirectory().getPath();
        }

        RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<ILoggingEvent>();
        rfAppender.setAppend(true);
        rfAppender.setContext(lc);
        // The live file sits in the app folder when Files_Folder_Name is set and in the storage
        // root otherwise.
        rfAppender.setFile(storage+"/"+ Constants.LOGS_FILE_NAME+".txt");

        // rollover daily
        TimeBasedRollingPolicy<ILoggingEvent> timeBasedRollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        // %d with no format rolls once a day, and a max history of 3 keeps three rolled files.
        timeBasedRollingPolicy.setFileNamePattern(storage+"/"+ Constants.LOGS_FILE_NAME+".%d.txt");
        timeBasedRollingPolicy.setMaxHistory(3);
        timeBasedRollingPolicy.setParent(rfAppender);
        timeBasedRollingPolicy.setContext(lc);
        // The policy is linked to the appender and started before the appender, which needs a
        // started policy and encoder to start.
        timeBasedRollingPolicy.start();

        rfAppender.setRollingPolicy(timeBasedRollingPolicy);

        // setup PatternLayoutEncoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{dd:MM HH:mm:ss.SSS} [%thread] %-5level - %msg%n");
        encoder.setContext(lc);
        encoder.start();

        rfAppender.setEncoder(encoder);
        rfAppender.start();

        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // Level.ALL makes every level, debug included, reach the file.
        root.setLevel(Level.ALL);
        root.addAppender(rfAppender);

        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.print(lc);
    }

    /**
     * Shows a toast with the given text and length. It is posted to toastHandler so the toast is
     * made on the service's thread rather than on worker threads.
     */
    public class ToastRunnable implements Runnable{

        private String message;
        private int duration;

        public ToastRunnable(String message, int duration){
            this.message = message;
            this.duration = duration;
        }

        @Override
        public void run() {
            Toast.makeText(DownloadService.this.getApplicationContext(),this.message,this.duration).show();
        }
    }
    /**
     * Builds a periodic SmartScheduler job with the given id, callback, type, tag and network type
     * and adds it. Callers remove the same id first so the new period takes over. A failed add is
     * only left out of the log.
     */
    private void createBackendAsyncTask(Context context, int networkType, int jobId, SmartScheduler.JobScheduledCallback jobScheduledCallback, int jobType, String tag, long intervalMillis) {
        Job.Builder jobBuilder;
        jobBuilder = new Job.Builder(jobId, jobScheduledCallback, jobType, tag)
                .setPeriodic(intervalMillis)
                .setRequiredNetworkType(networkType);
        SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
        boolean isJobScheduled = jobScheduler.addJob(jobBuilder.build());
        if(isJobScheduled)
            log.info("JobId : "+jobId+" created successfully");
    }
}
