/*
 * Keeps one process-wide registry of RTP proxy groups, one group per call to startSession. For
 * each media description, registerConnection opens a muted DatagramSession copied from the first
 * existing session for that media, carrying an RtpSource built by createUserInfo. startSession
 * then pairs that session with client-facing RTP and RTCP socket chains inside a started
 * RtpProxySession, or AudioRtpProxy for audio. Each group's proxies are stored in a Vector under a
 * fresh handle, which stopSession uses to stop them; stopAll does this for every handle.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RtpProxyManager
{
    /**
     * Maps each handle returned by startSession to the Vector of proxies it started; entries leave
     * only through stopSession or stopAll.
     */
    private Hashtable sessions = new Hashtable();

    private static RtpProxyManager instance;

    private RtpProxyManager()
    {
    }

    public static synchronized RtpProxyManager getInstance()
    {
        if(instance == null)
            instance = new RtpProxyManager();
        return instance;
    }

    /**
     * Returns null when the description has no media array. Media with a null protocol or no
     * existing session are skipped, so the handle may map to an empty Vector. A bad port string,
     * an unresolvable host or a failing socket chain throws, after what was already started is
     * undone.
     */
    public Object startSession(SessionDescription sdp)
        throws IOException, SocketException, UnknownHostException
    {
        if(sdp.mediaDescriptions == null)
        {
            System.err.println("RTPProxyManager.start() - No media specified, proxy not started:\n" + sdp);
            return null;
        }

        // One id per call: it is the user id of every session and proxy opened below, and the SSRC
        // that RtpProxySession writes into client RTP packets.
        int userId = NetControl.generateId();

        CipherParameters ciphers = null;

        Vector rtp = new Vector();
        DatagramSession session = null;

        // Set only after the whole loop finishes; while false, any exit through the finally block
        // counts as a failure and is rolled back.
        boolean started = false;
        try
        {
        for(int i = 0; i < sdp.mediaDescriptions.length; i++)
        {
            MediaDescription media = sdp.mediaDescriptions[i];
            String mediaName = media.getProtocol();
            if(mediaName == null)
            {
                System.err.println("RTPProxyManager.start() - Unknown media: " + mediaName);
                continue;
            }

            session = registerConnection(mediaName, userId, sdp);
            if(session == null)
            {
                System.err.println("RTPProxyManager.start() - No connection found for media: " + mediaName);
                new Exception().printStackTrace();
                continue;
            }

            String host = media.getAddress();
            String strRtpServerPort = media.getPortString();
            String strRtpClientPort = media.getSendPort();

            int rtpFmtIndex = 127;
            media.getFormatName();

            int rtpClientPort = Integer.parseInt(strRtpClientPort);
            // RTCP uses the next port up; for example, client RTP port 5004 gives RTCP port 5005.
            int rtcpClientPort = rtpClientPort + 1;

            int rtpServerPort = Integer.parseInt(strRtpServerPort);
            int rtcpServerPort = rtpServerPort + 1;

            // Use default port for non-inline media.
            if(rtpServerPort == -1)
                rtpServerPort = rtcpServerPort = -1;
            // A client port of -1 reuses the server pair; for example, server "6000" and client
            // "-1" give client RTP 6000 and RTCP 6001.
            if(rtpClientPort == -1)
            {
                rtpClientPort = rtpServerPort;
                rtcpClientPort = rtcpServerPort;
            }

            InetAddress clientAddress = InetAddress.getByName(host);

            DatagramSocketApi rtpSocket = NetControl.createSocketChain(
                ciphers,
                rtpServerPort,
                rtpFmtIndex,
                false,
                null,
                false,
                1,
                null,
                mediaName,
                clientAddress,
                rtpClientPort
            );

            DatagramSocketApi rtcpSocket = NetControl.createSocketChain(
                ciphers,
                rtcpServerPort,
                rtpFmtIndex,
                false,
                null,
                false,
                2,
                null,
                mediaName,
                clientAddress,
                rtcpClientPort
            );

            RtpProxySession proxy;

            // Audio gets the AudioRtpProxy subclass; every other media uses the plain
            // RtpProxySession.
            if(mediaName == RtpConstants.MEDIA_AUDIO)
                proxy = new AudioRtpProxy(mediaName, userId, session, rtpSocket, rtcpSocket);
            else
                proxy = new RtpProxySession(mediaName, userId, session, rtpSocket, rtcpSocket);
            proxy.start();
            rtp.addElement(proxy);
            session = null;
     }
        started = true;
        }
        finally
        {
            // The pending session is closed and each proxy already started is stopped, which also
            // closes its session and sockets. The exception then propagates, and nothing is added
            // to sessions.
            if(!started)
            {
                if(session != null)
                    session.close();
                for(int j = 0; j < rtp.size(); j++)
                    ((RtpProxySession)rtp.elementAt(j)).stop();
            }
        }

     // A new plain Object is unique by identity, so no two calls share a key.
     Object id = new Object();
     sessions.put(id, rtp);

     return id;
    }

    /**
     * Null or unknown handles, including ones already stopped, are ignored; otherwise each proxy
     * is stopped before the entry is removed.
     */
    public void stopSession(Object id)
    {
        if(id == null)
            return;

        Vector rtp = (Vector)sessions.get(id);
        if(rtp == null)
            return;

        Enumeration enumx = rtp.elements();
        while(enumx.hasMoreElements())
        {
            RtpProxySession proxy = (RtpProxySession)enumx.nextElement();
            proxy.stop();
        }

        sessions.remove(id);
    }

    public void stopAll()
    {
        Enumeration enumx = sessions.keys();
        while(enumx.hasMoreElements())
        {
            Object id = enumx.nextElement();
            stopSession(id);
        }
        sessions.clear();
    }

    /**
     * Values come from the prineto.user.* attributes, and a later duplicate overwrites an earlier
     * one; name and nickname fall back to Guest and guest.
     */
    private RtpSource createUserInfo(int clientId, SessionDescription sdp)
    {
        RtpSource user = new RtpSource(clientId, false);
        StringBuffer sb = new StringBuffer();

        String name = null;
        String nameShort = null;
        String telephone = null;
        String email = null;
        String location = null;

        String attributes[] = SessionDescription.getPrinetoAttributes(sdp);
        if(attributes != null)
        {
            for(int i = 0; i < attributes.length; i++)
            {
                String a = attributes[i];
                // Each substring offset equals its prefix length, for example 18 for
                // "prineto.user.name:", so only the text after the colon is kept.
                if(a.startsWith("prineto.user.name:"))
                    name = a.substring(18);
                else if(a.startsWith("prineto.user.nickname:"))
                    nameShort = a.substring(22);
                else if(a.startsWith("prineto.user.phone:"))
                    telephone = a.substring(19);
                else if(a.startsWith("prineto.user.email:"))
                    email = a.substring(19);
                else if(a.startsWith("prineto.user.location:"))
                    location = a.substring(22);
            }
        }

        if(name == null)
            name = "Guest";
        if(nameShort == null)
            nameShort = "guest";

        // SDES item types
        user.updateField(2, name);
        user.updateField(9, nameShort);
        if(telephone != null)
            user.updateField(4, telephone);
        if(email != null)
            user.updateField(3, email);
        if(location != null)
            user.updateField(5, location);

        // Only digits of the telephone are kept; for example, nickname bob and phone "+1 (555)
        // 010" give "bob_1555010@" followed by the local host name.
        sb.append(user.nameShort);
        if(telephone != null)
        {
            sb.append('_');
            for(int i = 0; i < telephone.length(); i++)
            {
                char c = telephone.charAt(i);
                if(Character.isDigit(c))
                    sb.append(c);
            }
        }
        sb.append('@').append(NetUtil.getLocalHostName());

        String cname = sb.toString();
        user.updateField(1, cname);

        user.updateField(6, "mPro" + TimeBomb.VERSION + "-rtpProxy");

        // The array is non-null here because startSession returns early otherwise. If any media is
        // the control protocol, the user is marked as a chat member, and the loop stops at the
        // first match.
        for(int i = 0; i < sdp.mediaDescriptions.length; i++)
        {
            MediaDescription media = sdp.mediaDescriptions[i];
            String mediaName = media.getProtocol();
            if(mediaName == RtpConstants.MEDIA_MSTAR_CONTROL)
            {
                user.mediaMember = RtpConstants.MEDIA_CHAT + " ";
                break;
            }
        }

        return user;
    }

    /**
     * Returns null when no session exists for the media. Otherwise it opens a new session with the
     * host, ports, TTL and payload type of the first one found, sharing its statistics object and
     * tagged with userId and the user's RtpSource.
     */
    private DatagramSession registerConnection(String mediaName, int userId, SessionDescription sdp) throws IOException
    {
        Vector sessions = NetControl.findSessions(mediaName);
        if(sessions.isEmpty() == true)
            return null;

        DatagramSession data = (DatagramSession)sessions.firstElement();

        CipherParameters stats = data.getStatistics();
        Integer id = new Integer(userId);

        Mailbox mailbox = new Mailbox();
        Mailbox htmMailbox = new Mailbox();

        RtpSource source = createUserInfo(userId, sdp);

        DatagramSession session = NetControl.getInstance().openSession(
            mailbox,
            htmMailbox,
            data.host,
            data.port,
            data.sendPort,
            data.timeToLive,
            RtpConstants.getMediaIndex(mediaName),
            data.payloadType,
            mediaName,
            false,
            false,
            true,
            id,
            stats,
            source
        );

        System.out.println("RTPProxyManager - Registered session connection:" +
            " addr=" + data.host +
            ", port=" + data.port +
            ", destPort=" + data.sendPort +
            ", ttl=" + data.timeToLive +
            ", media=" + mediaName
        );

        // The new session forwards events, starts muted, and switches to packet mode when its
        // address is multicast.
        session.setForwardEvents(true);
        session.setMuted(true);
        if(session.address.isMulticastAddress())
            session.setPacketMode(true);

        return session;
    }
}
