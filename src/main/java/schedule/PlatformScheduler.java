/*
 * Routes power-on and power-off scheduling to device backends chosen by an integer mode. Mode 0
 * uses AlarmHelper, 1 a PowerManager2 connection, 2 an MCU controller with a Handler-timed
 * shutdown, 3 a PowerTimer and 4 DeviceController; any other value dispatches to all five in turn.
 * The constructor calls applyMode, which creates the PowerManager2 and PowerTimer objects only for
 * modes 1, 3 and 5, so later calls skip a backend whose field is still null. The MCU and
 * DeviceController paths act only on Android API level 25 or lower. cancel, runNow and schedule
 * each branch on the same mode table.
 */
package schedule;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import alarm.AlarmHelper;
import device.DeviceController;
import app.power.PowerManager2;
import device.serial.McuPowerController;
import timer.PowerTimer;

class PlatformScheduler implements Scheduler {
   private final Context context;
   private final Handler handler;
   /**
    * One shared Runnable, so removeCallbacks in scheduleProxy and cancelProxyTask can drop a
    * runProxy posted earlier.
    */
   private final Runnable launchTask;
   private final int mode;
   private PowerManager2 powerManager;
   private PowerTimer timerWriter;

   public PlatformScheduler(Context context, int mode) {
      this.handler = new Handler(Looper.getMainLooper());
      this.context = context;
      this.launchTask = () -> {
         this.runProxy();
      };
      this.mode = mode;
      // Must come after mode is assigned, because applyMode reads it.
      this.applyMode();
   }

   private void applyCompatSchedule(Calendar powerOn, Calendar powerOff) {
      if (Build.VERSION.SDK_INT <= 25) {
         DeviceController.setTimingPowerOnOff(powerOn, powerOff);
      }

   }

   /**
    * Mode 1 connects the power manager, 3 creates the timer and 4 initialises DeviceController.
    * Mode 5 does 4's step, then 1's, then reaches 3's startTimer by falling out of the nested ifs.
    * Any other mode starts nothing.
    */
   private void applyMode() {
      if (this.mode != 1) {
         if (this.mode != 3) {
            if (this.mode == 4) {
               this.enableCompat();
               return;
            }

            if (this.mode != 5) {
               return;
            }

            this.enableCompat();
            this.startPowerManager();
         }

         this.startTimer();
      } else {
         this.startPowerManager();
      }

   }

   private void cancelAlarm() {
      AlarmHelper.cancelAlarm(this.context);
   }

   /**
    * Sends the MCU a reset frame and drops any runProxy still pending from scheduleProxy.
    */
   private void cancelProxyTask() {
      if (Build.VERSION.SDK_INT <= 25) {
         McuPowerController.getInstance().sendResetFrame();
         this.handler.removeCallbacks(this.launchTask);
      }

   }

   /**
    * Writes all-zero on and off times to the timer rather than releasing it, using one array for
    * both. Does nothing if the timer was never created.
    */
   private void cancelTimer() {
      PowerTimer timer = this.timerWriter;
      if (timer != null) {
         int[] zeros = new int[]{0, 0, 0, 0, 0};
         timer.setPowerOnOff(true, zeros, zeros);
      }

   }

   private void clearAlarm() {
      AlarmHelper.clearAlarm(this.context);
   }

   private void enableCompat() {
      if (Build.VERSION.SDK_INT <= 25) {
         DeviceController.init(this.context);
      }

   }

   // Powers off one minute from now, keeping the given power-on time.
   private void refreshPowerManager(Calendar powerOn) {
      // Does nothing unless startPowerManager has run, which applyMode does for modes 1 and 5.
      if (this.powerManager == null) {
         return;
      }
      this.powerManager.shutdown();
      Calendar powerOff = Calendar.getInstance();
      // At 14:37:20 the power-off becomes 14:38:00.
      powerOff.add(Calendar.MINUTE, 1);
      powerOff.set(Calendar.SECOND, 0);
      this.schedulePowerManager(powerOn, powerOff);
   }

