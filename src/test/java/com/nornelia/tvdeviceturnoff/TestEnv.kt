/*
 * Gives every Robolectric test the same footing. startServer resets static state and runs a
 * DeviceServer from the data file, and storeAccount writes a signed-in account for the demo
 * device. setAllFilesAccess grants or denies access, and waitUntil drives the main looper until a
 * condition holds. Call startServer first, because storeAccount copies the SERVER_URL that it
 * stores.
 */
package com.nornelia.tvdeviceturnoff

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import app.DeviceInfo
import app.PrefsStore
import app.power.PowerManager2
import com.google.gson.Gson
import devserver.DeviceServer
import model.Configs
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import schedule.SchedulerFacade
import java.io.File
import java.time.Duration

/** Shared set-up of the app's tests: the stand-in server and its setting, all-files access, a stored account. */
object TestEnv {
    /** The pre-registered device of account "demo" in the server's data file. */
    const val DEMO_MAC = "02:00:00:00:00:01"

    /**
     * Points the app's process-wide singletons at this test's application (Robolectric keeps static state between tests),
     * leaves the vendor power service absent, and starts the server with the app's setting pointing at it.
     */
    fun startServer(): DeviceServer {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric then refuses to bind this component.
        shadowOf(app).declareComponentUnbindable(ComponentName("com.ys.ys_receiver", "com.ys.ys_receiver.AIDLService"))
        // These names must match private static fields of PrefsStore, PowerManager2 and
        // DeviceInfo; a renamed field fails with NoSuchFieldException.
        setStatic(PrefsStore::class.java, "preferences", app.getSharedPreferences("prefs_DeviceTurnOff", Context.MODE_PRIVATE))
        setStatic(PowerManager2::class.java, "instance", null)
        setStatic(DeviceInfo::class.java, "alarmScheduler", SchedulerFacade(app, 5, 1))
        // Port 0 lets the system pick a free port. The data file path is relative, so the tests
        // must run from the project directory.
        return DeviceServer.start(File("stubs/devserver/data.json"), 0).also { PrefsStore.putString("SERVER_URL", it.url()) }
    }

    private fun setStatic(cls: Class<*>, name: String, value: Any?) =
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    fun setAllFilesAccess(granted: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        ShadowEnvironment.addExternalDir("sdcard")
        // MODE_ALLOWED grants the op to this app's uid, and MODE_ERRORED denies it.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode("android:manage_external_storage",
            app.applicationInfo.uid, app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    /** Stores an account as the app does, with the given ids and settings, and this device as the demo one. */
    fun storeAccount(accountId: String = "A-1", userId: String = "U-1", settings: String = "") {
        PrefsStore.putString("MAC_Address", DEMO_MAC)
        // settings is pasted into deviceSettings as raw JSON, so it must begin with a comma, as in
        // ",\"intervalMinutes\":5". Configs has no no-argument constructor, so Gson skips its
        // field initializer and serverUrl must come from the JSON.
        Gson().fromJson("""{"userName":"demo","password":"demo123","rememberMe":true,"serverUrl":"${PrefsStore.getString("SERVER_URL")}",
            "deviceSettings":{"accountId":"$accountId","userId":"$userId","token":"T-demo-1"$settings}}""", Configs::class.java).save()
    }

    /** Runs the main looper (and its clock, a step at a time) until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // The limit is 10 seconds of real time; after that, check throws
            // IllegalStateException.
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // Each pass moves the looper clock 100 ms so that delayed tasks come due, then sleeps
            // 10 ms so that background threads such as the server can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
