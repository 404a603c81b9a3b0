/*
 * Tests SchedulerFacade in mode 0 with 2 as its last argument. It schedules an on-time far in the
 * future and an off-time five minutes ahead, then advances main-looper time. Both alarms are
 * always set. When an activity of the shutdown app's package resolves as a launcher, it is started
 * when the off-time comes, and runNow starts it at once and leaves only the on alarm. cancel
 * clears every alarm.
 */
package schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AppShutdownSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Calendar on = new GregorianCalendar(2099, Calendar.MARCH, 4, 7, 30);
    /**
     * The on-time lies far in the future, so its alarm stays pending throughout.
     */
    private final Scheduler scheduler = new SchedulerFacade(app, 0, 2);

    private int alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    /**
     * minutes is how much main-looper time passes after scheduling.
     */
    private void scheduleInFiveMinutesAndWait(int minutes) {
        Calendar off = Calendar.getInstance();
        off.add(Calendar.MINUTE, 5);
        scheduler.schedule(on, off);
        assertEquals(2, alarms()); // set whether the app is installed or not
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void launchesTheInstalledShutdownAppAtPowerOff() {
        ComponentName main = new ComponentName("com.singmate.shutdown", "com.singmate.shutdown.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter makes the package manager resolve this activity as a launchable
        // app.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        scheduleInFiveMinutesAndWait(4);
        // After 4 of the 5 minutes nothing has launched; one more minute reaches the off-time.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        scheduler.runNow(on); // power off now: launched at once
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void withoutTheAppOnlyTheAlarmsAreSetAndCleared() {
        scheduleInFiveMinutesAndWait(5);
        scheduler.runNow(on); // the power-off alarm goes, the power-on alarm stays
        assertNull(shadowOf(app).getNextStartedActivity());
        // The alarm left is the power-on one.
        assertEquals(1, alarms());
        scheduler.cancel();
        assertEquals(0, alarms());
    }
}
