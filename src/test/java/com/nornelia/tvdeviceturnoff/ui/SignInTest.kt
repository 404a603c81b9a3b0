package com.nornelia.tvdeviceturnoff.ui

import android.app.Dialog
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.DeviceIdentifier
import app.PrefsStore
import com.nornelia.tvdeviceturnoff.R
import com.nornelia.tvdeviceturnoff.TestEnv
import com.nornelia.tvdeviceturnoff.services.DeviceTurnOffService
import devserver.DeviceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var server: DeviceServer
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read before setUp changes the default, so tearDown can restore it.
     */
    private val deviceZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        server = TestEnv.startServer()
        // The "paris" account differs from this zone at the server, which is what makes its
        // sign-in fail with error_time_zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"))
    }

    @After
    fun tearDown() {
        server.stop()
        TimeZone.setDefault(deviceZone)
    }

    private fun open(): SignInActivity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()

    private fun SignInActivity.submit(user: String, password: String, remember: Boolean = false) {
        findViewById<EditText>(R.id.username_edit).setText(user)
        findViewById<EditText>(R.id.password_edit).setText(password)
        // remember defaults to false, so only the first test expects rememberMe to be stored as
        // true.
        findViewById<CheckBox>(R.id.remember_password_check_box).isChecked = remember
        findViewById<View>(R.id.sign_in_button).performClick()
    }

    private fun SignInActivity.errorText(): String {
        val error = findViewById<TextView>(R.id.error_login_text)
        TestEnv.waitUntil { error.visibility == View.VISIBLE }
        return error.text.toString()
    }

    @Test
    fun signInStoresTheAccountStartsTheServiceAndOpensMain() {
        val screen = open()
        // demo/demo123 is accepted; the stored power-off hour 22 checked below is what the server
        // sends for this account in this zone.
        screen.submit("demo", "demo123", remember = true)
        TestEnv.waitUntil { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(DeviceTurnOffService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val stored = PrefsStore.getConfigs()
        assertEquals("demo", stored.userName)
        assertTrue(stored.rememberMe)
        assertEquals(22, stored.getTime(false)!!.get(Calendar.HOUR_OF_DAY))
    }

    @Test
    fun wrongPasswordShowsTheServerErrorAndClickingItTriesAgain() {
        val screen = open()
        screen.submit("demo", "wrong")
        assertTrue(screen.errorText().contains("Wrong user name or password"))
        // A failed sign-in stores nothing.
        assertNull(PrefsStore.getConfigs())

        screen.findViewById<TextView>(R.id.username_edit).text = ""
        // The username is cleared and the label hidden first, so the checks below prove that the
        // click refilled the username from the last attempt and that the resent request showed the
        // error again.
        screen.findViewById<TextView>(R.id.error_login_text).apply { visibility = View.INVISIBLE }.performClick()
        assertEquals("demo", screen.findViewById<TextView>(R.id.username_edit).text.toString())
        assertTrue(screen.errorText().contains("Wrong user name or password"))
    }

    @Test
    fun emptyFieldsUseTheStoredAccountElseAskForParameters() {
        val screen = open()
        // With no stored account and empty fields, no request is made worth reporting: the exact
        // No_parameters text is shown.
        screen.submit("", "")
        assertEquals(app.getString(R.string.No_parameters), screen.errorText())

        TestEnv.storeAccount()
        val second = open()
        // The stored account has "remember" on, so its credentials fill the form.
        assertEquals("demo", second.findViewById<EditText>(R.id.username_edit).text.toString())
        // submit overwrites the prefilled fields with empty strings, so this sign-in succeeds only
        // by falling back to the stored account.
        second.submit("", "")
        TestEnv.waitUntil { second.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }

    @Test
    fun otherTimeZoneAtTheServerStoresNothingAndOffersTheDateSettings() {
        val screen = open()
        screen.submit("paris", "paris456")
        assertEquals(app.getString(R.string.error_time_zone), screen.errorText())
        // The zone mismatch is found before anything is written, so no configs exist afterwards.
        assertNull(PrefsStore.getConfigs())

        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val content = dialog.findViewById<WebView>(R.id.content_web_view)
        // The dialog shows the same message through the WebView's loadData, which the shadow
        // records.
        assertEquals(app.getString(R.string.error_time_zone), shadowOf(content).lastLoadData.data)
        val goToSettings = dialog.findViewById<TextView>(R.id.positive_button)
        assertEquals(app.getString(R.string.Go_to_settings), goToSettings.text)
        // The button dismisses the dialog and opens the system date settings, where the device
        // zone can be changed.
        goToSettings.performClick()
        assertFalse(dialog.isShowing)
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun deviceInfoAndCopyrightLine() {
        // An identifier file that can't be read (here a folder) gives a new id.
        File(DeviceIdentifier.directory, "identifier").mkdirs()
        val screen = open()
        val year = Calendar.getInstance().get(Calendar.YEAR).toString()
        val copyright = screen.findViewById<TextView>(R.id.copy_right_text).text.toString()
        assertTrue(copyright.contains(year) && copyright.contains("1.0"))

        screen.findViewById<View>(R.id.device_info_button).performClick()
        val info = ShadowDialog.getLatestDialog()
        assertTrue(info.isShowing)
        val mac = info.findViewById<TextView>(R.id.mac_address_text).text.toString()
        // Six uppercase hex pairs joined by colons, as the device-info dialog shows it even after
        // a new identifier was made.
        assertTrue(mac.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
    }
}
