package app

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Tests the Firestore connection by reading this device's document from the server, not the cache. */
class FirebaseConnection {
    /** null when the server read succeeds, else the error text. Suspends; never blocks the caller. */
    suspend fun testConnection(): String? = suspendCancellableCoroutine { cont ->
        FirebaseFirestore.getInstance().collection("devices").document(DeviceInfo.macAddress)
            .get(Source.SERVER)
            .addOnCompleteListener { task ->
                cont.resume(if (task.isSuccessful) null else task.exception?.message ?: "Connection failed")
            }
    }
}
