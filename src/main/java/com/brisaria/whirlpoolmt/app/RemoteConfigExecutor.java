/*
 * Fetches Firebase Remote Config and hands each value to a RemoteConfigImpl, created once and kept
 * statically. For every RemoteConfigHolder constant the fetched value, read under the constant's
 * name, is classified: a JSON object is passed key by key and then whole, a plain string is passed
 * as is, and arrays are only logged. A final "LAST_UPDATED_TIME" entry records when the pass
 * finished.
 */
package com.brisaria.whirlpoolmt.app;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteConfigExecutor implements AppUpdateConfig {
    Logger log = LoggerFactory.getLogger(RemoteConfigExecutor.class);
    private static RemoteConfigModel rc;

    @Override
    public void executeService() {
        long cacheExpiration = 0;
        // The cache age in seconds is 0 in developer mode, forcing a real fetch, and otherwise
        // 14*60 = 840.
        if(RemoteConfigModel.mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()){
            cacheExpiration = new Long(RemoteConfigHolder.CACHE_EXPIRATION_IN_DEBUG_TIME.getId().toString()).longValue();
        }else{
            cacheExpiration = new Long(RemoteConfigHolder.CACHE_EXPIRATION_TIME.getId().toString()).longValue();
        }
        // fetch config value from Firebase
        RemoteConfigModel.mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(ApplicateProject.instance, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // On failure nothing is activated and the executor receives no calls.
                        if (task.isSuccessful()) {
                            RemoteConfigModel.mFirebaseRemoteConfig.activateFetched();

                            // Created on the first successful fetch and reused by later ones,
                            // since the field is static.
                            if(rc == null) {
                                rc = new RemoteConfigImpl();
                            }
                            RemoteConfigHolder[] values = RemoteConfigHolder.values();
                            for(RemoteConfigHolder value : values) {
                                byte[] remoteBytes = RemoteConfigModel.mFirebaseRemoteConfig.getByteArray(value.name());
                                String remoteValue = new String(remoteBytes);
                                String dataType = fetchDataType(remoteValue);
                                switch(dataType) {
                                    case "JSONOBJECT":
                                        try{
                                            JSONObject json = new JSONObject(remoteValue);
                                            Iterator<String> keys	    = json.keys();
                                            while(keys.hasNext()) {
                                                String key = keys.next();
                                                String key_name = null;
                                                // Nested keys are flattened: key "foo" under CONFIG
                                                // becomes "CONFIG_foo". A name with no matching
                                                // constant is logged but still passed to rc.execute.
                                                String valueFromApp = value.name()+"_"+key;
                                                try {
                                                    key_name = RemoteConfigHolder.valueOf(valueFromApp).getId().toString();
                                                } catch (IllegalArgumentException e) {
                                                    log.error(e.getMessage(), e);
                                                }

                                                String key_value = null;
                                                // A JSON null arrives as the text "null".
                                                if(json.get(key) != null) {
                                                    key_value = json.get(key).toString();
                                                }
                                                if(key_value != null) {
                                                    rc.execute(valueFromApp, key_value);
                                                }
                                            } // complete While
                                            // Runs once with the whole object, also an empty one.
                                            rc.executeCustomCode(json);
                                        } catch(Exception e) {
                                            log.error(e.getMessage(), e);
                                        }
                                        break;
                                    case "STRING":
                                        // The string is read again through getString rather than
                                        // reusing the decoded bytes.
                                        String filterValue = RemoteConfigModel.mFirebaseRemoteConfig.getString(value.name());
                                        rc.execute(value.name(), filterValue);
                                        break;
                                    // Values classified as "JSONARRAY" land here and are only
                                    // logged.
                                    default:
                                        log.warn("Data type not detected for "+remoteValue);

                                }
                            }
                            // Sent after every constant has been handled, so it marks each
                            // successful pass.
                            rc.execute("LAST_UPDATED_TIME", ""+System.currentTimeMillis());
                        }
                    }
                });
    }
    /**
     * Tries object first, then array: "{\"a\":1}" is JSONOBJECT, "[1,2]" is JSONARRAY, and "3.1"
     * is STRING.
     */
    private String fetchDataType(String value) {
        String dataTypeMatched = "STRING";
        try {
            new JSONObject(value);
            dataTypeMatched = "JSONOBJECT";
        } catch (JSONException ex) {
            try {
                new JSONArray(value);
                dataTypeMatched = "JSONARRAY";
            } catch (JSONException ex1) {
                dataTypeMatched = "STRING";
            }
        }
        return dataTypeMatched;
    }

}
