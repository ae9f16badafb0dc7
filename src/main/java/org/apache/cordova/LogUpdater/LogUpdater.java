/*
 * Handles the Cordova "startRefresh" action by finding pending upload jobs for a request key in
 * the host app's database and passing the first matching model to the app's upload routine. Every
 * app class it touches is looked up by reflection under names built from the host package. execute
 * stores the key and callback and derives the package names once. startRefresh then runs the
 * lookup and upload on a Needle background thread and replies "TASK_DONE" or an error message.
 * getInventoryModel reads the job records and builds the model list through the app's
 * DataInventoryXML class.
 */
package org.apache.cordova.LogUpdater;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import needle.Needle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUpdater extends CordovaPlugin {

    public CallbackContext callbackContext;
    public String logKey;

    /**
     * Static, so every run on any instance overwrites it with the same class.
     */
    private static Class<?> dataInventoryClass;
    /**
     * The package name minus its last segment, so "a.b.client" becomes "a.b"; the Database class
     * is looked up under it.
     */
    private static String PACKAGE_NAME_TILL_CLIENT;
    private static String PACKAGE_NAME;

    Logger log = LoggerFactory.getLogger(LogUpdater.class);

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Serializes execute calls on this instance so logKey and callbackContext are set
        // together; the background work uses the values passed to it, not these fields.
        synchronized (this) {
            if (action.equals("startRefresh")) {
                log.info(args.toString());
                this.logKey =args.getString(0);
                this.callbackContext = callbackContext;

                // The names are static, so they are derived from the activity only on the first
                // call in the process.
                if(PACKAGE_NAME==null){
                    PACKAGE_NAME = cordova.getActivity().getPackageName();
                    PACKAGE_NAME_TILL_CLIENT = PACKAGE_NAME.substring(0, PACKAGE_NAME.lastIndexOf("."));
                }

                startRefresh(logKey, callbackContext);
                return true;
            }
            // Any other action returns false, which Cordova reports to the caller as an unknown
            // action.
            return false;
        }
    }

    private void startRefresh(final String logKey, final CallbackContext callbackContext) {

        // The lookup and upload run off the calling thread, and their outcome reaches JavaScript
        // later through callbackContext.
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                // Each run keeps its own error, so overlapping runs do not report each other's.
                String errorMsg = null;
                try {

                    // The app classes are resolved by reflection from the host package
                    LogUpdater.dataInventoryClass = Class.forName((PACKAGE_NAME + ".DataInventoryXML"));
                    List<Object> dataInventoryModelList =null;
                    Class<?> dataInventoryModelClass;
                    Object dataInventoryModelObj =null;
                    
                    // A null list (lookup failed) or an empty one (no match) skips the upload, and
                    // the run still reports success.
                    dataInventoryModelList = getInventoryModel(LogUpdater.dataInventoryClass,logKey);

                    dataInventoryModelClass = Class.forName((PACKAGE_NAME + ".DataInventoryXML$DataInventoryModel"));

                    // Only the first model in the list is processed.
                    if (dataInventoryModelList != null && dataInventoryModelList.size() > 0) {
                        try{

                            dataInventoryModelObj = dataInventoryModelList.get(0);

                            Method dataInventoryModel_getDataParamMethod = dataInventoryModelClass.getDeclaredMethod("getDataParam");
                            Class<?> serverUtilClass = Class.forName((PACKAGE_NAME + ".ServerUtilities"));
                            Object serverUtilObject = serverUtilClass.newInstance();

                            Method processDataInventoryModelMethod = null;

                            // The data param is matched case-insensitively; any value other than
                            // MultiUpload or SimpleUpload leaves the method null, so nothing is
                            // uploaded and success is still reported.
                            if (dataInventoryModel_getDataParamMethod.invoke(dataInventoryModelObj).toString().equalsIgnoreCase("MultiUpload")) {

                                processDataInventoryModelMethod = serverUtilClass.getDeclaredMethod("processDataInventoryModel",
                                        Class.forName((PACKAGE_NAME + ".DataInventoryXML$DataInventoryModel")));

                            } else if (dataInventoryModel_getDataParamMethod.invoke(dataInventoryModelObj).toString().equalsIgnoreCase("SimpleUpload")) {

                                processDataInventoryModelMethod = serverUtilClass.getDeclaredMethod("processSimpleInventoryModel",
                                        Class.forName((PACKAGE_NAME + ".DataInventoryXML$DataInventoryModel")));
                            }

                            if (processDataInventoryModelMethod != null) {
                                processDataInventoryModelMethod.invoke(serverUtilObject, dataInventoryModelObj);
                            }

                        }catch (Exception e){
                            log.error("Exception :", e);
                            // Rethrown so the outer catch turns the failure into an error
                            // callback.
                            throw e;
                        }
                    }
                } catch (Exception e) {
                    log.error("Exception :",e);
                    // An upload routine's own exception arrives wrapped by the reflective call, so
                    // its message is the cause's; one without a message is named by its class.
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    errorMsg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
                }

                // Each run sends exactly one final result, either success or error.
                if (errorMsg == null) {
                    callbackContext.success("TASK_DONE");
                } else {
                    callbackContext.error(errorMsg);
                }
            }
        });

        // Sent at once, before the background run finishes, with keepCallback set so the later
        // success or error can still reach the same callback.
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);
    }

    /**
     * Returns null if the database or app classes cannot be resolved, otherwise a list of the
     * models accepted for logKey.
     */
    public List getInventoryModel(final Class dataModelClass, String logKey) {
        List<Object> list = null;
        JSONArray dataArray = null;
        Class<?> dataInventoryModelClass;
        Class<?> dataInventoryClass;

        Class<?> commonUtilsClass;

        try {
            Class<?> dbClass = Class.forName(PACKAGE_NAME_TILL_CLIENT+".db.Database");
            Method  readRecordsMethod = dbClass.getMethod("readRecords",String.class,String.class);

            commonUtilsClass = Class.forName((PACKAGE_NAME + ".CommonUtilities"));

            // readRecords is called as a static method, and the user id comes from a static field.
            // In SQL, AND binds tighter than OR, so the reqId condition applies only to the second
            // group of conditions.
            dataArray =JSONArray.class.cast( readRecordsMethod.invoke(null,"AppsJobs","where (status!='submitted' " +
                    "and uploadChoice = 'Send' and userName = '" + escapeSqlValue(commonUtilsClass.getField("USER_ID").get(null))+"' and reason='N/A') or (status ='submitted' " +
                    "and uploadChoice = 'Send' and userName = '" + escapeSqlValue(commonUtilsClass.getField("USER_ID").get(null)) + "' and blopUpload='false') and reqId='" + escapeSqlValue(logKey) + "'"));

            dataInventoryModelClass = Class.forName((PACKAGE_NAME + ".DataInventoryXML$DataInventoryModel"));
            dataInventoryClass = Class.forName((PACKAGE_NAME + ".DataInventoryXML"));

            // The list is created only after every lookup succeeds, so any earlier failure yields
            // null rather than an empty list.
            list = new ArrayList<>();
        } catch (Exception e) {
            log.error("Exception :",e);
            return null;
        }

        // A failure while reading the records keeps the models collected so far
        try {
            // Rows can match the first OR group with any reqId, so each row's reqId is checked
            // again here, ignoring case.
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject jsonObjectSubmitModel = dataArray.getJSONObject(i);

                if (jsonObjectSubmitModel.optString("reqId", "").equalsIgnoreCase(logKey)) {
                    Method  getDimMethod = dataInventoryClass.getMethod("getDIM",JSONObject.class);
                    Object dataInventoryClassObj = dataInventoryClass.newInstance();
                    Object dataInventoryModelObj = getDimMethod.invoke(dataInventoryClassObj, jsonObjectSubmitModel);

                    Method dataInventoryModel_getFKeyMethod = dataInventoryModelClass.getMethod("getFKey");

                    // A foreign key of "N/A" adds the model directly through getInventoryList. Any
                    // other key adds it only when checkPkeystatus returns true for that key.
                    if (dataInventoryModel_getFKeyMethod.invoke(dataInventoryModelObj).toString().equalsIgnoreCase("N/A")) {
                        Method getInventoryListMethod = dataInventoryClass.getMethod("getInventoryList",List.class,Class.forName((PACKAGE_NAME + ".DataInventoryXML$DataInventoryModel")));
                        getInventoryListMethod.invoke(dataInventoryClassObj,list,dataInventoryModelObj);


                    } else {

                        Method dataInventoryClassObj_checkPkeystatusMethod = dataInventoryClass.getMethod("checkPkeystatus", String.class);
                        Boolean pkeyStatus = Boolean.class.cast(dataInventoryClassObj_checkPkeystatusMethod.invoke(null, dataInventoryModel_getFKeyMethod.invoke(dataInventoryModelObj).toString()));

                        if (pkeyStatus) {

                            Method getInventoryListMethod = dataInventoryClass.getMethod("getInventoryList",List.class,dataInventoryModelClass);
                            getInventoryListMethod.invoke(dataInventoryClassObj,list,dataInventoryModelObj);

                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway through is logged, and the models added before it are still
            // returned.
            log.error("Exception :",e);
        }
        return list;
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSqlValue(Object value) {
        // For example, O'Brien becomes O''Brien; a null value becomes the text "null" through
        // String.valueOf.
        return String.valueOf(value).replace("'", "''");
    }
}
