// Stand-in for Firestore's DocumentReference, in memory.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    /** Only Source.SERVER exists here: the read fails (UNAVAILABLE) while the network is disabled. */
    public Task<DocumentSnapshot> get(Source source) {
        if (!db.networkEnabled) {
            return Tasks.forException(new FirebaseFirestoreException(
                    "Failed to get document from server.", FirebaseFirestoreException.Code.UNAVAILABLE));
        }
        return Tasks.forResult(snapshot());
    }

    /** Replaces the document and tells every listener of it. */
    public Task<Void> set(Map<String, Object> data) {
        db.docs.put(path, new HashMap<>(data));
        for (EventListener<DocumentSnapshot> listener : listeners()) deliver(listener);
        // Completes at once, even with the network disabled; Firestore's set task completes only
        // when the server has the write.
        return Tasks.forResult(null);
    }

    /** Like the real one, the listener first gets the document as it is now, then each change. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        List<EventListener<DocumentSnapshot>> list = listeners();
        list.add(listener);
        deliver(listener);
        return () -> list.remove(listener);
    }

    private List<EventListener<DocumentSnapshot>> listeners() {
        return db.listeners.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
    }

    // On the main thread, as the real API calls listeners; nothing arrives after remove().
    private void deliver(EventListener<DocumentSnapshot> listener) {
        DocumentSnapshot snapshot = snapshot();
        List<EventListener<DocumentSnapshot>> list = listeners();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (list.contains(listener)) listener.onEvent(snapshot, null);
        });
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(db.docs.get(path));
    }
}
