package unnamed;

/**
 * AIMD rate controller: the rate is increased additively while feedback
 * arrives and halved on loss. Without feedback for a number of cycles the
 * controller idles until feedback is reported again.
 */
public class AimdController implements Runnable
{
  private static final boolean DEBUG = false;

  /** Number of cycles without feedback before the controller idles */
  private static final int IDLE_LIMIT = 13;
  
  /** The bandwidth manager of the local identifier */
  private MediaBandwidthManager manager;

  /** The local identifier used for bandwidth lookups */
  private String localId;

  /** The cycle delay, rate cap and current rate */
  private long delay;
  private int cap;
  private int rate;

  private int increaseFactor;

  private boolean alive;
  private boolean loss;
  private boolean feedback;
  private boolean idle;

  /**
   * Creates an AIMD controller with an initial delay.
   *
   * @param _localId is the local unique identifier
   * @param _delay is the initial and current delay
   */
  public AimdController(String _localId, int _delay)
  {
    super();
    
    localId = _localId;
    setIntervalMs(_delay);

    // Obtain the appropriate manager
    manager = BandwidthManager2.getInstance().getOrCreateManager(localId);
    
    // The increase step is one MTU
    increaseFactor = 8 * BandwidthManager2.getMtu(localId);
  }

  /** The main loop of the controller */
  public void run()
  {
    int idleCycles = 0;
    while (alive)
    {
      // Cleared every cycle, so only reports that arrive during the following wait count.
      loss = false;
      feedback = false;

      // Sleep for the delay; the thread waits without timeout if idle and is woken on feedback
      try 
      {
        synchronized (this)
        {
          if (idle)
          {
            wait();
          }
          else
          {
            wait(delay);
          }
          // stop wakes the wait and ends the thread here.
          if (!alive) return;
        }
      }
      catch (Exception e) 
      {}

      // Assume no change
      int newRate = rate;

      if (loss)
      {
        // Halves the rate with a floor of 8 * MTU. 40000 becomes 20000, but with an MTU of 1500
        // the rate never falls below 12000.
        newRate = rate/2;
        // Regulate the base back to full MTU...
        int mtu6x = 8 * BandwidthManager2.getMtu(localId);
        newRate = Math.max(newRate,mtu6x);
      }
      else
      {
        if (feedback)
        {
          idleCycles = 0;
        }
        else if (++idleCycles >= IDLE_LIMIT)
        {
          // After 13 cycles without feedback, e.g. 1.3 s at a 100 ms delay, the thread blocks in
          // wait() until onFeedback; the rate is kept.
          synchronized (this)
          {
            idle = !feedback;
          }
          continue;
        }

        // Adds 8 * MTU per cycle, 12000 for an MTU of 1500, up to the cap.
        if (rate < cap)
        {
          // Increase by one step up to the cap
          newRate = Math.min(rate + increaseFactor, cap);
        }
      }

      // Balance out with available bandwidth
      if (newRate != rate)
      {
        rate = newRate;

        manager.setBaseBw(rate);
        int target = manager.getCcTarget();

        // The rate never stays below the manager's congestion target.
        if (rate < target)
        {
          rate = target;
        }
      }
    }
  }

  /**
   * Reports a loss from the channel (it will adjust the sending rate).
   */
  public void onLoss()
  {
    loss = true;
  }

  /**
   * Reports feedback from the channel (it will adjust the sending rate).
   */
  public synchronized void onFeedback()
  {
    feedback = true;
    if (idle)
    {
      synchronized (this)
      {
        idle = false;
        notifyAll();
      }
    }
  }

  /** Changes the delay interval of this controller. */
  public void setIntervalMs(long _delay)
  {
    //Never set a delay lower than 10 ms
    delay=Math.max(_delay,10);
  }

  /** Starts the controller. */
  public synchronized void start()
  {
    if (!alive)
    {
      // Cap and starting rate are reset only when the controller is not already running.
      alive = true;

      // Reset the values
      cap = BandwidthManager2.getInstance().getMaxSdpBandwidth(localId);
      rate = 8 * BandwidthManager2.getMtu(localId);
      feedback = false;
      loss = false;

      // Start thread
      ThreadUtil.createThread(this, "mStar - AIMD "+localId).start();
    }
  }

  /** Stops the controller thread. */
  public synchronized void stop()
  {
    alive = false;
    notifyAll();
  }

  /**
   * Sets the current rate limit over the channel.
   */
  public void setRate(int _rate)
  {
    manager.updateCcLimit(_rate);
  }
}