   private void refreshTimer(Calendar powerOn) {
      // Does nothing unless startTimer has run, which applyMode does for modes 3 and 5.
      if (this.timerWriter == null) {
         return;
      }
      this.timerWriter.shutdown();
      Calendar powerOff = Calendar.getInstance();
      // Calendar carries the overflow, so at 23:59:40 the power-off becomes 00:00:00 of the next
      // day.
      powerOff.add(Calendar.MINUTE, 1);
      powerOff.set(Calendar.SECOND, 0);
      this.scheduleTimer(powerOn, powerOff);
   }

   private void releaseCompat() {
      if (Build.VERSION.SDK_INT <= 25) {
         DeviceController.cancelTimingPowerOnOff();
      }

   }

   private void runProxy() {
      if (Build.VERSION.SDK_INT <= 25) {
         McuPowerController.getInstance().notifyShutdown(this.context);
      }

   }

   private void scheduleAlarm(Calendar powerOn, Calendar powerOff) {
      AlarmHelper.setAlarm(this.context, powerOn, powerOff);
   }

   private void scheduleProxy(Calendar powerOn, Calendar powerOff) {
      if (Build.VERSION.SDK_INT <= 25) {
         DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
         Log.d("jdoe", String.format("poweron: %s/ poweroff: %s", format.format(powerOn.getTime()), format.format(powerOff.getTime())));
         // Only the power-on time goes to the MCU. The power-off is enforced by posting runProxy
         // after the remaining delay.
         McuPowerController.getInstance().setPowerOnTime(powerOn);
         long powerOffMillis = powerOff.getTimeInMillis();
         long nowMillis = Calendar.getInstance().getTimeInMillis();
         this.handler.removeCallbacks(this.launchTask);
         // The delay is power-off minus now in milliseconds. A power-off already past gives a zero
         // or negative delay, which the Handler runs without waiting.
         this.handler.postDelayed(this.launchTask, powerOffMillis - nowMillis);
      }

   }

   // Times are passed as {year, month (1-based), day, hour, minute}.
   private void schedulePowerManager(Calendar powerOn, Calendar powerOff) {
      if (this.powerManager != null) {
         // The {1970, 0, 0, 0, 0} placeholder stays for a null Calendar, so a missing time is sent
         // with zero month, day, hour and minute.
         int[] onTime = new int[]{1970, 0, 0, 0, 0};
         int[] offTime = new int[]{1970, 0, 0, 0, 0};
         if (powerOn != null) {
            onTime[0] = powerOn.get(Calendar.YEAR);
            // MONTH is 0-based, so January's 0 becomes 1.
            onTime[1] = powerOn.get(Calendar.MONTH) + 1;
            onTime[2] = powerOn.get(Calendar.DAY_OF_MONTH);
            // HOUR_OF_DAY is 24-hour, so 7:30 PM gives hour 19 and minute 30.
            onTime[3] = powerOn.get(Calendar.HOUR_OF_DAY);
            onTime[4] = powerOn.get(Calendar.MINUTE);
         }

         if (powerOff != null) {
            offTime[0] = powerOff.get(Calendar.YEAR);
            offTime[1] = powerOff.get(Calendar.MONTH) + 1;
            offTime[2] = powerOff.get(Calendar.DAY_OF_MONTH);
            offTime[3] = powerOff.get(Calendar.HOUR_OF_DAY);
            offTime[4] = powerOff.get(Calendar.MINUTE);
         }

         // Existing timers are cleared before the new pair is set.
         this.powerManager.clearTimer();
         this.powerManager.setTimers(onTime, offTime);
      }

   }

   private void scheduleTimer(Calendar powerOn, Calendar powerOff) {
      if (this.timerWriter != null) {
         // Uses the same {year, month, day, hour, minute} layout as schedulePowerManager, with the
         // month 1-based.
         int[] onTime = new int[]{1970, 0, 0, 0, 0};
         int[] offTime = new int[]{1970, 0, 0, 0, 0};
         if (powerOn != null) {
            onTime[0] = powerOn.get(Calendar.YEAR);
            onTime[1] = powerOn.get(Calendar.MONTH) + 1;
            onTime[2] = powerOn.get(Calendar.DAY_OF_MONTH);
            onTime[3] = powerOn.get(Calendar.HOUR_OF_DAY);
            onTime[4] = powerOn.get(Calendar.MINUTE);
         }

         if (powerOff != null) {
            offTime[0] = powerOff.get(Calendar.YEAR);
            offTime[1] = powerOff.get(Calendar.MONTH) + 1;
            offTime[2] = powerOff.get(Calendar.DAY_OF_MONTH);
            offTime[3] = powerOff.get(Calendar.HOUR_OF_DAY);
            offTime[4] = powerOff.get(Calendar.MINUTE);
         }

         Log.d("zcapi", String.format("poweron: %s/ poweroff: %s", Arrays.toString(onTime), Arrays.toString(offTime)));
         this.timerWriter.setPowerOnOff(true, onTime, offTime);
      }

   }

