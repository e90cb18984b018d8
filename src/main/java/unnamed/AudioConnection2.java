package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.device.AudioDevice.SendTransport;
import prineto.agent.audio.device.AudioDevice.Source;
import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventDispatcher;
import prineto.agent.audio.event.AudioEventListener;
import prineto.agent.audio.net.AbstractAudioConnection;

/**
 * The Audio Connection instance takes care of the network connectivity.
 * It also handles the private audio, audio loopback and it generates events
 * so that the video window presents a video source that is currently sending audio.
 */
public final class AudioConnection2 extends AbstractAudioConnection implements Combiner, SendTransport {

    /**
     * Packet kinds passed to {@link #handlePacket(int, DatagramPacket)}.
     */
    private static final int KIND_DATA = 0;
    private static final int KIND_CTRL = 1;
    /**
     * Kinds other than data and control skip the switch in handlePacket and come back unchanged.
     */
    private static final int KIND_OTHER = 2;

    // cached fields
    /**
     * The audio device used.
     */
    private final AudioDevice audioDevice;
    /**
     * Audio event dispatcher instance.
     */
    private AudioEventDispatcher eventDispatcher = null;
    /**
     * Timer used to periodically update video window.
     */
    private Object videoSwitchTimer = null;
    /**
     * Timer used to update available data sources.
     */
    private Object heartbeatTimer = null;
    /**
     * Packets reused for sending data and control.
     */
    private final DatagramPacket sendPacket = new DatagramPacket(new byte[0], 0);
    private final DatagramPacket ctrlPacket = new DatagramPacket(new byte[0], 0);
    /**
     * Our ttl for sending packets
     */
    private int ttl = -1;
    /**
     * Local SSRC.
     */
    private int ssrc;
    /**
     * List of RTP session members.
     */
    private Hashtable members = null;
    /**
     * Byte encoded SSRC.
     */
    private final byte[] ssrcBytes = new byte[4];
    /**
     * Flag indicating if internal loopback is to be performed.
     */
    private boolean loopback = false;
    /**
     * Queue used when forwarding to listen to internal loopback.
     */
    private PacketQueue packetQueue = null;
    /**
     * Queue used when using SendQueue.
     */
    private SendQueue sendQueue = null;

    // runtime-part
    /**
     * Flag indicating if we are receiving audio data.
     */
    private boolean receiving = false;
    /**
     * Flag indicating if we should send audio data, i.e. if we transmit. 
     */
    private boolean sending = false;
    /**
     * List of enabled sources.
     */
    private int[] enabledSources;
    /**
     * Currently transmitting audio source.
     */
    private Source currentSource = null;
    /**
     * Number of video switch ticks between two source switches.
     */
    private static final int MAX_VIDEO_TICKS = 8;
    /**
     * Current number of ticks.
     */
    private int tickCount;
    /**
     * RTP packet used for receiving.
     */
    private RtpPacket receiveBuffer = new RtpPacket();
    /**
     * RTP packet used for sending.
     */
    private RtpPacket sendBuffer = new RtpPacket();
    /**
     * Flag used to indicate that we are sending private audio.
     */
    private boolean sendingPrivate = false;
    /**
     * Flag used to indicate that internal loopback is used for private audio.
     */
    private boolean privateLoopback = false;
    /**
     * Header for private audio we currently send.
     */
    private final byte[] privateDataBuffer = new byte[1200];
    /**
     * Number of private bytes in header.
     */
    private int privateLength = 0;

    // definitions
    /**
     * Payload type change target.
     */
    private static final int PAYLOAD_CHANGE_TARGET = 0x0D;
    /**
     * Payload types used to specify audio encoding.
     */
    private static final int PAYLOAD_TYPE_A = 0x61;
    private static final int PAYLOAD_TYPE_B = 0x66;
    private static final int PAYLOAD_TYPE_C = 0x67;


    // data queue
    private class PacketQueue implements Runnable {

        private LinkedList queue;
        private Thread thread;
        private AudioConnection2 connection;


        public PacketQueue(AudioConnection2 connection) {
            this.connection = connection;
            queue = new LinkedList();
            thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }


        /**
         * Clearing thread ends the run loop. queue and connection are then null, so enqueue after
         * shutdown throws NullPointerException.
         */
        public final synchronized void shutdown() {
            if (thread != null) {
                thread = null;
                synchronized (this) {
                    notifyAll();
                }
            }

            if (queue != null) {
                queue.clear();
                queue = null;
            }

            connection = null;
        }


