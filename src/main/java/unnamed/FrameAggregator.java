/*
 * Groups RTP packets that share a timestamp into one frame and hands each finished group to the
 * native decoder in a single decodeList call. addPacket decides, packet by packet, whether it
 * continues the open frame, starts a new one after decoding the old one, or closes the frame
 * through the marker bit. flush copies each pending packet's buffer, offset and length, with a
 * 4-byte block header skipped, into reusable parallel arrays, reads the frame size from the last
 * packet's header, and decodes. The calls share state through currentTimestamp, flushed and the
 * pending list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FrameAggregator
{
  public NativeVideoDecoder decoder;
  public List pending;
  public BlockHeader lastFrame;
  /**
   * After a marker-closed frame is decoded this is -1, meaning no frame is open; it starts at 0.
   */
  public int currentTimestamp;
  public short lastSequence;
  /**
   * True once the open frame has been decoded, so a later timestamp change does not decode it a
   * second time.
   */
  public boolean flushed;
  public boolean initialized = false;

  /**
   * Parallel arrays, one entry per pending packet, filled by flush. They are only ever replaced by
   * larger ones and may keep stale entries beyond the current count.
   */
  public byte[][] dataArrays;
  public int[] offsets;
  public int[] lengths;

  public FrameAggregator(NativeVideoDecoder decoder)
  {
    this.decoder = decoder;

    this.pending = new ArrayList(32);

    allocate(32);
  }

  public int addPacket(RtpPacket packet)
  {
    int resultingError = 0;

    PayloadStream stream = packet.payloadStream;
    byte[] data = stream.getBuffer();
    int offset = stream.getPosition();

    BlockHeader current = new BlockHeader();
    current.readFrom(data, offset);

    if (!initialized || !current.sameAs(lastFrame))
    {
      if (!initialized)
      {
        lastSequence = packet.sequenceNumber;
      }

      lastFrame = current;
    }

    initialized = true;

    if (packet.marker)
    {
      // A marker packet with a new timestamp decodes the old frame if needed, then starts a new
      // frame that stays open. For example, with pending at timestamp 100 and a marker packet at
      // 200, frame 100 is decoded and pending holds only the 200 packet.
      if (packet.timestamp != currentTimestamp && currentTimestamp != -1)
      {
        // Flush old data.
        if (!flushed)
        {
          resultingError = flush();
          pending.clear();
        }

        pending.add(packet);
        currentTimestamp = packet.timestamp;
        flushed = false;
      }
      else
      {
        // Copy into pending, then flush pending.
        pending.add(packet);
        // A marker packet at the current timestamp, or any marker packet after a flush left -1,
        // completes the frame: it is decoded with this packet and the state resets to no open
        // frame.
        resultingError = flush();
        pending.clear();
        flushed = true;
        currentTimestamp = -1;
      }
    }
    else
    {
      // A non-marker packet joins the frame if its timestamp matches; otherwise the open frame is
      // decoded first and a new one begins with this packet.
      if (packet.timestamp == currentTimestamp)
      {
        pending.add(packet);
      }
      else
      {
        if (!flushed)
        {
          resultingError = flush();
          pending.clear();
        }

        flushed = false;
        currentTimestamp = packet.timestamp;
        pending.add(packet);
      }
    }

    return resultingError;
  }

  public void allocate(int wantedSize)
  {
    // Replaces the arrays without copying, so it may only be called before they are filled, as
    // flush does.
    dataArrays = new byte[wantedSize][];
    offsets = new int[wantedSize];
    lengths = new int[wantedSize];
  }

  public int flush()
  {
    int resultingError = 0;

    // An empty list returns 0 without calling the decoder; this also keeps lastPacket non-null
    // further down.
    if (pending.size() == 0)
    {
      return resultingError;
    }

    int totalLength = 0;
    int width = 0;
    int height = 0;

    RtpPacket lastPacket = null;

    String s = " ";

    int numPackets = pending.size();

    if (numPackets > lengths.length)
    {
      // Grows to 32 more than needed; for example, 40 packets give arrays of 72.
      allocate(numPackets + 32);
    }

    int i = 0;

    for (Iterator it = pending.iterator(); it.hasNext(); i++)
    {
      lastPacket = (RtpPacket) it.next();

      // skip the 4-byte block header in front of each payload
      int length = lastPacket.payloadStream.getCount() - lastPacket.payloadStream.getPosition() - 4;

      dataArrays[i] = lastPacket.payloadStream.getBuffer();
      // The offset skips the same 4 header bytes; for example, position 12 and count 1012 give
      // offset 16 and length 996.
      offsets[i] = lastPacket.payloadStream.getPosition() + 4;
      lengths[i] = length;
      totalLength += length;
    }

    // Width and height are taken from the last packet's header only.
    BlockHeader lastHeader = new BlockHeader();
    lastHeader.readFrom(lastPacket.payloadStream.getBuffer(), lastPacket.payloadStream.getPosition());
    width = lastHeader.getWidth();
    height = lastHeader.getHeight();

    resultingError = decoder.decodeList(dataArrays, offsets, lengths, numPackets, width, height);

    return resultingError;
  }
}
