package unnamed;

import java.net.DatagramPacket;

/**
 * The SRM controller handles the NACK and repair timing of a reliability
 * mechanism for the multicast sessions.
 */
public class SrmController implements Runnable
{
  /** Enables debugging when set to <code>true</code> */
  public boolean debug=false;

  /** Feature flag enabling or disabling SRMC */
  public boolean rtxEnabled=false;

  /**
   * A started entry expires after 300000 ms (5 minutes) when stopped, that is ignored, and after
   * NACK_TIMEOUT_MS otherwise.
   */
  public static final int REPAIR_TIMEOUT_MS = 5*60*1000;

  public static final int NACK_TIMEOUT_MS = 3000;

  public static final int PACKET_SIZE = 1500;

  public static final int TYPE_NACK = 0;

  public static final int TYPE_REPAIR = 1;

  /**
   * 6291456 bytes; divided by the MTU this sets the receivedPackets capacity, e.g. 4194 packets
   * for an MTU of 1500.
   */
  public static final int MAX_BUFFER_BYTES = 6*1024*1024;

  public boolean stopRequested;

  /**
   * Holds PlayerState entries keyed by source and sequence; level holds the source and port the
   * sequence. active marks a lost packet being NACKed, neither active nor started a pending
   * repair, started an entry waiting to expire, and stopped an ignored one.
   */
  public GapTable packetQueue;

  /**
   * Maps each source to a short[2]. Slot [0] is the highest sequence seen directly from it; for
   * ownId it is the last stored own sequence. Slot [1] is the highest reported by repairs or set
   * by setSequence.
   */
  public KeyedTable sequenceMap;

  /**
   * Holds only packets of ownId, see storeLocalPacket; sentPackets holds those of other sources.
   */
  public PacketBuffer receivedPackets;

  public PacketBuffer sentPackets;

  public MemberTracker tracker;

  /** The id of the remote party stored for a convenience */
  public int lastRemoteId;

  /** Congestion controller for rate adjustments */
  public AimdController rateController;

  public Thread thread;

  public int ownId;

  /** A channel factory for creating channels (this member is static) */
  public static ChannelFactory factory;

  /**
   * Allows installing a factory for creating channels.
   *
   * @param factory is the factory to use for creating channels.
   */
  public static void setFactory(ChannelFactory factory)
  {
    SrmController.factory = factory;
  }

  /** Channel to report status leaving here */
  public StatusChannel statusReporter;

  /** The connection using this SRM */
  public RtpSession2 connection;

  /**
   * Creates the SRM controller for a session.
   *
   * @param _connection is the session using this SRM
   */
  public SrmController(RtpSession2 _connection)
  {
    super();

    connection=_connection;

    // Create buffer using memory as the limiting factor
    int bufferPackets = MAX_BUFFER_BYTES / BandwidthManager2.getMtu(connection.transportType);

    receivedPackets = new PacketBuffer(bufferPackets);
    // Fixed at 2048 packets, independent of the MTU.
    sentPackets = new PacketBuffer(2048);
    setStopped(false);
    packetQueue = new GapTable();
    sequenceMap = new KeyedTable();
    tracker = new MemberTracker();

    // Enable / disable debug using system debug
    String debugSys = System.getProperty("mstar.srmdebug");
    // Debug output is on when the system property contains "tty" anywhere.
    if (debugSys    != null &&
        debugSys.indexOf("tty") != -1)
    {
      debug = true;
    }

    // The factory is static and read only here, so it must be installed before the controller is
    // created.
    if (factory != null)
    {
      statusReporter = factory.createChannel(connection.transportType);
    }
  }

