/*
 * Boot receiver that, when a session is signed in, starts the turn-off service after the device
 * boots: directly before API 23, or from API 23 on through an AutoStartReceiver alarm set five
 * seconds ahead.
 */
package com.nornelia.tvdeviceturnoff.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nornelia.tvdeviceturnoff.R;

import app.DeviceInfo;
import app.ExtensionsKt;
import app.Session;

import timber.log.Timber;

import kotlin.jvm.internal.Intrinsics;

public final class BootCompletedReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(intent, "intent");
      String action = intent.getAction();
      // Every received action is logged before it is checked.
      Timber.Forest.tag(context.getString(R.string.app_name)).d("onReceive: " + action);
      String expectedAction;
      // LOCKED_BOOT_COMPLETED exists only from API 24, so unsupported devices on older versions
      // fall back to BOOT_COMPLETED. Any other action is ignored.
      if (DeviceInfo.INSTANCE.isUnsupported() && Build.VERSION.SDK_INT >= 24) {
         expectedAction = "android.intent.action.LOCKED_BOOT_COMPLETED";
      } else {
         expectedAction = "android.intent.action.BOOT_COMPLETED";
      }

      if (Intrinsics.areEqual(expectedAction, action) && Session.INSTANCE.isSignedIn()) {
         Timber.Forest.tag(context.getString(R.string.app_name)).d("onReceive: run");
         if (Build.VERSION.SDK_INT >= 23) {
            (new AutoStartReceiver()).scheduleWakeup(context, 5000L);
         } else {
            ExtensionsKt.startServiceIfNotRunning(context, DeviceTurnOffService.class);
         }
      }

   }
}
