/*
 * Walks start-up the way a person would: the splash, the access page, sign-in with the user and
 * password properties, then the main screen. At each step the test waits until the current
 * activity starts the next one, then builds that activity from the started intent. It stops after
 * printing the sign-in screen when the server rejects the credentials.
 */
package com.nornelia.tvdeviceturnoff

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.nornelia.tvdeviceturnoff.ui.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/**
 * Starts the stand-in server and then the app from its launcher under Robolectric, as a person would, printing each
 * screen and its visible texts. Run: mvn -B -q test -Dtest=AppRun -Duser=demo -Dpassword=demo123 [-Dtimezone=GMT+07:00]
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    private fun texts(view: View): List<String> = when {
        // A hidden group returns before its children are visited, so nothing under it is printed.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // EditText is a TextView, so typed input is listed too.
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun show(activity: Activity) =
        println("[screen] ${activity.javaClass.simpleName}: ${texts(activity.window.decorView).joinToString(" | ")}")

    /**
     * The class comes from the intent's explicit component, and an intent without one fails on !!.
     * setup takes the activity through create, start and resume.
     */
    private fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get().also { show(it) }
    }

    private fun next(from: Activity): Intent {
        // peek leaves the intent queued, and nextStartedActivity then removes it, so each started
        // intent is read once.
        TestEnv.waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    @Test
    fun run() {
        TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("timezone", "GMT+07:00")))
        val server = TestEnv.startServer()
        println("[server] stand-in at ${server.url()}")
        val app = RuntimeEnvironment.getApplication()
        // Access is denied first, so the splash sends the person to the access page.
        TestEnv.setAllFilesAccess(false)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        show(splash.get())
        println("[access] opened: ${next(splash.get()).action}; the person allows all-files access and comes back")
        TestEnv.setAllFilesAccess(true)
        // Pausing and resuming lets the splash see the granted access and go on to sign-in.
        splash.pause().resume()

        val signIn = start<Activity>(next(splash.get()))
        signIn.findViewById<EditText>(R.id.username_edit).setText(System.getProperty("user", "demo"))
        signIn.findViewById<EditText>(R.id.password_edit).setText(System.getProperty("password", "demo123"))
        signIn.findViewById<View>(R.id.sign_in_button).performClick()
        // The wait ends when sign-in finishes, having started the main screen, or when the error
        // text shows.
        TestEnv.waitUntil { signIn.isFinishing || signIn.findViewById<View>(R.id.error_login_text).visibility == View.VISIBLE }
        // On a rejected sign-in, the screen with its error is printed and the server stopped
        // before returning.
        if (!signIn.isFinishing) return show(signIn).also { server.stop() }

        val main = start<Activity>(next(signIn))
        // The main screen is printed only once its status has left the waiting-to-connect text.
        TestEnv.waitUntil { main.findViewById<TextView>(R.id.status_text).text != app.getString(R.string.Waiting_connect) }
        show(main)
        server.stop()
    }
}
