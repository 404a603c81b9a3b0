/*
 * Runs DeviceTurnOffService under Robolectric against a local DeviceServer and the Firestore
 * client. It covers the foreground start, power alarms, sign-out, the power-off countdown,
 * settings loads and remote commands. Each test starts a fresh server and sets the zone to
 * GMT+07:00, and tearDown undoes both and removes the log tree.
 */
package com.nornelia.tvdeviceturnoff.services

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import app.PrefsStore
import app.Session
import app.repository.AccountRepositories
import com.google.firebase.firestore.FirebaseFirestore
import com.nornelia.tvdeviceturnoff.R
import com.nornelia.tvdeviceturnoff.TestEnv
import devserver.DeviceServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import timber.log.Timber
import timer.PowerTimer
import java.io.IOException
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DeviceTurnOffServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()
    private lateinit var server: DeviceServer
    private var failedCalls = 0 // server calls that failed with an I/O error, counted from the app's log
    /**
     * Only a throwable that is an IOException is counted; all other log calls are ignored.
     */
    private val log = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { if (t is IOException) failedCalls++ }
    }
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Counts every broadcast with this action sent so far in the test.
     */
    private fun sent(action: String) = shadowOf(app).broadcastIntents.count { it.action == action }
    /**
     * Writes an action field to the demo device's document, which the service runs as a command.
     */
    private fun push(action: String) =
        FirebaseFirestore.getInstance().collection("devices").document(TestEnv.DEMO_MAC).set(mapOf("action" to action))

    /** Runs what is due on the main looper, its clock held still, until the condition holds. */
    private fun settle(condition: () -> Boolean) {
        // Unlike TestEnv.waitUntil, this never advances the clock, so timed tasks cannot fire
        // early. It gives up after 1000 passes of about 10 ms each.
        repeat(1000) { if (condition()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        fail("condition not met in time")
    }

    @Before
    fun setUp() {
        server = TestEnv.startServer()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00")) // the server's "UTC+07:00"
        Timber.plant(log)
    }

    @After
    fun tearDown() {
        server.stop()
        FirebaseFirestore.getInstance().terminate()
        TimeZone.setDefault(zone)
        Timber.uproot(log)
    }

    /** Starts the service on a stored account that powers on at 06:30 and off in about two minutes (next HH:mm). */
    private fun start(isBoot: Boolean = false, settings: String? = null): DeviceTurnOffService {
        // %tR prints HH:mm and drops the seconds. At 14:03:40 the off time is "14:05", 80 seconds
        // away, so it always falls more than one minute and at most two minutes ahead.
        TestEnv.storeAccount(settings = settings ?: String.format(
            ",\"powerOnTime\":\"06:30\",\"powerOffTime\":\"%tR\",\"intervalMinutes\":5",
            Calendar.getInstance().apply { add(Calendar.MINUTE, 2) }))
        return Robolectric.buildService(DeviceTurnOffService::class.java, Intent().putExtra("isBoot", isBoot))
            .create().startCommand(0, 1).get()
    }

    /** Starts the service while the server is down: its first online report fails quietly. */
    private fun startWhileServerDown(): DeviceTurnOffService {
        server.stop()
        // Waits for exactly one failure, so later counts start from a known value.
        return start().also { settle { failedCalls == 1 } }
    }

    @Test
    fun startRunsInForegroundSchedulesThePowerWindowAndSignOutFromTheScreenCancelsIt() {
        val service = start()
        // Notification id 100 posted on a channel that exists shows a proper foreground start.
        assertEquals(100, shadowOf(service).lastForegroundNotificationId)
        val channel = shadowOf(service).lastForegroundNotification.channelId
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(channel))
        val cfg = PrefsStore.getConfigs()
        // Exactly two wake-up alarms, at the next power-off and power-on times that getTime
        // derives from the stored settings.
        assertEquals(listOf(cfg.getTime(false)!!.timeInMillis, cfg.getTime(true)!!.timeInMillis),
            alarms.filter { it.type == AlarmManager.RTC_WAKEUP }.map { it.triggerAtTime }.sorted())

        app.sendBroadcast(Intent("ACTION_SIGN_OUT_FROM_ACTIVITY"))
        TestEnv.waitUntil { !Session.isSignedIn() }
        // Sign-out cancels every alarm, not only the wake-up ones.
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun belowApi33AnotherAppCannotSignOut() {
        // Registered as on API 32: another app's sign-out is refused, the app's own is taken.
        val sdk = Build.VERSION.SDK_INT
        // Restored in finally, so only the start and its registration see 32.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            start()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // createPackageContext needs this package to be installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "other.app" })
        app.createPackageContext("other.app", 0).sendBroadcast(Intent("ACTION_SIGN_OUT_FROM_ACTIVITY"))
        // Delivers the broadcast before checking that it changed nothing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Session.isSignedIn())
        app.sendBroadcast(Intent("ACTION_SIGN_OUT_FROM_ACTIVITY"))
        TestEnv.waitUntil { !Session.isSignedIn() }
    }

    @Test
    fun warnsAtThirtySecondsCallsPowerOffAtTenAndARejectedReplySignsOut() {
        startWhileServerDown()
        val startedAt = SystemClock.uptimeMillis()
        // Milliseconds left until the stored power-off time, which start() puts one to two minutes
        // out.
        val left = PrefsStore.getConfigs().getTime(false)!!.timeInMillis - Calendar.getInstance().timeInMillis
        server = TestEnv.startServer() // where this device is no longer registered
        // With the demo device removed from the new server, the later power-off call is rejected.
        runBlocking { AccountRepositories().unregisterDevice("U-1", TestEnv.DEMO_MAC, "TV", "T-demo-1", null) }
        // Moves the looper clock to beforeOff ms before power-off, counted from startedAt. With
        // left = 90000, idleTo(31000) brings the clock to 59000 ms after the start.
        fun idleTo(beforeOff: Long) = shadowOf(Looper.getMainLooper())
            .idleFor(Duration.ofMillis(startedAt + left - beforeOff - SystemClock.uptimeMillis()))
        val warning = "Tắt máy sau 30 giây"

        // At 31 s before power-off the warning has not yet been shown; by 29 s it has.
        idleTo(31_000)
        assertNotEquals(warning, ShadowToast.getTextOfLatestToast())
        idleTo(29_000)
        assertEquals(warning, ShadowToast.getTextOfLatestToast())
        // At 11 s the power-off call has not run yet, so the account is still kept.
        idleTo(11_000)
        assertTrue(Session.isSignedIn())
        idleTo(9_000)
        // Once the call has been made and rejected, settle waits, with the clock held, for the
        // sign-out toast.
        settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.You_are_signed_out) }
        // The rejection signs out exactly once: one broadcast, the stored account gone and every
        // alarm cancelled.
        assertEquals(1, sent("ACTION_SIGN_OUT_FROM_SERVICE"))
        assertNull(PrefsStore.getConfigs())
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun bootStartFetchesSettingsButSavesNoneOfAnotherTimeZoneAndAManualLoadSavesThem() {
        // UTC differs from the server's GMT+07:00, so the fetched times must not be saved.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        start(isBoot = true, settings = ",\"intervalMinutes\":5")
        // The time-zone message is filled with the display name and GMT+07:00 in both zone slots.
        val message = String.format(app.getString(R.string.message_setup_time_zone), Session.displayName, "GMT+07:00", "GMT+07:00")
        TestEnv.waitUntil { ShadowToast.getTextOfLatestToast() == message }
        assertNull(PrefsStore.getConfigs().getTime(false))

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"))
        // With the zones now matching, a manual load saves the settings and announces them.
        app.sendBroadcast(Intent("ACTION_LOAD_CONFIGS_MANUAL"))
        TestEnv.waitUntil { sent("ACTION_NEW_CONFIGS") == 1 }
        assertEquals(23, PrefsStore.getConfigs().getTime(false)!!.get(Calendar.HOUR_OF_DAY)) // the device's own 23:00
        // One alarm each for power-on and power-off.
        assertEquals(2, alarms.size)
    }

    @Test
    fun firestoreCommandsReportOnlineFetchSettingsAndPowerOffNow() {
        // Started twice (its first online report fails each time), it still runs each command once.
        startWhileServerDown().onStartCommand(null, 0, 2)
        settle { failedCalls == 2 }
        push("CheckOnline")
        // The server is still down, so CheckOnline adds one failed report.
        settle { failedCalls >= 3 }
        Thread.sleep(300) // room for a second run of the command
        shadowOf(Looper.getMainLooper()).idle()
        // Still three, so the command ran once even though the service was started twice.
        assertEquals(3, failedCalls)

        server = TestEnv.startServer()
        // With the server up, UpdateSetting fetches the settings and announces them.
        push("UpdateSetting")
        TestEnv.waitUntil { sent("ACTION_NEW_CONFIGS") == 1 }

        // Read before TurnOff, so the wait below looks for exactly one more.
        val shutdowns = PowerTimer.shutdowns
        push("TurnOff")
        TestEnv.waitUntil { PowerTimer.shutdowns == shutdowns + 1 }
        // Powered off now: only the power-on alarm is left.
        assertEquals(listOf(PrefsStore.getConfigs().getTime(true)!!.timeInMillis), alarms.map { it.triggerAtTime })
    }
}
