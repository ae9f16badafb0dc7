// Stand-in for the Cloud Firestore client (com.google.firebase.firestore): snapshot listener.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
