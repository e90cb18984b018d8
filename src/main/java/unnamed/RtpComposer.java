/*
 * Builds outgoing RTP packets and RTCP compound packets for one sending source, and rewrites
 * already-built RTP packets so they match this sender's timeline. Each instance keeps the sending
 * state that the reports later use: a random timestamp base and starting sequence number, the last
 * RTP timestamp with the wall-clock time it was sampled, the payload type, packet and octet
 * counts, and an optional destination. The buildPacket overloads write a header in front of the
 * payload, reusing the caller's array where it has room, and update that state. createRtcpPacket
 * reads the same state to extrapolate the sender report, and reads and updates per-source loss
 * counters in RtpSource objects for the reception reports. Static members shared by all instances
 * hold an APP payload that is appended to every report and a seed that gives each new instance its
 * own SDES rotation index.
 */
package unnamed;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;

public class RtpComposer
{
  /**
   * Shared by every instance: assignInstanceIndex hands out its current value, then sets it to 3 *
   * (seed + 1), so successive instances start at 0, 3, 12, 39 and so on.
   */
  private static int ssrcSeed;
  /**
   * When set, createRtcpPacket of every instance appends this APP packet to the compound report it
   * builds.
   */
  private static AppPacket appData = null;
  /**
   * Advanced once per RTCP report and passed to buildSdesItem, which uses it to pick which extra
   * SDES item goes out in that report.
   */
  private int instanceIndex;
  private String cname;
  private RtpStreamSender listener;
  private byte version;
  /**
   * Wall-clock milliseconds of the last sample whose timestamp was recorded; 0 means no sample
   * yet, and the sender report then falls back to timestampBase.
   */
  private long lastSampleTime;
  /**
   * RTP timestamp, base already included, that belongs to lastSampleTime; together they let a
   * sender report extrapolate the current RTP time.
   */
  private int rtpTimestamp;
  /**
   * Random 24-bit offset added to every timestamp this instance writes or rewrites.
   */
  private int timestampBase;
  private int payloadType;
  /**
   * Starts at -1 so that the first packet passed to processPacket always counts as a payload type
   * change.
   */
  private int previousPayloadType = -1;
  /**
   * Incremented before each header is written, so the first packet carries the random start value
   * plus one; the short wraps from 32767 to -32768.
   */
  private short sequenceNumber;
  private int ssrc;
  private int packetCount;
  private int octetCount;
  private InetAddress address;
  /**
   * -1 means no destination port; built packets then carry no address.
   */
  private int port = -1;

  /**
   * The timestamp base and the starting sequence number both come from an MD5 digest of the
   * current time in milliseconds.
   */
  public RtpComposer(String cname, int ssrc)
  {
    this.cname = cname;
    this.ssrc = ssrc;
    this.version = 2;
    this.timestampBase = randomTimestamp();
    this.sequenceNumber = randomSequenceNumber();
    assignInstanceIndex();
  }

  public static void setAppData(AppPacket appPacket)
  {
    appData = appPacket;
  }

  public void setListener(RtpStreamSender listener)
  {
    this.listener = listener;
  }

  public synchronized byte getVersion()
  {
    return this.version;
  }

  public synchronized void setVersion(byte version)
  {
    // Only the low two bits are kept, so for example 6 is stored as 2.
    this.version = (byte)(version & 0x3);
  }

  public String getCname()
  {
    return this.cname;
  }

  public int getSsrc()
  {
    return this.ssrc;
  }

  public synchronized int getPayloadType()
  {
    return this.payloadType;
  }

  public synchronized void setPayloadType(int payloadType)
  {
    // Timing is reset only when the clock rate changes: 0 to 8 keeps it because both run at 8
    // ticks per ms, while 0 to 26 (8 versus 90) clears it.
    if ((this.payloadType != payloadType) && (RtpConstants.getClockRate(payloadType) != RtpConstants.getClockRate(this.payloadType)))
    {
      this.rtpTimestamp = 0;
      this.lastSampleTime = 0L;
    }
    this.payloadType = payloadType;
    if (payloadType > 127)
      System.err.println("RTPComposer: warning, payloadType > 127");
  }