        public final void enqueue(DatagramPacket arg) {
            synchronized (this) {
                queue.add(arg);
                notify();
            }
        }


        public final void run() {
            DatagramPacket item = null;
            // Each wake-up drains the whole queue. The loop ends once shutdown clears thread and
            // wakes the waiter.
            while (thread != null) {

                try {
                    synchronized (this) {
                        if (thread != null && queue.isEmpty()) {
                            wait();
                        }
                    }
                    int size;
                    do {
                        synchronized (this) {
                            size = queue.size();
                            if (size > 0) {
                                item = (DatagramPacket) queue.remove(0);
                            } else {
                                item = null;
                            }
                        }
                        if (item != null) {
                            connection.handlePacket(AudioConnection2.KIND_DATA, item);
                        }
                    } while (item != null);

                } catch (Throwable e) {
                    // Any error, including one thrown by handlePacket, is swallowed and the thread
                    // goes back to waiting.
                    Thread.yield();
                }
            }
        }
    }


    private class SendQueue implements Runnable, SendTransport {

        private LinkedList queue;
        private Thread thread;
        private AudioConnection2 connection;


        public SendQueue(AudioConnection2 connection) {
            this.connection = connection;
            queue = new LinkedList();
            thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }


        public final void setConnection(AudioConnection2 connection) {
            this.connection = connection;
        }


        public final synchronized void shutdown() {
            if (thread != null) {
                thread = null;
                synchronized (this) {
                    notifyAll();
                }
            }

            if (queue != null) {
                queue.clear();
                queue = null;
            }

            connection = null;
        }


        // SendTransport
        public final void sendCtrl(byte[] buffer, int offset, int size) {
            // control data is not queued
        }


        // SendTransport
        public final void setThreadPriority(int priority) {
            // should have no real meaning
        }


        // SendTransport
        public final void sendData(byte[] buffer, int offset, int size) {
            synchronized (this) {
                // The bytes are copied, so the caller may reuse its buffer once this returns.
                byte[] packet = new byte[size];
                System.arraycopy(buffer, offset, packet, 0, size);
                queue.add(packet);
                notify();
            }
        }


        public final void run() {
            byte[] item = null;
            while (thread != null) {

                try {
                    synchronized (this) {
                        if (thread != null && queue.isEmpty()) {
                            wait();
                        }
                    }
                    int size;
                    do {
                        synchronized (this) {
                            size = queue.size();
                            if (size > 0) {
                                item = (byte[]) queue.remove(0);
                            } else {
                                item = null;
                            }
                        }
                        if (item != null) {
                            // Sent on the queue thread through the connection's own sendData,
                            // which applies the private and loopback handling.
                            connection.sendData(item, 0, item.length);
                        }
                    } while (item != null);

                } catch (Throwable e) {
                    Thread.yield();
                }
            }
        }
    }


    /**
     * Creates an instance of this class and binds it to the audio device of the agent.
     * @param agent the audio agent providing the audio device
     * @param members the RTP session members
     */
    public AudioConnection2(AudioAgent agent, Hashtable members) throws IOException {
        super(members);
        this.members = members;
        this.audioDevice = agent.getAudioDevice();
    }


    /**
     * Opens the audio connection to the specified destination.
     * @param localSSRC the local SSRC
     * @param remoteHost the destination host to transmit to
     * @param ttl the ttl to set on every packet
     * @throws java.io.IOException if an error has occurred
     */
    @Override
    public final void open(int localSSRC, String remoteHost, int port, int sendPort, int ttl, CipherParameters cipher, boolean rtcp) throws IOException {
        super.open(localSSRC, remoteHost, port, sendPort, ttl, cipher, rtcp);

        // set up outbound reference, register
        this.ttl = ttl;
        this.ssrc = localSSRC;

        // Without this system property, data goes through SendQueue and is sent on its own thread.
        // Setting it to any value makes the device call sendData directly.
        if (System.getProperty("mstar.audio.sendqueue") == null) {
            if (sendQueue == null) {
                sendQueue = new SendQueue(this);
            } else {
                // A queue kept from an earlier open is rebound to this connection instead of
                // replaced.
                sendQueue.setConnection(this);
            }
            audioDevice.setSendTransport(sendQueue);
        } else {
            audioDevice.setSendTransport(this);
        }

        // set up instance buffers
        ssrcBytes[0] = (byte) ((ssrc >>> 24) & 0xFF);
        ssrcBytes[1] = (byte) ((ssrc >>> 16) & 0xFF);
        ssrcBytes[2] = (byte) ((ssrc >>> 8) & 0xFF);
        ssrcBytes[3] = (byte) ((ssrc >>> 0) & 0xFF);

        // start the heartbeat timer that polls the activity of the sources
        if (heartbeatTimer == null) {
            // Runs every 500 ms. A source not heard during one whole period is marked inactive by
            // pollSourceActivity.
            heartbeatTimer = TimerService.getInstance().schedule(this, "heartbeat", 500);
        }

        // create packet queue
        packetQueue = new PacketQueue(this);
    }


