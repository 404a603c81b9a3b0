/*
 * Passes no base URL, so the settings request always goes to the stored SERVER_URL and fails the
 * way postForm does.
 */
package app.repository

/** Settings of this device as the device-management server holds them; returns the reply body (JSON). */
class MainRepositories {
    suspend fun getDeviceSettings(accountId: String?, macAddress: String?): String =
        postForm(null, "deviceSettings", "accountId" to accountId, "macAddress" to macAddress)
}
