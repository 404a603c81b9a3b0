/*
 * The common contract: schedule a power-on and power-off pair, act immediately, or cancel.
 */
package schedule;

import java.util.Calendar;

public interface Scheduler {
   void cancel();

   void runNow(Calendar powerOn);

   void schedule(Calendar powerOn, Calendar powerOff);
}
