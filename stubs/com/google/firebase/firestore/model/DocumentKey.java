package com.google.firebase.firestore.model;

/**
 * Stand-in for Firestore's com.google.firebase.firestore.model.DocumentKey (Firestore is not served): the path
 * of a document, collection and document ids in turn ("rooms/eros").
 */
public final class DocumentKey {
    private final String path;

    private DocumentKey(String path) {
        this.path = path;
    }

    public static DocumentKey fromPathString(String path) {
        // Empty segments count here, so "rooms//eros" is accepted; Firestore's path parsing
        // rejects "//".
        String[] segments = path.split("/", -1);
        if (segments.length % 2 != 0 || path.isEmpty()) {
            throw new IllegalArgumentException("Invalid document path, odd number of segments: " + path);
        }
        return new DocumentKey(path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentKey && path.equals(((DocumentKey) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
