// Stand-in for Firestore's DocumentSnapshot, in memory: a document's fields at one moment.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    /** null when the document or the field is missing. */
    public String getString(String field) {
        // Dots aren't nested paths here, unlike Firestore.
        return data == null ? null : (String) data.get(field);
    }
}
