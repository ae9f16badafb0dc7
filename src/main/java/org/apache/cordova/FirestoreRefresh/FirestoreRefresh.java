/*
 * Cordova entry point that JavaScript calls with initialize, removeTable or detach. Each call
 * first checks RemoteConfigModel.update_mode. Only when that value is "true", in any letter case,
 * does execute record the app package, look up the collection name in the client database and hand
 * the work to the FireStoreDB singleton. data[0] names the parent document and data[1] holds
 * comma-separated table names. Every path sends a plugin result before returning.
 */
package org.apache.cordova.FirestoreRefresh;

import android.app.Activity;

import com.brisaria.whirlpoolmt.app.RemoteConfigModel;
import com.google.firebase.firestore.DocumentReference;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callin java class methods from JS.
 */
public class FirestoreRefresh extends CordovaPlugin {
    PluginResult pluginResult;
    Logger log = LoggerFactory.getLogger(FirestoreRefresh.class);
    /**
     * Static so that ApplicateJSBridge can read it; null until the first update-mode call.
     */
    protected static String PACKAGE_NAME = null;
    protected static String PACKAGE_NAME_TILL_CLIENT;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean runFirestoreFlag;
        if (RemoteConfigModel.update_mode.equalsIgnoreCase("true")) {
            runFirestoreFlag=true;
        }else{
            runFirestoreFlag=false;
        }

        if (runFirestoreFlag) {

            /*creating temp obj to get package name*/
            if (PACKAGE_NAME == null){
                Activity cordovaActivity = cordova.getActivity();
                PACKAGE_NAME = cordovaActivity.getPackageName();
                // Drops the last package segment, e.g. a.b.c.app becomes a.b.c, which is where the
                // client's db.Database class is looked up.
                PACKAGE_NAME_TILL_CLIENT = PACKAGE_NAME.substring(0,PACKAGE_NAME.lastIndexOf("."));
            }

            // Null when the query finds no row or reflection fails; initialize then answers
            // NO_RESULT and removeTable skips the write.
            Object collectionObj = getCollectionName();  // getting collection name
            if (action.equals("initialize")) {
                if (collectionObj != null) {
                    // A missing data[0] falls back to the document name ErrorValue.
                    FireStoreDB.init().eventListener(collectionObj.toString(), data.optString(0, "ErrorValue"));
                    pluginResult = new PluginResult(PluginResult.Status.OK);
                    callbackContext.sendPluginResult(pluginResult);
                    return true;
                } else {
                    pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                    callbackContext.sendPluginResult(pluginResult);
                    return true;
                }
            } else if (action.equals("removeTable")) {
                if (collectionObj != null) {
                    FirestoreAutoRefreshBean bean = new FirestoreAutoRefreshBean();
                    // getString throws JSONException when data[1] is missing, and that exception
                    // leaves execute. E.g. "orders,items" gives two table names.
                    String[] tableNames = data.getString(1).split(",");
                    bean.set_id(FireStoreDB.init().getIMEI());
                    if (tableNames.length > 0) {
                        bean.setCollections(Arrays.asList(tableNames));
                    } else {
                        bean.setCollections(Arrays.asList(new String[]{}));
                    }
                    bean.setMobiletime(System.currentTimeMillis());
                    Map<String, Object> beanFields = ObjectMapperInstanceProvider.OBJECT_MAPPER.convertValue(bean, Map.class);
                    // Dropping servertime keeps the update from overwriting the stored server
                    // time, because update writes only the keys it is given.
                    if (beanFields.containsKey("servertime")) {
                        beanFields.remove("servertime");
                    }
                    // The device document id comes from the _id key, which holds the device id.
                    DocumentReference documentReference = FireStoreDB.init().getDocumentReference(collectionObj.toString(), data.optString(0, "ErrorValue"),
                            "devices", beanFields.get("_id").toString()
                    );
                    FireStoreDB.init().updateDocument(documentReference, beanFields);
                }
                pluginResult = new PluginResult(PluginResult.Status.OK);
                callbackContext.sendPluginResult(pluginResult);
                return true;
            } else if (action.equals("detach")) {
                FireStoreDB.init().detachListener();
                pluginResult = new PluginResult(PluginResult.Status.OK);
                callbackContext.sendPluginResult(pluginResult);
                return true;
            }
            // Unknown actions get INVALID_ACTION and false.
            pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION);
            callbackContext.sendPluginResult(pluginResult);
            return false;
        } else {
            // Outside update mode every action is answered NO_RESULT, yet execute still reports it
            // as handled.
            pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }
    }

    /*Returns collection name from client */
    public Object getCollectionName() {
        Class<?> cl = null;
        Object collectionObj = null;
        try {
            // Loads the client's db.Database and calls its static executeRawQuery with SQL that
            // skips NODB rows. The result's text must be a JSON array of rows, e.g.
            // [{"value":"orders"}] yields orders.
            cl = Class.forName(PACKAGE_NAME_TILL_CLIENT + ".db.Database");
            Method m = cl.getDeclaredMethod("executeRawQuery", new Class[]{String.class});
            m.setAccessible(true);
            Object object = m.invoke(null, "SELECT value FROM FirebaseRemoteData WHERE key='FIRESTORE_DB_NAME' and value != 'NODB'");
            if (object != null) {
                JSONArray data = new JSONArray(object.toString());
                if (data.length() > 0) {
                    // A row without a value field yields ErrorValue.
                    collectionObj = data.getJSONObject(0).optString("value", "ErrorValue");
                }
            }

        } catch (Exception e) {
            log.error("Exception : ", e);
        }
        return collectionObj;
    }
}
