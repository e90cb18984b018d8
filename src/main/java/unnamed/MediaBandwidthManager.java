/*
 * Computes the send rate for one media type by combining the SDP ceiling from the shared
 * BandwidthManager2, the load that other sources on the same datagram session produce, the global
 * weighted cap, per-sender priority limits, optional congestion-control scaling and this source's
 * own overhead, without going below a configured minimum. Results are cached for cacheMs and can
 * be turned into send times for a byte count. loadConfig must run before the results mean
 * anything; reset marks the manager uninitialised so BandwidthManager2.getOrCreateManager reloads
 * it. Listeners receive each intermediate value during recalculate, and priorities set through a
 * ControlBus property feed the global allocation.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MediaBandwidthManager {
  private static final boolean VERBOSE = false;

  /**
   * Default reuse time in ms for the cached result of getBandwidth, restored by loadConfig.
   */
  private static final int DEFAULT_CACHE_MS = 10 * 1000;
  /**
   * Shared singleton, fetched once when this class is first loaded.
   */
  private static BandwidthManager2 manager = BandwidthManager2.getInstance();
  private ControlBus info;
  /**
   * Datagram session for this media; found lazily by lookupConnection and cleared by reset.
   */
  private DatagramSession connection;
  private boolean initialized;
  private boolean active;
  /**
   * Send time recorded at activation; isActive compares later sends against it.
   */
  private long activatedAt;
  private String mediaName;
  private long lastCalcTime;
  private int cacheMs;
  private int defaultBps;
  private int lastAllocation;
  private int minBps;
  private Hashtable priorities;
  /**
   * Smallest limit among priorities, with Integer.MAX_VALUE meaning none; BandwidthManager2 also
   * reads it as this media's cap.
   */
  private int minPriority = Integer.MAX_VALUE;
  private boolean ccEnabled;
  private double ccFloor;
  /**
   * Base rate for congestion control; starts at the SDP ceiling and is replaced by setBaseBw.
   */
  private int ccBase;
  /**
   * Last limit chosen when congestion control lowered the rate; left unchanged when it did not.
   */
  private int ccTarget;
  private boolean hasListeners;
  private Vector listeners;

  public MediaBandwidthManager(String mediaName) {
    this.mediaName = mediaName;
    registerControls();
  }

  /**
   * Reads this media's settings from system properties formed from mstar., the media name and
   * cc_enable, cc_floor or minimum_bw. Congestion control is on only for the text true in any
   * case, an absent or invalid floor gives 0.3, and the minimum falls back to mstar.minimum_bw and
   * then to 1000. It then takes the SDP ceiling from BandwidthManager2, resets ccBase to it and
   * sends listeners the new target.
   */
  public void loadConfig() {
    String ccenablep = "mstar." + mediaName + ".cc_enable";

    if ("true".equalsIgnoreCase(System.getProperty(ccenablep))) {
      ccEnabled = true;

    }
    else {
      ccEnabled = false;

    }
    // load the floor
    String floorp = "mstar." + mediaName + ".cc_floor";
    String floorv = System.getProperty(floorp);
    try {
      ccFloor = Double.parseDouble(floorv);
    }
    catch (Exception ex2) {
      ccFloor = BandwidthManager2.CC_FLOOR_DEFAULT;
    }

    //load the minimum BW
    String minp = "mstar." + mediaName + ".minimum_bw";
    String minv = System.getProperty(minp);
    if (minv == null) {
      minp = "mstar.minimum_bw";
      minv = System.getProperty(minp);
    }
    try {
      minBps = Integer.parseInt(minv);
    }
    catch (Exception ex1) {
      minBps = BandwidthManager2.MINIMUM_BW_DEFAULT;
    }

    // load the last known max send parameter
    defaultBps = manager.getMaxSdpBandwidth(mediaName);
    ccBase = defaultBps;

    // reset all current listeners
    if (hasListeners) {
      for (int i = 0; i < listeners.size(); i++) {
        ((BandwidthListener) listeners.elementAt(i)).setTarget(defaultBps);
      }
    }

    // reset calculation factors
    lastCalcTime = 0;
    cacheMs = DEFAULT_CACHE_MS;
    initialized = true;

  }

  public String getMediaName() {
    // Interned so BandwidthManager2 can compare it with the RtpConstants values by reference.
    return mediaName.intern();
  }

  public synchronized void addListener(BandwidthListener listener) {
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(listener);
    // A new listener gets the current target at once, without waiting for loadConfig.
    listener.setTarget(defaultBps);
    hasListeners = true;

  }

  public synchronized void removeListener(BandwidthListener listener) {
    if (listeners != null) {
      listeners.remove(listener);
      if (listeners.isEmpty()) {
        hasListeners = false;
      }
    }
  }

  /**
   * Clears the connection and the priorities, sets ccBase back to the last SDP ceiling and marks
   * the manager uninitialised; listeners stay registered, and errors are printed only when
   * TimeBomb.checkEnabled is set.
   */
  public void reset() {
    try {

      initialized = false;
      connection = null;
      ccBase = defaultBps;
      if (priorities != null) {
        priorities.clear();
      }
      minPriority = Integer.MAX_VALUE;

      if (hasListeners) {
        for (int i = 0; i < listeners.size(); i++) {
          ((BandwidthListener) listeners.elementAt(i)).reset();
        }
      }
    }
    catch (Exception ex) {
      if (TimeBomb.checkEnabled) {
        System.err.println("BWManager-" + mediaName + ".reset() - error <" +
                           ex + ">");
        ex.printStackTrace();
      }
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  public void setCacheMs(int cacheMs) {
    this.cacheMs = cacheMs;
  }

  public void setActive(boolean active) {
    // Holds the previous flag so that a real change can be detected.
    boolean changed = this.active;
    if (active) {
      lookupConnection();
      if (connection != null) {
        // Activation time is the session's last send time, so only sends after this point can
        // trigger the starvation check in isActive.
        activatedAt = connection.config.lastDataSent;
      }
      else {
        activatedAt = SloppyClock.now();
      }
    }
    this.active = active;
    // Global shares are recomputed only when the flag actually flips.
    if (changed != this.active) {
      manager.recalculateAllocations();
    }
  }

  public boolean isActive() {
    if (!active) {
      return false;
    }

    // deactivate when the connection starved after data was sent since activation
    if (connection != null) {
      // A starved session that has sent since activation turns the manager off, which also
      // triggers BandwidthManager2.recalculateAllocations.
      if (connection.config.starved &&
          connection.config.lastDataSent > activatedAt) {
        setActive(false);
      }
    }
    return active;
  }

  public int getBandwidth() {
    long expiry = SloppyClock.now() - lastCalcTime;
    // With the default 10000 ms, a result computed at time 0 is reused until 10000 ms have passed
    // and recalculated after that.
    if (expiry > cacheMs) {
      return recalculate();
    }
    else {
      return lastAllocation;
    }
  }

  /**
   * Builds the allocation in stages and reports each stage to listeners. It starts from the SDP
   * ceiling minus the load of other sources and raises that to a floor. It then lowers it to the
   * global cap and the priority limit, applies congestion control, subtracts this source's
   * overhead and finally raises it to minBps. The result is cached together with its time.
   */
  public int recalculate() {
    lookupConnection();
    // Without a connection, minBps is returned and the cache time is not updated, so each later
    // getBandwidth recalculates.
    if (connection == null) {
      if (manager.getSession() != null) {
        System.err.println("MediaBWManager: No connection found for " +
                           mediaName);
      }
      return minBps;
    }
    int otherLoad = 0;
    int streams = 0;
    boolean active = false;
    for (Enumeration enu = connection.getEntryEnumeration(); enu.
         hasMoreElements(); ) {
      RtpSource source = (RtpSource) enu.nextElement();
      source.updateRates();
      // The data and overhead rates of other sources count as load; this media's own source is
      // handled separately.
      if (source != connection.config) {
        otherLoad += (int) source.bpsRate.getValue() +
            (int) source.srmRate.getValue();
      }
      else {
        // An own rate of zero marks a connection that has not started sending; it then counts as
        // one stream itself.
        active = (source.bpsRate.getValue() == 0);
        if (active) {
          streams++;
        }

        if (hasListeners) {
          for (int i = 0; i < listeners.size(); i++) {
            ((BandwidthListener) listeners.elementAt(i)).setCurrentUse(
                (int) source.bpsRate.getValue());
          }
        }
      }
      // Every sending source, its own included, adds one stream for the fair-share split.
      if ( (int) source.bpsRate.getValue() > 0) {
        streams++;
      }

    }

    // Everyone else is taking up X total what can we grab..

    int availBW = defaultBps - otherLoad;
    if (hasListeners) {
      for (int i = 0; i < listeners.size(); i++) {
        ((BandwidthListener) listeners.elementAt(i)).setRemaining(defaultBps -
            otherLoad);
      }
    }

    if (active) { // this is a new connection, don't restrict by existing traffic
      // A new sender may use at least a tenth of the ceiling: with 128000 and others at 120000,
      // 8000 is raised to 12800.
      int floor = defaultBps / 10;
      if (availBW < floor) {
        availBW = floor;
      }
    }
    else {
      //Make sure you get a min fraction of what everyone else is getting
      int share;

      if (streams > 0) {
        // Fair share of the ceiling: 128000 over 3 streams gives 42666.
        share = (defaultBps / streams);
      }
      else {
        share = 0;
      }
      if (hasListeners) {
        for (int i = 0; i < listeners.size(); i++) {
          ((BandwidthListener) listeners.elementAt(i)).setPerUserShare(share);
        }
      }

      if (availBW < share) {
        availBW = share;
      }
    }
    // ok what is the bandwidth cap from the bwmanager
    int cap = manager.getAllocatedBandwidth(mediaName);
    if (cap < availBW) {
      availBW = cap;
    }
    if (hasListeners) {
      for (int i = 0; i < listeners.size(); i++) {
        ((BandwidthListener) listeners.elementAt(i)).setCap(cap);
      }
    }
    //check the priority based limit
    if (minPriority < availBW) {
      // Lowered to the smallest limit set through setPriority; Integer.MAX_VALUE when none is set.
      availBW = minPriority;
    }
    if (hasListeners) {
      for (int i = 0; i < listeners.size(); i++) {
        ((BandwidthListener) listeners.elementAt(i)).setPriorityLimit(
            minPriority);
      }
    }

    if (ccEnabled) {

      // Ratio of the base to the available rate; the divisor is held at 1 or more, so a zero or
      // negative availBW cannot divide by zero.
      double ccRatio = (double) ccBase / Math.max(availBW, 1);
      if (hasListeners) {
        // Listeners see the ratio clamped to the range from ccFloor to 1.
        double useRatio = 1;
        if (ccRatio < 1) {
          if (ccRatio > ccFloor) {
            useRatio = ccRatio;
          }
          else {
            useRatio = ccFloor;
          }
        }
        for (int i = 0; i < listeners.size(); i++) {
          ((BandwidthListener) listeners.elementAt(i)).setCcRatio(useRatio);
        }
      }
      // this is for listeners
      if (hasListeners) {
        int useLimit;
        if (ccRatio < ccFloor) {
          useLimit = (int) (availBW * ccFloor);
        }
        else {
          useLimit = ccBase;
        }
        for (int i = 0; i < listeners.size(); i++) {
          ((BandwidthListener) listeners.elementAt(i)).setCcLimit(useLimit);
        }
      }
      // Congestion control only lowers the rate: when ccBase is below availBW it caps at ccBase,
      // but not below availBW times ccFloor. With availBW 100000 and a floor of 0.3, a base of
      // 20000 gives 30000 and a base of 50000 gives 50000.
      if (ccBase < availBW) {
        if (ccRatio < ccFloor) {
          ccTarget = (int) (availBW * ccFloor);
          availBW = ccTarget;
        }
        else {
          ccTarget = ccBase;
          availBW = ccBase;
        }
      }
    }
    // This source's own overhead rate is subtracted before the minimum check.
    int overHead = (int) connection.config.srmRate.getValue();
    availBW = availBW - overHead;
    if (hasListeners) {
      for (int i = 0; i < listeners.size(); i++) {
        ((BandwidthListener) listeners.elementAt(i)).setOverhead(overHead);
      }
    }

    // the final check, is there enough for a stream?
    if (availBW < minBps) {
      // minBps is applied last, so it can exceed every earlier cap.
      availBW = minBps;
    }
    lastAllocation = availBW;
    lastCalcTime = SloppyClock.now();
    if (hasListeners) {
      for (int i = 0; i < listeners.size(); i++) {
        ((BandwidthListener) listeners.elementAt(i)).setAllocation(
            lastAllocation);
      }
    }

    return lastAllocation;
  }

  // 8000 * Y / bps: milliseconds to send Y bytes at the cached allocation
  public int toMillisAllocated(int Y) {
    // For 1200 bytes at 96000 bps: 1000*9600/96000 = 100 ms; the int product 8000*Y stays exact
    // only for Y up to 268435.
    return 1000 * (8 * Y) / getBandwidth();
  }

  public int toMillisRecalculated(int Y) {
    // Same as toMillisAllocated, but a fresh recalculation is forced first.
    return 1000 * (8 * Y) / recalculate();
  }

  // 8000000000 * Y / bps: nanoseconds to send Y bytes at the cached allocation
  public long toNanosAllocated(int Y) {
    // Long arithmetic: 1200 bytes at 96000 bps gives 100000000 ns.
    return 8000000000L * Y / getBandwidth();
  }

  public long toNanosRecalculated(int Y) {
    return 8000000000L * Y / recalculate();
  }

  public void setBaseBw(int baseBw) {
    // Kept at 1 or more; the new base takes effect at once through recalculate.
    ccBase = Math.max(baseBw, 1);
    recalculate();
  }

  public int getCcTarget() {
    return ccTarget;
  }

  /**
   * Forwards a new limit to listeners as their max bps, only when congestion control is on and
   * listeners exist.
   */
  public void updateCcLimit(int newLimit) {
    if (hasListeners && ccEnabled) {
      for (int i = 0; i < listeners.size(); i++) {
        ( (BandwidthListener) listeners.elementAt(i)).setMaxBps(newLimit);
      }
    }
  }

  /**
   * Stores a bps limit per source, replacing any earlier one from the same source. It recomputes
   * the minimum before the global reallocation, which reads getMinPriority, and then recalculates
   * this media's own rate.
   */
  public void setPriority(Object source, int maxBps) {
    if (priorities == null) {
      priorities = new Hashtable();
    }
    priorities.put(source, new Integer(maxBps));
    recomputeMinPriority();
    manager.recalculateAllocations();

    recalculate(); //refresh the allocated values
  }

  public void removePriority(Object source) {
    if (this.priorities != null) {
      this.priorities.remove(source);
    }
    recomputeMinPriority(); //in case we just removed the lowest value
    manager.recalculateAllocations();
    recalculate(); //refresh the allocated values
  }

  public int getMinPriority() {
    return minPriority;
  }

  /**
   * Takes the lowest value in priorities; an empty table gives Integer.MAX_VALUE, and with no
   * table at all minPriority keeps its value.
   */
  private void recomputeMinPriority() {
    if (priorities == null) {
      return;
    }
    int newMin = Integer.MAX_VALUE;
    for (Enumeration enu = priorities.keys(); enu.hasMoreElements(); ) {
      Object source = enu.nextElement();
      Integer i = (Integer) priorities.get(source);
      if (i != null) {
        int priority = i.intValue();
        if (priority < newMin) {
          newMin = priority;
        }
      }
    }
    minPriority = newMin;
  }

  /**
   * Looks a session up only while none is held, taking the first one that NetControl.findSessions
   * returns for this media name.
   */
  private void lookupConnection() {
    if (connection == null) {
      Vector matches = NetControl.findSessions(mediaName);
      if (matches != null && !matches.isEmpty()) {
        connection = (DatagramSession) matches.firstElement();
      }
    }
  }

  /**
   * Publishes a writable MaxBPS property for this media. A value of -1 removes the sender's limit
   * and any other integer sets it, both keyed by the message's source address. Unparsable values
   * are logged and ignored, and the getter returns null.
   */
  private void registerControls() {
    info = new ControlBus(null, null, "BWManager - " + mediaName, hashCode(),
                          "Bandwidth manager for " + mediaName);
    PropertyBinding pb = new PropertyBinding();

    pb.configure("MaxBPS",
                 "The current max allowed BPS to send with in " +
                 mediaName + ". Set -1 to remove limit.",
                 new PropertyInvoker() {
      public String invokeGetter(Message message) {
        return null;
      }

      public void invokeSetter(Message message, String[] values) {
        try {
          int newMax = Integer.parseInt(values[0]);
          if (newMax == -1) {
            removePriority(message.sourceAddress);
          }
          else {
            setPriority(message.sourceAddress, newMax);
          }
        }
        catch (Exception ex) {
          System.err.println(
              "Invalid CBAccess call to setMaxBPS. <" + ex + ">");
        }
      }
    },
                 1,
                 "bps >= -1");

    new SnmpRequestTable().register(pb);
  }
}
