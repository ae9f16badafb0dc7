// Stand-in for the Cloud Firestore client (com.google.firebase.firestore): the only field path
// the app queries by, the document id.
package com.google.firebase.firestore;

public final class FieldPath {
    private static final FieldPath DOCUMENT_ID = new FieldPath();

    private FieldPath() {
    }

    public static FieldPath documentId() {
        return DOCUMENT_ID;
    }
}
