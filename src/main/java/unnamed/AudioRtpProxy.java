/*
 * Mixes incoming RTP audio from several sources and sends the mixdown to one client endpoint as a
 * new RTP stream. forwardRtp gives each source SSRC its own native decoder, feeds it the payload
 * and wakes the sender thread; run mixes 160-byte halves every 10 ms and sends a 320-byte packet
 * every 20 ms, pausing itself when the mixer has nothing. The paused flag, senderThread and lock
 * are shared between the receive path and the sender thread, and stop joins the thread that start
 * created.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>Title: AudioRTPProxy</p>
 * <p>Description: Mixes a number of RTP audio streams
 * and forward the mixdown to client endpoints via another
 * RTP stream</p>
 *
 */
public class AudioRtpProxy extends RtpProxySession implements Runnable, AudioEventListener2
  {
  private final Object lock = new Object();
  private volatile Thread senderThread;

  private RtpComposer rtpPacketizer;
  private NativeBuffer rtpPacket;
  private AudioProxyWrapper nativeProxy;
  /**
   * Maps a source SSRC, boxed as Integer, to the Segment2 holding its native decoder id.
   */
  private HashMap decoders;

  private boolean paused;

  public AudioRtpProxy(final String mediaName, final int numLocalSockets,
                       final DatagramSession parent, final DatagramSocketApi socket, final DatagramSocketApi rtcpSocket)
    {
    super(mediaName, numLocalSockets, parent, socket, rtcpSocket);
    nativeProxy = new AudioProxyWrapper();
    nativeProxy.init();

    decoders = new HashMap();
    rtpPacketizer = new RtpComposer(RtpConstants.MEDIA_AUDIO, parent.configId);
    rtpPacketizer.setDestination(socket.getInetAddress(), socket.getPort());
    // 12 byte RTP header followed by the payload
    rtpPacket = new NativeBuffer(new byte[172], 12);
    rtpPacket.setKeyFrame(true);
    }

  @Override
  public void start()
    {
    // The sender starts paused and only runs once forwardRtp has received a packet.
    paused = true;
    senderThread = ThreadUtil.createThread( this, "mStar - AudioRTPProxy sender" );
    senderThread.start();
    ChannelRegistry.getInstance().addListener(this, false);
    super.start();
    }

  @Override
  public void stop()
    {
    Thread thread;
    // Clearing senderThread under the lock and notifying wakes a paused sender so it sees null and
    // returns; join then waits so no mixInto call overlaps the release of decoders and the native
    // handle below.
    synchronized (lock)
      {
      thread = senderThread;
      senderThread = null;
      lock.notifyAll();
      }
    try
      {
      thread.join();
      }
    catch (InterruptedException e)
      {
      }
    super.stop();
    ChannelRegistry.getInstance().removeListener( this );
    Iterator itr = decoders.values().iterator();
    while (itr.hasNext())
      {
      Segment2 segment = (Segment2) itr.next();
      nativeProxy.removeDecoder(segment.id.intValue());
      }
    decoders.clear();
    nativeProxy.deallocate();
    }

  public void run()
    {
    long sleepTime;
    int packetDuration = 160;
    long packetInterval = 10;

    long seq = 0;
    long startTime = System.currentTimeMillis();
    // The RTP timestamp advances 8 units per millisecond (160/20), so one 20 ms packet spans 160
    // units.
    long rtpTimestamp = startTime * (packetDuration / 20);
    boolean eos = true;

    // two halves of 160 bytes, mixed one after the other before sending
    byte []linearInBuf = new byte[320];

    for (;;)
      {
      // Entered when paused or stopping: waits on lock until forwardRtp clears paused or stop
      // clears senderThread, returns on stop, and otherwise restarts seq and the timestamps from
      // now, so the first packet after each resume is sent with the eos flag set.
      if (paused || senderThread == null)
        {
        synchronized (lock)
          {
          while (paused && senderThread != null)
            {
            try
              {
              lock.wait();
              }
            catch (InterruptedException e)
              {
              }
            }
          if (senderThread == null)
            {
            return;
            }
          }
        seq = 0;
        startTime = System.currentTimeMillis();
        rtpTimestamp = startTime * (packetDuration / 20);
        eos = true;
        }

      // seq counts milliseconds in steps of 10: at seq 0, 20, 40 the first half is mixed; at 10,
      // 30, 50 the second half is mixed and the full 320 bytes are sent.
      if (seq % 20 == 0)
        {
        if (!nativeProxy.mixInto(linearInBuf, 0))
          {
          // No mixed audio available: pause and go back to wait until forwardRtp delivers another
          // packet.
          paused = true;
          continue;
          }
        }
      else
        {
        if (!nativeProxy.mixInto(linearInBuf, 160))
          {
          paused = true;
          continue;
          }
        sendPacket(linearInBuf, 0, linearInBuf.length, rtpTimestamp, startTime + seq, eos);
        eos = false;
        }

      seq += packetInterval;
      rtpTimestamp += packetDuration / 2;
      // Sleeps until the next 10 ms slot measured from startTime; e.g. startTime 1000 and seq 30
      // at time 1012 gives 18 ms. Shorter gaps run at once so a late loop catches up.
      sleepTime = startTime + seq - System.currentTimeMillis();
      if (sleepTime >= 10)
        {
        try
          {
          Thread.sleep(sleepTime);
          }
        catch (InterruptedException e)
          {
          }
        }
      }
    }

  private void sendPacket(final byte []buffer, final int offset, final int lenght, final long timestamp, final long time, final boolean eos)
    {
    try
      {
      int payload = 0;
      // Converts the linear mix into the payload area that starts after the 12-byte RTP header of
      // rtpPacket.
      nativeProxy.convertLinearToPcm(buffer, offset, rtpPacket.getBuffer(), 12, lenght);
      rtpPacket.setTimestamp(timestamp);
      rtpPacket.setDuration(time);
      rtpPacket.setEos(eos);
      rtpPacket.setChannel(payload);
      DatagramPacket packet = rtpPacketizer.buildPacket(rtpPacket);
      packet.setAddress(clientRtpSocket.getInetAddress());
      packet.setPort(clientRtpSocket.getPort());
      clientRtpSocket.send(packet);
      }
    catch (IOException ioe)
      {
      System.err.println("AudioRTPProxy: Error forwarding RTP packet to client. <" + ioe + ">");
      }
    }

  @Override
  public void forwardRtp(RtpPacket packet)
    {
    if (!OperationValidator.isValidOperation(packet))
      return;

    if (packet.hasDestination())
      return;

    // The first packet from a new SSRC allocates a decoder; if allocation fails the packet is
    // dropped and the next packet from that SSRC tries again.
    Segment2 segment = null;
    Integer id = new Integer(packet.ssrc);
    segment = (Segment2) decoders.get(id);
    if (segment == null)
      {
      int decoderId = nativeProxy.addDecoder();
      if (decoderId < 0)
        {
        System.err.println("AudioRTPProxy Error, could not allocate new decoder!");
        return;
        }
      segment = new Segment2(new Integer(decoderId), 0, packet.ssrc);
      decoders.put(id, segment);
      segment.index = (int) System.currentTimeMillis();
      }

    segment.start++;
    segment.count++;

    int length = packet.payloadLength;
    int ts = (int) (System.currentTimeMillis() * RtpConstants.getClockRate(packet.payloadType));
    nativeProxy.receivePacket(packet.payloadStream.getBuffer(), packet.payloadStream.getPosition(), length, ts, packet.payloadType, segment.id.intValue());

    // Checked again under the lock so only one caller flips paused and wakes the sender.
    if (paused)
      {
      synchronized (lock)
        {
        if (paused)
          {
          paused = false;
          lock.notifyAll();
          }
        }
      }
    } // forwardRtp

  @Override
  public void forwardRtcp(final RtcpPacket rtcp)
    {
    super.forwardRtcp(rtcp);
    }

  @Override
  public Object handlePacket(final int aId, final DatagramPacket aPkt)
    {
    return super.handlePacket(aId, aPkt);
    }

  @Override
  public Object handleException(final int aId, final Exception aE)
    {
    return null;
    }

  public void onEventJoined(final MemberEvent parameter)
    {
    }

  public void onAudioChanged(final MemberEvent memberEvent)
    {
    }


  public void onEventClosed(final MemberEvent memberEvent)
    {
    }

  public void onEventLeft(final MemberEvent memberEvent)
    {
    // Uses memberEvent.getType() as the decoders key; an unknown key is ignored, otherwise the
    // native decoder is freed and the entry removed.
    Integer id = new Integer(memberEvent.getType());
    Segment2 segment = (Segment2) decoders.get(id);
    if (segment != null && segment.id.intValue() >= 0)
      {
      nativeProxy.removeDecoder(segment.id.intValue());
      decoders.remove(id);
      }
    }

  public void onEventStarted(final MemberEvent parameter)
    {
    }

  public void onAudioStarted(final MemberEvent parameter)
    {
    }

  public void onAudioStopped(final MemberEvent parameter)
    {
    }

  public void onEventMuted(final MemberEvent parameter)
    {
    }

  public void onEventUnmuted(final MemberEvent parameter)
    {
    }

  public void onEventFailed(final MemberEvent parameter)
    {
    }

  public void onEventEnded(final MemberEvent memberEvent)
    {
    onEventLeft(memberEvent);
    }
  }
