package unnamed;

/**
 * To avoid repeated calls to System.currentTimeMillis, a single thread calls it then sleeps for
 * some millisecond interval, until asked to stop, and other threads query the last recorded time as
 * many times as desired.
 */
public class SloppyClock implements Runnable {
  private static final int tickMillis = 1000;
  private static final int syncIntervalTicks = 60;

  private static final Object lock = new Object();
  private static SloppyClock instance = null;
  private static volatile boolean running = false;
  private static volatile long currentTime = 0;

  private SloppyClock() {
    currentTime = System.currentTimeMillis();
    running = true;
    Thread t = ThreadUtil.createThread(this, "mstar - SloppyClock");
    t.start();
  }

  public static long now() {
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new SloppyClock();
        }
      }
    }

    return currentTime;
  }

  public static void stop() {
    running = false;
  }

  public void run() {
    int syncCount = 0;
    while (running) {
      try {
        Thread.sleep(tickMillis);
        syncCount++;
      } catch (InterruptedException ix) {
        // take this as a signal to update the current time
        syncCount = syncIntervalTicks;
      }

      if (syncCount >= syncIntervalTicks) {
        currentTime = System.currentTimeMillis();
        syncCount = 0;
      } else {
        currentTime += tickMillis;
      }
    }
  }
}
