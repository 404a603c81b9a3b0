/*
 * Static power settings: the external storage path read at class load, a receiver package name
 * that PowerManager2 overwrites, and two path arrays.
 */
package app.power;

import android.os.Environment;

public class PowerConfig {
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getPath();
    public static String packageName = "com.ys.ys_receiver";

    public static final String[] sysPowerPaths = {
            "/sys/devices/misc_power_en.22/key",
            "/sys/class/display/HDMI/enable"
    };

    public static final String[] emptyPaths = new String[0];
}
