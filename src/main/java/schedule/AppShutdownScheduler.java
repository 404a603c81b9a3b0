/*
 * Powers the device off by launching a separately installed shutdown app, timed with a main-thread
 * Handler, while power-on and power-off alarms go through AlarmHelper. schedule posts the launch
 * for the power-off time and runNow launches at once. cancel drops both the pending launch and the
 * alarm. Because one launchTask instance is reused, removeCallbacks can find and drop an earlier
 * post.
 */
package schedule;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Calendar;

import alarm.AlarmHelper;

class AppShutdownScheduler implements Scheduler {
   private final Context context;
   private final Handler handler;
   private final Runnable launchTask;
   public final String TAG = this.getClass().getSimpleName();

   public AppShutdownScheduler(Context context) {
      this.handler = new Handler(Looper.getMainLooper());
      this.context = context;
      this.launchTask = () -> {
         this.launchShutdownApp();
      };
   }

   private void cancelAlarm() {
      AlarmHelper.cancelAlarm(this.context);
   }

   /**
    * Looks up the app by a fixed package name. A NameNotFoundException is logged and returned as
    * false.
    */
   private boolean isAppInstalled() {
      try {
         this.context.getPackageManager().getApplicationInfo("com.singmate.shutdown", 0);
         return true;
      } catch (PackageManager.NameNotFoundException e) {
         String tag = this.TAG;
         StringBuilder message = new StringBuilder();
         message.append("ShutdownApp is not installed: ");
         message.append(e.getLocalizedMessage());
         Log.e(tag, message.toString());
         return false;
      }
   }

   private void launchShutdownApp() {
      Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage("com.singmate.shutdown");
      // A null launch intent means the package offers no launchable activity, so nothing starts.
      if (launchIntent != null) {
         Log.d(this.TAG, "OFF");
         this.context.startActivity(launchIntent);
      }

   }

   private void scheduleAlarm(Calendar powerOn, Calendar powerOff) {
      AlarmHelper.setAlarm(this.context, powerOn, powerOff);
   }

   private void clearAlarm() {
      AlarmHelper.clearAlarm(this.context);
   }

   @Override
   public void cancel() {
      this.handler.removeCallbacks(this.launchTask);
      this.cancelAlarm();
   }

   @Override
   public void runNow(Calendar powerOn) {
      if (this.isAppInstalled()) {
         this.launchShutdownApp();
      }

      this.clearAlarm();
   }

   @Override
   public void schedule(Calendar powerOn, Calendar powerOff) {
      if (this.isAppInstalled()) {
         long powerOffMillis = powerOff.getTimeInMillis();
         long nowMillis = Calendar.getInstance().getTimeInMillis();
         // Removing first leaves only one pending launch when schedule is called again. The delay
         // is power-off minus now, and the alarm below is set even when the app is missing.
         this.handler.removeCallbacks(this.launchTask);
         this.handler.postDelayed(this.launchTask, powerOffMillis - nowMillis);
      }

      this.scheduleAlarm(powerOn, powerOff);
   }
}
