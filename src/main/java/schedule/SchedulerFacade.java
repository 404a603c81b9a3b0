/*
 * Picks one Scheduler at construction and forwards every call to it. Type 1 gives a
 * PlatformScheduler using mode; any other type gives an AppShutdownScheduler, which ignores mode.
 */
package schedule;

import android.content.Context;

import java.util.Calendar;

public class SchedulerFacade implements Scheduler {
   private final Scheduler delegate;

   public SchedulerFacade(Context context, int mode, int type) {
      if (type == 1) {
         this.delegate = new PlatformScheduler(context, mode);
      } else {
         this.delegate = new AppShutdownScheduler(context);
      }

   }

   @Override
   public void cancel() {
      this.delegate.cancel();
   }

   @Override
   public void runNow(Calendar powerOn) {
      this.delegate.runNow(powerOn);
   }

   @Override
   public void schedule(Calendar powerOn, Calendar powerOff) {
      this.delegate.schedule(powerOn, powerOff);
   }
}
