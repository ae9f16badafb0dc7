// Stand-in for the Cloud Firestore client (com.google.firebase.firestore): one document's
// change in a snapshot event.
package com.google.firebase.firestore;

public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    /** For REMOVED, the document as it was before it was deleted. */
    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