    /**
     * Closes the audio connection.
     */
    @Override
    public final void close() {
        // only if open
        if (!isOpen()) {
            return;
        }

        ttl = -1;

        // cancel timer
        if (heartbeatTimer != null) {
            TimerService.getInstance().cancel(heartbeatTimer);
            heartbeatTimer = null;
        }

        // These run while listeners are still attached, so the resulting event is delivered before
        // removeAllListeners below. setReceiving(false) also cancels the video switch timer.
        setSendEnabled(false);
        setReceiving(false);

        // detach from audiodevice
        audioDevice.setSendTransport((SendTransport) null);

        // close it
        super.close();

        // delete objects
        if (eventDispatcher != null) {
            eventDispatcher.dispose();
            eventDispatcher = null;
        }

        // done
        if (packetQueue != null) {
            // The queues stop last, after the device no longer holds this connection as its send
            // transport.
            packetQueue.shutdown();
            packetQueue = null;
        }
        if (sendQueue != null) {
            sendQueue.shutdown();
            sendQueue = null;
        }
    }


    /**
     * Sets whether or not this audio connection should send data.
     * @param send
     */
    public final void setSendEnabled(boolean send) {
        sending = send;
        // The event type combines two flags: private adds 65540 and not sending ORs in 65538.
        // Private while not sending gives 65540 | 65538 = 65542, and plain sending gives 0.
        fireEvent((sendingPrivate ? 65540 : 0) | (!sending ? 65538 : 0), ChannelRegistry.getLocalSsrc(RtpConstants.MEDIA_AUDIO));
    }


    /**
     * Sets whether or not this audio connection should process received data.
     * @param receive
     */
    public final void setReceiving(boolean receive) {
        receiving = receive;

        // turn on or off timer that switches video
        if (receiving && videoSwitchTimer == null) {
            // Runs every 125 ms. Calls with tickCount 0 to 7 only sample levels and the ninth
            // picks a source, so a pick happens every 9 × 125 = 1125 ms.
            videoSwitchTimer = TimerService.getInstance().schedule(this, "videoswitch", 125);
        } else if (!receiving && videoSwitchTimer != null) {
            TimerService.getInstance().cancel(videoSwitchTimer);
            videoSwitchTimer = null;
        }
    }


    /**
     * Adds a listener to this audio stream.
     * @param l the listener to add.
     */
    public final void addEventListener(AudioEventListener l) {
        if (eventDispatcher == null) {
            eventDispatcher = new QueuedEventDispatcher();
        }
        eventDispatcher.addListener(l);
    }


    /**
     * Removes the given listener from this audio stream.
     * @param l the listener to remove.
     */
    public final void removeEventListener(AudioEventListener l) {
        if (eventDispatcher != null) {
            eventDispatcher.removeListener(l);
        }
    }


    // fires an event of the given type for the given source id
    private final void fireEvent(int evtType, int objId) {
        // No event is built until addEventListener has created the dispatcher.
        if (eventDispatcher == null) {
            return;
        }
        AudioEvent evt = new AudioEvent(this, evtType);
        evt.setAttribute(AudioEvent.SOURCE_ID, new Integer(objId));
        eventDispatcher.dispatch(evt);
    }


    // polls sources that are no longer active
    private final void pollSourceActivity() {
        // check status of sources
        Source[] sources = audioDevice.getSources();
        for (int i = 0; i < sources.length; i++) {
            synchronized (sources[i]) {
                // heard is set by packet handling and cleared here, so a source stays active only
                // with at least one packet per 500 ms period.
                if (sources[i].heard) {
                    sources[i].heard = false;
                } else if (!sources[i].heard && sources[i].active) {
                    // source no longer active => inactive
                    fireEvent(65538, sources[i].id);
                    sources[i].active = false;
                    // With active false, the next packet of either kind fires an activation event
                    // again.
                    sources[i].type = 0;
                }
            }
        }
    }


