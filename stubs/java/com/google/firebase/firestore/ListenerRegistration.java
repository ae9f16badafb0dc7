// Stand-in for the Cloud Firestore client (com.google.firebase.firestore): a snapshot
// listener's handle; remove() stops its events, also ones already posted.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
