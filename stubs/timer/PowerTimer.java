// Stand-in for the vendor's device API timer.PowerTimer (the box's power-on/off timer and
// shutdown). There is one timer per device, so the state is static; it holds what it was last told.
package timer;

import android.content.Context;

public class PowerTimer {
    public static boolean enabled;
    public static int[] powerOnTime;
    public static int[] powerOffTime;
    public static int shutdowns;
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public void setPowerOnOff(boolean enable, int[] onTime, int[] offTime) {
        if (context == null) {
            throw new IllegalStateException("init(Context) not called");
        }
        enabled = enable;
        powerOnTime = onTime.clone();
        powerOffTime = offTime.clone();
    }

    public void shutdown() {
        if (context == null) {
            throw new IllegalStateException("init(Context) not called");
        }
        shutdowns++;
    }
}
