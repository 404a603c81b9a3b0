/*
 * Wraps three account calls to the device-management server, each a form POST through the shared
 * postForm helper. That helper runs on the IO dispatcher, builds the URL, drops null fields and
 * sends the request with one OkHttpClient. It then returns the body or throws IOException. signIn
 * and updateDevice pass no base, so they always use the stored SERVER_URL.
 */
package app.repository

import app.PrefsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** Account calls to the device-management server; each returns the reply body (JSON) as a String. */
class AccountRepositories {
    suspend fun signIn(macAddress: String?, deviceName: String?, userName: String?, password: String?): String =
        postForm(null, "signIn", "macAddress" to macAddress, "deviceName" to deviceName,
            "userName" to userName, "password" to password)

    suspend fun updateDevice(deviceId: String?, macAddress: String?, deviceName: String?, userName: String?, password: String?): String =
        postForm(null, "updateDevice", "deviceId" to deviceId, "macAddress" to macAddress,
            "deviceName" to deviceName, "userName" to userName, "password" to password)

    /** Goes to [serverUrl], the server the account signed in to, when one is stored. */
    suspend fun unregisterDevice(userId: String?, macAddress: String?, deviceName: String?, token: String?, serverUrl: String?): String =
        postForm(serverUrl, "unregisterDevice", "userId" to userId, "macAddress" to macAddress,
            "deviceName" to deviceName, "token" to token)
}

/**
 * One client serves all calls, so its connection pool and threads are shared rather than made per
 * request.
 */
private val client = OkHttpClient()

/**
 * POSTs [fields] (null ones left out) as a form to base + "api/" + [name] on the IO dispatcher and returns the
 * reply body. The base is [baseUrl] if given, else the SERVER_URL setting. A bad URL, an I/O failure or a
 * non-2xx reply throws IOException.
 */
internal suspend fun postForm(baseUrl: String?, name: String, vararg fields: Pair<String, String?>): String =
    withContext(Dispatchers.IO) {
        val base = if (baseUrl.isNullOrBlank()) PrefsStore.getString("SERVER_URL") else baseUrl
        // A trailing slash on the base is dropped before "/api/" is added, so a base with or
        // without one gives the same path. A null setting leaves just "/api/name", which is not a
        // valid URL and throws.
        val url = (base.orEmpty().trimEnd('/') + "/api/" + name).toHttpUrlOrNull()
            ?: throw IOException("Bad server URL: $base")
        val form = FormBody.Builder()
        for ((key, value) in fields) if (value != null) form.add(key, value)
        client.newCall(Request.Builder().url(url).post(form.build()).build()).execute().use { reply ->
            if (!reply.isSuccessful) throw IOException("HTTP ${reply.code} from $url")
            // use closes the reply on every path, and a reply with no body gives an empty string.
            reply.body?.string().orEmpty()
        }
    }
