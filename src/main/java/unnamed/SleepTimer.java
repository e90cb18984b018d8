package unnamed;

/** Utility which interprets arbitrary sleep delays in multiples of the sleep
 *  millisecond interval.
 */

public class SleepTimer implements Runnable
{
 /** Enable flag (currently unused).
  **/

 private static final boolean ENABLED = false;

 /** Default sleep tick length in milliseconds. */

 private static final int DEFAULT_TICK_MS = 20;


 private static int tickMs = DEFAULT_TICK_MS;
 private static double measuredTickMs;
 private static boolean calibrated;

 private double remainder;

 public SleepTimer() {
   this(false);
 }

 /** Determine the number of milliseconds the JVM takes to execute a sleep(1)
  *  command, either immediately or in a new thread.
  */
 public SleepTimer(boolean immediate)
 {
   // Calibration runs once per JVM. By default it runs on its own thread because it takes 100
   // sleeps, and tickMs stays at 20 until it finishes.
   if (!calibrated) {
     if (immediate)
       calibrate();
     else
       ThreadUtil.createThread(this, "mStar - SleepTimer calc").start();
   }
 }

 /** Given a number of milliseconds to idle, returns a length of time to sleep
  *  that will provide accurate long term measurements.
  */
 public long takeTicks(double ms)
 {
   // Requested time accumulates and is paid out in whole ticks, with the rest carried over. Before
   // calibration, with tickMs 20, three calls of 8 ms return 0, 0, then 20, leaving 4.
   remainder += ms;
   if (remainder >= tickMs) {
     long ticks = (long)remainder / tickMs;
     long value = ticks*tickMs;
     // Once calibrated, a single tick is returned as a 1 ms sleep and charged at the measured
     // length of such a sleep.
     if (ticks == 1 && measuredTickMs > 0) {
       remainder -= measuredTickMs;
       return 1;
     }

     remainder -= value;
     return value;
   }
   else
     return 0;
 }

 /** Spawn the calibration operation in a new thread.
  */

 public void run()
 {
   calibrate();
 }

 /** Determine average sleep tick length on this platform.
  **/

 private static synchronized void calibrate()
 {
   if (calibrated)
     return;

   // If interrupted, calibrated stays false and the default tick remains.
   try {
     // take the average of a number of sleep samples
     int samples = 100;
     long total = 0;
     for (int i = 0; i < samples; i++) {
       long start = System.currentTimeMillis();
       Thread.sleep(1);
       long value = System.currentTimeMillis() - start;
       total += value;
     }

     measuredTickMs = (double)total / samples;
     // Rounded up, so a measured 15.6 ms gives a tickMs of 16.
     tickMs = (int)Math.ceil(measuredTickMs);
     calibrated = true;
   }
   catch (Exception e) {
   }
 }


}
