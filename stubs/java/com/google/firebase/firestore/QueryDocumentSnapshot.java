// Stand-in for the Cloud Firestore client (com.google.firebase.firestore): a copy of one
// document's fields at the time of a snapshot event.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot {
    private final String path;
    private final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    QueryDocumentSnapshot(String path, Map<String, Object> data, SnapshotMetadata metadata) {
        this.path = path;
        this.data = data;
        this.metadata = metadata;
    }

    public String getId() {
        return FirebaseFirestore.lastSegment(path);
    }

    /** The field's value, or null when absent; a dotted name reads a field of a nested map. */
    public Object get(String field) {
        Object value = data;
        for (String part : field.split("\\.", -1)) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
