package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every two seconds, through the timer calling combine, this reports sources as inactive, idle or
 * timed out to the handler.
 */
public class SleepChecker implements Combiner {
  public static final Integer TIMEOUT_EVENT = new Integer(0);
  public static final Integer IDLE_EVENT = new Integer(1);
  public static final Integer INACTIVE_EVENT = new Integer(2);
  
  // Idle after five report intervals without activity, timed out after ten.
  public static final int IDLE_FACTOR = 5;
  public static final int TIMEOUT_FACTOR = 10;
  // Minimal timeout time is 2 minutes
  public static final int MIN_TIMEOUT_MS = 120000;
  // Default value for timeoutMs data member
  public static final int DEFAULT_TIMEOUT_MS = 90000;
  // Check sources every two seconds.
  public static final int CHECK_INTERVAL_MS = 2000;
  
  public Hashtable sources;
  public Combiner handler;
  public Object callbackKey;
  public Object task;
  public RtpSession session;
  /**
   * Static, so setTimeoutMs changes the limit for every checker. It applies only to the inactive
   * check.
   */
  public static int timeoutMs = DEFAULT_TIMEOUT_MS;
  
  public SleepChecker(RtpSession session, Combiner handler, Object callbackKey, Hashtable sources) {
    this.handler = handler;
    this.callbackKey = callbackKey;
    this.sources = sources;
    this.session = session;
  }

  public void start(){
    if (task == null){
      // Calling start again while scheduled has no effect.
      task = TimerService.getInstance().schedule(this, "sleepchecker", CHECK_INTERVAL_MS);
    }
  }

  public static void setTimeoutMs(int ms) {
    timeoutMs = ms;
  }

  public static int getTimeoutMs() {
    return timeoutMs;
  }

  public void checkSources(){
    int min = session.getInterval();
    int idleTime = IDLE_FACTOR * min;
    // With an interval of 5000 ms, idle comes at 25000 ms and the timeout at 50000, raised to the
    // 120000 minimum.
    int timeoutTime = TIMEOUT_FACTOR * min;
    if (timeoutTime<MIN_TIMEOUT_MS){
      timeoutTime = MIN_TIMEOUT_MS;
    }

    RtpSource source;
    for (Enumeration en = sources.elements(); en.hasMoreElements();){
      source = (RtpSource)en.nextElement();

      long now = System.currentTimeMillis();

      // The handler marks the source starved, so this is reported once until data arrives again.
      if (!source.starved && source.lastDataSent>0 &&
                    System.currentTimeMillis()-source.lastDataSent>timeoutMs){
        Object[] message = {INACTIVE_EVENT, source};
        handler.combine(message, callbackKey);
      }

      long last = Math.max(source.lastHeardFromData, source.lastHeardFromControl);
      if (last==0){
        // Do not timeout senders that have never been heard from.
        continue;
      }
      // Only sources already marked sleeping by an idle report can time out; this repeats each
      // check because sleeping is not cleared here.
      if (source.sleeping & System.currentTimeMillis()-last>timeoutTime){
        Object[] message = {TIMEOUT_EVENT, source};
        handler.combine(message, callbackKey);
      }
      // first time timed out will be reported to the handler
      // after that only when timed out again
      else if (!source.sleeping && System.currentTimeMillis()-last>idleTime){
        // inactivity timeout
        Object[] message = {IDLE_EVENT, source};
        handler.combine(message, callbackKey);
        source.sleeping = true;
      }
    }
  }

  
  public void stop(){
    if (task != null){
      TimerService.getInstance().cancel(task);
      task = null;
    }
  }

  public Object combine(Object arg1, Object arg2){
    checkSources();
    return null;
  }
}
