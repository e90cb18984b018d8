package unnamed;

/**
 * RateAdjuster changes the rate of a source from reported loss ratios:
 * above the loss threshold the rate is cut, below it the rate grows
 * up to the cap.
 */
public class RateAdjuster
{
  private static final boolean DEBUG = false;
  private static final double LOSS_THRESHOLD = 0.05;
  private static final double DECREASE_FACTOR = 0.40;
  private static final double INCREASE_FACTOR = 0.07;
  /** The bandwidth manager of the local identifier */
  private MediaBandwidthManager manager;

  /** The local identifier used for bandwidth lookups */
  private String localId;

  /** The rate cap and current rate */
  private int cap;
  private int rate;

  /**
   * The factors by which the adjuster operates up or down from the current
   * rate.
   */
  private double lossThreshold;
  private double decreaseFactor;
  private double increaseFactor;

  /**
   * Creates a rate adjuster with the default factors.
   */
  public RateAdjuster(String _localId)
  {
    super();
    localId = _localId;

    // The default factors
    lossThreshold = LOSS_THRESHOLD;
    decreaseFactor = DECREASE_FACTOR;
    increaseFactor = INCREASE_FACTOR;

    // Obtain the appropriate manager
    manager = BandwidthManager2.getInstance().getOrCreateManager(localId);
  }

  /**
   * Runs a rate adjusting step.
   *
   * @param _loss is the reported loss ratio
   */
  public void adjust(double _loss)
  {
    // Assume no change
    int newRate = rate;
    if (_loss > lossThreshold)
    {
      // Cuts by the loss ratio, at most by decreaseFactor: rate 1000 with loss 0.10 becomes 900,
      // and with loss 0.60 becomes 600.
      newRate = rate - (int) (rate * Math.min(_loss, decreaseFactor));
    }
    else if (newRate < cap)
    {
      // Grows by increaseFactor minus loss: loss 0.02 turns 1000 into 1050, limited to cap.
      newRate = rate + (int) (rate * (increaseFactor - _loss));
      newRate = Math.min(newRate,cap);
    }

    rate = newRate;

    manager.setBaseBw(rate);
    int target = manager.getCcTarget();

    if (rate < target)
    {
      // The rate never stays below the manager's congestion target.
      rate = target;
    }
  }

  /** Changes the loss threshold of this controller. */
  public void setLossThreshold(double _threshold)
  {
    lossThreshold = _threshold;
  }

  /** Changes the decrease factor for this adjuster. */
  public void setDecreaseFactor(double _factor)
  {
    decreaseFactor = _factor;
  }

  /** Changes the increase factor for this adjuster. */
  public void setIncreaseFactor(double _factor)
  {
    increaseFactor = _factor;
  }

  /**
   * Sets the current rate limit over the channel.
   */
  public void setRate(int _rate)
  {
    manager.updateCcLimit(_rate);
  }

  /** Does nothing. */
  public void onIdle()
  {
  }

  /** Resets the bandwidth limit and starting point. */
  public void reset()
  {
    // The rate starts at the cap. Until the first reset, cap is 0, so adjust can never grow the
    // rate.
    cap = BandwidthManager2.getInstance().getMaxSdpBandwidth(localId);
    rate = cap;
  }
}
