// Stand-in for Firestore's ListenerRegistration, in memory.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
