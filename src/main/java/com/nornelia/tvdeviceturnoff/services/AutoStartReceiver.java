/*
 * Broadcast receiver that schedules itself as an exact wall-clock alarm and, when that alarm
 * fires, starts DeviceTurnOffService with its boot flag set. scheduleWakeup first cancels any
 * pending alarm for the same intent and then registers a new one at least five seconds away, so
 * repeated calls replace the wakeup rather than stack it.
 */
package com.nornelia.tvdeviceturnoff.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nornelia.tvdeviceturnoff.R;

import app.ExtensionsKt;

import timber.log.Timber;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AutoStartReceiver extends BroadcastReceiver {
   public static final AutoStartReceiver.Companion Companion = new AutoStartReceiver.Companion((DefaultConstructorMarker)null);
   private static final String tag = AutoStartReceiver.class.getSimpleName();

   public final void scheduleWakeup(Context context, long millis) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, AutoStartReceiver.class);
      // FLAG_IMMUTABLE | FLAG_NO_CREATE, or FLAG_NO_CREATE alone on older versions
      int pendingIntentFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_NO_CREATE;
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      // With FLAG_NO_CREATE this returns null when no matching alarm intent exists, so the cancel
      // only runs for an alarm that is already registered.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags);
      if (pendingIntent != null && alarmManager != null) {
         alarmManager.cancel(pendingIntent);
      }

      // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
      pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      if (pendingIntent != null && alarmManager != null) {
         // Delays below five seconds, including zero and negatives, are raised to 5000 ms. The log
         // shows whole seconds, for example 12345 ms logs as 12s.
         millis = Math.max(5000L, millis);
         Timber.Forest.tag(tag).d(context.getString(R.string.app_name) + " wakeup after: " + millis / 1000 + "s");
         // RTC_WAKEUP is a wall-clock time that wakes the device, and it may fire while
         // idle. This call needs API 23, and the boot receiver only schedules it there.
         alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, pendingIntent);
      }

   }

   @Override
   public void onReceive(Context context, Intent intent) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(intent, "intent");
      Timber.Forest.tag(tag).d(context.getString(R.string.app_name) + ": run");
      // Runs when the alarm fires and passes true as the boot flag.
      ExtensionsKt.startServiceWithBootFlag(context, DeviceTurnOffService.class, true);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
