/*
 * Registers one Firestore snapshot listener on this device's document and routes each event to one
 * of two callbacks. The returned ListenerRegistration is the only handle for stopping it. Each
 * listen call has its own initial flag, so every new registration skips its own first snapshot.
 */
package app

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

/** Listens to this device's Firestore document (devices/<MAC address>) for commands from the server. */
class ConfigHelper {
    /**
     * Each change of the document's "action" field ("TurnOff", "CheckOnline", "UpdateSetting") goes
     * to onAction, on the main thread; a listener error goes to onError with its message.
     */
    fun listen(onError: (String?) -> Unit, onAction: (String) -> Unit): ListenerRegistration {
        // The first snapshot is the document as it was before listening: a command left there (say,
        // TurnOff before a reboot) is not run again. Only changes after registration are handed on.
        var initial = true
        return FirebaseFirestore.getInstance().collection("devices").document(DeviceInfo.macAddress)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    onError(error.message)
                } else if (initial) {
                    initial = false
                } else {
                    // Any change to the document fires here, so a write to another field hands the
                    // unchanged action on again. A missing document or field calls nothing.
                    snapshot?.getString("action")?.let(onAction)
                }
            }
    }
}
