/*
 * Callback set through which a per-media bandwidth calculation reports its target, limits,
 * congestion-control ratio, overhead, current use and final allocation to observers.
 */
package unnamed;

public interface BandwidthListener {

  public void setMaxBps(int maxBps);

  public void setCcRatio(double ratio);

  public void reset();

  public void setTarget(int target);

  public void setRemaining(int remaining);

  public void setPerUserShare(int share);

  public void setCap(int cap);

  public void setPriorityLimit(int limit);

  public void setCcLimit(int limit);

  public void setOverhead(int overhead);

  public void setAllocation(int lastAllocation);

  public void setCurrentUse(int bpsRate);
}
