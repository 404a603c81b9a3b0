/*
 * Robolectric tests of SplashScreenActivity's routing, with a local DeviceServer and all-files
 * access granted in setUp. routedTo builds the splash, polls until it has started another activity
 * and returns that activity's class name. A stored account the server accepts leads to
 * MainActivity after its settings are saved and the service started. A rejected account is removed
 * and sign-out broadcast, and a missing account, an unreachable server or an empty reply leads to
 * SignInActivity. Without file access the splash opens the settings page instead.
 */
package com.nornelia.tvdeviceturnoff.ui

import android.app.Activity
import app.PrefsStore
import com.sun.net.httpserver.HttpServer
import com.nornelia.tvdeviceturnoff.R
import com.nornelia.tvdeviceturnoff.TestEnv
import com.nornelia.tvdeviceturnoff.services.DeviceTurnOffService
import devserver.DeviceServer
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    private lateinit var server: DeviceServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = TestEnv.startServer()
        // Granted by default; the first test revokes it.
        TestEnv.setAllFilesAccess(true)
    }

    @After
    fun tearDown() = server.stop()

    /** Starts the launcher and returns the class name of the screen it opens. */
    private fun routedTo(): String {
        val splash: Activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // peek leaves the intent recorded, so the nextStartedActivity call below still returns it.
        TestEnv.waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun withoutAccessItOpensTheSettingsPageAndWarnsFromTheSecondPromptOn() {
        TestEnv.setAllFilesAccess(false)
        val controller = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        // The first prompt only opens the settings page, with no toast.
        assertNull(ShadowToast.getLatestToast())
        // Pausing and resuming runs the access check again; this second prompt shows the toast.
        controller.pause().resume()
        assertEquals(app.getString(R.string.permission_access_file_msg), ShadowToast.getTextOfLatestToast())
        TestEnv.waitUntil { true }
        // generateSequence stops at the first null, so this counts every started activity: one
        // settings page per prompt.
        assertEquals(2, generateSequence { shadowOf(controller.get()).nextStartedActivity }.count())
    }

    @Test
    fun noStoredAccountOpensSignIn() {
        assertEquals(SignInActivity::class.java.name, routedTo())
    }

    @Test
    fun acceptedAccountSavesSettingsStartsServiceAndOpensMain() {
        TestEnv.storeAccount()
        // Before routing, the stored account has no power-off time; after it, the hour 23 comes
        // from the server.
        assertNull(PrefsStore.getConfigs().getTime(false))
        assertEquals(MainActivity::class.java.name, routedTo())
        assertEquals(23, PrefsStore.getConfigs().getTime(false)!!.get(java.util.Calendar.HOUR_OF_DAY))
        assertEquals(DeviceTurnOffService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun rejectedAccountIsRemovedAndSignsOut() {
        // Account A-2 is rejected by the server.
        TestEnv.storeAccount(accountId = "A-2")
        assertEquals(SignInActivity::class.java.name, routedTo())
        assertNull(PrefsStore.getConfigs())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ACTION_SIGN_OUT_FROM_ACTIVITY" })
    }

    @Test
    fun unreachableServerOpensSignIn() {
        TestEnv.storeAccount()
        // With the server stopped, the check fails: sign-in opens but the stored account is kept.
        server.stop()
        assertEquals(SignInActivity::class.java.name, routedTo())
        assertNotNull(PrefsStore.getConfigs())

        // A server that answers with an empty body.
        val empty = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A length of -1 sends the headers with no body.
        empty.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        empty.start()
        // Points the app at this server instead of the DeviceServer.
        PrefsStore.putString("SERVER_URL", "http://${empty.address.address.hostAddress}:${empty.address.port}/")
        try {
            assertEquals(SignInActivity::class.java.name, routedTo())
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails.
            empty.stop(0)
        }
    }
}