    // updates periodically all sources
    private final void switchVideoSource() {
        // switch is to be performed
        if (tickCount < MAX_VIDEO_TICKS) {
            // Each sample overwrites level, so the pick uses the last sample taken, not a peak.
            tickCount++;
            // update the level of the active sources
            Source[] sources = audioDevice.getSources();
            for (int i = 0; i < sources.length; i++) {
                if (sources[i].active && sources[i].channel >= 0) {
                    sources[i].level = audioDevice.getOutputLevel(sources[i].channel);
                }
            }
            return;
        }
        tickCount = 0;

        // find the active source with the highest level
        Source youngest = null;
        Source[] sources = audioDevice.getSources();
        for (int i = 0; i < sources.length; i++) {
            if (sources[i].active && sources[i].channel >= 0) {
                // Ties keep the earlier source in array order. A source that loses to the current
                // pick has its level reset to 0.
                if (youngest != null && sources[i].level <= youngest.level) {
                    sources[i].level = 0;
                } else {
                    youngest = sources[i];
                }
            }
        }

        // only if a source is found fire event
        if (youngest != null) {
            youngest.level = 0;
            fireEvent(65537, youngest.id);
        }
    }


    // timer callback for "videoswitch" and "heartbeat"
    public final Object combine(Object base, Object item) {
        if (item instanceof String) {
            if ("videoswitch".equals((String) item)) {
                switchVideoSource();
            } else if ("heartbeat".equals((String) item)) {
                pollSourceActivity();
            }
        }
        // Returns null for every item. Only the two timer names trigger any work.
        return null;
    }


    // PacketHandler
    @Override
    public final Object handlePacket(int kind, DatagramPacket aPacket) {
        // handle input packets
        switch (kind) {
            // audio data packet
            case KIND_DATA:
            {
                byte[] packet = aPacket.getData();
                // findSourceByPacket reads the RTP SSRC from bytes 8 to 11 of the array itself,
                // ignoring the packet offset. It returns null for unknown or disabled sources.
                Source source = findSourceByPacket(packet);
                // The extension bit (0x10 in byte 0) marks private audio. Private packets play
                // regardless of the source filter, while plain packets play only while
                // enabledSources is null.
                if (source != null) {
                    // if private or not
                    if ((packet[0] & 0x10) != 0) {

                        // load into persistent buffer
                        synchronized (receiveBuffer) {
                            receiveBuffer.parsePacket(aPacket);
                            // stats
                            super.sourceTable.processDataPacket(receiveBuffer);
                        }

                        // accept only private packets addressed to us
                        byte[] workBuffer = rewriteForSource(ssrcBytes, packet);

                        // A packet not addressed to us is dropped without play, activity update or
                        // packet count. Statistics were already updated above.
                        if (workBuffer == null) {
                            return aPacket;
                        }
                        // switch payload type so the audio device understands it
                        switchPayloadType(workBuffer);
                        // play it
                        if (receiving) {
                            // workBuffer is the same array as packet, changed in place. The
                            // extension is still inside it, and the length passed covers it.
                            audioDevice.receiveRtp(source.id, workBuffer, 0, aPacket.getLength());
                            synchronized (source) {
                                // heard is cleared every 500 ms by pollSourceActivity, so this
                                // block runs at most once per heartbeat period per source. The
                                // event fires only when the source was inactive or was last heard
                                // as plain audio.
                                if (!source.heard) {
                                    // type 1: audio, type 2: private audio
                                    if (!source.active || source.type == 1) {
                                        source.active = true;
                                        fireEvent(65540, source.id);
                                    }
                                    source.type = 2;
                                    source.heard = true;
                                }
                            }
                        }

                        // increase packet count
                        source.packetsSent++;
                    } else if (enabledSources == null) {
                        // switch payload type so the audio device understands it
                        switchPayloadType(packet);

                        // play it
                        if (receiving) {
                            audioDevice.receiveRtp(source.id, packet, 0, aPacket.getLength());
                            synchronized (source) {
                                if (!source.heard) {
                                    // type 1: audio, type 2: private audio
                                    if (!source.active || source.type == 2) {
                                        source.active = true;
                                        fireEvent(0, source.id);
                                    }
                                    source.type = 1;
                                    source.heard = true;
                                }
                            }
                        }

                        // increase packet count
                        source.packetsSent++;

                        // stats
                        super.handlePacket(kind, aPacket);
                    }
                }
                break;
            }
            // control packet
            case KIND_CTRL:
            {
                super.handlePacket(kind, aPacket);
                findSourceByHeader(aPacket);
            }
            break;
        }
        return aPacket;
    }


