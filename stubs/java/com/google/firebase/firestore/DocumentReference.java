// Stand-in for the Cloud Firestore client (com.google.firebase.firestore): one document of the
// in-memory store. Writes apply at once, raise snapshot events and return an already completed
// Task whose listeners run on the main looper.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null) {
            throw new NullPointerException("Provided collection path must not be null.");
        }
        return new CollectionReference(firestore,
                FirebaseFirestore.checkPath(path + "/" + collectionPath, true));
    }

    /** Replaces the whole document, creating it when missing. */
    public Task<Void> set(Map<String, Object> data) {
        return firestore.write(path, data, FirebaseFirestore.WriteKind.SET);
    }

    /** With SetOptions.merge(), creates the document or merges the given fields into it. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return firestore.write(path, data,
                options.isMerge() ? FirebaseFirestore.WriteKind.MERGE : FirebaseFirestore.WriteKind.SET);
    }

    /** Replaces the given fields; the task fails with NOT_FOUND when the document is missing. */
    public Task<Void> update(Map<String, Object> data) {
        return firestore.write(path, data, FirebaseFirestore.WriteKind.UPDATE);
    }

    public Task<Void> delete() {
        return firestore.write(path, null, FirebaseFirestore.WriteKind.DELETE);
    }
}
