/*
 * Wraps the reflective device bridge in static calls that catch and log any Exception instead of
 * throwing it, so callers get no failure signal. init must succeed first with a Context, because
 * every other call uses the instance it creates; before that, calls only log an error. Scheduling
 * turns two Calendars into five-int arrays and clears any existing schedule before setting the new
 * one.
 */
package device;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;

public class DeviceController {
    public static void cancelTimingPowerOnOff() {
        try {
            ReflectiveDeviceBridge.cancelTimingPowerOnOff();
        } catch (Exception e) {
            Log.e("DeviceController", e.toString());
        }
    }

    public static void init(Context context) {
        try {
            ReflectiveDeviceBridge.init(context);
        } catch (Exception e) {
            Log.e("DeviceController", e.toString());
        }
    }

    public static void setTimingPowerOnOff(Calendar timeOn, Calendar timeOff) {
        // Each array holds year, month 1 to 12, day, hour 0 to 23 and minute; a null Calendar
        // leaves its array all zeros.
        int[] on = new int[]{0, 0, 0, 0, 0};
        int[] off = new int[]{0, 0, 0, 0, 0};
        if (timeOn != null) {
            on[0] = timeOn.get(Calendar.YEAR);
            // Calendar months count from zero, so March (2) is stored as 3.
            on[1] = timeOn.get(Calendar.MONTH) + 1;
            on[2] = timeOn.get(Calendar.DAY_OF_MONTH);
            on[3] = timeOn.get(Calendar.HOUR_OF_DAY);
            on[4] = timeOn.get(Calendar.MINUTE);
        }
        if (timeOff != null) {
            off[0] = timeOff.get(Calendar.YEAR);
            off[1] = timeOff.get(Calendar.MONTH) + 1;
            off[2] = timeOff.get(Calendar.DAY_OF_MONTH);
            off[3] = timeOff.get(Calendar.HOUR_OF_DAY);
            off[4] = timeOff.get(Calendar.MINUTE);
        }
        Log.d("DeviceController", "Time-off: " + Arrays.toString(off));
        Log.d("DeviceController", "Time-on: " + Arrays.toString(on));
        try {
            // The earlier schedule is cancelled before the new one is set, and the bridge takes
            // the off time before the on time.
            ReflectiveDeviceBridge.cancelTimingPowerOnOff();
            ReflectiveDeviceBridge.setTimingPowerOnOff(off, on);
        } catch (Exception e) {
            Log.e("DeviceController", e.toString());
        }
    }

    public static void shutdown() {
        try {
            ReflectiveDeviceBridge.shutdown();
        } catch (Exception e) {
            Log.e("DeviceController", e.toString());
        }
    }
}
