// Stand-in for the vendor class com.innohi.YNHAPIServerImpl, which device.ReflectiveDeviceBridge
// loads by reflection (timed power on/off and shutdown). One device, so the state is static; it
// holds what it was last told. Times are {year, month, day, hour, minute}.
package com.innohi;

import android.content.Context;

public class YNHAPIServerImpl {
    public static int[] timeOff;
    public static int[] timeOn;
    public static int shutdowns;
    private Context context;

    public YNHAPIServerImpl() {
    }

    public void init(Context context) {
        this.context = context;
    }

    public void System_setTimingPowerOnOff(int[] off, int[] on) {
        checkInit();
        timeOff = off.clone();
        timeOn = on.clone();
    }

    public void System_cancelTimingPowerOnOff() {
        checkInit();
        timeOff = null;
        timeOn = null;
    }

    public void System_shutdown() {
        checkInit();
        shutdowns++;
    }

    private void checkInit() {
        if (context == null) {
            throw new IllegalStateException("init(Context) not called");
        }
    }
}
