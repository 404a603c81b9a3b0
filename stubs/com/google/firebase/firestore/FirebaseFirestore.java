// Stand-in for Firestore (com.google.firebase:firebase-firestore), in memory: the documents live in this process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    final Map<String, Map<String, Object>> docs = new ConcurrentHashMap<>();
    final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new ConcurrentHashMap<>();
    volatile boolean networkEnabled = true;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        // Takes any path; Firestore rejects an even segment count.
        return new CollectionReference(this, path);
    }

    /** While the network is off, server reads fail; local writes and their snapshots go on. */
    public Task<Void> disableNetwork() {
        networkEnabled = false;
        return Tasks.forResult(null);
    }

    public Task<Void> enableNetwork() {
        networkEnabled = true;
        return Tasks.forResult(null);
    }

    /** Stops this instance's listeners; getInstance() then gives a new, empty instance. */
    public Task<Void> terminate() {
        synchronized (FirebaseFirestore.class) {
            if (instance == this) instance = null;
        }
        // Old instance still works here; Firestore throws after terminate.
        for (List<?> list : listeners.values()) list.clear();
        return Tasks.forResult(null);
    }
}