  public synchronized InetSocketAddress getSocketAddress()
  {
    // Null until both an address and a port have been set.
    if ((this.address == null) || (this.port == -1))
      return null;
    return new InetSocketAddress(this.address, this.port);
  }

  public synchronized void setSocketAddress(InetSocketAddress socketAddress)
  {
    this.address = socketAddress.getAddress();
    this.port = socketAddress.getPort();
  }

  public synchronized void setDestination(InetAddress address, int port)
  {
    this.address = address;
    this.port = port;
  }

  /**
   * Builds a compound RTCP packet linked through nextPacket: a sender or receiver report, an SDES
   * chunk, an optional mStr APP packet, an optional control feedback and the optional shared APP
   * packet. reportCount caps the sender report together with the reception reports. The whole
   * chain is serialized into one 2048-byte buffer.
   */
  public synchronized DatagramPacket createRtcpPacket(RtpSource source, Hashtable sources, int reportCount, boolean includeControl)
  {
    byte[] buffer = new byte[2048];
    RtcpPacket packet = new RtcpPacket();
    RtcpPacket firstPacket = packet;

    // Read from the clock only when needed: always for a sender report, and otherwise only once
    // the first reception report needs a delay.
    long now = 0L;
    if (source.activeSender)
    {
      packet.packetType = RtpConstants.RTCP_SR_TYPE;
      packet.ssrc = source.ssrc;
      packet.senderInfo = new SenderInfo();
      int timestamp = this.rtpTimestamp;
      now = System.currentTimeMillis();
      if (this.lastSampleTime == 0L)
      {
        if (TimeBomb.checkEnabled)
          System.err.println("Warning: Do you know what you're doing? No sample time available for sender report of '" + this.cname + "'.");
        timestamp = this.timestampBase;
      }
      // Extrapolates the RTP time to now from elapsed milliseconds times the clock rate:
      // rtpTimestamp 1000, a sample 20 ms ago and payload type 0 (8 per ms) give 1000 + 160 =
      // 1160.
      int senderRtpTime = (int)(timestamp + (now - this.lastSampleTime) * RtpConstants.getClockRate(this.payloadType));
      packet.senderInfo.ntpTimestamp = ByteUtils.toNtpTime(now);
      packet.senderInfo.rtpTimestamp = senderRtpTime;
      packet.senderInfo.packetCount = this.packetCount;
      packet.senderInfo.octetCount = this.octetCount;
      // The sender report uses up one of the report slots, so with reportCount 1 an active sender
      // sends no reception reports.
      reportCount--;
    }
    else
    {
      packet.packetType = RtpConstants.RTCP_RR_TYPE;
      packet.ssrc = source.ssrc;
      // A receiver-only report clears the fractionLost field of every known source before any
      // reception reports are built.
      resetReportCounters(sources);
    }

    if (reportCount > 0)
    {
      packet.count = 0;
      ReceptionReport report = null;
      Enumeration elements = sources.elements();
      while (elements.hasMoreElements())
      {
        RtpSource other = (RtpSource)elements.nextElement();

        // Reception reports cover only other sources that are active senders, never the reporting
        // source itself.
        if ((!other.activeSender) || (other == source))
          continue;
        // The report count field in the RTCP header has five bits, so at most 31 reception reports
        // fit.
        if (packet.count == 31)
          break;
        if (report == null)
        {
          report = new ReceptionReport();
          packet.receptionReports = report;
        }
        else
        {
          report.next = new ReceptionReport();
          report = report.next;
        }
        report.ssrc = other.ssrc;
        report.fractionLost = computeFractionLost(other);
        report.cumulativeLost = computeCumulativeLost(other);
        report.extendedSeqNum = (int)(other.cycles + other.maxSeq);
        report.jitter = (int)other.jitter;
        if (other.receivedSenderReport)
        {
          // Takes the middle 32 bits of the 64-bit NTP timestamp from that source's last sender
          // report.
          report.lastSr = (int)(other.ntpTimeInLastSenderReport >> 16 & 0xFFFFFFFFL);
          if (now == 0L)
            now = System.currentTimeMillis();
          // Converts the delay from milliseconds into units of 1/65536 second: 500 ms gives 500 *
          // 65536 / 1000 = 32768.
          report.delaySinceLastSr = ((int)((now - other.lastHeardFromSenderReport) * 65536L / 1000L));
          // Cleared so that later reports send zero for LSR and DLSR until a new sender report
          // arrives from that source.
          other.receivedSenderReport = false;
        }
        else
        {
          report.lastSr = 0;
          report.delaySinceLastSr = 0;
        }
        packet.count += 1;
      }
    }

    packet.nextPacket = new RtcpPacket();
    RtcpPacket current = packet.nextPacket;
    current.packetType = RtpConstants.RTCP_SDES_TYPE;
    current.sdesChunks = new SourceEntry();
    current.sdesChunks.ssrc = source.ssrc;
    current.sdesChunks.item = new SdItem();
    SdItem sdesItem = current.sdesChunks.item;
    // One SDES chunk whose first item is type 1, the CNAME.
    current.count = 1;
    sdesItem.type = 1;
    if (source.cname != null)
      sdesItem.data = source.cname;
    else
    {
      System.err.println("RTPComposer: Warning, CNAME empty.");
      sdesItem.data = "Acme library user (CNAME not known)";
    }
    // each report carries one further SDES item, rotating through the available ones
    sdesItem.next = buildSdesItem(source, this.instanceIndex++);

    // A source with a media member name gets an APP packet named mStr that carries the name's
    // bytes, with the length set to its character count.
    if (source.mediaMember != null)
    {
      current.nextPacket = new RtcpPacket();
      current = current.nextPacket;
      current.packetType = RtpConstants.RTCP_APP_TYPE;
      current.count = 0;
      current.appPacket = new AppPacket();
      current.appPacket.subtype = current.count;
      current.appPacket.name = "mStr";
      current.ssrc = source.ssrc;
      current.appPacket.ssrc = current.ssrc;
      current.appPacket.data = source.mediaMember.getBytes();
      current.appPacket.length = source.mediaMember.length();
    }

    // The control feedback carries command 1 and this instance's current sequence number.
    if (includeControl)
    {
      current.nextPacket = new RtcpPacket();
      current = current.nextPacket;
      current.packetType = RtpConstants.RTCP_FEEDBACK_TYPE;
      current.count = 1;
      current.ssrc = source.ssrc;

      current.feedbackItems = new ControlCommand();
      current.feedbackItems.command = 1;
      current.feedbackItems.ssrc = source.ssrc;
      current.feedbackItems.sequence = this.sequenceNumber;
    }

    if (appData != null)
    {
      current.nextPacket = new RtcpPacket();
      RtcpPacket appRtcpPacket = current.nextPacket;
      appRtcpPacket.packetType = RtpConstants.RTCP_APP_TYPE;
      appRtcpPacket.appPacket = appData;
      // The APP subtype goes into the header count field, which is where RTCP places it for APP
      // packets.
      appRtcpPacket.count = appRtcpPacket.appPacket.subtype;
      appRtcpPacket.ssrc = source.ssrc;
    }

    // Serializes the whole chain, starting from the first report, and returns the number of bytes
    // written.
    int length = firstPacket.serialize(buffer, 0);
    return new DatagramPacket(buffer, 0, length);
  }

