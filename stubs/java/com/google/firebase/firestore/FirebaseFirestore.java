// Stand-in for the Cloud Firestore client (com.google.firebase.firestore): the server cannot be
// had, so this is an in-memory document store shared by the whole process.
//
// Documents are addressed by slash paths (collection/doc/collection/doc). Writes made through
// getInstance() are the app's local writes: their snapshot events carry
// getMetadata().hasPendingWrites() == true. Writes that stand for the backend (changes made
// outside the app, already confirmed by the server) go through the one entry point
//
//     FirebaseFirestore.getInstance().backend()
//
// which returns a view of the same store; DocumentReference.set/update/delete made through it
// raise events with hasPendingWrites() == false. For example:
//
//     FirebaseFirestore.getInstance().backend().collection("coll/db/devices").document(id)
//             .set(data, SetOptions.merge());
//
// Snapshot listeners and task listeners run on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore(false);
    private static final FirebaseFirestore BACKEND = new FirebaseFirestore(true);

    /** Document path to its fields; guarded by itself. */
    private static final Map<String, Map<String, Object>> DOCUMENTS = new LinkedHashMap<>();
    private static final List<Registration> LISTENERS = new ArrayList<>();

    private final boolean fromServer;
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore(boolean fromServer) {
        this.fromServer = fromServer;
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * The backend's view of the same store: writes through it are server-confirmed
     * (hasPendingWrites() == false in the events they raise).
     */
    public FirebaseFirestore backend() {
        return BACKEND;
    }

    /** Persistence has no effect here: the store lives in memory only. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    /**
     * Checks a slash path and returns it without surrounding slashes. A collection path has an
     * odd number of segments, a document path an even number.
     */
    static String checkPath(String path, boolean collection) {
        if (path == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        String trimmed = path;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        String[] segments = trimmed.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        boolean odd = segments.length % 2 == 1;
        if (collection && !odd) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but " + trimmed + " has " + segments.length);
        }
        if (!collection && odd) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but " + trimmed + " has " + segments.length);
        }
        return trimmed;
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String parentPath(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    // ---- writes ----

    enum WriteKind { SET, MERGE, UPDATE, DELETE }

    Task<Void> write(String path, Map<String, Object> data, WriteKind kind) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (DOCUMENTS) {
            Map<String, Object> before = DOCUMENTS.get(path);
            Map<String, Object> after;
            switch (kind) {
                case SET:
                    after = copyMap(data);
                    break;
                case MERGE:
                    after = before == null ? new LinkedHashMap<String, Object>() : copyMap(before);
                    mergeInto(after, data);
                    break;
                case UPDATE:
                    if (before == null) {
                        source.setException(new FirebaseFirestoreException(
                                "NOT_FOUND: No document to update: " + path));
                        return source.getTask();
                    }
                    after = copyMap(before);
                    after.putAll(copyMap(data));
                    break;
                default:
                    after = null;
                    break;
            }
            if (after == null) {
                DOCUMENTS.remove(path);
            } else {
                DOCUMENTS.put(path, after);
            }
            announce(path, before, after);
        }
        source.setResult(null);
        return source.getTask();
    }

    /** Posts one event to each listener whose query matches the changed document. */
    private void announce(String path, Map<String, Object> before, Map<String, Object> after) {
        DocumentChange.Type type;
        Map<String, Object> shown;
        if (before == null && after != null) {
            type = DocumentChange.Type.ADDED;
            shown = after;
        } else if (before != null && after == null) {
            type = DocumentChange.Type.REMOVED;
            shown = before;
        } else if (before != null && !before.equals(after)) {
            type = DocumentChange.Type.MODIFIED;
            shown = after;
        } else {
            return;
        }
        for (Registration registration : LISTENERS) {
            if (registration.query.matches(path)) {
                List<DocumentChange> changes = new ArrayList<>();
                changes.add(new DocumentChange(type, new QueryDocumentSnapshot(path, copyMap(shown),
                        new SnapshotMetadata(!fromServer))));
                registration.post(new QuerySnapshot(changes));
            }
        }
    }

    // ---- listeners ----

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(query, listener);
        synchronized (DOCUMENTS) {
            List<DocumentChange> changes = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : DOCUMENTS.entrySet()) {
                if (query.matches(entry.getKey())) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, new QueryDocumentSnapshot(
                            entry.getKey(), copyMap(entry.getValue()), new SnapshotMetadata(false))));
                }
            }
            LISTENERS.add(registration);
            registration.post(new QuerySnapshot(changes));
        }
        return registration;
    }

    private static final class Registration implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        volatile boolean active = true;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        void post(final QuerySnapshot snapshot) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        listener.onEvent(snapshot, null);
                    }
                }
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (DOCUMENTS) {
                LISTENERS.remove(this);
            }
        }
    }

    // ---- values ----

    /**
     * Copies a map deeply, the way Firestore stores values: nested maps and lists are copied,
     * whole numbers become Long and Float becomes Double.
     */
    static Map<String, Object> copyMap(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }

    /** A merge keeps fields not named in data and merges nested maps field by field. */
    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<?, ?> data) {
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object current = target.get(key);
            if (entry.getValue() instanceof Map && current instanceof Map) {
                mergeInto((Map<String, Object>) current, (Map<?, ?>) entry.getValue());
            } else {
                target.put(key, copyValue(entry.getValue()));
            }
        }
    }
}
