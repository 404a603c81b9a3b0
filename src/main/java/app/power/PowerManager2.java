/*
 * A process-wide singleton that sends power commands, timer changes and shutdown, either through a
 * bound remote service or by broadcast. connect binds to the receiver's AIDL service. On
 * connection the power binder goes to RemoteControl, the auxiliary binder goes to ServiceHolder,
 * and the service's version is read. Each command uses the remote path only when enabled is set
 * and version reaches its threshold. Before binding, after a disconnect, or when the version read
 * fails, version is 0 and broadcasts are sent instead.
 */
package app.power;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;

import u4.IDeviceService;

public class PowerManager2 {
    private boolean enabled = true;
    private int version;
    private RemoteControl remote;
    private ServiceHolder serviceHolder;

    private Context context;
    private IDeviceService service;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IDeviceService.Stub.asInterface(binder);
            try {
                // The power service must be handed to remote before getVersion, which returns 0
                // while remote has no service.
                remote.setService(service.getPowerService());
                serviceHolder.setService(service.getAuxiliaryService());
                version = remote.getVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binder is cleared and version reset, so calls take the broadcast fallback until
            // the service binds again; remote keeps its last service.
            service = null;
            version = 0;
        }
    };


    private PowerManager2(Context context) {
        this.remote = new RemoteControl();
        this.serviceHolder = new ServiceHolder();
        this.context = context;
        // Falls back to the other receiver package when this one is not installed
        try {
            PackageManager packageManager = context.getPackageManager();
            // getApplicationInfo throws NameNotFoundException when the package is missing, which
            // selects the fallback name below; the choice is written to the static
            // PowerConfig.packageName.
            ApplicationInfo appInfo = packageManager.getApplicationInfo("com.ys.ys_receiver", PackageManager.GET_META_DATA);
            packageManager.getApplicationLabel(appInfo);
            PowerConfig.packageName = "com.ys.ys_receiver";
        } catch (PackageManager.NameNotFoundException e) {
            PowerConfig.packageName = "com.yishengkj.achieve";
        }
    }

    private static PowerManager2 instance;

    /**
     * Synchronized so concurrent first calls create one instance; only the first caller's context
     * is kept and later ones are ignored.
     */
    public static synchronized PowerManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new PowerManager2(context);
        }
        return instance;
    }

    /**
     * 发送广播
     */
    private void sendBroadcastAction(String action) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(action);
            // Build.VERSION.SDK is a numeric string; on API 26 and later the intent is made
            // explicit by package, e.g. "28" parses to 28 > 25, so setPackage runs.
            if (Integer.parseInt(Build.VERSION.SDK) > 25) {
                intent.setPackage(PowerConfig.packageName);
            }
            context.sendBroadcast(intent);
        }
    }


    public void connect(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.GET_ETH_STATIC_IP");
        intent.setComponent(new ComponentName("com.ys.ys_receiver", "com.ys.ys_receiver.AIDLService"));

        // BIND_AUTO_CREATE starts the service if it is not running.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean clearTimer() {//清除定时开关关机
        // The remote path needs version 6 or higher; below that the broadcast is sent and true is
        // returned without any reply.
        if (enabled && version >= 6) {
            return remote.clearOnOffTime();
        } else {
            Intent intent = new Intent("android.intent.ClearOnOffTime");
            intent.setPackage("com.adtv");
            context.sendBroadcast(intent);
            return true;
        }
    }

    public boolean setTimers(int[] poweronTimes, int[] poweroffTimes) {
        if (enabled && version >= 6) {
            return remote.setTimers(poweronTimes, poweroffTimes);
        } else {
            Intent intent = new Intent("android.intent.action.setpoweronoff");
            intent.putExtra("timeon", poweronTimes);
            intent.putExtra("timeoff", poweroffTimes);
            // The broadcast always sets enable to true; the two arrays are passed as int array
            // extras.
            intent.putExtra("enable", true);
            intent.setPackage("com.adtv");
            context.sendBroadcast(intent);
            Log.d("MyManager", "poweron:" + Arrays.toString(poweronTimes) + "/ poweroff:" + Arrays.toString(poweroffTimes));
            return true;
        }
    }

    public void shutdown() {
        // Shutdown uses a lower threshold, version above 3, and the broadcast below is sent
        // whether or not the remote call ran.
        if (enabled && version > 3)
            remote.shutdown();
        sendBroadcastAction("android.intent.action.shutdown");
    }

    public interface Callback {
    }
}
