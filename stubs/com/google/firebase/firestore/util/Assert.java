package com.google.firebase.firestore.util;

/** Stand-in for Firestore's com.google.firebase.firestore.util.Assert (Firestore is not served). */
public final class Assert {
    private Assert() {
    }

    /** The error to throw for a broken internal invariant; the message is formatted with args. */
    public static AssertionError fail(String format, Object... args) {
        // Firestore's Assert also has hardAssert; absent here.
        return new AssertionError("INTERNAL ASSERTION FAILED: " + String.format(format, args));
    }
}