    // SendTransport
    public final void setThreadPriority(int priority) {
        // should have no real meaning
    }


    // SendTransport
    // called from audio device thread itself or when not atomic, sendQueue
    public final void sendData(byte[] buffer, int offset, int size) {
        if (buffer == null) {
            return;
        }
        // if sending private audio
        if (sendingPrivate) {
            // The recorder gets the packet as the device built it, before the private extension is
            // inserted.
            if (super.owner != null) {
                super.owner.processPacket(buffer, offset, size, System.currentTimeMillis() - 30);
            }
            // Copies the 12-byte fixed header and moves the payload to privateLength + 12, behind
            // the extension prepared by setEnabledSources. It also sets the extension bit, saves
            // the payload type in byte 19 and sends payload type 127 with the marker kept. The
            // result is privateLength + size bytes long.
            buildPacketHeader(buffer, size, privateDataBuffer, privateLength);
            sendPacket.setData(privateDataBuffer, 0, privateLength + size);
            // super.sendRtp skips this class's sendRtp override, so no extra loop-back copy is
            // queued here. Looping back happens only in the branch below.
            super.sendRtp(sendPacket, ttl);

            // if sending to ourselves or if loopback has been explicitly set
            if (isPrivateLoopback() || isLoopback()) {
                packetQueue.enqueue(copyPacket(sendPacket));
            } else {
                // mark the local source active without playing the packet
                AudioDevice.Source source = audioDevice.findSource(ssrc);
                source.packetsSent++;
                // Unlike the receive path, the local source is marked again whenever its type
                // differs, even if it was already heard in this heartbeat period.
                if (!source.heard || source.type != 2) {
                    if (!source.active || source.type == 1) {
                        source.active = true;
                        fireEvent(65540, ssrc);
                    }
                    source.type = 2;
                    source.heard = true;
                }

                // do stats
                sendBuffer.parsePacket(sendPacket);
                super.sourceTable.processDataPacket(sendBuffer);
            }

        } else if (sending) {
            if (super.owner != null) {
                super.owner.processPacket(buffer, offset, size, System.currentTimeMillis() - 30);
            }
            sendPacket.setData(buffer, 0, size);

            // send it
            super.sendRtp(sendPacket, ttl);

            // if loopback has been explicitly set
            if (isLoopback()) {
                packetQueue.enqueue(copyPacket(sendPacket));
            } else {
                // mark the local source active without playing the packet
                AudioDevice.Source source = audioDevice.findSource(ssrc);
                source.packetsSent++;
                if (!source.heard || source.type != 1) {
                    if (!source.active || source.type == 2) {
                        source.active = true;
                        fireEvent(0, ssrc);
                    }
                    source.type = 1;
                    source.heard = true;
                }

                // do stats
                sendBuffer.parsePacket(sendPacket);
                super.sourceTable.processDataPacket(sendBuffer);
                super.dispatchPacket(sendBuffer);
            }
        }
    }


    // SendTransport
    // called from audio device thread itself
    public final void sendCtrl(byte[] ctrlBuffer, int ctrlOffset, int ctrlLength) {
        // build packet
        ctrlPacket.setData(ctrlBuffer, 0, ctrlLength);

        // send packet
        super.sendRtcp(ctrlPacket, ttl);
    }


    // Transport
    @Override
    public boolean sendRtp(DatagramPacket aPacket, int channel) {
        // loop a copy back and send it
        DatagramPacket outPacket = copyPacket(aPacket);
        // Each outgoing packet is copied once, and that same copy is both looped back locally and
        // sent.
        packetQueue.enqueue(outPacket);
        return super.sendRtp(outPacket, channel);
    }


    // Transport
    @Override
    public boolean sendRtpWithListener(RtpPacket aPacket, int aChannel, DatagramSession aSession) {
        // send it
        DatagramPacket outPacket = copyPacket(aPacket.packet);
        packetQueue.enqueue(outPacket);
        return super.sendRtp(outPacket, aChannel);
    }


