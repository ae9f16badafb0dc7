// Stand-in for the Cloud Firestore client (com.google.firebase.firestore): whether a snapshot
// comes from a local write not yet confirmed by the server.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean pendingWrites;

    SnapshotMetadata(boolean pendingWrites) {
        this.pendingWrites = pendingWrites;
    }

    public boolean hasPendingWrites() {
        return pendingWrites;
    }
}