  /**
   * Thread's main loop, this processes the queue and isolates packets.
   */
  public void run()
  {
    PlayerState state;
    long wait;

    // Play this song until stopped...
    while (thread != null)
    {
      try
      {
        // Inititalize up stuff
        state = null;
        // Long.MAX_VALUE means no timer is pending; it is capped to 2000 ms before waiting.
        wait = Long.MAX_VALUE;

        // Process all
        Object[] array = packetQueue.values();
        // stopRequested, set by setStopped(true), cuts the round short so that new entries are
        // seen at once.
        for (int i=0; i<array.length && !stopRequested; i++)
        {
          state = (PlayerState) array[i];
          // The entry is read and updated under the lock; the NACK or repair is sent after it.
          int send = -1;
          synchronized (this)
          {
          // Check the times of all entries
          if (state.started)
          {
            long diff = System.currentTimeMillis() - state.time;

            if (diff > (state.stopped ? REPAIR_TIMEOUT_MS : NACK_TIMEOUT_MS))
            {
              if (statusReporter!=null)
              {
                // Report time expiration
                statusReporter.report(state.level+":"+state.port, 8);
              }
              // Remove expired item
              packetQueue.remove(state.level, state.port);
            }
            else
            {
              wait = Math.min(diff, wait);
            }
          }
          else if (state.active)
          {
            if (state.id < 40)
            {
              // Backoff: id counts NACKs sent, the exponent stops growing at 4, and at 40 the
              // packet is given up. With interval = 500 * (seed + 2^id) and seed 0.3, the first
              // NACK comes after 650 ms and each one from the fifth on after 8150 ms.
              int id = (state.id > 4 ? 4 : state.id);
              double randFactor = state.seed;

              // With localized SRMC the random part of the wait is dropped
              // for sources flagged by the tracker
              if (rtxEnabled &&
                  tracker.isTracked(state.level))
              {
                // Leaves only the fixed 500 * 2^id part, e.g. 500 ms for the first NACK.
                randFactor = 0.0;
              }
              double interval = 500 * (randFactor + Math.pow(2,id));
              long diff = Math.round(interval) - (System.currentTimeMillis() - state.time);

              if (debug) System.out.println("++SRM NACK, delta = "+diff+"  "+state.level+":"+state.port);

              // If the NACK timer expired, send the NACK
              if (diff <= 0)
              {
                send = TYPE_NACK;
                state.id++;
                state.time = System.currentTimeMillis();

                if (statusReporter!=null)
                {
                  statusReporter.report(state.level+":"+state.port, 3);
                }
              }
              else
              {
                wait = Math.min(diff, wait);
              }
            }
            // Too many NACKs for this packet, give up on it
            else
            {
              // started without stopped, so the entry is removed after NACK_TIMEOUT_MS.
              state.started = true;
              state.time = System.currentTimeMillis();

              if (debug) System.out.println("++SRM QUIT  "+state.level+":"+state.port);

              if (statusReporter!=null)
              {
                statusReporter.report(state.level+":"+state.port, 7);
              }

              if (connection != null)
              {
                connection.resetPacketLoss(state.level, state.port);
              }
            }
          }
          else
          {
            // If repair timer expired, send it and restart timer
            long diff = Math.round(500 * state.seed) - (System.currentTimeMillis() - state.time);

            if (debug) System.out.println("++SRM repair, delta = "+diff+" seq = "+state.port);

            // A repair waits 500 * seed ms from state.time, e.g. 150 ms for seed 0.3. After
            // sending, the entry is started and waits to expire.
            if (diff <= 0)
            {
              send = TYPE_REPAIR;
              state.started = true;
              state.time = System.currentTimeMillis();

              if (statusReporter!=null)
              {
                statusReporter.report(state.level+":"+state.port, 4);
              }
            }
            else
            {
              wait = Math.min(diff, wait);
            }
          }
          }
          if (send != -1)
          {
            if (send == TYPE_NACK) sendNack(state.level,state.port);
            else sendRepair(state.level,state.port);
            // Take a short nap so the packet arrives on the other side
            try
            {
              // No lock is held during this pause, so incoming NACKs and packets are still
              // handled.
              Thread.sleep(50);
            }
            catch (Exception ig)
            {}
          }
        }

        synchronized (this)
        {
          // Wait until we need to wake up and see again...
          if (!stopRequested)
          {
            long thisWait = 0;
            if (debug) thisWait = System.currentTimeMillis();
            // Limit the wait time to 2.0 seconds
            wait = (wait > 2000 ? 2000 : wait);
            try
            {
              // Object.wait(0) would block until notified, so a zero wait skips waiting instead.
              if (wait>0) wait(wait);
            }
            catch (Exception e)
            {
              System.err.println("SRM.wait trouble "+e);
            }
          }
          // Clears the kick so that a later setStopped(true) can cut the next round short.
          setStopped(false);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Control the thread operation using stopped.
   *
   * @param _stop interrupts the current processing round when set
   */
  public synchronized void setStopped(boolean _stop)
  {
    // notifyAll also wakes the wait in run, so new queue entries are processed without waiting out
    // the timer.
    stopRequested=_stop;
    notifyAll();
  }

  /**
   * Sets the local unique identifier for ignoring the locally created traffic.
   *
   * @param _ownId is the local identifier
   */
  public void setOwnId(int _ownId)
  {
    ownId = _ownId;
  }

  /**
   * Updates the tracking status of the parties.
   *
   * @param _originator is the originating party
   * @param _target is the target party
   */
  public void trackRemoteId(int _originator, int _target)
  {
    // Handle self
    if (_target == ownId) tracker.trackDirect(_originator);
    else if (_originator == ownId) lastRemoteId=_target;
    else tracker.trackOther(_originator);
  }

  /**
   * Sets the rate controller, which is informed of losses and feedback.
   *
   * @see #onNack(int, short, int)
   * @param _rateController is the controller of the rate
   */
  public void setRateController(AimdController _rateController)
  {
    rateController = _rateController;
  }

  /**
   * Enables or disables the localized SRM control.
   *
   * @see AimdController#onLoss()
   * @param _enable is the flag set to enabled or disabled
   */
  public void setRtxEnabled(boolean _enable)
  {
    rtxEnabled = _enable;
  }

  /**
   * This message is used to report the incoming NACK and repair messages.
   */
  public void handleMessage(int _srmType, int _target, short _seqNum, int _remote)
  {
    switch (_srmType)
    {
    case TYPE_NACK:
      onNack(_target, _seqNum, _remote);
      break;
    case TYPE_REPAIR:
      updateSequence(_target, _seqNum);
      break;
    default:
      break;
    }
  }

  /**
   * Gets the sequence minimum known for a particular remote unique designator.
   * When the remote is referenced for the first time, a time based sequence
   * number is generated for it.
   *
   * @param _remote is the remote designator that must be unique
   * @return the current minimum sequence known to represent this object
   */
  public synchronized short getSequence(int _remote)
  {
    short[] seq = (short[]) sequenceMap.get(_remote);
    if (seq == null)
    {
      // The first lookup seeds both slots with the same time-based value.
      seq = new short[2];
      seq[0] = NetUtil.nextTimeShort();
      seq[1] = seq[0];
      sequenceMap.put(_remote, seq);
    }
    return seq[0];
  }

  /**
   * Overrides the minimum threshold for a particular source on join events.
   *
   * @param _remote is the remote object
   * @param _seq is the new minimum sequence
   */
  public synchronized void setSequence(int _remote, short _seq)
  {
    short[] seq = (short[]) sequenceMap.get(_remote);
    if (seq == null)
    {
      seq = new short[2];
      seq[0] = _seq;
      seq[1] = _seq;
      sequenceMap.put(_remote, seq);
    }
    // For a known source only slot [1] changes; slot [0] keeps the directly seen sequence.
    seq[1] = _seq;
  }

  /**
   * Called to store the information that a particular sequence number from a
   * remote object is tracked (is not local).
   *
   * @param _target is the target address to track
   * @param _seq is the last sequence number this object knows as held
   */
  public synchronized void updateSequence(int _target, short _seq)
  {
    short[] seq = (short[]) sequenceMap.get(_target);
    if (seq == null)
    {
      seq = new short[2];
      seq[0] = _seq;
      seq[1] = _seq;
      sequenceMap.put(_target,seq);
    }

    // Cache the old local number
    short oldLocal = seq[1];

    // If the new is bigger than old, update local instance
    if (NetUtil.isWithinWindow(seq[1], _seq))
    {
      seq[1] = _seq;
    }

    // See if the values are still increasing
    long diff = NetUtil.unsignedShortDiff(seq[0], seq[1]);

    // Process missing only if the range stays below the limit
    if (diff < 3000)
    {
      // Get the missing count, between what we earlier had and now
      diff = Math.min(diff, NetUtil.unsignedShortDiff(oldLocal, seq[1]));
      // If any gap, report missing
      if (diff > 0)
      {
        // The lost range ends at seq[1]: with seq[1] 95 and diff 3 it covers 93 to 95. The short
        // cast wraps, so seq[1] 1 with diff 3 starts at -1, i.e. 65535.
        markLost(_target, (short) (seq[1] - diff + 1), diff);
      }
    }
  }

  /**
   * Stores a locally owned packet in the buffer for a potential repair and
   * records its sequence.
   */
  public synchronized void storeLocalPacket(int _remote, short _sequence, DatagramPacket _packet)
  {
    // Store packet only if we are the owner
    if (_remote == ownId)
    {
      // Remember this packet as sent
      receivedPackets.put(_remote, _sequence, _packet);

      // Slot [0] takes the latest stored own sequence.
      short[] seq = (short[]) sequenceMap.get(_remote);
      if (seq == null)
      {
        seq = new short[2];
        seq[0] = 0;
        seq[1] = 0;
        sequenceMap.put(_remote, seq);
      }
      seq[0] = _sequence;
    }
  }

  /**
   * Called when a packet is received. The packet is buffered and the queued
   * NACK or repair state for it is updated.
   *
   * @return <code>-1</code> if the packet is new and not queued,
   *         <code>1</code> if the packet is a duplicate or ignored,
   *         <code>2</code> if the SRM request for it is ignored,
   *         <code>0</code> if it repairs a lost packet
   */
  public synchronized int onRemotePacket(int _remote, short _sequence, DatagramPacket _packet)
  {
    int result = -1;

    if (_remote == ownId)
    {
      if (receivedPackets.get(_remote, _sequence) != null)
      {
        // Already stored, only account the duplicate bytes
        accountBytes(_remote, _packet);
      }
      else
      {
        // This was a loopback
        storeLocalPacket(_remote, _sequence, _packet);
      }
    }
    else
    {
      // Remember this packet so it can be resent; an earlier entry marks a duplicate
      Object old = sentPackets.remove(_remote, _sequence);
      // Removing first lets the newest copy replace an earlier one; a non-null earlier copy means
      // the packet was seen before.
      sentPackets.put(_remote, _sequence, _packet);

      if (old != null)
      {
        result = 1;
        if (debug) System.out.println("  ++ SRM duplicate1 "+_remote+":"+_sequence);
      }
      else
      {
        short[] seq = (short[]) sequenceMap.get(_remote);
        if (seq == null)
        {
          seq = new short[2];
          seq[0] = _sequence;
          seq[1] = _sequence;
          sequenceMap.put(_remote, seq);
        }

        short oldRemote = seq[0];
        // Slot [0] moves only when NetUtil.isWithinWindow accepts the new sequence.
        if (NetUtil.isWithinWindow(seq[0], _sequence))
        {
          seq[0] = _sequence;
        }

        // Look for gaps between the old and the new sequence
        long diff = NetUtil.unsignedShortDiff(oldRemote, seq[0]) - 1;
        if (diff > 0 &&
            diff < 3000   )
        {
          // Marks the sequences strictly between the old and the new one. If the distance from 10
          // to 14 is 4, diff is 3 and 11 to 13 are queued. Gaps of 3000 or more are not marked.
          markLost(_remote, (short) (oldRemote+1), diff);
        }
      }
    }

    // Get the state machine for the packet (there might not be one)
    PlayerState state = (PlayerState) packetQueue.get(_remote, _sequence);

    if (debug) System.out.print("Got packet "+_remote+":"+_sequence);

    // The packet is not in the queue
    if (state == null)
    {
      if (debug) System.out.println(" unknown");
      return result;
    }

    // Return ignore to pace sending under
    if (state.started)
    {
      // Ignored entries answer 2; other started entries answer 1.
      if (state.stopped)
      {
        if (debug) System.out.println(" ignore (SRM req ignored "+_remote+":"+_sequence+")");
        return 2;
      }

      if (debug) System.out.println(" ignore (SRM duplicate2 "+_remote+":"+_sequence+")");
      return 1;
    }

    // The received packet is in the queue, mark it as handled
    state.time = System.currentTimeMillis();
    // started makes later copies count as duplicates until the entry expires after
    // NACK_TIMEOUT_MS.
    state.started = true;

    if (statusReporter!=null)
    {
      statusReporter.report(state.level+":"+state.port, 5);
    }

    if (debug) System.out.println(" repair");

    if (state.active)
    {
      // Answers 0 only for a packet this side was NACKing; a pending repair answers 1.
      return 0;
    }
    else
    {
      if (debug) System.out.println("  ++ SRM duplicate3 "+_remote+":"+_sequence);
      return 1;
    }
  }

  /**
   * Defines the sequences lost for this source. The packets are queued for a
   * timeout.
   */
  public synchronized void markLost(int _target, short _first, long _count)
  {
    if (debug) System.out.println("Lost packets: "+_target+":"+_first+" - "+_count);

    // Do not process too large gaps
    if (_count > 3000) return;

    PlayerState state;
    for (int i=0; i<_count; i++)
    {
      short si = (short) (_first + i);

      // Set the timer up
      state = (PlayerState) packetQueue.get(_target, si);
      // Existing entries are left alone, so a repeated loss report does not restart their timers.
      if (state == null)
      {
        state = new PlayerState();
        state.id = 0;
        state.started = false;
        state.active = true;
        state.time = System.currentTimeMillis();
        state.level = _target;
        state.port = si;

        // Add it to the queue
        packetQueue.put(_target, si, state);
        // Kick the SRM thread to process right away
        setStopped(true);

        if (statusReporter!=null)
        {
          statusReporter.report(_target+":"+si, 0);
        }
      }
    }
  }

  /**
   * Declares a range of packets of a source as ignored.
   *
   * @return <code>true</code> if the method successfully ignored the source
   */
  public synchronized boolean markIgnored(int _seqBar, int _switchId, int _switchMask, int _target)
  {
    if (connection != null)
    {
      // When the connection rejects the update, false is returned before any entry is queued.
      if (!connection.updateSourceStats(_seqBar, _switchId, _switchMask, _target))
      {
        return false;
      }
    }

    if (debug) System.out.println("Set ignore: "+_target+":"+_seqBar+" - "+_switchId);

    PlayerState state;
    // _switchId is used as the number of sequences, counted from _seqBar.
    for (int i=0; i<_switchId; i++)
    {
      short si = (short) (_seqBar + i);

      // Set the timer up
      state = (PlayerState) packetQueue.get(_target, si);
      if (state == null)
      {
        state = new PlayerState();

        state.id = 0;
        // Started and stopped together, so onRemotePacket answers 2 and the entry expires after
        // REPAIR_TIMEOUT_MS.
        state.started = true;
        state.stopped = true;
        state.active = false;
        state.time = System.currentTimeMillis();
        state.level = _target;
        state.port = si;

        // Add it to the queue
        packetQueue.put(_target, si, state);
        // Kick the SRM thread to process right away
        setStopped(true);

        if (statusReporter!=null)
        {
          statusReporter.report(_target+":"+si, 6);
        }
      }
    }

    return true;
  }

  /**
   * Process for incoming negative responds.
   *
   * @param _target is the target of this negative responds
   * @param _sequence is the sequence number that is missing
   * @param _remote is the originator of this packet
   */
  public synchronized void onNack(int _target, short _sequence, int _remote)
  {
    if (debug) System.out.println("NACK "+_target+":"+_sequence);

    PlayerState state = (PlayerState) packetQueue.get(_target, _sequence);

    // No entry yet: a repair is queued only if the NACKed packet is still buffered.
    if (state == null)
    {
      // Look up the packet we received NACK for
      DatagramPacket packet;
      if (_target != ownId)
        packet = (DatagramPacket) sentPackets.get(_target, _sequence);
      else
      {
        packet = (DatagramPacket) receivedPackets.get(_target, _sequence);

        // Loss is reported to the rate controller only for own packets, with rtxEnabled, and from
        // lastRemoteId; rateController must be set in that case.
        if (packet != null &&
            rtxEnabled     &&
            _remote == lastRemoteId)
        {
          rateController.onLoss();
        }
      }

      if (packet == null) return;

      // Queue a repair for that packet; the thread sends it off
      state = new PlayerState();
      state.id = 0;
      state.time = System.currentTimeMillis();
      state.started = false;
      // Neither active nor started, so run sends a repair after 500 * seed ms.
      state.active = false;
      state.level = _target;
      state.port = _sequence;

      packetQueue.put(_target, _sequence, state);
      setStopped(true);

      if (statusReporter!=null)
      {
        statusReporter.report(_target+":"+_sequence, 1);
      }
    }
    // We have found the packet in the queue
    else if (state.active)
    {
      // Another party NACKed the same packet. Raising id and restarting the timer postpones this
      // side's NACK and lengthens its backoff.
      if (!state.started)
      {
        if (debug) System.out.println("Suppression of NACK");

        if (statusReporter!=null)
        {
          statusReporter.report(_target+":"+_sequence, 2);
        }
      }

      state.id++;  // this masks for expiration
      state.time = System.currentTimeMillis();
    }
    else if (state.started)
    {
      // Return the packet to the repair queue
      state.started = false;
      // A repair that was already sent goes back on the repair timer and is sent again.
      state.time = System.currentTimeMillis();
    }
  }

  /**
   * Sends the negative responds for this particular packet and remote party
   * in the form of a feedback packet.
   */
  public void sendNack(int _remote, short _sequence)
  {
    DatagramPacket packet = RtpComposer.createFeedbackPacket(ownId,_remote,_sequence);
    connection.sendRtcp(packet, Integer.MIN_VALUE);
  }

  /**
   * Sends a repair packet from the buffers.
   */
  public void sendRepair(int _remote, short _sequence)
  {
    DatagramPacket packet;

    boolean ownPacket = _remote == ownId;

    // Own packets come from receivedPackets and others from sentPackets, matching where they were
    // stored.
    if (ownPacket)
      packet = (DatagramPacket) receivedPackets.get(_remote, _sequence);
    else
      packet = (DatagramPacket) sentPackets.get(_remote, _sequence);

    // Send failures are swallowed, so a failed repair is not retried from here.
    try
    {
      if (packet!=null)
      {
        // Account for the repair bytes
        if (connection.sendRtcpDirect || ownPacket)
        {
          // Bytes are counted for own packets, and for other sources only when sendRtcpDirect is
          // set.
          accountBytes(_remote, packet);
        }

        connection.sendRtp(packet, Integer.MIN_VALUE);

        // Inform rate control mechanism if it is enabled for adjusting send rate
        if (ownPacket && rateController != null)
        {
          rateController.onFeedback();
        }
      }
    }
    catch (Exception f)
    {}
  }

  /**
   * Adds the payload bytes of the packet to the SRM statistics of the source.
   * @param _remote is the source identifier
   * @param _packet is the packet to account
   */
  private void accountBytes(int _remote, DatagramPacket _packet)
  {
    RtpSource source = (RtpSource) connection.sessionTable.get(new Integer(_remote));
    // A source unknown to the session is not counted.
    if (source!=null) source.srmBytes += _packet.getLength() - 12;
  }

  /**
   * Resets any memory of the packets with the remote party.
   *
   * @param _remote is the remote party
   * @param _wildcard will reset the local sequence to this
   */
  public void resetMember(int _remote, short _wildcard)
  {
    synchronized (this)
    {
      // Cuts any running round short so it does not process entries being removed here.
      setStopped(true);

      // Clear sequential NACK or repair sequences
      PlayerState state;
      Object[] array = packetQueue.values();
      for (int i=0; i<array.length; i++)
      {
        state = (PlayerState) array[i];
        if (state!=null &&
            state.level == _remote)
        {
          packetQueue.remove(state.level,state.port);
        }
      }

      // Wipe packets that we recorded for the link...
      int[] elements = sentPackets.keys();
      // keys() lists flat pairs of source and sequence, hence the step of 2.
      for (int i=0; i+1<elements.length; i+=2)
      {
        if (elements[i] == _remote)
        {
          sentPackets.remove(elements[i],elements[i+1]);
        }
      }

      // Reset the sequence
      short[] seq = (short[]) sequenceMap.get(_remote);
      if (seq != null)
      {
        seq[0]=_wildcard;
        seq[1]=_wildcard;
      }
      else
      {
        System.err.println("SRM reset of non-existing member ("+_remote+")!");
      }
    }
  }

  /**
   * Stops the thread.
   */
  public void stop()
  {
    // The null thread ends the loop after the current round; setStopped wakes a pending wait.
    thread = null;
    setStopped(true);
  }

  /**
   * Makes the class release all cached components
   */
  public void release()
  {
    // Clears queues and buffers only; the thread keeps running until stop.
    if (packetQueue      != null) packetQueue.clear();
    if (sequenceMap    != null) sequenceMap.clear();
    if (receivedPackets   != null) receivedPackets.clear();
    if (sentPackets    != null) sentPackets.clear();
    if (tracker        != null) tracker.clear();
  }

  /**
   * Starts this SRM.
   */
  public void start()
  {
    // Only one thread is started; a call while one is running does nothing.
    if (thread==null)
    {
      thread = ThreadUtil.createThread(this);
      thread.setName("mStar - SRM - "+connection.groupPort);
      thread.start();
    }
  }
}
