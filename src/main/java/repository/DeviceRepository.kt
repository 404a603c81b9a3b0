/*
 * Each call posts the token and deviceId as form fields to the named endpoint through the shared
 * postForm and suspends until the reply body comes back; null arguments are passed on as they are.
 */
package repository

import app.repository.postForm

/** Calls the power service makes for a signed-in device (deviceId is its MAC address); each returns the reply body (JSON). */
class DeviceRepository {
    suspend fun powerOff(token: String?, deviceId: String?): String =
        postForm(null, "powerOff", "token" to token, "deviceId" to deviceId)

    suspend fun fetchSettings(token: String?, deviceId: String?): String =
        postForm(null, "fetchSettings", "token" to token, "deviceId" to deviceId)

    suspend fun checkOnline(token: String?, deviceId: String?): String =
        postForm(null, "checkOnline", "token" to token, "deviceId" to deviceId)
}
