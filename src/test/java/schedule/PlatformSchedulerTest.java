/*
 * Tests SchedulerFacade with 1 as its last argument. The mode decides which back ends receive a
 * schedule: AlarmManager alarms, PowerManager2, PowerTimer or the compat bridge. PowerManager2
 * uses the vendor AIDL service when bound and broadcasts otherwise. PowerTimer and the vendor
 * class keep static recorder fields, and reset clears them, the PowerManager2 singleton, the
 * alarms and the recorded broadcasts. reached(mode) reports which back ends one schedule call
 * touched, and the other tests run mode 5 with the vendor service absent and mode 1 with it bound
 * at version 6.
 */
package schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.innohi.YNHAPIServerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import alarm.AlarmHelper;
import app.power.PowerManager2;
import timer.PowerTimer;
import u4.IAuxiliaryService;
import u4.IDeviceService;
import u4.IPowerService;

@RunWith(RobolectricTestRunner.class)
public class PlatformSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Declared unbindable in most tests, which makes PowerManager2 use broadcasts.
     */
    private final ComponentName vendor = new ComponentName("com.ys.ys_receiver", "com.ys.ys_receiver.AIDLService");
    private final Calendar on = new GregorianCalendar(2099, Calendar.MARCH, 4, 7, 30);
    private final Calendar off = new GregorianCalendar(2099, Calendar.MARCH, 3, 22, 15);
    /**
     * Year, month counted from 1, day, hour and minute: March gives 3.
     */
    private static final int[] ON = {2099, 3, 4, 7, 30};
    private static final int[] OFF = {2099, 3, 3, 22, 15};

    @Before
    public void reset() throws Exception {
        // PowerManager2 is a process-wide singleton: each test gets a fresh one.
        Field instance = PowerManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PowerTimer.powerOnTime = null;
        PowerTimer.shutdowns = 0;
        YNHAPIServerImpl.timeOn = null;
        // Alarms left by an earlier test would otherwise show up in alarmTimes.
        AlarmHelper.cancelAlarm(app);
        shadowOf(app).clearBroadcastIntents();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private List<Long> alarmTimes() {
        return alarms().getScheduledAlarms().stream().map(a -> a.getTriggerAtMs()).collect(Collectors.toList());
    }

    private boolean toAdtv() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.adtv".equals(i.getPackage()));
    }

    private String reached(int mode) throws Exception {
        // reached is called several times in one test, so it resets everything itself.
        reset();
        shadowOf(app).declareComponentUnbindable(vendor);
        new SchedulerFacade(app, mode, 1).schedule(on, off);
        // Names join in a fixed order and the result is trimmed: mode 5 gives "alarm power timer".
        return ((alarmTimes().isEmpty() ? "" : "alarm ") + (toAdtv() ? "power " : "")
                + (PowerTimer.powerOnTime != null ? "timer " : "") + (YNHAPIServerImpl.timeOn != null ? "compat" : "")).trim();
    }

    @Test
    public void modeSelectsTheBackEnds() throws Exception {
        assertEquals("alarm", reached(0));
        assertEquals("power", reached(1));
        assertEquals("", reached(2)); // the serial proxy acts on SDK <= 25 only
        assertEquals("timer", reached(3));
        assertEquals("", reached(4)); // the compat bridge acts on SDK <= 25 only
        assertEquals("alarm power timer", reached(5));
        // Other modes start neither the power manager nor the timer: powering off now only clears the alarm.
        assertEquals("alarm", reached(6));
        new SchedulerFacade(app, 6, 1).runNow(on);
        // runNow removed the off alarm; only the on alarm remains.
        assertEquals(Arrays.asList(on.getTimeInMillis()), alarmTimes());
    }

    @Test
    public void mode5SchedulesThroughEveryBackEndAndPowersOffNow() {
        shadowOf(app).declareComponentUnbindable(vendor); // the vendor service is absent
        Scheduler scheduler = new SchedulerFacade(app, 5, 1);
        scheduler.schedule(on, off);
        assertArrayEquals(ON, PowerTimer.powerOnTime);
        // Unbound, the power manager clears and sets the timers by broadcast to com.adtv.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The first broadcast clears the timers and the second carries the on-time in its "timeon"
        // extra.
        assertEquals("android.intent.ClearOnOffTime", sent.get(0).getAction());
        assertArrayEquals(ON, sent.get(1).getIntArrayExtra("timeon"));
        // The off alarm (March 3, 22:15) comes before the on alarm (March 4, 07:30).
        assertEquals(Arrays.asList(off.getTimeInMillis(), on.getTimeInMillis()), alarmTimes());

        shadowOf(app).clearBroadcastIntents();
        scheduler.runNow(on);
        assertEquals("android.intent.action.shutdown", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Powering off now broadcasts a shutdown and also counts one PowerTimer shutdown.
        assertEquals(1, PowerTimer.shutdowns);
        assertEquals(Arrays.asList(on.getTimeInMillis()), alarmTimes()); // the power-on alarm stays
        // It reaches AutoStartReceiver, which starts the service as after boot.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        // Idling lets the receiver run and start the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("isBoot", false));

        scheduler.cancel();
        // cancel leaves the timer holding five zeros rather than null.
        assertArrayEquals(new int[5], PowerTimer.powerOnTime);
    }

    @Test
    public void boundVendorServiceAtVersion6TakesTheTimersAndShutdown() {
        List<String> calls = new ArrayList<>();
        IPowerService power = new IPowerService() {
            public boolean clearOnOffTime() { calls.add("clear"); return true; }
            public int getVersion() { return 6; }
            public boolean setPowerOnOff(int[] a, int[] b) { calls.add(Arrays.toString(a) + Arrays.toString(b)); return true; }
            public void shutdown() { calls.add("shutdown"); }
            public IBinder asBinder() { return null; }
        };
        IDeviceService.Stub device = new IDeviceService.Stub() {
            public IPowerService getPowerService() { return power; }
            public IAuxiliaryService getAuxiliaryService() { return null; }
        };
        // Binding to the vendor component now returns this stub.
        shadowOf(app).setComponentNameAndServiceForBindService(vendor, device);
        Scheduler scheduler = new SchedulerFacade(app, 1, 1);
        // Idling delivers the bind result before the first schedule call.
        shadowOf(Looper.getMainLooper()).idle();
        scheduler.schedule(on, off);
        scheduler.runNow(on);
        // Clear, then the on and off arrays together, shutdown, and clear again; later calls are
        // ignored by subList.
        assertEquals(Arrays.asList("clear", Arrays.toString(ON) + Arrays.toString(OFF), "shutdown", "clear"),
                calls.subList(0, 4));
        // Once the service is bound, no broadcast goes to the fallback package.
        assertFalse(toAdtv());
    }
}
