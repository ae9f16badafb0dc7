// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): the server cannot be
// had, so fetch() reads the remote values from a JSON object file whose path is the Java system
// property "firebase.remoteconfig.file". Each key's value is kept as text: an object (or array)
// as its JSON text, anything else as its string form. Fetched values are visible only after
// activateFetched(); until then, and for keys they lack, getString returns the default set by
// setDefaults, or "" when there is none. Every fetch reads the file again; the cache expiration
// is not used to skip reads.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseRemoteConfig {
    private static final String FILE_PROPERTY = "firebase.remoteconfig.file";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo(new FirebaseRemoteConfigSettings(false));
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    /** Replaces the defaults; each value is kept as its string form. */
    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            if (entry.getValue() != null) {
                this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    /**
     * Reads the values file on the calling thread; the task completes on the main looper, and
     * fails when the property is unset or the file is missing, unreadable or not a JSON object.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Exception failure = null;
        try {
            Map<String, String> values = readValuesFile();
            synchronized (this) {
                fetched = values;
            }
        } catch (Exception e) {
            failure = e;
        }
        final Exception error = failure;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    source.setResult(null);
                } else {
                    source.setException(error);
                }
            }
        });
        return source.getTask();
    }

    /** Makes the last fetched values the active ones; false when there was nothing new. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }

    public byte[] getByteArray(String key) {
        return getString(key).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> readValuesFile() throws Exception {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.trim().isEmpty()) {
            throw new Exception("Remote Config fetch failed: system property " + FILE_PROPERTY + " is not set");
        }
        File file = new File(path);
        if (!file.isFile()) {
            throw new Exception("Remote Config fetch failed: no values file at " + file.getAbsolutePath());
        }
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Exception("Remote Config fetch failed: cannot read " + file.getAbsolutePath(), e);
        }
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new Exception("Remote Config fetch failed: " + file.getAbsolutePath() + " is not a JSON object", e);
        }
        Map<String, String> values = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, String.valueOf(json.get(key)));
        }
        return values;
    }
}
