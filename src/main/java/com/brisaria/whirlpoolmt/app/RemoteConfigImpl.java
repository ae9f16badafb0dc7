/*
 * Sets the defaults and schedules the fetch job on a background thread. Fetched pairs are stored
 * row by row through execute. Objects with custom code are sent by reflection to a method, chosen
 * by name, on this class or any of its superclasses.
 */
package com.brisaria.whirlpoolmt.app;

import com.brisaria.whirlpoolmt.db.Database;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's remote config: defaults from RemoteConfigHolder, a periodic fetch job, and the fetched
 * key/value pairs kept in the FirebaseRemoteData table.
 */
public class RemoteConfigImpl extends RemoteConfigModel {
    private static final int REMOTE_CONFIG_JOB_ID = 99929;

    @Override
    protected void loadConfigOnBackgroundThread() {
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                // Every RemoteConfigHolder entry becomes a default keyed by its enum name, so each
                // key has a value before any fetch returns.
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                Map<String, Object> defaults = new HashMap<>();
                for (RemoteConfigHolder value : RemoteConfigHolder.values()) {
                    defaults.put(value.name(), value.getId());
                }
                mFirebaseRemoteConfig.setDefaults(defaults);
                // The job's repeat period is read from the FETCH_JOB_RUN_TIME_IN_MILLIS entry.
                long period = RemoteConfigHolder.FETCH_JOB_RUN_TIME_IN_MILLIS.getId(RemoteConfigHolder.FETCH_JOB_RUN_TIME_IN_MILLIS.getId());
                // Schedules FirebaseRemoteConfigCallback under the fixed REMOTE_CONFIG_JOB_ID and
                // tag, with the period read above.
                createBackendAsyncTaskAndRun(ApplicateApp.getAppContext(), 0, REMOTE_CONFIG_JOB_ID,
                        FirebaseRemoteConfigCallback, 2, "FirebaseRemoteConfigTag", period);
            }
        });
    }

    /**
     * Runs the method named by the object's EXECUTOR_METHOD entry with the object, or
     * DEFAULT_EXECUTOR_METHOD when it names none or no such method exists.
     */
    @Override
    protected void executeCustomCode(JSONObject valueObject) throws JSONException {
        String methodName = valueObject.optString("EXECUTOR_METHOD",
                RemoteConfigHolder.DEFAULT_EXECUTOR_METHOD.getId().toString());
        try {
            // Only a name that matches no method goes to methodNotFound. Any other failure is
            // logged and dropped, including an exception thrown inside the invoked method.
            findMethod(methodName).invoke(this, valueObject);
        } catch (NoSuchMethodException e) {
            methodNotFound(valueObject);
        } catch (Exception e) {
            log.error("Exception in " + methodName + " : ", e);
        }
    }

    /**
     * getDeclaredMethod sees private methods but not inherited ones, so the loop climbs from the
     * runtime class up to Object. A method declared only in RemoteConfigModel is found on the
     * second pass. The method must take exactly one JSONObject.
     */
    private Method findMethod(String methodName) throws NoSuchMethodException {
        for (Class<?> cl = getClass(); cl != null; cl = cl.getSuperclass()) {
            try {
                Method method = cl.getDeclaredMethod(methodName, JSONObject.class);
                // Lets private and protected methods be invoked from here.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    @Override
    protected void execute(String key, String value) {
        try {
            JSONObject row = new JSONObject();
            row.put("key", key);
            row.put("value", value);
            // Each pair becomes one row with key and value columns, sent as an array of one.
            Database.insertOrUpdate("FirebaseRemoteData", new JSONArray().put(row));
        } catch (JSONException e) {
            log.error("Exception : ", e);
        }
    }
}