   private void startPowerManager() {
      // Obtained through getInstance and connected with this context. This runs only from the
      // constructor, via applyMode.
      this.powerManager = PowerManager2.getInstance(this.context);
      this.powerManager.connect(this.context);
   }

   private void startTimer() {
      this.timerWriter = new PowerTimer();
      this.timerWriter.init(this.context);
   }

   /**
    * Only clears the power manager's timers; the connection made in startPowerManager is left
    * open.
    */
   private void stopPowerManager() {
      if (this.powerManager != null) {
         this.powerManager.clearTimer();
      }

   }

   private void unlockCompat() {
      if (Build.VERSION.SDK_INT <= 25) {
         DeviceController.shutdown();
      }

   }

   /**
    * Mode 0 cancels the alarm, 1 clears the power manager timers, 2 cancels the MCU task, 3 zeroes
    * the timer and 4 releases DeviceController timing. Any other mode does the alarm,
    * DeviceController, power manager and MCU steps, then falls through to the timer step it shares
    * with mode 3.
    */
   @Override
   public void cancel() {
      int mode = this.mode;
      if (mode != 0) {
         if (mode != 1) {
            if (mode != 2) {
               if (mode != 3) {
                  if (mode == 4) {
                     this.releaseCompat();
                     return;
                  }

                  this.cancelAlarm();
                  this.releaseCompat();
                  this.stopPowerManager();
                  this.cancelProxyTask();
               }

               this.cancelTimer();
            } else {
               this.cancelProxyTask();
            }
         } else {
            this.stopPowerManager();
         }
      } else {
         this.cancelAlarm();
      }
   }

   /**
    * Mode 0 clears the alarm and 1 moves the power manager's power-off to one minute ahead. Mode 2
    * tells the MCU to shut down now, 3 does the one-minute move on the timer, and 4 calls
    * DeviceController.shutdown. Other modes run clearAlarm, unlockCompat, refreshPowerManager,
    * runProxy and refreshTimer in turn.
    */
   @Override
   public void runNow(Calendar powerOn) {
      int mode = this.mode;
      if (mode != 0) {
         if (mode != 1) {
            if (mode != 2) {
               if (mode != 3) {
                  if (mode == 4) {
                     this.unlockCompat();
                     return;
                  }

                  this.clearAlarm();
                  this.unlockCompat();
                  this.refreshPowerManager(powerOn);
                  this.runProxy();
               }

               this.refreshTimer(powerOn);
            } else {
               this.runProxy();
            }
         } else {
            this.refreshPowerManager(powerOn);
         }
      } else {
         this.clearAlarm();
      }
   }

   /**
    * Mode 0 sets the alarm and 1 writes the power manager timers. Mode 2 sends the power-on time
    * to the MCU and posts the shutdown, 3 writes the timer and 4 sets DeviceController timing.
    * Other modes do the alarm, DeviceController, power manager and MCU steps, then the timer.
    */
   @Override
   public void schedule(Calendar powerOn, Calendar powerOff) {
      int mode = this.mode;
      if (mode != 0) {
         if (mode != 1) {
            if (mode != 2) {
               if (mode != 3) {
                  if (mode == 4) {
                     this.applyCompatSchedule(powerOn, powerOff);
                     return;
                  }

                  this.scheduleAlarm(powerOn, powerOff);
                  this.applyCompatSchedule(powerOn, powerOff);
                  this.schedulePowerManager(powerOn, powerOff);
                  this.scheduleProxy(powerOn, powerOff);
               }

               this.scheduleTimer(powerOn, powerOff);
            } else {
               this.scheduleProxy(powerOn, powerOff);
            }
         } else {
            this.schedulePowerManager(powerOn, powerOff);
         }
      } else {
         this.scheduleAlarm(powerOn, powerOff);
      }
   }
}
