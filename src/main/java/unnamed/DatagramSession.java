/*
 * Wraps an RTP engine session (RtpSession2) with a send and receive front end. Outgoing data in
 * several forms is turned into a DatagramPacket and an RtpPacket and handed to the engine with a
 * chosen TTL, while incoming RTP and RTCP packets are pushed to an event mailbox.
 * connectWithOptions or reconnectWithOptions must run first to build the RtpComposer and, with
 * sendEnabled, the RtpStreamSender. start() then resumes the engine, starts the sender, creates a
 * QueueWorker over the transport mailbox and sets the running flag that sendWithTimeouts,
 * sendPacket, dispatch and handleEvent check. stop() pauses, and closeWithReason tears down once
 * and deregisters from NetControl.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

// Referenced classes of package unnamed:
//            Combiner, Mailbox, RtpSourceTable, RtpSession2, 
//            RtpComposer, RtpStreamSender, CipherParameters, QueueWorker, 
//            NetControl, RtcpPacket, RtpPacket, SessionKeys, 
//            NativeBuffer, RtpSource

public class DatagramSession
    implements Combiner
{

    /**
     * Only stores references, so no composer or sender exists until a connect. configId caches
     * config.ssrc for the filter in dispatch, so rtpsource must not be null.
     */
    public DatagramSession(Mailbox transportMailbox, Mailbox sinkMailbox, int i, RtpSource rtpsource, Hashtable hashtable, RtpSession2 session, NetControl netcontrol, boolean flag)
    {
        closed = false;
        running = false;
        infiniteTimeout = false;
        forceInfinite = false;
        transport = transportMailbox;
        eventSink = sinkMailbox;
        mode = i;
        registry = netcontrol;
        config = rtpsource;
        entries = hashtable;
        engine = session;
        sendEnabled = flag;
        configId = config.ssrc;
    }

    public void send(Object obj)
    {
        // Passes -1 so that the buffer's own channel or the payload type decides.
        sendWithTimeout(obj, -1);
    }

    /**
     * 0x80000000 (Integer.MIN_VALUE) means no explicit TTL; -1 for the channel means none
     * given.
     */
    public void sendWithTimeout(Object obj, int channel)
    {
        sendWithTimeouts(obj, channel, Integer.MIN_VALUE);
    }

    public void sendWithTimeouts(Object obj, int channel, int ttl)
    {
        // Sends made before start() or after stop() are dropped without error.
        if(!running)
            return;
        RtpPacket rtppacket = null;
        DatagramPacket datagrampacket = null;
        NativeBuffer nativebuffer = null;
        // Accepted inputs are a NativeBuffer as given, a byte[] wrapped at offset 0, a ready
        // DatagramPacket, or an RtpPacket that supplies its packet or else its raw payload copy.
        // Anything else, including null, throws.
        if(obj instanceof NativeBuffer)
            nativebuffer = (NativeBuffer)obj;
        else
        if(obj instanceof byte[])
            nativebuffer = new NativeBuffer((byte[])obj, 0);
        else
        if(obj instanceof DatagramPacket)
            datagrampacket = (DatagramPacket)obj;
        else
        if(obj instanceof RtpPacket)
        {
            rtppacket = (RtpPacket)obj;
            // An RtpPacket with neither a packet nor a raw payload copy is ignored without error.
            if(rtppacket.packet != null)
                datagrampacket = rtppacket.packet;
            else
            if(rtppacket.rawPayloadCopy != null)
                nativebuffer = new NativeBuffer(rtppacket.rawPayloadCopy, 0);
            else
                return;
        } else
        {
            throw new IllegalArgumentException("Unhandled data type: " + (obj == null ? "null" : obj.getClass().getName()));
        }
        // Only buffers need building: an explicit channel overrides, and the payload type fills in when the
        // buffer still has none.
        if(datagrampacket == null)
        {
            if(channel != -1)
                nativebuffer.setChannel(channel);
            if(nativebuffer.getChannel() == -1 && payloadType != -1)
                nativebuffer.setChannel(payloadType);
            // Needs composer, which only the connect methods create, so buffer input requires a
            // prior connect.
            datagrampacket = composer.buildPacket(nativebuffer);
        }
        if(rtppacket == null)
        {
            // Raw inputs get an RtpPacket parsed from the built datagram, so that the listener
            // path and the relay below have one.
            rtppacket = new RtpPacket();
            rtppacket.parsePacket(datagrampacket);
        }
        boolean flag = true;
        // Example: with infiniteTimeout false, ttl MIN_VALUE, a buffer getSequence() of MIN_VALUE
        // and timeToLive 16, the result is 16. Passing ttl 4 gives 4 whatever the buffer holds.
        int packetTtl = Integer.MIN_VALUE;
        // -1 when forced infinite; otherwise the explicit value, then the buffer's own, then the session TTL
        if(infiniteTimeout)
            packetTtl = -1;
        else
        if(ttl != Integer.MIN_VALUE)
            packetTtl = ttl;
        else
        if(nativebuffer != null && nativebuffer.getSequence() != Integer.MIN_VALUE)
            packetTtl = nativebuffer.getSequence();
        else
            packetTtl = timeToLive;
        // The plain sendRtp path is taken only with packetMode set and no infinite timeout.
        // Otherwise the RtpPacket goes out with this session as listener. The returned flag gates
        // the relay below.
        flag = packetMode && !infiniteTimeout ? engine.sendRtp(datagrampacket, packetTtl) : engine.sendRtpWithListener(rtppacket, packetTtl, this);
        // With relay on, a packet whose send returned true is also pushed to eventSink, so local
        // consumers see outgoing packets.
        if(relay && flag && eventSink != null)
            eventSink.push(rtppacket);
    }

    /**
     * RTCP counterpart of sendWithTimeouts. It sends only with sendEnabled, and forceInfinite, not
     * infiniteTimeout, forces -1. Otherwise the explicit ttl is used, else timeToLive.
     */
    public void sendPacket(DatagramPacket datagrampacket, int ttl)
    {
        if(!running)
            return;
        if(sendEnabled)
        {
            int packetTtl = Integer.MIN_VALUE;
            if(forceInfinite)
                packetTtl = -1;
            else
            if(ttl != Integer.MIN_VALUE)
                packetTtl = ttl;
            else
                packetTtl = timeToLive;
            engine.sendRtcpWithListener(datagrampacket, packetTtl, this);
        }
    }

    /**
     * Passed unchanged to each RtpStreamSender that a connect creates.
     */
    public int mode;
    /**
     * Pushes incoming RTP packets to eventSink unless matchesDestination(configId) returns 2.
     * configId is refreshed by reset().
     */
    public void dispatch(RtpPacket rtppacket)
    {
        if(!running)
            return;
        if(eventSink != null && rtppacket.matchesDestination(configId) != 2)
            eventSink.push(rtppacket);
    }

    /**
     * RTCP is forwarded only after setForwardEvents(true).
     */
    public void handleEvent(RtcpPacket rtcppacket)
    {
        if(!running)
            return;
        if(forwardEvents && eventSink != null)
            eventSink.push(rtcppacket);
    }

    /**
     * Does nothing, so received datagrams are not handled here.
     */
    public void onPacketReceived(DatagramPacket datagrampacket, Integer integer)
    {
    }

    /**
     * The closed flag makes repeat calls no-ops, so the report sender shutdown and registry removal
     * happen once.
     */
    public void closeWithReason(String s)
    {
        if(closed)
            return;
        // Set first, so a call made while teardown is running returns at the check above.
        closed = true;
        if(sendWorker != null)
            sendWorker.stop();
        if(transport != null)
            transport.clear();
        if(reportSender != null)
            reportSender.stop(s);
        // registry is the NetControl given to the constructor and must be non-null here.
        registry.removeSession(this);
    }

    public void close()
    {
        closeWithReason(null);
    }

    /**
     * Combiner callback. Only SessionKeys.SEND triggers a send, with default channel and TTL.
     * Every key returns null.
     */
    public Object combine(Object obj, Object key)
    {
        if(key == SessionKeys.SEND)
            sendWithTimeouts(obj, -1, Integer.MIN_VALUE);
        return null;
    }

    public boolean isMulticast()
    {
        // False before any connect, since address is set only there.
        return address != null && address.isMulticastAddress();
    }

    public CipherParameters getStatistics()
    {
        // Returns null when there is no engine.
        return engine == null ? null : engine.getSourceDescription();
    }

    public void sendGoodbye()
    {
        // Does nothing unless a connect with sendEnabled created reportSender.
        if(reportSender != null)
            reportSender.sendMessage("bye");
    }

    public void disposeSendWorker()
    {
        if(sendWorker != null)
            sendWorker.stop();
        // With transport dropped, a later start() creates no new worker and closeWithReason skips
        // clearing it.
        transport = null;
    }

    public String getSessionName()
    {
        return sessionName;
    }

    public void setPayloadType(int i)
    {
        // The composer is updated first, so before a connect this throws on a null composer and
        // payloadType keeps its old value.
        composer.setPayloadType(i);
        payloadType = i;
    }

    public int getPayloadType()
    {
        return payloadType;
    }

    public void setBlocking(boolean flag)
    {
    }

    public void setTimeToLive(byte ttl)
    {
        // The engine gets the raw signed byte, while the field keeps the unsigned value: (byte)-56
        // is stored as 200.
        engine.sourceTable.setTtl(ttl);
        timeToLive = ttl & 255;
    }

    public int getTimeToLive()
    {
        return timeToLive;
    }

    public NativeBuffer allocateBuffer(int i)
    {
        // Both arguments use the RTP fixed header length, so a request for i bytes also gets room
        // for that header.
        return new NativeBuffer(RtpConstants.FIXED_HEADER_LENGTH + i, RtpConstants.FIXED_HEADER_LENGTH);
    }

    public NativeBuffer allocateMessage(int i)
    {
        // Sized the same way as allocateBuffer.
        return new NativeBuffer(RtpConstants.FIXED_HEADER_LENGTH + i, RtpConstants.FIXED_HEADER_LENGTH);
    }

    public void setRelay(boolean flag)
    {
        relay = flag;
    }

    public boolean isRelay()
    {
        return relay;
    }

    public void applyConfig(boolean flag)
    {
        // With flag set, NetControl fills user info into config before the source table receives
        // it.
        if(flag)
            NetControl.getInstance().populateUserInfo(config);
        engine.sourceTable.setSourceConfig(config);
    }

    public void setForwardEvents(boolean flag)
    {
        forwardEvents = flag;
    }

    public void setBufferLimit(int i)
    {
        // Ignored when there is no engine.
        if(engine != null)
            engine.setBandwidth(i);
    }

    public void setMuted(boolean flag)
    {
        muted = flag;
    }

    public RtpSource getEntry(int i)
    {
        // Boxes i for the Integer-keyed lookup. The result is null when no entry exists.
        return findEntry(new Integer(i));
    }

    public RtpSource findEntry(Integer integer)
    {
        // entries is the Hashtable from the constructor, also handed to each RtpStreamSender.
        return (RtpSource)entries.get(integer);
    }

    public int getEntryCount()
    {
        return entries.size();
    }

    public Enumeration getEntryEnumeration()
    {
        return entries.elements();
    }

    public void setInfiniteTimeout(boolean flag)
    {
        // Affects only RTP sends: it forces TTL -1 and the listener path in sendWithTimeouts.
        infiniteTimeout = flag;
    }

    public void setForceInfinite(boolean flag)
    {
        // Affects only RTCP sends through sendPacket.
        forceInfinite = flag;
    }

    public void setPacketMode(boolean flag)
    {
        // Selects engine.sendRtp over the listener path, unless infiniteTimeout is set.
        packetMode = flag;
    }

    /**
     * Sends are dropped after this until start(). The queue worker is not stopped here; close() or
     * disposeSendWorker() does that.
     */
    public void stop()
    {
        if(reportSender != null)
            reportSender.stop();
        running = false;
        engine.pause();
    }

    public void flush()
    {
        engine.leaveGroups();
    }

    public void reset()
    {
        engine.clearSessions();
        config.reset();
        config.initSequence(NetControl.instanceId, 0);
        // Read after initSequence, so that dispatch filters against the ssrc that config now
        // holds.
        configId = config.ssrc;
    }

    public void connect(String host, int port, int sendPort, int ttl, int payloadType, String sessionName, CipherParameters cipherparameters, URL url)
        throws IOException, SocketException
    {
        connectWithOptions(host, port, sendPort, ttl, payloadType, sessionName, cipherparameters, url, true);
    }

    /**
     * A non-positive send port defaults to the listen port. The TTL is masked to 0..255, e.g. 300
     * becomes 44. An unknown host is thrown to the caller.
     */
    public void connectWithOptions(String host, int port, int sendPort, int ttl, int payloadType, String sessionName, CipherParameters params, URL url, boolean setupEngine)
        throws IOException, SocketException
    {
        if(sendPort <= 0)
            sendPort = port;
        // The engine connect runs before any field changes, so if it throws the session keeps its
        // previous host, port and composer.
        if(setupEngine)
            engine.connect(host, port, sendPort, ttl, url, payloadType, sessionName, params);
        this.host = host;
        this.port = port;
        this.sendPort = sendPort;
        timeToLive = ttl & 255;
        this.payloadType = payloadType;
        this.sessionName = sessionName;
        this.url = url;
        try
        {
            address = InetAddress.getByName(host);
            // Each connect builds a new composer from config.ssrc, replacing any earlier one.
            composer = new RtpComposer(sessionName, config.ssrc);
            composer.setPayloadType(payloadType);
            composer.setDestination(address, sendPort);
            // The report sender is created once; later connects only hand it the new composer.
            if(sendEnabled)
                if(reportSender == null)
                    reportSender = new RtpStreamSender(this, composer, config, engine.sourceTable, entries, mode);
                else
                    reportSender.attachSource(composer);
        }
        catch(UnknownHostException unknownhostexception)
        {
            throw unknownhostexception;
        }
        // Only connectWithOptions points the engine's listener at the new composer;
        // reconnectWithOptions does not.
        if(engine != null)
            engine.setListener(composer);
    }

    public void reconnect(String host, int port, int sendPort, int ttl, int payloadType, String sessionName, CipherParameters cipherparameters, URL url)
        throws IOException, SocketException
    {
        reconnectWithOptions(host, port, sendPort, ttl, payloadType, sessionName, cipherparameters, url, true);
    }

    /**
     * Like connectWithOptions, but it uses engine.connectSeparate. An existing composer is kept
     * and only its destination changes, so a new payloadType reaches the field but not that
     * composer.
     */
    public void reconnectWithOptions(String host, int port, int sendPort, int ttl, int payloadType, String sessionName, CipherParameters params, URL url, boolean setupEngine)
        throws IOException, SocketException
    {
        if(sendPort <= 0)
            sendPort = port;
        if(setupEngine)
            engine.connectSeparate(host, port, sendPort, ttl, url, payloadType, sessionName, params);
        this.host = host;
        this.port = port;
        this.sendPort = sendPort;
        timeToLive = ttl & 255;
        this.payloadType = payloadType;
        this.sessionName = sessionName;
        this.url = url;
        try
        {
            address = InetAddress.getByName(host);
            if(composer == null)
            {
                composer = new RtpComposer(sessionName, config.ssrc);
                composer.setPayloadType(payloadType);
                composer.setDestination(address, sendPort);
            } else
            {
                composer.setDestination(address, sendPort);
            }
            if(sendEnabled)
                if(reportSender == null)
                    reportSender = new RtpStreamSender(this, composer, config, engine.sourceTable, entries, mode);
                else
                    reportSender.attachSource(composer);
        }
        catch(UnknownHostException unknownhostexception)
        {
            throw unknownhostexception;
        }
    }

    /**
     * running is set last, so sends before this point are dropped. With sendEnabled, a connect
     * must already have created reportSender. The queue worker is created once, and only when a
     * transport mailbox exists.
     */
    public void start()
    {
        engine.resume();
        if(sendEnabled)
            reportSender.start();
        if(transport != null && sendWorker == null)
            sendWorker = new QueueWorker(this, SessionKeys.SEND, transport);
        running = true;
    }

    /**
     * Receives incoming RTP, forwarded RTCP and relayed outgoing packets. When it is null, all
     * three are skipped.
     */
    public Mailbox eventSink;
    public Mailbox transport;
    public String host;
    public InetAddress address;
    public int port;
    public int sendPort;
    /**
     * Kept within 0..255 by masking.
     */
    public int timeToLive;
    public int payloadType;
    public RtpSource config;
    /**
     * Copy of config.ssrc, refreshed by reset().
     */
    public int configId;
    public URL url;
    public Hashtable entries;
    public boolean muted;
    public boolean forwardEvents;
    public boolean sendEnabled;
    public boolean relay;
    public NetControl registry;
    public RtpSession2 engine;
    /**
     * Null until the first connect.
     */
    public RtpComposer composer;
    /**
     * Created by the first connect when sendEnabled is set, and reused after that.
     */
    public RtpStreamSender reportSender;
    /**
     * Created by start() when transport is set, and stopped by closeWithReason and
     * disposeSendWorker.
     */
    public QueueWorker sendWorker;
    public String sessionName;
    public boolean packetMode;
    private boolean closed;
    /**
     * Checked by sendWithTimeouts, sendPacket, dispatch and handleEvent.
     */
    private boolean running;
    private boolean infiniteTimeout;
    private boolean forceInfinite;
}
