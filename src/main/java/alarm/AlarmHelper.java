/*
 * Keeps two exact wall-clock alarms in AlarmManager, one per request code, each firing a broadcast
 * PendingIntent built by pending. setAlarm hands each time to set, which either registers that
 * alarm or, for a null or past time, falls back to cancel. cancelAlarm and clearAlarm only call
 * cancel. All methods are static and share no fields, so the only state between calls lives in
 * AlarmManager and the system's PendingIntent registry.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nornelia.tvdeviceturnoff.services.AutoStartReceiver;

import java.util.Calendar;

/**
 * Wall-clock wake-up alarms at the power-on and power-off times. Both go to AutoStartReceiver,
 * which starts the service with the boot flag, so it fetches the settings and schedules again.
 * Request codes 1 and 2 keep them apart from each other and from the receiver's own wake-up (0).
 */
public class AlarmHelper {
   private static final int POWER_ON = 1;
   private static final int POWER_OFF = 2;

   public static void setAlarm(Context context, Calendar powerOn, Calendar powerOff) {
      set(context, POWER_ON, powerOn);
      set(context, POWER_OFF, powerOff);
   }

   /** Drops both alarms: the schedule is cancelled. */
   public static void cancelAlarm(Context context) {
      cancel(context, POWER_ON);
      cancel(context, POWER_OFF);
   }

   /** Drops the power-off alarm only: the box powers off now and the power-on alarm stays. */
   public static void clearAlarm(Context context) {
      cancel(context, POWER_OFF);
   }

   private static PendingIntent pending(Context context, int requestCode, int flags) {
      Intent intent = new Intent(context, AutoStartReceiver.class);
      // The intent is the same for both alarms, so only requestCode tells the two PendingIntents
      // apart. FLAG_IMMUTABLE is added to whatever flags the caller passes.
      return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | flags);
   }

   private static void set(Context context, int requestCode, Calendar time) {
      // A missing or past time sets nothing: a past alarm would fire at once.
      if (time == null || time.getTimeInMillis() <= System.currentTimeMillis()) {
         cancel(context, requestCode);
         return;
      }
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // The same request code with FLAG_UPDATE_CURRENT yields the same PendingIntent, so setting
      // an alarm again replaces the earlier one rather than adding a second.
      PendingIntent pendingIntent = pending(context, requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
      if (Build.VERSION.SDK_INT >= 23) {
         alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
      } else {
         alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
      }
   }

   private static void cancel(Context context, int requestCode) {
      // FLAG_NO_CREATE returns null when no such PendingIntent exists, so cancelling an alarm that
      // was never set does nothing and creates nothing.
      PendingIntent pendingIntent = pending(context, requestCode, PendingIntent.FLAG_NO_CREATE);
      if (pendingIntent != null) {
         ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
         pendingIntent.cancel();
      }
   }
}