    // Transport
    @Override
    public boolean sendRtcp(DatagramPacket aPacket, int aChannel) {
        // send it trough control stream
        handlePacket(KIND_CTRL, copyPacket(aPacket));
        // Control packets are handled locally as if received, on a separate copy from the one
        // sent.
        return super.sendRtcp(copyPacket(aPacket), aChannel);
    }


    // Transport
    @Override
    public boolean sendRtcpWithListener(DatagramPacket aPacket, int aChannel, DatagramSession aSession) {
        handlePacket(KIND_CTRL, copyPacket(aPacket));
        return super.sendRtcp(copyPacket(aPacket), aChannel);
    }


    // clones datagram packet
    private static final DatagramPacket copyPacket(DatagramPacket packet) {
        // Honours the source offset and returns data starting at 0 with the exact length. For
        // example, offset 4 and length 10 give a new 10-byte array.
        byte[] contents = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), packet.getOffset(), contents, 0, packet.getLength());
        return new DatagramPacket(contents, 0, contents.length);
    }


    // locate source of packet from header
    private final AudioDevice.Source findSourceByHeader(DatagramPacket packet) {
        byte[] data = packet.getData();
        int offset = packet.getOffset();
        // Masks undo sign extension: byte 0x80 is -128, and -128 << 16 is 0xFF800000 until masked
        // to 0x00800000. Bytes 4 to 7 after the offset are where an RTCP header carries the sender
        // SSRC.
        int sourceID = ((((data[4 + offset] << 24) & 0xFF000000) |
                ((data[5 + offset] << 16) & 0x00FF0000) |
                ((data[6 + offset] << 8) & 0x0000FF00) |
                (data[7 + offset] & 0x000000FF)));
        return audioDevice.findSource(sourceID);
    }


    // locate used source of packet
    private final Source findSourceByPacket(byte[] packet) {
        // locate source by the SSRC of the RTP header
        Source source = audioDevice.findSource(((packet[8] << 24) & 0xFF000000) |
                ((packet[9] << 16) & 0x00FF0000) |
                ((packet[10] << 8) & 0x0000FF00) |
                (packet[11] & 0x000000FF));

        // only enabled sources
        if (source != null && source.enabled) {
            return source;
        }
        return null;
    }


    private final Source getSource(int ssrc) {
        return audioDevice.openSource(ssrc);
    }


    public final void onSourceActivity(int ssrc) {
    }


    public final void touchSource(int ssrc) {
        getSource(ssrc);
    }


    public final boolean isSourceActive(int ssrc) {
        return audioDevice.isSourceEnabled(ssrc);
    }


    public final void resetSource(int ssrc) {
        audioDevice.stopSource(ssrc);
    }


    public final void setSourceEnabled(int ssrc, boolean enabled) {
        audioDevice.setSourceEnabled(enabled, ssrc);
    }


    public final boolean hasSource(int ssrc) {
        return audioDevice.hasSource(ssrc);
    }


    /**
     * Checks whether a private audio packet is addressed to us, i.e. whether
     * our SSRC is among the recipients listed in its header extension. If so,
     * the original payload type is restored in place and the packet is
     * returned, otherwise null is returned.
     */
    private static final byte[] rewriteForSource(byte[] ssrcBytes, byte[] packet) {
        try {
            // drop packets without the 'MA' header extension
            if (packet[12] != 'M' || packet[13] != 'A') {
                return null;
            }
            // drop if not usable length
            if (packet[16] != 0) {
                return null;
            }

            // accept only if our ssrc is among the recipients
            int start = 20;
            // Layout read here: bytes 12-13 hold 'MA', 14-15 the extension length, byte 16 must be
            // zero, byte 18 the recipient count and byte 19 the original payload type. Recipients
            // follow from byte 20 as 4-byte big-endian SSRCs.
            int sourceCount = packet[18] & 0xFF;
            for (int i = 0; i < sourceCount; i++) {
                if ((packet[start] == ssrcBytes[0]) &&
                        (packet[start + 1] == ssrcBytes[1]) &&
                        (packet[start + 2] == ssrcBytes[2]) &&
                        (packet[start + 3] == ssrcBytes[3])) {

                    // restore marker bit and payload type
                    packet[1] &= 0x80;
                    packet[1] += (packet[19] & 0xFF);

                    return packet;
                }
                start += 4;
            }
        } catch (Throwable e) {
            // A recipient count larger than the array holds runs past its end, and this catch
            // turns that into null like any other rejection.
            return null;
        }
        return null;
    }


    public final void setEnabledSources(int[] sources) {
        // set sources packet header for private audio
        sendingPrivate = false;
        if (sources != null && sources.length > 0) {
            setPrivateLoopback(false);
            // if loop to self
            boolean loopback = false;
            // With loopback on and our own SSRC not already listed, our SSRC is appended as one
            // extra recipient. This lets the looped-back copy pass the recipient check in
            // rewriteForSource.
            if (isLoopback() || isPrivateLoopback()) {
                // go through sources, verify match other than self
                loopback = true;
                for (int i = 0; i < sources.length; i++) {
                    if (sources[i] == ssrc) {
                        loopback = false;
                        break;
                    }
                }
            }

            // set headers
            privateLength = (0x08 + ((sources.length + (loopback ? 1 : 0)) << 2));

            // extension header marker and length
            privateDataBuffer[12] = 'M';
            // Bytes 16 and 17 are never written and stay zero from array creation, which is what
            // rewriteForSource checks at byte 16. Byte 19 is filled per packet by
            // buildPacketHeader.
            privateDataBuffer[13] = 'A';
            // The length field counts 32-bit words after the first extension word, so
            // privateLength 16 gives 16 / 4 - 1 = 3.
            int length = ((privateLength >>> 2) - 1);
            privateDataBuffer[14] = (byte) ((length >>> 8) & 0xFF);
            privateDataBuffer[15] = (byte) ((length >>> 0) & 0xFF);

            // count source ssrc for fan-out
            privateDataBuffer[18] = (byte) (sources.length + (loopback ? 1 : 0));

            // set private ssrcs
            int i;
            for (i = 0; i < sources.length; i++) {
                // our own ssrc is included
                if (sources[i] == ssrc) {
                    // Private loopback is on only while the current list includes our SSRC.
                    setPrivateLoopback(true);
                }

                privateDataBuffer[20 + (i << 2)] = (byte) ((sources[i] >>> 24) & 0xFF);
                privateDataBuffer[21 + (i << 2)] = (byte) ((sources[i] >>> 16) & 0xFF);
                privateDataBuffer[22 + (i << 2)] = (byte) ((sources[i] >>> 8) & 0xFF);
                privateDataBuffer[23 + (i << 2)] = (byte) ((sources[i] >>> 0) & 0xFF);
            }

            // set our ssrc for loopback
            if (loopback) {
                privateDataBuffer[20 + (i << 2)] = (byte) ((ssrc >>> 24) & 0xFF);
                privateDataBuffer[21 + (i << 2)] = (byte) ((ssrc >>> 16) & 0xFF);
                privateDataBuffer[22 + (i << 2)] = (byte) ((ssrc >>> 8) & 0xFF);
                privateDataBuffer[23 + (i << 2)] = (byte) ((ssrc >>> 0) & 0xFF);
            }

            // set private audio
            sendingPrivate = true;

        } else {
            // no private audio
            setPrivateLoopback(false);
        }
    }


    /**
     * Only null (no filter) or an empty array is accepted. An empty array makes enabledSources
     * non-null, which stops plain packets from playing in handlePacket while private ones still
     * play.
     */
    public final void setSourceFilter(int[] ssrcs) {
        if (ssrcs == null) {
            enabledSources = null;
            return;
        }
        if (ssrcs.length > 0) {
            throw new IllegalArgumentException("Implementation only supports null or wildcard argument.");
        }
        enabledSources = ssrcs;
    }


    // extention header for private audio
    private static final void buildPacketHeader(byte[] contents, int length, byte[] target, int offset) {
        // copy the fixed RTP header
        System.arraycopy(contents, 0, target, 0, 12);

        // copy the rest with offset
        System.arraycopy(contents, 12, target, (offset + 12), (length - 12));

        // set header extension bit
        target[0] |= 0x10;

        // store original payload type for later restoring
        target[19] = (byte) (contents[1] & 0x7F);

        // mark payload type 127
        target[1] = (byte) ((contents[1] & 0x80) + 0x7F);
    }


    public final void setLoopback(boolean echo) {
        loopback = echo;
    }


    public final boolean isLoopback() {
        return loopback;
    }


    private final void setPrivateLoopback(boolean echo) {
        privateLoopback = echo;
    }


    private final boolean isPrivateLoopback() {
        return privateLoopback;
    }


    // switches payload types for use with audio source
    private static final void switchPayloadType(byte[] tmp) {
        // set new payload type
        switch (tmp[1] & 0x7F) {
            // Payload types 97, 102, 103 and 99 map to 98, 100, 101 and 13, and others are left as
            // they are. The marker bit is kept, so 0xE6 (marker plus 102) becomes 0x80 + 100 =
            // 0xE4.
            case PAYLOAD_TYPE_A:
                tmp[1] = (byte) ((tmp[1] & 0x80) + (PAYLOAD_TYPE_A + 1));
                break;
            case PAYLOAD_TYPE_B:
                tmp[1] = (byte) ((tmp[1] & 0x80) + 100);
                break;
            case PAYLOAD_TYPE_C:
                tmp[1] = (byte) ((tmp[1] & 0x80) + 101);
                break;
            case 99:
                tmp[1] = (byte) ((tmp[1] & 0x80) + PAYLOAD_CHANGE_TARGET);
                break;
        }
    }


    // prints object to stringbuffer
    public final void describe(StringBuffer buffer, String prepend) {
        if (buffer == null) {
            return;
        }

        String newlinePad = prepend + "  ";
        String tabbedPad = newlinePad + "  ";

        buffer.append(newlinePad).append(getName()).append(' ').append(getRevision()).append('\n');
        buffer.append(tabbedPad).append("+ ").append(getClass().getName()).append('@').append(hashCode()).append('\n');
        buffer.append(tabbedPad).append("+ ").append(getDescription(tabbedPad)).append('\n');
        buffer.append(tabbedPad).append("+ TTL: ").append(ttl).append('\n');
        buffer.append(tabbedPad).append("+ loopback: ").append(loopback).append('\n');
        buffer.append(tabbedPad).append("+ private loopback: ").append(privateLoopback).append('\n');
        buffer.append(tabbedPad).append("+ send: ").append(sending).append('\n');
        buffer.append(tabbedPad).append("+ sending private: ").append(sendingPrivate).append('\n');
        buffer.append(tabbedPad).append("+ receive: ").append(receiving).append('\n');
        buffer.append(tabbedPad).append("+ SSRC: ").append(ssrc).append('\n');
        buffer.append(tabbedPad).append("+ event dispatcher:");
        if (eventDispatcher != null) {
            buffer.append('\n');
            eventDispatcher.appendDebugInfo(buffer, tabbedPad + "  ");
        } else {
            buffer.append(" null\n");
        }
        buffer.append(tabbedPad).append("+ audio device: ");
        buffer.append((audioDevice != null ? audioDevice.getClass().getName() + "@" + audioDevice.hashCode() : "null")).append('\n');
        buffer.append(tabbedPad).append("+ enabled sources:");
        if (enabledSources != null && enabledSources.length > 0) {
            buffer.append('\n');
            for (int i = 0; i < enabledSources.length; i++) {
                buffer.append(tabbedPad).append("  ").append(enabledSources[i]);
                if (i < (enabledSources.length - 1)) {
                    buffer.append('\n');
                }
            }
            buffer.append('\n');
        } else {
            buffer.append(" all\n");
        }
        if (members != null) {
            buffer.append(tabbedPad).append("+ members\n");
            Enumeration elements = members.elements();
            while (elements.hasMoreElements()) {
                ((RtpSource) elements.nextElement()).appendDescription(buffer, tabbedPad + "  ");
                buffer.append('\n');
            }
        }
        buffer.append('\n');
    }


    // self-describing
    public final double getRevision() {
        String revisionString = "$Revision: 1.56 $";
        // Substring 10 to length - 1 is " 1.56 ", and Double parsing trims the spaces to give
        // 1.56.
        return new Double(revisionString.substring(10, revisionString.length() - 1)).doubleValue();
    }


    // self-describing
    public final String getName() {
        return "Prineto Audio Connection";
    }


    // self-describing
    public final String getDescription(String prepend) {
        String padding = (prepend == null ? "" : prepend + "  ");
        return new StringBuffer().append("The Audio Connection instance takes care of the").append('\n').append(padding).append("network connectivity. It also handles the private").append('\n').append(padding).append("audio, audio loopback and it generates events").append('\n').append(padding).append("so that the video window presents a video source").append('\n').append(padding).append("that is currently sending audio.").toString();
    }


    // cleans up instance
    @Override
    public final void destroy() {
        // Stops the timers, the transport and the queues before the superclass tears down.
        close();
        super.destroy();
    }

}
