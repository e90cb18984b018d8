/*
 * Records start and end times of packet ranges for one channel and kind in parallel Vectors, and
 * tests times against the start and finish of a shared Transfer.
 */
package unnamed;

import java.util.Vector;

/** Track of the time ranges in which packets are present.
 **/


public class PacketTrack {


  public Vector starts, ends;
  public Transfer range;
  public int channel;
  public byte kind;
  private long lastEnd;


  public PacketTrack(Transfer range, int channel, byte kind) {
    lastEnd = -1;
    this.range = range;
    this.channel = channel;
    this.kind = kind;
    starts = new Vector();
    ends = new Vector();
  }

  public void addRange(long start, long end) {
    // lastEnd starts at -1, so the first range with a non-negative end is always kept; later
    // ranges ending before the last kept end are dropped.
    if (end >= lastEnd) {
      starts.addElement(new Long(start));
      if (ends.isEmpty()) {
        range.startTime = end;
      }
      ends.addElement(new Long(end));
      lastEnd = end;
    }
  }

  public boolean containsTime(long time) {
    // A finishTime of -1 leaves the track open-ended after its start.
    return (time >= range.startTime &&
            (range.finishTime == -1 || time < range.finishTime));
  }


}
