/*
 * Calls BootCompletedReceiver directly with a boot action, then checks the alarm it schedules and
 * the service start that the alarm leads to.
 */
package com.nornelia.tvdeviceturnoff.services

import android.app.AlarmManager
import android.content.Intent
import app.PrefsStore
import com.nornelia.tvdeviceturnoff.TestEnv
import devserver.DeviceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class BootReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
    private lateinit var server: DeviceServer

    @Before
    fun setUp() {
        server = TestEnv.startServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * onReceive runs on the test thread, so any alarm is visible as soon as it returns.
     */
    private fun boot(action: String) = BootCompletedReceiver().onReceive(app, Intent(action))

    @Test
    fun bootWithAnAccountWakesUpInFiveSecondsAndTheAlarmStartsTheServiceAsABootStart() {
        TestEnv.storeAccount()
        boot(Intent.ACTION_BOOT_COMPLETED)
        // single() also fails when more than one alarm was set.
        val alarm = alarmManager.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        // Allows one second either side of five seconds from now.
        assertEquals(System.currentTimeMillis() + 5000.0, alarm.triggerAtTime.toDouble(), 1000.0)

        // Firing runs the alarm's pending intent, which leads to the service start awaited below.
        alarmManager.fireAlarm(alarm)
        TestEnv.waitUntil { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(DeviceTurnOffService::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("isBoot", false))
    }

    @Test
    fun anotherActionOrNoAccountSchedulesNothing() {
        TestEnv.storeAccount()
        // A locked-boot action is ignored even with an account. A real boot then has no account,
        // because Configs is removed. The single check at the end covers both cases.
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        PrefsStore.remove("Configs")
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }
}
