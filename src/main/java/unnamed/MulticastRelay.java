/*
 * Relays UDP traffic between a multicast group and a set of unicast peers, on one or two port
 * pairs. Packets from a peer arrive on a unicast data socket; they register the sender as a peer
 * and are resent to the group and to every other peer. Packets heard on a multicast socket are
 * resent to every peer. Each receiving socket gets a PacketPump built with this relay and a key,
 * and combine dispatches on that key; the timer registration carries cleanupKey, which combine
 * turns into peer expiry. The multicast sockets are opened and joined only when the first peer
 * appears, and the group is left once the last peer has expired.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

//
// Translates between multicast and unicast.
//

public class MulticastRelay implements Combiner {

    /**
     * Identity tokens compared with == in combine. cleanupKey selects peer expiry. The unicast
     * keys mark packets heard on multicast socket 0 or 1, which are to be sent out as unicast. The
     * multicast keys mark packets heard on data socket 0 or 1, which are to be sent to the group.
     */
    public static final Object cleanupKey = new Object();
    public static final Object unicastPrimaryKey = new Object();
    public static final Object unicastSecondaryKey = new Object();
    public static final Object multicastPrimaryKey = new Object();
    public static final Object multicastSecondaryKey = new Object();
    /**
     * One unbound-port send socket shared by every relay in the JVM, created lazily under
     * socketLock. stop never closes it, so it outlives any single relay.
     */
    public static MulticastSocket sharedSendSocket;
    public static final Object socketLock = new Object();

    public String groupHost;
    public String name;
    public int multicastPort;
    public int basePort;
    public int timeoutSeconds;
    public int ttl;
    public int portCount;
    /**
     * Array slot used for the primary port pair. The port used is basePort or multicastPort plus
     * this index. secondaryIndex is -1 when portCount is 1, and every use of it is guarded by
     * portCount > 1.
     */
    public int primaryIndex;
    public int secondaryIndex;
    public boolean primaryFirst;
    /**
     * Set once the multicast sockets have been opened. It stays true after leaveGroups, so a later
     * first peer rejoins without opening the sockets again.
     */
    public boolean joined;
    public InetAddress groupAddress;
    public InetAddress localAddress;
    public MulticastSocket[] multicastSockets;
    public MulticastSocket sendSocket;
    public DatagramSocket[] dataSockets;
    public PacketPump[] multicastReceivers;
    public PacketPump[] dataReceivers;
    public byte[] buffer;
    /**
     * Peers keyed by the Integer that ByteUtils.readInt builds from the sender's address bytes, so
     * peers are told apart by IP address alone, not by port. peers holds the same members as an
     * array, and both are changed only under peersLock.
     */
    public HashMap peerMap;
    public TranslatorMember[] peers;
    public Object peersLock;
    public Object timerHandle;
    public int sampleRatio;
    /**
     * Per-slot receive counters used by the sampleRatio filter; index 0 and 1 are fixed slots, not
     * primary and secondary.
     */
    public int[] packetCounts;
    public boolean running;
    public int localPort;
    public boolean statsEnabled;
    public RateSmoother throughputMeter;
    /**
     * Cumulative bits counted by countBits from pump threads. It is added under synchronized(this)
     * and read by sampleRate without the lock.
     */
    public volatile int bitCount;
    /**
     * Reusable outgoing packets, one per combine branch. Each branch overwrites the address, port,
     * data and length before every send, so no state carries over between calls.
     */
    public DatagramPacket unicastPacketPrimary;
    public DatagramPacket unicastPacketSecondary;
    public DatagramPacket multicastPacketPrimary;
    public DatagramPacket multicastPacketSecondary;
    /**
     * Refreshed by registerPeer to the last time any peer was heard. Until the first peer arrives
     * it holds the construction time.
     */
    public long lastActivity = System.currentTimeMillis();

    /**
     * Creates the shared socket on the first call and returns the same instance afterwards; the
     * lock keeps two relays that start together from each creating one.
     */
    public static MulticastSocket getSharedSendSocket() throws IOException {
        synchronized (socketLock) {
            if (null == sharedSendSocket) {
                sharedSendSocket = new MulticastSocket();
            }
            return sharedSendSocket;
        }
    }

    public MulticastRelay() {
    }

    /**
     * Instantiate a MulticastRelay, and connect the sockets.
     * 
     * @param groupHost
     *            The IP-address (as string) of the group to join.
     * @param multicastPort
     *            The port to listen for multicast packets on.
     * @param basePort
     *            The port to listen for unicast packets on.
     * @param ttl
     *            Time to live of multicasted packets.
     */
    public MulticastRelay(String groupHost, int multicastPort, int basePort, int ttl, String name)
            throws RelayException {
        // Defaults: two port pairs, primaryFirst false (so primaryIndex is 1), a 30-second peer
        // timeout, and sampleRatio 1, which forwards every multicast packet.
        this(groupHost, multicastPort, basePort, ttl, name, 2, false, 30, 1);
    }

    /**
     * Instantiate a MulticastRelay, and connect the sockets.
     * 
     * @param groupHost
     *            The IP-address (as string) of the group to join.
     * @param multicastPort
     *            The port to listen for multicast packets on.
     * @param basePort
     *            The port to listen for unicast packets on.
     * @param ttl
     *            Time to live of multicasted packets.
     */
    public MulticastRelay(String groupHost, int multicastPort, int basePort, int ttl, String name, int portCount,
            boolean primaryFirst, int timeoutSeconds, int sampleRatio) throws RelayException {
        this.groupHost = groupHost;
        this.multicastPort = multicastPort;
        this.basePort = basePort;
        this.ttl = ttl;
        this.name = name;
        this.timeoutSeconds = timeoutSeconds;
        this.portCount = portCount;
        this.primaryFirst = primaryFirst;
        this.sampleRatio = sampleRatio;

        // Only 1 or 2 port pairs are accepted. For example, portCount 3 fails here before any
        // array or socket is created.
        if (portCount > 2) {
            throw new RelayException("Number of ports, " + portCount + ">" + " 2");
        } else if (portCount < 1) {
            throw new RelayException("Number of ports, " + portCount + "<" + " 1");
        }

        // With two ports and primaryFirst false, the primary pair uses slot 1. With basePort 5000
        // its data socket binds to 5001, and the secondary binds to 5000.
        if (portCount > 1) {
            if (primaryFirst) {
                this.primaryIndex = 0;
                this.secondaryIndex = 1;
            } else {
                this.primaryIndex = 1;
                this.secondaryIndex = 0;
            }
        } else {
            this.primaryIndex = 0;
            this.secondaryIndex = -1;
        }

        this.dataSockets = new DatagramSocket[portCount];
        this.multicastSockets = new MulticastSocket[portCount];
        this.multicastReceivers = new PacketPump[portCount];
        this.dataReceivers = new PacketPump[portCount];
        this.packetCounts = new int[portCount];

        // localAddress together with localPort forms the filter in combine that drops this host's
        // own resent packets.
        try {
            this.localAddress = NetworkAddressFacade.getDefaultInetAddress();
        } catch (Exception e) {
            System.err.println("Error getting localhost-info, " + e);
            throw new RelayException("Error getting localhost-info, " + e);
        }

        // Open the sockets
        this.joined = false;

        // Only the unicast side opens now. On failure stop closes whatever was opened; timerHandle
        // is still null and joined is false, so stop skips the timer and the group leave.
        try {
            openSockets(true);
        } catch (RelayException t) {
            this.stop();
            throw t;
        }

        this.peerMap = new HashMap();
        this.peers = new TranslatorMember[0];
        this.peersLock = new Object();
        // The delay passed is timeoutSeconds times 100, so the default 30 gives 3000. The handle
        // is kept so stop can cancel it.
        this.timerHandle = TimerService.getInstance().schedule(this, cleanupKey, this.timeoutSeconds * 100);
        this.running = true;
    }

    public void setStatsEnabled(boolean state) {
        // The XOR makes repeated calls with the current state do nothing. Turning stats on creates
        // the meter or resets an existing one. Turning them off keeps the meter but stops
        // countBits from being called.
        if (state ^ this.statsEnabled) {
            if (state) {
                // On..
                if (this.throughputMeter == null) {
                    this.throughputMeter = new RateSmoother();
                } else {
                    this.throughputMeter.reset();
                }
            }

            this.statsEnabled = state;
        }
    }

    public boolean isStatsEnabled() {
        return this.statsEnabled;
    }

    public long getLastActivity() {
        return this.lastActivity;
    }

    /**
     * Join the multicast-group(s).
     */
    public void joinGroups() {
        // Join failures are printed, not thrown, and joined is left unchanged. A relay can
        // therefore run with peers but no group membership.
        try {
            this.multicastSockets[this.primaryIndex].joinGroup(this.groupAddress);

            if (this.portCount > 1) {
                this.multicastSockets[this.secondaryIndex].joinGroup(this.groupAddress);
            }
        } catch (Exception e) {
            System.err.println("Error joining multicast-group: " + this.groupAddress);
            e.printStackTrace();
        }
    }

    /**
     * Leave the multicast-group(s).
     */
    public void leaveGroups() {
        // Without this guard, multicastSockets would still hold nulls before openSockets(false)
        // has run, as when the constructor fails.
        if (!this.joined) {
            return;
        }

        // SocketException is swallowed silently, while other errors are printed. Each socket has
        // its own try, so a failure on the primary still lets the secondary leave.
        try {
            this.multicastSockets[this.primaryIndex].leaveGroup(this.groupAddress);
        } catch (SocketException e) {
        } catch (Exception e) {
            System.err.println("Error leaving multicast-group 1");
            System.err.println(this.primaryIndex);
            System.err.println(this.multicastSockets);
            System.err.println(this.multicastSockets[this.primaryIndex]);
            System.err.println(this.groupAddress);
            e.printStackTrace();
        }

        try {
            if (this.portCount > 1) {
                this.multicastSockets[this.secondaryIndex].leaveGroup(this.groupAddress);
            }
        } catch (SocketException e) {
        } catch (Exception e) {
            System.err.println("Error leaving multicast-group 2");
            System.err.println(this.secondaryIndex);
            System.err.println(this.multicastSockets);
            System.err.println(this.multicastSockets[this.secondaryIndex]);
            System.err.println(this.groupAddress);
            e.printStackTrace();
        }
    }

    /**
     * Clean up sockets and threads.
     */
    public void stop() {
        // Cleared first so isRunning reports false while teardown is under way.
        this.running = false;

        if (this.timerHandle != null) {
            TimerService.getInstance().cancel(this.timerHandle);
            this.timerHandle = null;
        }
        // The group is left before the sockets are closed, because leaveGroup needs an open
        // socket.
        this.leaveGroups();

        // Each socket and pump is closed or stopped, then nulled. A second stop call then finds
        // nothing to do. The primary and secondary blocks have separate try blocks, so an error on
        // one side does not skip the other.
        try {
            // Close primary sockets and stop primary threads
            if (this.multicastSockets[this.primaryIndex] != null) {
                multicastSockets[this.primaryIndex].close();
                this.multicastSockets[this.primaryIndex] = null;
            }

            if (this.dataSockets[this.primaryIndex] != null) {
                dataSockets[this.primaryIndex].close();
                this.dataSockets[this.primaryIndex] = null;
            }

            if (this.multicastReceivers[this.primaryIndex] != null) {
                multicastReceivers[this.primaryIndex].stop();
                this.multicastReceivers[this.primaryIndex] = null;
            }

            if (this.dataReceivers[this.primaryIndex] != null) {
                dataReceivers[this.primaryIndex].stop();
                this.dataReceivers[this.primaryIndex] = null;
            }
        } catch (Exception e) {
            System.err.println("Error stopping Translator. <" + e + ">");
            e.printStackTrace();
        }

        if (this.portCount > 1) {
            try {
                // Close secondary sockets and stop secondary threads
                if (this.multicastSockets[this.secondaryIndex] != null) {
                    multicastSockets[this.secondaryIndex].close();
                    this.multicastSockets[this.secondaryIndex] = null;
                }

                if (this.dataSockets[this.secondaryIndex] != null) {
                    dataSockets[this.secondaryIndex].close();
                    this.dataSockets[this.secondaryIndex] = null;
                }

                if (this.multicastReceivers[this.secondaryIndex] != null) {
                    multicastReceivers[this.secondaryIndex].stop();
                    this.multicastReceivers[this.secondaryIndex] = null;
                }

                if (this.dataReceivers[this.secondaryIndex] != null) {
                    dataReceivers[this.secondaryIndex].stop();
                    this.dataReceivers[this.secondaryIndex] = null;
                }
            } catch (Exception e) {
                System.err.println("Error stopping Translator. <" + e + ">");
                e.printStackTrace();
            }
        }
    }

    /**
     * Setup and connect the sockets.
     */
    public void openSockets(boolean primary) throws RelayException {
        // Called twice in a relay's life. With true, from the constructor, it opens the primary
        // unicast data socket, its pump and the shared send socket. With false, from onPeerJoined,
        // it opens the primary multicast socket and the whole secondary pair.
        if (primary) {
            this.buffer = new byte[8192];

            try {
                // The receive buffer is raised to 64 KiB on every receiving socket; the pumps read
                // into 8192-byte buffers.
                this.dataSockets[this.primaryIndex] = new DatagramSocket(this.basePort + this.primaryIndex);
                this.dataSockets[this.primaryIndex].setReceiveBufferSize(64 * 1024);
            } catch (Exception e) {
                throw new RelayException("Error setting up primary sockets: " + e);
            }

            // The key follows the slot number, not the primary role. With primaryIndex 1 the
            // primary data socket reports multicastSecondaryKey, and combine then resends to
            // multicastPort + 1.
            Object receptionKey = primaryIndex == 0 ? MulticastRelay.multicastPrimaryKey
                    : MulticastRelay.multicastSecondaryKey;
            dataReceivers[primaryIndex] = new PacketPump(this, receptionKey, 8192, dataSockets[primaryIndex]);
            // The primary data pump starts at the lowest priority while no peer exists. It is
            // raised to 6 when the multicast side opens.
            dataReceivers[primaryIndex].thread.setPriority(Thread.MIN_PRIORITY);

            try {
                // Starts sending from a random port.
                this.sendSocket = MulticastRelay.getSharedSendSocket();
            } catch (IOException e) {
                System.err.println("Error getting static multicast send socket.");
                e.printStackTrace();
                throw new RelayException("Error getting static multicast send socket: " + e);
            }

            // The port of the shared send socket; combine uses it to recognise packets this JVM
            // sent.
            this.localPort = sendSocket.getLocalPort();

            this.unicastPacketPrimary = new DatagramPacket(new byte[0], 0);
            this.unicastPacketSecondary = new DatagramPacket(new byte[0], 0);
            this.multicastPacketPrimary = new DatagramPacket(new byte[0], 0);
            this.multicastPacketSecondary = new DatagramPacket(new byte[0], 0);
        } else {
            try {
                this.multicastSockets[this.primaryIndex] = new MulticastSocket(this.multicastPort + this.primaryIndex);
                // The group address is resolved only here, so groupAddress stays null until the
                // first peer joins.
                this.groupAddress = InetAddress.getByName(groupHost);
                this.multicastSockets[this.primaryIndex].setReceiveBufferSize(64 * 1024);
                Object unicastKey = this.primaryIndex == 0 ? MulticastRelay.unicastPrimaryKey
                        : MulticastRelay.unicastSecondaryKey;
                multicastReceivers[this.primaryIndex] = new PacketPump(this, unicastKey, 8192,
                        multicastSockets[this.primaryIndex]);
                // This needs dataReceivers[primaryIndex], so the true call must have run first, as
                // the constructor makes sure.
                dataReceivers[this.primaryIndex].thread.setPriority(6);
                multicastReceivers[this.primaryIndex].thread.setPriority(6);

                // The secondary data socket and its pump also open only now. Until a first peer
                // has joined, the secondary unicast port does not receive anything.
                if (this.portCount > 1) {
                    this.dataSockets[this.secondaryIndex] = new DatagramSocket(this.basePort + this.secondaryIndex);
                    this.dataSockets[this.secondaryIndex].setReceiveBufferSize(64 * 1024);
                    this.multicastSockets[this.secondaryIndex] = new MulticastSocket(this.multicastPort
                            + this.secondaryIndex);
                    this.multicastSockets[this.secondaryIndex].setReceiveBufferSize(64 * 1024);
                    Object unicastKey2 = this.secondaryIndex == 0 ? MulticastRelay.unicastPrimaryKey
                            : MulticastRelay.unicastSecondaryKey;
                    multicastReceivers[this.secondaryIndex] = new PacketPump(this, unicastKey2, 8192,
                            multicastSockets[this.secondaryIndex]);
                    Object multicastKey = this.secondaryIndex == 0 ? MulticastRelay.multicastPrimaryKey
                            : MulticastRelay.multicastSecondaryKey;
                    dataReceivers[this.secondaryIndex] = new PacketPump(this, multicastKey, 8192,
                            dataSockets[this.secondaryIndex]);
                    dataReceivers[this.secondaryIndex].thread.setPriority(6);
                    multicastReceivers[this.secondaryIndex].thread.setPriority(6);
                }
            } catch (Exception e) {
                throw new RelayException("Error setting up secondary sockets: " + e);
            }
        }
    }

    /**
     * Runs from registerPeer while peersLock is held, after the new member has been added. A size
     * of 1 therefore means this is the first peer since the map was last empty.
     */
    public void onPeerJoined(TranslatorMember peer) {
        log("joined " + peer.address.getHostName() + " " + peerMap.size());

        if (peerMap.size() == 1) {
            if (!joined) {
                try {
                    // On failure the whole relay is stopped, not just the multicast side, and
                    // joined stays false.
                    openSockets(false);
                } catch (RelayException t) {
                    t.printStackTrace();
                    this.stop();
                    return;
                }

                this.joined = true;
            }

            // Groups are joined on every transition from zero to one peer, including after
            // leaveGroups emptied the relay earlier.
            joinGroups();
        }
    }

    public void onPeerLeft(TranslatorMember peer) {
        log("left " + peer.address.getHostName() + " " + peerMap.size());

        // Runs after the expired member has been removed, so size 0 means the last peer is gone.
        if (peerMap.size() == 0) {
            leaveGroups();
        }
    }

    public void log(String message) {
        System.out.println(name + ": " + message);
    }

    /**
     * Runs on the timer path through combine. It holds peersLock so registerPeer cannot add or
     * refresh members during the scan.
     */
    public void expirePeers() {
        long now = System.currentTimeMillis();

        synchronized (peersLock) {
            Iterator it = peerMap.values().iterator();

            while (it.hasNext()) {
                TranslatorMember member;

                // The removal below goes through peerMap rather than the iterator. If more entries
                // remain, the next call to next throws ConcurrentModificationException and the
                // scan returns. A pass therefore removes at most one expired peer, and the rest
                // wait for later ticks.
                try {
                    member = (TranslatorMember) it.next();
                } catch (ConcurrentModificationException e) {
                    // Just ignore this one, we'll catch up with it next time..
                    return;
                }

                // memberId holds the time the peer was last heard. With timeoutSeconds 30 the
                // limit is 30000 ms, so a peer silent for 31000 ms is removed and one silent for
                // 29000 ms stays.
                if ((now - member.memberId) > (this.timeoutSeconds * 1000)) {
                    peerMap.remove(member.key);
                    // The array is rebuilt one entry shorter, without the expired key, and the
                    // field is replaced rather than edited in place. This assumes peers and
                    // peerMap hold the same members.
                    TranslatorMember[] newPeers = new TranslatorMember[peers.length - 1];
                    int i = 0;

                    for (int j = 0; j < peers.length; j++) {
                        if (!peers[j].key.equals(member.key)) {
                            newPeers[i] = peers[j];
                            i++;
                        }
                    }

                    peers = newPeers;
                    onPeerLeft(member);
                }
            }
        }
    }

    /**
     * Returns null on every path. Data is forwarded as a side effect to the shared send socket.
     */
    public Object combine(Object message, Object stream) {
        if (stream == MulticastRelay.cleanupKey) {
            expirePeers();
        } else {
            // Received data, send it.

            int i = 0;
            DatagramPacket packet = (DatagramPacket) message;

            // Drop if sent from self
            try {
                // The send socket is shared, so this drops any packet sent from this host by any
                // relay in the JVM, as when a resent packet loops back through the multicast
                // socket. If the address check throws, the packet is still processed.
                if (packet.getAddress().equals(localAddress) && packet.getPort() == localPort) {
                    return null;
                }
            } catch (Exception e) {
                // Whatever, not a problem.
            }

            if (stream == MulticastRelay.unicastPrimaryKey) {
                try {
                    // With sampleRatio 3, the 1st and 2nd packets are dropped and the 3rd is
                    // forwarded, so one in three reaches the peers. Dropped packets are not
                    // counted by countBits.
                    packetCounts[0] += 1;

                    if (packetCounts[0] % sampleRatio != 0) {
                        return null;
                    }

                    // Received multicast packet, forward it to every peer.
                    for (i = 0; i < peers.length; i++) {
                        try {
                            TranslatorMember member = peers[i];

                            unicastPacketPrimary.setAddress(member.address);
                        } catch (Exception e) {
                            System.err.println("Exception: " + e);
                            return null;
                        }

                        // Slot 0 traffic goes to each peer's basePort; the slot 1 branch uses
                        // basePort + 1.
                        unicastPacketPrimary.setPort(basePort);
                        unicastPacketPrimary.setData(packet.getData());
                        unicastPacketPrimary.setLength(packet.getLength());

                        try {
                            // An IOException for one peer is ignored, so the loop still reaches
                            // the remaining peers. Any other exception escapes to the outer catch,
                            // which stops the relay.
                            sendSocket.send(unicastPacketPrimary);
                        } catch (IOException e) {
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Error sending unicast: " + e);
                    e.printStackTrace();
                    this.stop();
                }
            } else if (stream == MulticastRelay.unicastSecondaryKey) {
                packetCounts[1] += 1;

                if (packetCounts[1] % sampleRatio != 0) {
                    return null;
                }
                //
                // Received multicast packet, forward it to every peer.
                //
                try {
                    for (i = 0; i < peers.length; i++) {
                        try {
                            TranslatorMember member = peers[i];

                            unicastPacketSecondary.setAddress(member.address);
                        } catch (Exception e) {
                            System.err.println("Exception: " + e);
                            return null;
                        }

                        unicastPacketSecondary.setPort(basePort + 1);
                        unicastPacketSecondary.setData(packet.getData());
                        unicastPacketSecondary.setLength(packet.getLength());

                        try {
                            sendSocket.send(unicastPacketSecondary);
                        } catch (IOException e) {
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Error sending unicast: " + e);
                    e.printStackTrace();
                    this.stop();
                }
            } else if (stream == MulticastRelay.multicastPrimaryKey) {
                //
                // Received unicast packet from a peer, send it to the group
                // and to the other peers.
                //

                // Register peer
                registerPeer(packet);

                //
                // Send Packet to Multicast-Addr/Port.
                //
                multicastPacketPrimary.setAddress(groupAddress);
                multicastPacketPrimary.setPort(multicastPort);
                multicastPacketPrimary.setData(packet.getData());
                multicastPacketPrimary.setLength(packet.getLength());

                try {
                    // The deprecated send that takes a TTL byte sets the hop limit for this packet
                    // only. Only non-IO failures stop the relay.
                    sendSocket.send(multicastPacketPrimary, (byte) ttl);
                } catch (IOException e) {
                } catch (Exception e) {
                    System.err.println("Error sending multicast: " + e);
                    e.printStackTrace();
                    this.stop();
                }

                try {
                    //
                    // Send Packet to all joined peers.
                    //
                    Integer originAddress = new Integer(ByteUtils.readInt(packet.getAddress().getAddress(), 0));

                    // The sender is skipped by comparing its address-derived key with each
                    // member's key. Another peer at the same IP but on a different port is skipped
                    // too.
                    for (i = 0; i < peers.length; i++) {
                        TranslatorMember member;

                        try {
                            member = peers[i];
                        } catch (Exception e) {
                            System.err.println("Exception: " + e);
                            return null;
                        }

                        // Don't echo the packet back to the originator
                        if (!originAddress.equals(member.key)) {
                            multicastPacketPrimary.setAddress(member.address);
                            multicastPacketPrimary.setPort(basePort);
                            multicastPacketPrimary.setData(packet.getData());
                            multicastPacketPrimary.setLength(packet.getLength());

                            try {
                                sendSocket.send(multicastPacketPrimary);
                            } catch (IOException e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Error sending unicast: " + e);
                    e.printStackTrace();
                    this.stop();
                }
            } else if (stream == MulticastRelay.multicastSecondaryKey) {
                //
                // Received unicast packet from a peer, send it to the group
                // and to the other peers.
                //

                // Register peer
                registerPeer(packet);

                //
                // Send Packet to Multicast-Addr/Port.
                //
                multicastPacketSecondary.setAddress(groupAddress);
                // Slot 1 traffic goes to multicastPort + 1 and, below, to each peer's basePort +
                // 1, matching the port offsets the sockets were bound with.
                multicastPacketSecondary.setPort(multicastPort + 1);
                multicastPacketSecondary.setData(packet.getData());
                multicastPacketSecondary.setLength(packet.getLength());

                try {
                    sendSocket.send(multicastPacketSecondary, (byte) ttl);
                } catch (IOException e) {
                } catch (Exception e) {
                    System.err.println("Error sending multicast: " + e);
                    e.printStackTrace();
                    this.stop();
                }

                try {
                    //
                    // Send Packet to all joined peers.
                    //
                    Integer originAddress = new Integer(ByteUtils.readInt(packet.getAddress().getAddress(), 0));

                    for (i = 0; i < peers.length; i++) {
                        TranslatorMember member;

                        try {
                            member = peers[i];
                        } catch (Exception e) {
                            System.err.println("Exception: " + e);
                            return null;
                        }

                        // Don't echo the packet back to the originator
                        if (!originAddress.equals(member.key)) {
                            multicastPacketSecondary.setAddress(member.address);
                            multicastPacketSecondary.setPort(basePort + 1);
                            multicastPacketSecondary.setData(packet.getData());
                            multicastPacketSecondary.setLength(packet.getLength());

                            try {
                                sendSocket.send(multicastPacketSecondary);
                            } catch (IOException e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Error sending unicast: " + e);
                    e.printStackTrace();
                    this.stop();
                }
            }

            // Only packets that get past the self-filter and the sampling step reach this count.
            if (this.statsEnabled) {
                countBits(packet);
            }
        }

        return null;
    }

    /**
     * Any packet from a new address adds a peer, which may open and join the multicast side. A
     * repeat packet from a known address only refreshes its timestamp, which keeps expirePeers
     * from removing it.
     */
    public void registerPeer(DatagramPacket packet) {
        Integer originAddress = new Integer(ByteUtils.readInt(packet.getAddress().getAddress(), 0));

        synchronized (peersLock) {
            TranslatorMember member = (TranslatorMember) peerMap.get(originAddress);

            if (member == null) {
                member = new TranslatorMember(System.currentTimeMillis(), packet.getAddress(), originAddress);
                peerMap.put(originAddress, member);

                // Copy peers to new array
                TranslatorMember[] newPeers = new TranslatorMember[peers.length + 1];

                System.arraycopy(peers, 0, newPeers, 0, peers.length);
                newPeers[peers.length] = member;
                peers = newPeers;

                this.onPeerJoined(member);
            } else {
                member.memberId = System.currentTimeMillis();
            }

            this.lastActivity = member.memberId;
        }
    }

    /**
     * Count bits (throughput)
     */
    public void countBits(DatagramPacket packet) {
        // The length minus the offset, times 8 bits: a 100-byte packet at offset 0 adds 800.
        int length = (packet.getLength() - packet.getOffset()) * 8;

        synchronized (this) {
            // The lock makes the read-add-write atomic when several pump threads count at once.
            this.bitCount += length;
        }
    }

    /**
     * Get measured throughput, or 0 when statistics are off.
     */
    public double sampleRate(boolean update) {
        // Returns 0 when stats are off. With update true, the cumulative bitCount is passed to the
        // meter before its value is read.
        double rate = 0;

        if (this.statsEnabled) {
            if (update) {
                this.throughputMeter.update(this.bitCount);
            }

            rate = this.throughputMeter.getValue();
        }

        return rate;
    }

    /**
     * Is it running?
     */
    public boolean isRunning() {
        // False after stop, including a stop triggered by a send error inside combine.
        return this.running;
    }

    /**
     * Iterate over peers
     */
    public Iterator peerIterator() {
        // A live view of peerMap, taken without peersLock. A registerPeer or expirePeers call
        // during iteration can make it throw ConcurrentModificationException.
        return peerMap.values().iterator();
    }
}