  public static DatagramPacket createByePacket(int ssrc, String reason)
  {
    return createByePacket(new int[] { ssrc }, reason);
  }

  /**
   * Builds an empty receiver report followed by a BYE listing every given SSRC, with the first
   * SSRC as the sender. An empty array fails at ssrcs[0], and rethrow passes any throwable out
   * unchanged and unwrapped.
   */
  public static DatagramPacket createByePacket(int[] ssrcs, String reason)
  {
    try
    {
      byte[] buffer = new byte[1024];
      RtcpPacket packet = new RtcpPacket();
      RtcpPacket firstPacket = packet;
      packet.packetType = RtpConstants.RTCP_RR_TYPE;
      packet.ssrc = ssrcs[0];
      packet.count = 0;
      packet.nextPacket = new RtcpPacket();
      RtcpPacket byeRtcpPacket = packet.nextPacket;
      byeRtcpPacket.packetType = RtpConstants.RTCP_BYE_TYPE;
      byeRtcpPacket.ssrc = ssrcs[0];
      // The BYE count field holds the number of SSRCs listed.
      byeRtcpPacket.count = (byte)ssrcs.length;
      byeRtcpPacket.byePacket = new ByePacket();
      byeRtcpPacket.byePacket.ssrcs = ssrcs.clone();
      if (reason != null)
      {
        byeRtcpPacket.byePacket.dataLength = reason.length();
        byeRtcpPacket.byePacket.data = reason;
      }
      int length = firstPacket.serialize(buffer, 0);
      return new DatagramPacket(buffer, 0, length);
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }

  /**
   * Builds an empty receiver report from senderSsrc followed by one feedback item with command 0
   * and the given sequence, addressed to targetSsrc.
   */
  public static DatagramPacket createFeedbackPacket(int senderSsrc, int targetSsrc, short sequence)
  {
    byte[] buffer = new byte[1024];
    RtcpPacket packet = new RtcpPacket();
    RtcpPacket firstPacket = packet;
    packet.packetType = RtpConstants.RTCP_RR_TYPE;
    packet.ssrc = senderSsrc;
    packet.count = 0;
    packet.nextPacket = new RtcpPacket();
    RtcpPacket feedbackRtcpPacket = packet.nextPacket;
    feedbackRtcpPacket.packetType = RtpConstants.RTCP_FEEDBACK_TYPE;
    feedbackRtcpPacket.ssrc = targetSsrc;
    feedbackRtcpPacket.count = 1;
    feedbackRtcpPacket.feedbackItems = new ControlCommand();
    feedbackRtcpPacket.feedbackItems.ssrc = targetSsrc;
    feedbackRtcpPacket.feedbackItems.command = 0;
    feedbackRtcpPacket.feedbackItems.sequence = sequence;

    return new DatagramPacket(buffer, 0, firstPacket.serialize(buffer, 0));
  }

  public int serialize(byte[] buffer, int offset, boolean fixedHeaderOnly, int[] csrcs, int payloadType, boolean marker, int timestamp, ExtensionHeader extension)
  {
    // Fills in the version, sequence number and SSRC of this instance; buildPacket increments the
    // sequence number before it calls this.
    return writeHeader(buffer, offset, fixedHeaderOnly, this.version, csrcs, marker, payloadType, this.sequenceNumber, timestamp, this.ssrc, extension);
  }

  /**
   * Writes the RTP header at offset and returns the position just past it. With fixedHeaderOnly
   * the X flag, the CSRC count, the CSRC list and the extension are all left out, so exactly 12
   * bytes are written.
   */
  public static int writeHeader(byte[] buffer, int offset, boolean fixedHeaderOnly, int version, int[] csrcs, boolean marker, int payloadType, short sequence, int timestamp, int ssrc, ExtensionHeader extension)
  {
    int pos = offset;

    // Byte 0 keeps the version in its top two bits, the extension flag in 0x10 and the CSRC count
    // in its low bits; version 2 with nothing else gives 0x80.
    buffer[pos] = (byte)(version << 6 & 0xC0);
    if ((!fixedHeaderOnly) && (extension != null))
      buffer[pos] = (byte)(buffer[pos] | 0x10);
    if ((!fixedHeaderOnly) && (csrcs != null) && (csrcs.length > 0))
      buffer[pos] = (byte)(buffer[pos] | csrcs.length);
    pos++;

    // Byte 1 is the marker bit followed by the 7-bit payload type, so payload type 8 with the
    // marker set gives 0x88.
    if (marker)
      buffer[pos] = (byte)(0x80 | payloadType & 0x7F);
    else
      buffer[pos] = (byte)(payloadType & 0x7F);
    pos++;

    ByteUtils.writeShort(sequence, buffer, pos);
    pos += 2;

    ByteUtils.writeInt(timestamp, buffer, pos);
    pos += 4;

    ByteUtils.writeInt(ssrc, buffer, pos);
    pos += 4;

    if (!fixedHeaderOnly)
    {
      if (csrcs != null)
      {
        int index;
        if (csrcs.length > 0)
        {
          for (index = 0; index < csrcs.length; index++)
          {
            ByteUtils.writeInt(csrcs[index], buffer, pos);
            pos += 4;
          }

        }

      }

      if (extension != null)
      {
        // The extension writes its own bytes and reports how many it wrote.
        pos += extension.compose(buffer, pos);
      }

    }

    return pos;
  }

  public synchronized DatagramPacket buildPacket(byte[] data, int offset, int length)
  {
    return buildPacket(data, offset, length, this.payloadType);
  }

  public synchronized DatagramPacket buildPacket(byte[] data, int offset, int length, int payloadType)
  {
    return buildPacket(data, offset, length, payloadType, null, false, 0L, 0L, false, null);
  }

  /**
   * With explicitTimestamp the given value is an offset in RTP units added to the base, and it
   * becomes the reference for sender reports only if sampleTime is non-zero. Otherwise the
   * timestamp is sampleTime (or now) in milliseconds times the clock rate, plus the base: 1000 ms
   * at 8 per ms gives 8000 plus the base.
   */
  public synchronized DatagramPacket buildPacket(byte[] data, int offset, int length, int payloadType, int[] csrcs, boolean explicitTimestamp, long timestamp, long sampleTime, boolean marker, ExtensionHeader extension)
  {
    // Stored first so that toRtpTime and later sender reports use this payload type's clock rate.
    this.payloadType = payloadType;
    int rtpTime;
    if (explicitTimestamp)
    {
      rtpTime = (int)(timestamp + this.timestampBase);
      if (sampleTime != 0L)
      {
        this.rtpTimestamp = rtpTime;
        this.lastSampleTime = sampleTime;
      }

    }
    else
    {
      if (sampleTime == 0L)
        sampleTime = System.currentTimeMillis();
      this.lastSampleTime = sampleTime;
      this.rtpTimestamp = (int)(toRtpTime(sampleTime) + this.timestampBase);
      rtpTime = this.rtpTimestamp;
    }

    // An extension can override the payload type written in the header, while the stored payload
    // type keeps the argument.
    if ((extension != null) && (extension.rtpPayloadType != -1))
      payloadType = extension.rtpPayloadType;

    byte[] buffer = data;
    int headerSize = headerLength(csrcs, extension);
    // make room in front of the payload for the header
    if (buffer.length < length + headerSize)
    {
      // Example: 160 payload bytes at offset 0 in a 160-byte array with a 12-byte header go into a
      // new 172-byte array, with the payload starting at 12.
      buffer = new byte[length + headerSize];
      System.arraycopy(data, offset, buffer, headerSize, length);
      offset = headerSize;
    }
    else if (offset < headerSize)
    {
      // The payload is shifted forward within the same array, which arraycopy handles even when
      // source and target overlap.
      System.arraycopy(data, offset, buffer, headerSize, length);
      offset = headerSize;
    }

    this.sequenceNumber = (short)(this.sequenceNumber + 1);
    this.packetCount += 1;
    this.octetCount += length;
    // When neither branch applies, the header overwrites the bytes just before the payload in the
    // caller's array.
    int start = offset - headerSize;
    // Subtracting start leaves just the header size, so the datagram spans the header plus the
    // payload.
    int written = serialize(buffer, start, false, csrcs, payloadType, marker, rtpTime, extension) - start;
    DatagramPacket datagram;
    if ((this.address != null) && (this.port != -1))
      datagram = new DatagramPacket(buffer, start, length + written, this.address, this.port);
    else
      datagram = new DatagramPacket(buffer, start, length + written);
    return datagram;
  }

  /**
   * Works like the full buildPacket but reads everything from the buffer: the payload from the
   * mark to the position (or to the end of the array if the buffer isn't ready), the payload type
   * from the channel, an explicit timestamp for key frames, the sample time from the duration, and
   * the marker from end-of-stream. The buffer must be a BufferOutputStream, since its backing
   * array is read directly.
   */
  public synchronized DatagramPacket buildPacket(NativeBuffer nativeBuffer)
  {
    byte[] data = ((BufferOutputStream)nativeBuffer).buffer;
    int offset = nativeBuffer.getMark();
    int length;
    if (nativeBuffer.isReady())
      length = nativeBuffer.getPosition() - offset;
    else {
      length = data.length - offset;
    }
    // A channel of -1 keeps the current payload type; any other value also becomes the stored
    // payload type.
    int packetPayloadType = nativeBuffer.getChannel();
    if (packetPayloadType != -1)
      this.payloadType = packetPayloadType;
    else {
      packetPayloadType = this.payloadType;
    }
    int rtpTime;
    if (nativeBuffer.isKeyFrame())
    {
      rtpTime = (int)(nativeBuffer.getTimestamp() + this.timestampBase);
      if (nativeBuffer.getDuration() != 0L)
      {
        this.rtpTimestamp = rtpTime;
        this.lastSampleTime = nativeBuffer.getDuration();
      }

    }
    else
    {
      this.lastSampleTime = nativeBuffer.getDuration();
      if (this.lastSampleTime == 0L)
        this.lastSampleTime = System.currentTimeMillis();
      this.rtpTimestamp = (int)(toRtpTime(this.lastSampleTime) + this.timestampBase);
      rtpTime = this.rtpTimestamp;
    }

    ExtensionHeader extension = nativeBuffer.getHeader();

    if ((extension != null) && (extension.rtpPayloadType != -1))
      packetPayloadType = extension.rtpPayloadType;

    byte[] buffer = data;
    int headerSize = headerLength(null, extension);
    if (buffer.length < length + headerSize)
    {
      buffer = new byte[length + headerSize];
      System.arraycopy(data, offset, buffer, headerSize, length);
      offset = headerSize;
    }
    else if (offset < headerSize)
    {
      System.arraycopy(data, offset, buffer, headerSize, length);
      offset = headerSize;
    }

    this.sequenceNumber = (short)(this.sequenceNumber + 1);
    this.packetCount += 1;
    this.octetCount += length;
    int start = offset - headerSize;
    int written = serialize(buffer, start, false, null, packetPayloadType, nativeBuffer.isEos(), rtpTime, extension) - start;
    DatagramPacket datagram;
    if ((this.address != null) && (this.port != -1))
      datagram = new DatagramPacket(buffer, start, length + written, this.address, this.port);
    else
      datagram = new DatagramPacket(buffer, start, length + written);
    return datagram;
  }

  public void processPacket(DatagramPacket datagram, long sampleTime)
  {
    processPacket(datagram.getData(), datagram.getOffset(), datagram.getLength(), sampleTime);
  }

  /**
   * Rewrites an already-built RTP packet in place by adding timestampBase to the timestamp in
   * bytes 4 to 7, so a packet timestamp of 100 with base 5000 becomes 5100. It then adopts the
   * packet's sequence number and payload type and updates the counts.
   */
  public void processPacket(byte[] data, int offset, int length, long sampleTime)
  {
    this.lastSampleTime = sampleTime;
    this.rtpTimestamp = (this.timestampBase + (data[(offset + 4)] << 24 & 0xFF000000 | data[(offset + 5)] << 16 & 0xFF0000 | data[(offset + 6)] << 8 & 0xFF00 | data[(offset + 7)] & 0xFF));
    data[(offset + 4)] = (byte)(this.rtpTimestamp >> 24 & 0xFF);
    data[(offset + 5)] = (byte)(this.rtpTimestamp >> 16 & 0xFF);
    data[(offset + 6)] = (byte)(this.rtpTimestamp >> 8 & 0xFF);
    data[(offset + 7)] = (byte)(this.rtpTimestamp & 0xFF);

    this.sequenceNumber = (short)((data[(offset + 2)] << 8) & 0xFF00 | data[(offset + 3)] & 0xFF);
    this.packetCount += 1;
    this.octetCount += length;
    this.payloadType = (data[(offset + 1)] & 0x7F);
    // Payload type 99 and repeats of the previous type return early; any other change starts a new
    // thread that notifies the listener.
    if ((this.payloadType == 99) || (this.previousPayloadType == this.payloadType))
      return;
    this.previousPayloadType = this.payloadType;
    if (this.listener != null)
      ThreadUtil.createThread(new Runnable()
      {
        public void run()
        {
          RtpComposer.getListener(RtpComposer.this).combine(null, RtpStreamSender.TIMER_NAME);
        }
      }).start();
  }

  private void assignInstanceIndex()
  {
    this.instanceIndex = ssrcSeed;
    // Example: a seed of 3 gives this instance index 3 and leaves 12 for the next one.
    ssrcSeed = 3 * (ssrcSeed + 1);
  }

  private short randomSequenceNumber()
  {
    byte[] digest = new byte[16];
    byte[] timeBytes = new byte[8];
    ByteUtils.writeLong(System.currentTimeMillis(), timeBytes, 0);
    MD5 md5 = new MD5(digest);
    md5.computeDigest(timeBytes);
    return ByteUtils.readShort(digest, 0);
  }

  private int randomTimestamp()
  {
    byte[] digest = new byte[16];
    byte[] timeBytes = new byte[8];
    ByteUtils.writeLong(System.currentTimeMillis(), timeBytes, 0);
    MD5 md5 = new MD5(digest);
    md5.computeDigest(timeBytes);

    // Keeps the low 24 bits of the first four digest bytes, so the base lies between 0 and
    // 16777215.
    return ByteUtils.readInt(digest, 0) & 0xFFFFFF;
  }

  private long toRtpTime(long time)
  {
    if (time == 0L)
      time = System.currentTimeMillis();
    // Milliseconds times the clock rate in ticks per millisecond, so 1000 ms of payload type 26
    // gives 90000.
    return time * RtpConstants.getClockRate(this.payloadType);
  }

  private void resetReportCounters(Hashtable sources)
  {
    Enumeration elements = sources.elements();
    while (elements.hasMoreElements())
    {
      RtpSource other = (RtpSource)elements.nextElement();

      other.fractionLost = 0;
    }
  }

  /**
   * Loss during the interval since the previous call for this source, as an 8-bit fixed-point
   * fraction. Expecting 100 packets and receiving 90 gives (10 << 8) / 100 = 25. No loss, or more
   * packets than expected, gives 0. Each call advances the prior counters, so it must run once per
   * report for each source.
   */
  private int computeFractionLost(RtpSource source)
  {
    long expected = source.cycles + source.maxSeq - source.baseSeq + 1L;
    long expectedInterval = expected - source.expectedPrior;
    source.expectedPrior = expected;
    long receivedInterval = source.received - source.receivedPrior - source.repaired;
    source.receivedPrior = source.received;
    source.repaired = 0;
    long lostInterval = expectedInterval - receivedInterval;
    if ((expectedInterval != 0L) && (lostInterval > 0L))
      source.calcFractionLost = (int)((lostInterval << 8) / expectedInterval);
    else
      source.calcFractionLost = 0;
    return source.calcFractionLost;
  }

  private int computeCumulativeLost(RtpSource source)
  {
    // Total packets expected from the extended highest sequence number minus the number received;
    // duplicates can make this negative.
    long lost = source.cycles + source.maxSeq - source.baseSeq + 1L - source.received;
    // clamp to the signed 24-bit range of the report field
    long capped = Math.min(8388607L, lost);
    long clamped = Math.max(-8388608L, capped);
    source.calcCumPacketLost = (int)clamped;
    return (int)clamped;
  }

  private int headerLength(int[] csrcs, ExtensionHeader extension)
  {
    // 12 fixed bytes plus 4 per CSRC plus the extension, so two CSRCs without an extension give
    // 20.
    int length = 12 + 4 * (csrcs != null ? csrcs.length : 0);
    if (extension != null)
      length += extension.computeLength();
    return length;
  }

  /**
   * index % 3 chooses the slot: 0 sends TOOL, 1 sends NAME, and 2 rotates through the other
   * available types by index / 3. If the chosen slot's item is missing, the report gets no extra
   * item. Example: index 5 with only NICK and EMAIL available gives skip = 1 % 2 = 1, so the
   * second of them, 9 (NICK), is chosen.
   */
  private SdItem buildSdesItem(RtpSource source, int index)
  {
    BitSet available = availableSdesItems(source);
    if (available.cardinality() == 0)
      return null;
    SdItem item = new SdItem();
    int skip;
    switch (index % 3)
    {
    case 0:
      if (available.get(6))
      {
        item.type = 6;
        item.data = source.tool;
        return item;
      }
      break;
    case 1:
      if (available.get(2))
      {
        item.type = 2;
        item.data = source.name;
        return item;
      }
      break;
    case 2:
      // TOOL and NAME have their own slots, so they are removed before the rotation counts what
      // remains.
      available.clear(6);
      available.clear(2);
      int remaining = available.cardinality();
      if (remaining == 0)
        break;
      skip = index / 3 % remaining;
      // Advances through skip + 1 set bits to reach the chosen type.
      for (int step = 0; step <= skip; step++)
        item.type = available.nextSetBit(item.type + 1);
      switch (item.type)
      {
      case 3:
        item.data = source.email;
        break;
      case 4:
        item.data = source.phone;
        break;
      case 5:
        item.data = source.loc;
        break;
      case 7:
        item.data = source.note;
        break;
      case 8:
        item.data = source.privText;
        item.prefixName = source.privName;
        break;
      case 9:
        item.data = source.nick;
        break;
      case 6:
      default:
        return null;
      }
      return item;
    }

    return null;
  }

  /**
   * Sets one bit per SDES type whose text is non-empty; PRIV (8) needs both a prefix name and
   * text.
   */
  private BitSet availableSdesItems(RtpSource source)
  {
    BitSet items = new BitSet(10);
    if ((source.tool != null) && (source.tool.length() > 0))
      items.set(6);
    if ((source.name != null) && (source.name.length() > 0))
      items.set(2);
    if ((source.nick != null) && (source.nick.length() > 0))
      items.set(9);
    if ((source.email != null) && (source.email.length() > 0))
      items.set(3);
    if ((source.phone != null) && (source.phone.length() > 0))
      items.set(4);
    if ((source.loc != null) && (source.loc.length() > 0))
      items.set(5);
    if ((source.note != null) && (source.note.length() > 0))
      items.set(7);
    if ((source.privName != null) && (source.privName.length() > 0) && (source.privText != null) && (source.privText.length() > 0))
      items.set(8);
    return items;
  }

  /**
   * Static accessor that the notification thread in processPacket uses to reach the listener.
   */
  public static RtpStreamSender getListener(RtpComposer composer)
  {
    return composer.listener;
  }

  /**
   * Throws the given throwable as an unchecked type, so checked exceptions leave createByePacket
   * unwrapped; it never actually returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
