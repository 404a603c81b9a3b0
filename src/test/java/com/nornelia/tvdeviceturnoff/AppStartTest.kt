/*
 * Checks that the manifest makes DeviceTurnOffApplication the application and SplashScreenActivity
 * the launcher. It then checks that the splash, with all-files access denied, first asks for that
 * access.
 */
package com.nornelia.tvdeviceturnoff

import android.app.AppOpsManager
import android.content.Intent
import android.provider.Settings
import com.nornelia.tvdeviceturnoff.ui.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationAndLauncherStartFromManifest() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is DeviceTurnOffApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashScreenActivity::class.java.name, launch.component!!.className)

        // Adds an external directory and sets the manage-external-storage op to MODE_ERRORED for
        // this app's uid, which denies all-files access.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            "android:manage_external_storage", app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        // setup runs the splash to the resumed state, and the settings page has been started by
        // the time it returns.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
        // Without all-files access the launcher first opens the access settings page.
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, next.action)
    }
}
