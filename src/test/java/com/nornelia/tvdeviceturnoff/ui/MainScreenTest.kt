/*
 * Robolectric tests that drive MainActivity against a local DeviceServer started for each test,
 * with an account stored beforehand whose settings give zone UTC+07:00, power-on 05:00, power-off
 * 20:00 and a 3-minute interval. The JVM default zone is pinned to the same offset in setUp and
 * put back in tearDown, which also stops the server and terminates the shared Firestore client.
 * The tests cover five things: the auto-close countdown, the connection status and the alarms it
 * sets, the schedule shown and reloaded through the running DeviceTurnOffService, sign-out with
 * and without the server's consent, and what the open screen does once the session is gone.
 */
package com.nornelia.tvdeviceturnoff.ui

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.PrefsStore
import com.google.firebase.firestore.FirebaseFirestore
import com.nornelia.tvdeviceturnoff.R
import com.nornelia.tvdeviceturnoff.TestEnv
import com.nornelia.tvdeviceturnoff.services.DeviceTurnOffService
import devserver.DeviceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so no test sees another's server state.
     */
    private lateinit var server: DeviceServer
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is built, before setUp changes the default, so tearDown can
     * restore the machine's own zone.
     */
    private val deviceZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // As on the platform for apps targeting SDK 34+, a receiver registered without an export flag throws.
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        server = TestEnv.startServer()
        // The same +7 h offset as the stored account's timeZone, so the device zone and the
        // account zone agree.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"))
        // The settings begin with a comma; the tests below read back 3 minutes, 05:00 and 20:00
        // from them.
        TestEnv.storeAccount(settings = ""","timeZone":"UTC+07:00","powerOnTime":"05:00","powerOffTime":"20:00","intervalMinutes":3""")
    }

    @After
    fun tearDown() {
        // Cleared so the receiver export check does not carry into other test classes run in the
        // same JVM.
        System.clearProperty("robolectric.validateReceiverExportFlags")
        server.stop()
        // The Firestore client outlives each activity; terminating it keeps things such as the
        // network disabled in the connection test from reaching the next test.
        FirebaseFirestore.getInstance().terminate()
        TimeZone.setDefault(deviceZone)
    }

    /**
     * setup() runs create, start, post-create, resume and makes the window visible, so views are
     * ready for assertions.
     */
    private fun open(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Null when nothing was started; nextStartedActivity consumes the recorded intent, so each
     * start can be read only once.
     */
    private fun MainActivity.signedOutTo() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun showsTheDeviceAndClosesItselfAfterFiveMinutesOrAtOnce() {
        val screen = open().get()
        assertEquals(TestEnv.DEMO_MAC, screen.text(R.id.mac_address_text))
        // Half a second of main-looper time brings the first update: 299s, one below the five
        // minutes (300 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("299s", screen.text(R.id.time_auto_close_text))
        // Looper time is now 5 min 0.5 s, past the countdown, so the activity has finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertTrue(screen.isFinishing)

        val other = open().get()
        // A second screen checks the immediate path: the button finishes it without waiting for
        // the countdown.
        other.findViewById<View>(R.id.hidden_now_button).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun connectionStatusAndTheScheduleItReapplies() {
        val screen = open().get()
        // The status arrives asynchronously from the connection check, so it is polled rather than
        // read once.
        TestEnv.waitUntil { screen.text(R.id.status_text) == app.getString(R.string.Connected) }
        // createdFromResId names the drawable the background was inflated from, so the check is
        // that the colour matches the state.
        val background = shadowOf(screen.findViewById<View>(R.id.status_text).background).createdFromResId
        assertEquals(R.drawable.status_connected_background, background)
        // Connected reapplies the stored schedule: the power-on and power-off alarms are set.
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)

        // With the Firestore network off, the check started by the button fails and the label
        // turns to Disconnected.
        FirebaseFirestore.getInstance().disableNetwork()
        screen.findViewById<View>(R.id.check_connect_button).performClick()
        TestEnv.waitUntil { screen.text(R.id.status_text) == app.getString(R.string.Disconnected) }
    }

    @Test
    fun scheduleFromTheStoredAccountAndReloadThroughTheService() {
        // Started with flags 0 and start id 1 before the screen opens, because the reload goes
        // through the running service; it is destroyed at the end.
        val service = Robolectric.buildService(DeviceTurnOffService::class.java).create().startCommand(0, 1)
        val screen = open().get()
        assertEquals("3 " + app.getString(R.string.minutes), screen.text(R.id.update_time_text))
        // Only the pattern of the date is checked because the date depends on the day the test
        // runs; the hour must be 05:00.
        assertTrue(screen.text(R.id.power_on_time_text).matches(Regex("\\d\\d/\\d\\d/\\d{4} 05:00")))
        assertTrue(screen.text(R.id.power_off_time_text).endsWith(" 20:00"))

        // The server answers the reload with power-off 23:00 and a 5-minute interval; the dialog
        // shows while the request runs and is gone once the values are replaced.
        screen.findViewById<View>(R.id.reload_data_button).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        TestEnv.waitUntil { screen.text(R.id.power_off_time_text).endsWith(" 23:00") }
        assertEquals("5 " + app.getString(R.string.minutes), screen.text(R.id.update_time_text))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        service.destroy()
    }

    @Test
    fun signOutUnregistersAtTheServerUnlessItRefuses() {
        // The server refuses to unregister user U-2: a toast appears, the stored configs stay and
        // the screen stays open.
        TestEnv.storeAccount(userId = "U-2")
        val refused = open().get()
        refused.findViewById<View>(R.id.sign_out_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_button).performClick()
        TestEnv.waitUntil { ShadowToast.getLatestToast() != null }
        assertNotNull(PrefsStore.getConfigs())
        assertFalse(refused.isFinishing)

        TestEnv.storeAccount()
        val screen = open().get()
        screen.findViewById<View>(R.id.sign_out_button).performClick()
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.Yes), confirm.findViewById<TextView>(R.id.positive_button).text)
        confirm.findViewById<View>(R.id.positive_button).performClick()
        // Accepted sign-out finishes the screen, opens SignInActivity, clears the stored configs
        // and stops the service.
        TestEnv.waitUntil { screen.isFinishing }
        assertEquals(SignInActivity::class.java.name, screen.signedOutTo())
        assertNull(PrefsStore.getConfigs())
        assertEquals(DeviceTurnOffService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun withoutSessionButtonsDoNothingAndSignInOpens() {
        val screen = open().get()
        // Removing the stored configs ends the session under the open screen: reload then shows no
        // dialog and sends the user to sign-in instead.
        PrefsStore.remove("Configs")
        screen.findViewById<View>(R.id.reload_data_button).performClick()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(SignInActivity::class.java.name, screen.signedOutTo())

        TestEnv.storeAccount()
        val other = open().get()
        // A broadcast to the whole app with this action makes the open screen finish and route to
        // sign-in.
        app.sendBroadcast(Intent("ACTION_SIGN_OUT_FROM_SERVICE"))
        TestEnv.waitUntil { other.isFinishing }
        assertEquals(SignInActivity::class.java.name, other.signedOutTo())
    }
}
