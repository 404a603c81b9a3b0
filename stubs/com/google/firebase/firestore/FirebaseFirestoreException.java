// Stand-in for Firestore's FirebaseFirestoreException, in memory.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    /**
     * Only one of Firestore's seventeen codes.
     */
    public enum Code { UNAVAILABLE }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
