/*
 * Turns one host's per-media packet-loss figures into down and up levels for two level meters. It
 * also folds every meter's levels into one pair of peaks for the main frame. Each instance joins a
 * shared list when constructed and leaves it in dispose, and updateAll walks that list. Source
 * lookups are cached in static arrays shared by all meters, indexed like mediaTypes.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import prineto.gfx.PrinetoMainFrame;

/**
 * This class implements a network activity meter.
 *
 * @see LevelMeter2
 * @see RtpSource
 *
 */

public class NetMeter {

public static final String[] mediaTypes = {
  RtpConstants.MEDIA_VIDEO,
  RtpConstants.MEDIA_AUDIO,
  RtpConstants.MEDIA_MSTAR_CONTROL,
  RtpConstants.MEDIA_WEB,
  RtpConstants.MEDIA_WB_RELIABLE,
  RtpConstants.MEDIA_WB_BEST_EFFORT,
};

/**
 * Weights line up by index with mediaTypes, and a weight of 0 keeps that media's level at 0, so it
 * never raises the maximum.
 */
public static final double[] meterWeights = {
  0.5,
  1.0,
  0.75,
  0.75,
  0.75,
  0,
};

private static final RtpSource[] cachedDescriptors = new RtpSource[mediaTypes.length];
/**
 * cachedHosts records which host each shared slot was filled for, so a cached source is reused
 * only for the same host name.
 */
private static final String[] cachedHosts = new String[mediaTypes.length];

private static InfoHandler infoHandler = new InfoHandler();
private static ArrayList allMeters = new ArrayList();

private double sendLevel = 0.0;
private double receiveLevel = 0.0;
private static double peakSendLevel = 0.0;
private static double peakRecvLevel = 0.0;

private String hostName;
private LevelMeter2 downMeter;
private LevelMeter2 upMeter;
private RtpSource currentDescriptor;

private boolean enabled;

private int callCount;

public NetMeter(LevelMeter2 d, LevelMeter2 u, String name) {
  this.downMeter = d;
  this.upMeter = u;
  this.hostName = name;
  synchronized (allMeters) {
    allMeters.add(this);
  }
}

public void dispose() {
  currentDescriptor = null;
  upMeter = null;
  downMeter = null;
  for (int i = 0; i < cachedDescriptors.length; i++) {
    if (cachedDescriptors[i] != null) {
      cachedDescriptors[i] = null;
    }
  }
  synchronized (allMeters) {
    allMeters.remove(this);
  }
}

public void setEnabled(boolean b) {
  enabled = b;
}

private double computeLevel(int mediaIndex, boolean receive, double weight) {
  double level;
  // callCount is compared before it increments, so this meter empties the shared cache on every
  // 52nd call and then restarts its count at 0.
  if (callCount++ > 50) {
    // flush cache now and then
    for (int i = 0; i < cachedDescriptors.length; i++) {
      cachedDescriptors[i] = null;
    }
    callCount = 0;
  }
  // Negative results mark failures, and because updateMeter starts its maximum at 0 they never
  // count as a level.
  if (mediaIndex < 0 || mediaIndex >= cachedDescriptors.length) {
    return -1;
  }
  if (hostName == null || hostName.equals("")) {
    return -2;
  } else {
    currentDescriptor = hostName.equals(cachedHosts[mediaIndex]) ? cachedDescriptors[mediaIndex] : null;
  }
  if (currentDescriptor == null) {
    currentDescriptor = ChannelRegistry.getSource(hostName, mediaTypes[mediaIndex]);
    if (currentDescriptor == null) {
      return -3;
    } else {
      cachedDescriptors[mediaIndex] = currentDescriptor;
      cachedHosts[mediaIndex] = hostName;
    }
  }
  if (receive) {
    // The loss fraction, out of 256, becomes a percent kept to one decimal: 64 gives 64000/256 =
    // 250, so 25.0, and the video weight 0.5 turns that into 12.5.
    level = (int) (currentDescriptor.fractionLost * 1000 / 256d) / 10d;
  } else {
    level = (int) (currentDescriptor.calcFractionLost * 1000 / 256d) / 10d;
  }
  return level * weight;
}

private void updateMeter(boolean receive) {
  if (!enabled) {
    if (receive) {
      receiveLevel = 0.0;
    } else {
      sendLevel = 0.0;
    }
    return;
  }
  double max, level;
  max = 0;
  int numRtp = mediaTypes.length;

  for (int i = 0; i < numRtp; i++) {
    level = computeLevel(i, receive, meterWeights[i]);
    if (level > max) {
      max = level;
    }
  }
  if (receive) {
    if (SessionLauncher.isRecentNetworkEvent()) {
      // A recent network event forces the download reading to full scale, so 100 becomes 510
      // before the meter truncates it.
      max = 100;
    }
    // The weighted percent is doubled onto the meter scale: 12.5 * 2.55 * 2 = 63.75, which
    // setDownLevel truncates to 63.
    setDownLevel(max * 2.55 * 2.0);
    receiveLevel = max;
  } else {
    setUpLevel(max * 2.55 * 2.0);
    sendLevel = max;
  }
}

public static void updateAll() {
  if (allMeters == null || allMeters.size() < 1) {
    return;
  }
  synchronized (allMeters) {
    Iterator it = allMeters.iterator();
    while (it.hasNext()) {
      NetMeter am = (NetMeter) it.next();
      am.updateMeter(true);
      am.updateMeter(false);
      if (am.sendLevel > peakSendLevel) {
        peakSendLevel = am.sendLevel;
      }
      if (am.receiveLevel > peakRecvLevel) {
        peakRecvLevel = am.receiveLevel;
      }
    }
  }
  // Send aggregated values to the main frame
  PrinetoMainFrame.updateNetMeters(peakSendLevel * 2.0 * 2.55, peakRecvLevel * 2.0 * 2.55);

  // Peaks are static and cover just one pass, so they are reset once reported.
  peakRecvLevel = 0;
  peakSendLevel = 0;
}

public void setUpLevel(double level) {
  if (!enabled || upMeter == null) return;
  upMeter.setLevel((int) level);
}

public void setDownLevel(double level) {
  if (!enabled || downMeter == null) return;
  downMeter.setLevel((int) level);
}


} // NetMeter
