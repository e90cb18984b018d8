/*
 * Holds the process-wide uplink bandwidth state: the current session description, a one-byte base
 * value, the usable bandwidth and one MediaBandwidthManager per known media type.
 * getMaxSdpBandwidth derives each media's ceiling from the session's bandwidth or connection
 * lines, or else from a fixed table. recalculateAllocations splits the usable bandwidth among
 * active managers by configurable weights, limited by each manager's priority cap.
 * getAllocatedBandwidth serves those shares and recomputes them at most every ten seconds. When
 * the state is disabled or no usable bandwidth is set, allocations are unlimited.
 */
package unnamed;

import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BandwidthManager2 {

  public static final int ZERO_INDEX = 0;
  public static final int ZERO_DEFAULT = 0;

  /**
   * Default base value restored by reset; through defaultBandwidthForBps it maps to 128000 bps.
   */
  private static final int DEFAULT_MAX_BPS = 127;
  public static final double CC_FLOOR_DEFAULT = 0.3;
  public static final int MINIMUM_BW_DEFAULT = 1000;
  private static final int REFRESH_INTERVAL_MS = 10 * 1000;
  /**
   * Guards the lazy creation of INSTANCE in getInstance.
   */
  private static final Object LOCK = new Object();
  private static final int AUDIO_INDEX = 0;
  private static final int VIDEO_INDEX = 1;
  private static final int CONTROL_INDEX = 2;
  private static final int WEB_INDEX = 3;
  private static final int RELIABLE_INDEX = 4;
  private static final int BESTEFFORT_INDEX = 5;
  /**
   * Highest media index, not a count: loops run from 0 to MEDIA_COUNT inclusive over the six slots
   * of MEDIA_TYPES, MEDIA_WEIGHTS, allocated and weights.
   */
  private static final int MEDIA_COUNT = 5;

  /**
   * Ordered to match the *_INDEX constants; each entry also names the system property suffix that
   * can override its weight in reset.
   */
  private static final String[] MEDIA_TYPES = new String[] {
      RtpConstants.MEDIA_AUDIO,
      RtpConstants.MEDIA_VIDEO,
      RtpConstants.MEDIA_MSTAR_CONTROL,
      RtpConstants.MEDIA_WEB,
      RtpConstants.MEDIA_WB_RELIABLE,
      RtpConstants.MEDIA_WB_BEST_EFFORT};
  /**
   * Default relative weights in the same order; only their ratios among active media matter, since
   * recalculateAllocations divides by the sum of the active ones.
   */
  private static final double[] MEDIA_WEIGHTS = new double[] {
      0.1,
      0.05,
      0.5,
      0.1,
      0.125,
      0.125
  };
  /**
   * SDP data for current session.
   **/
  private SessionDescription session;

  private int currentMaxBps;
  /**
   * True when allocations are switched off; recomputed through computeDisabled whenever the
   * session or the base value changes.
   */
  private boolean disabled;

  private static BandwidthManager2 INSTANCE;


  /**
   * Maps a media name to its MediaBandwidthManager; entries are added only by getOrCreateManager
   * and only for known media.
   */
  private Hashtable managers;



  /**
   * Last computed share in bps per media index; zero for media that were inactive at the last
   * recalculation.
   */
  private final int[] allocated = new int[6];
  private final double[] weights = new double[6];
  /**
   * Set by setUsableBandwidth; zero means nothing has been configured, and every allocation query
   * then answers Integer.MAX_VALUE.
   */
  private int usableBandwidth = ZERO_INDEX;
  private int recalcIntervalMs;
  /**
   * Time of the last completed recalculation from SloppyClock.now(); zero makes the next
   * getAllocatedBandwidth recalculate.
   */
  private long lastRecalcTime;

  /**
   * managers must exist before reset runs, because reset enumerates it first; without it the
   * exception would skip loading the weights, leaving them all zero.
   */
  private BandwidthManager2() {
    managers = new Hashtable();
    reset();
  }

  public static BandwidthManager2 getInstance() {
    synchronized (LOCK) {
      if (INSTANCE == null) {
        INSTANCE = new BandwidthManager2();
      }
      return INSTANCE;
    }
  }



  public void setSession(SessionDescription session) {
    this.session = session;
    // Disabled state depends on both session and base value, so it is recomputed on each change.
    disabled = computeDisabled();
  }

  public SessionDescription getSession() {
    return session;
  }

  public void setMaxBps(int bps) {
    // Only the low eight bits are kept, so the value lies in 0..255; for example 300 becomes 44.
    currentMaxBps = bps & 0xFF;
    disabled = computeDisabled();
  }

  public int getMaxBps() {
    return currentMaxBps;
  }

  public boolean hasNoSession() {
    return session == null;
  }

  private boolean computeDisabled() {
    // Disabled when there is no session and the base value is 0, or when a session is present and
    // reports valid media; with no session and a nonzero base value, allocation is enabled.
    return (session == null && currentMaxBps == 0 ||
            (session != null && session.isMediaValid()));
  }

  public void setUsableBandwidth(int bandwidth) {
    // Keeps 85% of the given figure, rounded: 1000000 becomes 850000.
    this.usableBandwidth = (int) Math.round(bandwidth * 0.85d);
  }

  public void reset() {
    try {
      this.session = null;
      this.currentMaxBps = DEFAULT_MAX_BPS;
      this.lastRecalcTime = 0;
      this.recalcIntervalMs = BandwidthManager2.REFRESH_INTERVAL_MS;
      // Each child manager is marked uninitialised, so getOrCreateManager reloads its
      // configuration on the next request.
      Enumeration enu = managers.elements();
      while (enu.hasMoreElements()) {
        ( (MediaBandwidthManager) enu.nextElement()).reset();
      }
      for (int i = ZERO_INDEX; i <= MEDIA_COUNT; i++) {
        allocated[i] = 0;
        double weight = MEDIA_WEIGHTS[i];
        try {
          // A property named mstar.uplink.weight. followed by the media type overrides the default
          // weight; if it is absent or not a number, the MEDIA_WEIGHTS value stays.
          weight = Double.parseDouble(System.getProperty("mstar.uplink.weight." +
              MEDIA_TYPES[i]));
        }
        catch (Exception e) {}
        weights[i] = weight;
      }
    }
    catch (Exception ex) {
      // Failures are printed only when TimeBomb.checkEnabled is set; otherwise the reset simply
      // stops at the failing step.
      if (TimeBomb.checkEnabled) {
        System.err.println("Error when resetting BWManager system. <" + ex +
                           ">");
        ex.printStackTrace();
      }
    }
  }

  public void refreshAll() {
    // Each existing manager re-reads its properties and its SDP ceiling from the current session.
    Enumeration enu = (managers.elements());
    while (enu.hasMoreElements()) {
      ( (MediaBandwidthManager) enu.nextElement()).loadConfig();
    }
  }

  /**
   * @param mediaType media type as declared in RtpConstants
   * @return maximum allowed bandwidth for this media in bps
   * @see RtpConstants
   **/
  public int getMaxSdpBandwidth(String mediaType) {
    // -1 marks no result yet; any path that leaves it at -1 falls back to the table in
    // defaultBandwidthForBps.
    int returnBps = -1;
    int baseBps = this.currentMaxBps;
    MediaDescription chosen = null;
    // Interned so the branches below can compare with the RtpConstants values by reference.
    String mediaName = mediaType.intern();

    Bandwidth bw = null;
    String cdata = null;

    try {
      if (this.session != null) {
        MediaDescription[] allMDs = this.session.mediaDescriptions;

        if (mediaName == RtpConstants.MEDIA_AUDIO) {
          // Descriptions are scanned from last to first, so when several match, the last one wins;
          // audio and video match on the start of the media line, the other types on its end.
          for (int i = allMDs.length - 1; i >= 0; i--) {
            if (allMDs[i].mediaLine.toLowerCase().startsWith("audio")) {
              chosen = allMDs[i];
              break;
            }

          }
        }
        else if (mediaName == RtpConstants.MEDIA_VIDEO ||
                 mediaName == RtpConstants.MEDIA_MULTISENDER_VIDEO) {
          for (int i = allMDs.length - 1; i >= 0; i--) {
            if (allMDs[i].mediaLine.toLowerCase().startsWith("video")) {
              chosen = allMDs[i];
              break;
            }
          }
        }
        else if (mediaName == RtpConstants.MEDIA_MSTAR_CONTROL) {
          for (int i = allMDs.length - 1; i >= 0; i--) {
            if (allMDs[i].mediaLine.toLowerCase().endsWith(
                "mstarcontrol")) {
              chosen = allMDs[i];
              break;
            }
          }
        }
        else if (mediaName == RtpConstants.MEDIA_WEB) {
          for (int i = allMDs.length - 1; i >= 0; i--) {
            if (allMDs[i].mediaLine.toLowerCase().endsWith("web")) {
              chosen = allMDs[i];
              break;
            }
          }
        }
        else if (mediaName == RtpConstants.MEDIA_WB_BEST_EFFORT) {
          for (int i = allMDs.length - 1; i >= 0; i--) {
            if (allMDs[i].mediaLine.toLowerCase().endsWith(
                "wbbesteffort")) {
              chosen = allMDs[i];
              break;
            }
          }
        }
        else if (mediaName == RtpConstants.MEDIA_WB_RELIABLE) {
          for (int i = allMDs.length - 1; i >= 0; i--) {
            if (allMDs[i].mediaLine.toLowerCase().endsWith("wbreliable")) {
              chosen = allMDs[i];
              break;
            }
          }
        }
        else if (mediaName == RtpConstants.MEDIA_CHAT) {
          // Chat and unknown names throw a ProtocolException that the outer catch turns into the
          // default for the current base value.
          System.err.println(
              "BWManager.getMaxSDPBandwidth got a request for chat media but chat doesn't have its own channel!!");
          ProtocolException cause = new ProtocolException(
              "Chat request not allowed");
          cause.printStackTrace();
          throw (cause);
        }
        else {
          System.err.println(
              "BWManager.getMaxSDPBandwidth got request for unknown media: " +
              mediaName);
          ProtocolException cause = new ProtocolException(
              "Request for unknown media");
          cause.printStackTrace();
          throw (cause);
        }

        if (chosen != null) {
          // The media's own bandwidth line takes precedence over the session-level one.
          bw = chosen.mediaSource;
          if (bw == null) {
            bw = this.session.bandwidthInfo;
          }
          if (bw != null && (bw.type.intern() == "AS" ||
                             bw.type.intern() == "CT")) {
            // Only AS and CT types count; their value is in kbps, so 64 gives 64000.
            returnBps = bw.bandwidth * 1000; // convert from kbps to bps
          }
          else {

            // Without a usable bandwidth line, the number after the last '/' in the media's
            // connection data, or else the session's, replaces the base value; a trailing /127
            // maps through defaultBandwidthForBps to 128000.
            cdata = chosen.connection;

            if (cdata == null) {
              cdata = this.session.connectionData;
            }
            if (cdata != null) {
              try {
                int loc = cdata.lastIndexOf('/');
                // Requires at least one character after the slash; a non-numeric tail is rethrown
                // as a ProtocolException, and the default for the unchanged base value is used.
                if (loc > -1 && loc <= cdata.length() - 2) {
                  baseBps = (new Integer(cdata.substring(loc + 1))).
                      intValue();
                }
              }
              catch (Exception ex) {
                ProtocolException illegal = new ProtocolException(
                    "illegal connection string: " + cdata);
                illegal.printStackTrace();
                throw (illegal);
              }
            }
          }
        }
      }
    }
    catch (ProtocolException ex) {
      returnBps = -1;
    }

    // Also reached with no session or no matching description, in which case the current base
    // value decides the result.
    if (returnBps == -1) {
      returnBps = defaultBandwidthForBps(baseBps);
    }
    return returnBps;
  }

  public int getAllocatedBandwidth(String mediaName) {
    // Integer.MAX_VALUE means no cap, so MediaBandwidthManager.recalculate keeps its own figure.
    if (disabled || usableBandwidth == ZERO_INDEX) {
      return Integer.MAX_VALUE;
    }
    else {
      int idx = mediaIndex(mediaName);
      if (idx >= ZERO_INDEX && idx <= MEDIA_COUNT) {
        // Shares are recomputed lazily once they are older than recalcIntervalMs, which is ten
        // seconds after reset.
        if (SloppyClock.now() - lastRecalcTime > recalcIntervalMs) {
          recalculateAllocations();
        }
        return allocated[idx];
      }
      else {
        // An unknown name gets 0 rather than an error.
        System.err.println("BWManager: Unknown media '" + mediaName + "'");
        return ZERO_INDEX;
      }
    }
  }

  /**
   * Water-filling split of usableBandwidth: each active manager gets a share proportional to its
   * weight, and any manager whose running total would pass its getMinPriority limit is clamped and
   * dropped, with its excess divided among the rest in the next round. With 1000 usable, audio 0.1
   * and control 0.5 active and audio limited to 100, round one gives audio
   * round(0.1/0.6*1000)=167, clamped to 100, and control 833; the 67 reclaimed go wholly to
   * control, which ends at 900.
   */
  public void recalculateAllocations() {
    if (disabled || usableBandwidth == ZERO_INDEX) {
      return;
    }
    else {
      int adj[] = new int[allocated.length];
      double weightTotal = 0;
      int remaining = usableBandwidth;
      Vector activeManagers = new Vector();
      Enumeration enu = (managers.elements());
      while (enu.hasMoreElements()) {
        MediaBandwidthManager manager = (MediaBandwidthManager) enu.
            nextElement();
        // isActive may itself deactivate a starved manager, which calls back into
        // recalculateAllocations before this pass continues.
        if (manager.isActive()) {
          activeManagers.addElement(manager);
          // Managers are created only for the six names isKnownMedia accepts, which are the names
          // mediaIndex maps to 0..5.
          weightTotal += weights[mediaIndex(manager.getMediaName())];
        }
      }

      // Terminates because a round either clamps nothing, so nothing is reclaimed and remaining
      // becomes 0, or removes at least one manager.
      while (remaining > 0 && !activeManagers.isEmpty()) {
        double nextWeightTotal = 0;
        int totalToReclaim = 0;
        // Iterates backwards so removeElementAt does not skip the following element.
        for (int i = activeManagers.size() - 1; i >= 0; i--) {
          MediaBandwidthManager manager = (MediaBandwidthManager) activeManagers.
              elementAt(i);
          String mediaName = manager.getMediaName();
          int index = mediaIndex(mediaName);
          int thisAdj = (int) Math.round(weights[index] / weightTotal *
                                         remaining);
          int newAdj = adj[index] + thisAdj;
          int maxAllowed = manager.getMinPriority();
          if (newAdj > maxAllowed) {
            adj[index] = maxAllowed;
            totalToReclaim += (newAdj - maxAllowed);
            activeManagers.removeElementAt(i);
          }
          else {
            adj[index] += thisAdj;
            nextWeightTotal += (weights[index]);
          }
        }
        // The next round divides only among managers still below their limits, by their combined
        // weight.
        weightTotal = nextWeightTotal;
        remaining = totalToReclaim;
      }
      // Media with no active manager end at 0.
      for (int i = 0; i < allocated.length; i++) {
        allocated[i] = adj[i];
      }

      lastRecalcTime = SloppyClock.now();
    } //!disabled

  } //recalc allocations

  /**
   * Maps a base value to a send ceiling: 0 means unlimited, up to 64 gives 1000000, up to 128
   * gives 128000, up to 192 gives 53000 and anything higher gives 32000; the default base of 127
   * thus yields 128000.
   */
  public static int defaultBandwidthForBps(int baseBps) {
    int returnBps;
    if (baseBps == 0) {
      returnBps = Integer.MAX_VALUE;
    }
    else if (baseBps <= 16) {
      returnBps = 1000000; //1 Mbps
    }
    else if (baseBps <= 64) {
      returnBps = 1000000; //1 Mbps
    }
    else if (baseBps <= 128) {
      returnBps = 128000; //128 kbps
    }
    else if (baseBps <= 192) {
      returnBps = 53000; // 53 kbps
    }
    else {
      returnBps = 32000; // 32 kbps
    }
    return returnBps;
  }

  /**
   * Returns the MTU (in bytes) to be used for a particular media type, by checking
   * a Java system property. If the specific property isn't found, checks for a
   * generic mstar.mtu property, if not found, defaults to 1200.
   * @param mediaType RtpConstants.MEDIA_*
   * @return the MTU as an integer
   */
  public static int getMtu(String mediaType) {
    // A property that is set but is not a valid integer is handled like a missing one.
    try {
      return Integer.parseInt(System.getProperty("mstar.mtu." + mediaType));
    }
    catch (Exception ex2) {
      try {
        return Integer.parseInt(System.getProperty("mstar.mtu"));
      }
      catch (Exception ex1) {
        return 1200;
      }
    }
  }

  /**
   * Finds the last session description whose address and port string equal ip and port, ignoring
   * case, and maps its media line to an RtpConstants type, checking the audio and video prefixes
   * before the suffixes. Returns null without a session, without a match, for an unrecognised line
   * or when any step throws.
   */
  public String getMediaTypeFor(String ip, int port) {
    try {
      if (session == null) { //don't know
        return null;
      }

      String portString = port + "";
      MediaDescription[] descs = session.mediaDescriptions;
      MediaDescription match = null;

      for (int i = descs.length - 1; i >= 0; i--) {
        MediaDescription desc = descs[i];
        if (desc.getAddress().compareToIgnoreCase(ip) == 0 &&
            desc.getPortString().compareToIgnoreCase(portString) == 0) {
          match = desc;
          break;
        }
      }

      String type = null;
      if (match != null) {
        String mediaLine = match.mediaLine.toLowerCase();
        if (mediaLine.startsWith("audio")) {
          type = RtpConstants.MEDIA_AUDIO;
        }
        else if (mediaLine.startsWith("video")) {
          type = RtpConstants.MEDIA_VIDEO;
        }
        else if (mediaLine.endsWith("web")) {
          type = RtpConstants.MEDIA_WEB;
        }
        else if (mediaLine.endsWith("mstarcontrol")) {
          type = RtpConstants.MEDIA_MSTAR_CONTROL;
        }
        else if (mediaLine.endsWith("wbreliable")) {
          type = RtpConstants.MEDIA_WB_RELIABLE;
        }
        else if (mediaLine.endsWith("wbbesteffort")) {
          type = RtpConstants.MEDIA_WB_BEST_EFFORT;
        }
      }
      return type;
    }
    catch (Exception ex) {
      if (TimeBomb.checkEnabled) {
        ex.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Compares by reference without interning, so the caller must pass the RtpConstants value
   * itself; an equal but not identical string is rejected.
   */
  private boolean isKnownMedia(String mediaName) {
    // Avoid using equals
    return (mediaName == RtpConstants.MEDIA_AUDIO ||
            mediaName == RtpConstants.MEDIA_MSTAR_CONTROL ||
            mediaName == RtpConstants.MEDIA_VIDEO ||
            mediaName == RtpConstants.MEDIA_WB_RELIABLE ||
            mediaName == RtpConstants.MEDIA_WB_BEST_EFFORT ||
            mediaName == RtpConstants.MEDIA_WEB);
  }

  /**
   * Returns the slot in allocated and weights, or -1 for any other name; the name is interned
   * first so it can be compared by reference.
   */
  private int mediaIndex(String mediaName) {
    // Avoid using equals
    String inMedia = mediaName.intern();
    if (inMedia == RtpConstants.MEDIA_AUDIO) {
      return AUDIO_INDEX;
    }
    else if (inMedia == RtpConstants.MEDIA_VIDEO) {
      return VIDEO_INDEX;
    }
    else if (inMedia == RtpConstants.MEDIA_MSTAR_CONTROL) {
      return CONTROL_INDEX;
    }
    else if (inMedia == RtpConstants.MEDIA_WEB) {
      return WEB_INDEX;
    }
    else if (inMedia == RtpConstants.MEDIA_WB_RELIABLE) {
      return RELIABLE_INDEX;
    }
    else if (inMedia == RtpConstants.MEDIA_WB_BEST_EFFORT) {
      return BESTEFFORT_INDEX;
    }
    return -1;
  }

  /**
   * Returns the cached manager for a name, creating and storing one only for known media, and
   * loads its configuration when it is new or was reset; unknown names give null and nothing is
   * stored.
   */
  public MediaBandwidthManager getOrCreateManager(String mediaName) {
    MediaBandwidthManager manager = (MediaBandwidthManager) managers.get(
        mediaName);
    if (manager == null) {
      if (isKnownMedia(mediaName)) {
        manager = new MediaBandwidthManager(mediaName);
        managers.put(mediaName, manager);
      }
      else {
        return null;
      }
    }
    if (!manager.isInitialized()) {
      manager.loadConfig();
    }
    return manager;
  }
}
