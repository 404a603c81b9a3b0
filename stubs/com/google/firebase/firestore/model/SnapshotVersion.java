package com.google.firebase.firestore.model;

import com.google.firebase.Timestamp;

/**
 * Stand-in for Firestore's com.google.firebase.firestore.model.SnapshotVersion (Firestore is not served): the
 * version of a document, as the time the server wrote it; NONE for no version.
 */
public final class SnapshotVersion {
    /**
     * No compareTo here; Firestore's SnapshotVersion is Comparable, ordered by timestamp.
     */
    public static final SnapshotVersion NONE = new SnapshotVersion(new Timestamp(0, 0));

    private final Timestamp timestamp;

    public SnapshotVersion(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SnapshotVersion && timestamp.equals(((SnapshotVersion) o).timestamp);
    }

    @Override
    public int hashCode() {
        return timestamp.hashCode();
    }

    @Override
    public String toString() {
        return "SnapshotVersion(" + timestamp + ")";
    }
}
