/*
 * Bridges one client's RTP and RTCP sockets with a DatagramSession. Client RTP arrives on channel
 * 0, has its SSRC replaced by sessionId, and is sent into the session; client RTCP on channel 1 is
 * read but not relayed. Packets from the session reach combine through a QueueWorker and go to the
 * client unless their SSRC is sessionId. The order is construct, start, then stop, after which
 * both directions drop input.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

public class RtpProxySession implements Combiner, PacketHandler
{
    /**
     * Shared by every instance and handed to each QueueWorker; combine acts only when the state it
     * receives is this same object.
     */
    public static final Object lock = new Object();

    public DatagramSession connection;

    public DatagramSocketApi clientRtpSocket;
    public DatagramSocketApi clientRtcpSocket;

    public UdpSocketHandler rtpChannel;
    public UdpSocketHandler rtcpChannel;

    public String mediaName;

    /**
     * Written as the SSRC into client RTP, and used in combine to recognise this client's own
     * packets.
     */
    public int sessionId;

    public QueueWorker eventWorker;

    /**
     * Volatile, so the write in stop is seen by combine and handlePacket on whatever thread they
     * run.
     */
    public volatile boolean stopped;

    public RtpProxySession(
        String mediaName,
        int userId,
        DatagramSession connection,
        DatagramSocketApi clientRtpSocket,
        DatagramSocketApi clientRtcpSocket
    )
    {
        this.mediaName = mediaName;
        this.sessionId = userId;
        this.connection = connection;
        this.clientRtpSocket = clientRtpSocket;
        this.clientRtcpSocket = clientRtcpSocket;

        // Sizes are in bytes: 64 KiB each way for RTP, with the send side raised to 256 KiB for
        // MEDIA_WEB and MEDIA_WB_RELIABLE. RTCP below uses 8 KiB.
        int rtpReceiveBufferSize = 65536;
        int rtpSendBufferSize = 65536;

        if(mediaName == RtpConstants.MEDIA_WEB)
            rtpSendBufferSize = 256*1024;
        else if(mediaName == RtpConstants.MEDIA_WB_RELIABLE)
            rtpSendBufferSize = 256*1024;

        // Channel numbers 0 and 1 are the values handlePacket and handleException receive.
        rtpChannel = new UdpSocketHandler(
            this,
            0,
            clientRtpSocket,
            rtpReceiveBufferSize,
            rtpSendBufferSize,
            false
        );
        rtcpChannel = new UdpSocketHandler(
            this,
            1,
            clientRtcpSocket,
            8192,
            8192,
            false
        );

        rtpChannel.setRemoteAddress(clientRtpSocket.getInetAddress());
        rtcpChannel.setRemoteAddress(clientRtcpSocket.getInetAddress());

        eventWorker = new QueueWorker(this, lock, connection.eventSink);
    }

    /**
     * Must be called to start handling packets.
     */
    public void start()
    {
        // The connection starts before the channels, so it is running before client packets are
        // relayed into it.
        connection.start();
        if(rtpChannel != null)
            rtpChannel.start();
        if(rtcpChannel != null)
            rtcpChannel.start();
    }

    public void stop()
    {
        // Set first, so that combine and handlePacket drop anything that arrives during teardown.
        stopped = true;
        // The event worker stops before the connection closes, and each channel before its socket.
        // A failing close is only logged, so the RTCP side is still torn down.
        eventWorker.stop();

        connection.close();

        if(rtpChannel != null)
            rtpChannel.stop();
        try
        {
            clientRtpSocket.close();
        }
        catch(Exception ex)
        {
            System.err.println("RTPProxy[" + mediaName + "].stop() <" + ex + ">");
        }

        if(rtcpChannel != null)
            rtcpChannel.stop();
        try
        {
            clientRtcpSocket.close();
        }
        catch(Exception ex)
        {
            System.err.println("RTPProxy[" + mediaName + "].stop() <" + ex + ">");
        }
    }

    /**
     * Forward a RTP packet that was received from the server side to the client.
     */
    public void forwardRtp(RtpPacket rtp)
    {
        try
        {
            // Reuses the received packet object and changes its destination in place to the
            // client's RTP address and port.
            DatagramPacket packet = rtp.packet;
            if(packet != null)
            {
                packet.setAddress(clientRtpSocket.getInetAddress());
                packet.setPort(clientRtpSocket.getPort());
                clientRtpSocket.send(packet);
            }
        }
        catch(IOException ex)
        {
            System.err.println("RTPProxy[" + mediaName + "]: Error forwarding session RTP packet to client. <" + ex + ">");
        }
    }

    /**
     * Forward a RTCP packet that was received from the server side to the client.
     */
    public void forwardRtcp(RtcpPacket rtcp)
    {
        try
        {
            // RTCP is serialized into a fresh 2048-byte buffer, and only the len bytes written are
            // sent.
            byte buffer[] = new byte[2048];
            int len = rtcp.serialize(buffer, 0);
            DatagramPacket packet = new DatagramPacket(
                buffer, 0, len,
                clientRtcpSocket.getInetAddress(),
                clientRtcpSocket.getPort()
            );
            clientRtcpSocket.send(packet);
        }
        catch(IOException ex)
        {
            System.err.println("RTPProxy[" + mediaName + "]: Error forwarding session RTCP packet to client. <" + ex + ">");
        }
    }

    /**
     * Forwards session packets from other sources to the client.
     */
    public Object combine(Object event, Object state)
    {
        if(stopped)
            return null;

        // Events are expected to be RtpPacket or RtcpPacket; anything not an RtpPacket is cast to
        // RtcpPacket. A packet carrying sessionId came from this proxy's own client, so it is
        // dropped rather than echoed back.
        if(state == lock)
        {
            if(event instanceof RtpPacket)
            {
                RtpPacket rtp = (RtpPacket)event;
                if(rtp.ssrc == sessionId)
                {
                    // Discard own packets
                    return null;
                }

                forwardRtp(rtp);
            }
            else
            {
                RtcpPacket rtcp = (RtcpPacket)event;
                if(rtcp.ssrc == sessionId)
                {
                    // Discard own packets
                    return null;
                }

                forwardRtcp(rtcp);
            }
        }
        return null;
    }

    /**
     * Handles a packet received from the client.
     * @param channel 0 for the RTP channel, 1 for the RTCP channel
     * @param packet The received packet
     * @return null
     */
    public Object handlePacket(int channel, DatagramPacket packet)
    {
        if(stopped)
            return null;

        // The SSRC is overwritten in the packet's own buffer before the send.
        if(channel == 0) {
            rewriteSsrc(packet, sessionId, true);

            connection.sendWithTimeouts(packet, -1, Integer.MIN_VALUE);
        }
        return null;
    }

    /**
     * @param channel The channel that failed
     * @param ex The exception
     * @return null
     */
    public Object handleException(int channel, Exception ex)
    {
        // Channel errors are ignored and leave the proxy running.
        return null;
    }

    /**
     * Rewrite the SSRC to make transparent RTP proxies possible.
     */
    public void rewriteSsrc(DatagramPacket packet, int ssrc, boolean isRTP)
    {
        // For RTP, the int at index 8 of the data array is overwritten, the SSRC position of the
        // fixed RTP header.
        if(isRTP)
        {
            ByteUtils.writeInt(ssrc, packet.getData(), 8);
            return;
        }

        // The compound packet is parsed into a chain linked by nextPacket, and each SSRC field is
        // replaced. The chain is then serialized back into the same array at the same offset.
        RtcpPacket rtcp = new RtcpPacket();
        rtcp.parse(packet.getData(), packet.getLength(), packet.getOffset());

        for(RtcpPacket p = rtcp; p != null; p = p.nextPacket)
        {
            switch(p.packetType)
            {
            // SR falls through to RR, so a sender report gets its sender info, header and
            // reception reports rewritten. Each list loop follows next links for count entries.
            case RtpConstants.RTCP_SR_TYPE: // SR
                p.senderInfo.ssrc = ssrc;
                // Fall through
            case RtpConstants.RTCP_RR_TYPE: // RR
                p.ssrc = ssrc;
                ReceptionReport rr = p.receptionReports;
                for(int i = 0; i < p.count; i++)
                {
                    rr.ssrc = ssrc;
                    rr = rr.next;
                }
                break;
            case RtpConstants.RTCP_SDES_TYPE: // SDES
                SourceEntry sdes = p.sdesChunks;
                for(int i = 0; i < p.count; i++)
                {
                    sdes.ssrc = ssrc;
                    sdes = sdes.next;
                }
                break;
            case RtpConstants.RTCP_BYE_TYPE: // BYE
                // BYE keeps its SSRCs in an array rather than a linked list.
                for(int i = 0; i < p.count; i++)
                    p.byePacket.ssrcs[i] = ssrc;
                break;
            case RtpConstants.RTCP_APP_TYPE: // APP
                p.appPacket.ssrc = ssrc;
                p.ssrc = ssrc;
                break;
            case RtpConstants.RTCP_FEEDBACK_TYPE:
                ControlCommand ctrl = p.feedbackItems;
                for(int i = 0; i < p.count; i++)
                {
                    ctrl.ssrc = ssrc;
                    ctrl = ctrl.next;
                }
                break;
            // Unknown types are logged and left unchanged, but are still serialized back with the
            // rest of the chain.
            default:
                System.err.println("Unhandled RTCP packet type: " + p.packetType);
                break;
            }
        }

        rtcp.serialize(packet.getData(), packet.getOffset());
    }
}
