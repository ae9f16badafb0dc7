// Stand-in for the Cloud Firestore client (com.google.firebase.firestore): a query over one
// collection, optionally narrowed by whereEqualTo(FieldPath.documentId(), id).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<String> documentIds;

    Query(FirebaseFirestore firestore, String collectionPath, List<String> documentIds) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.documentIds = documentIds;
    }

    /** Only FieldPath.documentId() can be compared; the value must be a plain document id. */
    public Query whereEqualTo(FieldPath fieldPath, Object value) {
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Invalid query. When querying with FieldPath.documentId() you must provide a valid document ID, but it was of type: "
                    + (value == null ? "null" : value.getClass().getName()));
        }
        String id = (String) value;
        if (id.isEmpty() || id.contains("/")) {
            throw new IllegalArgumentException("Invalid query. When querying with FieldPath.documentId() you must provide a valid document ID, but '"
                    + id + "' is not one.");
        }
        List<String> ids = new ArrayList<>(documentIds);
        ids.add(id);
        return new Query(firestore, collectionPath, ids);
    }

    /**
     * The listener gets, on the main looper, the current matches as ADDED changes (an empty list
     * when none match), then one event per later change of a matching document.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    boolean matches(String documentPath) {
        if (!FirebaseFirestore.parentPath(documentPath).equals(collectionPath)) {
            return false;
        }
        String id = FirebaseFirestore.lastSegment(documentPath);
        for (String wanted : documentIds) {
            if (!wanted.equals(id)) {
                return false;
            }
        }
        return true;
    }
}
