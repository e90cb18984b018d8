package unnamed;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

import prineto.util.OS;

/**
 * Class to check if a packet is an RTP or RTCP packet or if it maybe is
 * some other packet coming on the same port. If the packet is no RTP/RTCP
 * and not from us we disregard the packet.
 *
 */
public class PacketValidator
{
    /**
     * Constructor for validator used for packet identification.
     */
    public PacketValidator()
    {
    }

    /**
     * Constructor for validator used in packet filters or packet synchronizers.
     *
     * @param    rtpsocket  The RTP socket which will receive unvalidated packets.
     * @param    ssrc       Identifying integer for this object.
     */
    public PacketValidator(DatagramSocketApi rtpsocket, int ssrc)
    {
        // A packet carrying this SSRC is rejected only when it also counts as local, meaning it
        // came from the socket's own port on one of this host's addresses. Remote packets with the
        // same SSRC pass.
        socket = rtpsocket;
        ssrcs = new int[1];
        ssrcs[0] = ssrc;
    }

    /**
     * Help function to check if a certain InetAddress is among our
     * local network interface addresses. This is necessary to check if
     * a received packet originated on the local computer.
     * @param addr  The address to check
     * @return True if a match
     */
    private static boolean isLocalAddress(InetAddress addr)
    {
        // Loaded lazily once and never refreshed, so interfaces added later are not seen as local.
        if (localAddresses == null)
            loadLocalAddresses();

        for (int i = 0; i < localAddresses.length; i++)
        {
            if (addr.equals(localAddresses[i]))
            {
                // Our own address!
                return true;
            }
        }
        return false;
    }

    /**
     * Help function to load all our interface addresses.
     */
    private static synchronized void loadLocalAddresses()
    {
        // Rechecked under the class lock so that concurrent first calls load the list only once.
        if (localAddresses == null)
        {
            Vector addrVector = new Vector();
            // A failure while enumerating is printed and whatever was collected so far is kept; if
            // nothing was collected, no address counts as local.
            try
            {
                Enumeration nets = NetworkInterface.getNetworkInterfaces();

                while (nets.hasMoreElements())
                {
                    NetworkInterface intf = (NetworkInterface) nets.nextElement();
                    Enumeration network_addrs = intf.getInetAddresses();

                    while (network_addrs.hasMoreElements())
                    {
                        InetAddress addr = (InetAddress) network_addrs.nextElement();
                        // contains uses equals, so an address shared by several interfaces is
                        // stored once.
                        if (!addrVector.contains(addr))
                            addrVector.addElement(addr);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            InetAddress[] addrArray = new InetAddress[addrVector.size()];
            addrVector.copyInto(addrArray);
            localAddresses = addrArray;
        }
    }

    /**
     * Checks for validity based on given packet type.
     *
     * @param    packet     The packet to be checked for validity.
     * @param    type       Type of packet to be identified.
     * @return   boolean    True if the packet is valid, false otherwise.
     */
    public boolean isValid(DatagramPacket packet, int type)
    {
        if (packet == null)
        {
            if (debug)
            {
                System.err.println("PacketValidator.isValid: Invalid null packet!");
            }
            return false;
        }

        switch (type)
        {
            // Types 0, 3 and 4 accept any non-null packet without inspection; any type other than
            // 0 to 4 is rejected.
            case 0:
            case 3:
            case 4:
            {
                return true;
            }
            case 1: // RTP
            {
                return isValidRtp(packet);
            }
            case 2: // RTCP
            {
                return isValidRtcp(packet);
            }
            default:
            {
                if (debug)
                {
                    System.err.println("PacketValidator.isValid: Invalid packet type!");
                }
                return false;
            }
        }
    }

    /**
     * Check for validity of a packet according to RTP protocol.
     *
     * @param    packet   The packet to be checked for validity.
     * @return   boolean  True if the packet is valid, false otherwise.
     */
    public boolean isValidRtp(DatagramPacket packet)
    {
        boolean local = false;

        // local is true only when the source port equals this socket's local port and the source
        // address is one of this host's addresses. Without a socket nothing is local, so an SSRC
        // match never rejects.
        if ((socket != null) && (packet.getPort() == socket.getLocalPort())
            && isLocalAddress(packet.getAddress()))
        {
            local = true;
        }

        // On Pocket PC the data is read from offset 0, and the packet offset is ignored.
        return checkRtp(packet.getData(),
            (pocketPc) ? 0 : packet.getOffset(),
            packet.getLength(), local);
    }

    /**
     * Check for validity of a packet according to RTP protocol.
     * The flag local is used to get a possibly more strict check.
     *
     * @param    data    An array with the packet content (without offset).
     * @param    offset  The offset to where in the array the packet begins.
     * @param    length  The packet length.
     * @param    local   True indicates that the packet was origined locally.
     * @return   boolean True if the packet is valid, false otherwise.
     */
    private boolean checkRtp(byte[] data, int offset, int length, boolean local)
    {
        // offset plus length must fit inside the array; the checks below index the array directly.
        if ((length + offset) > data.length)
        {
            if (debug)
            {
                System.err.print("PacketValidator.isValidRTP: " + "The input length is greater than the input array size!");
            }
            return false;
        }

        if ((offset + length - 1) >= data.length)
        {
            if (debug)
            {
                System.err.println("PacketValidator.isValidRTP: Array index check failed!");
            }
            return false;
        }

        /* check version */
        int fst_byte = data[offset];
        // The version is the top two bits of byte 0 and must be 2; for example, 0x80 gives 2.
        byte version = (byte) ((fst_byte >>> 6) & 0x03);
        if (version != 2)
        {
            if (debug)
            {
                System.err.println("PacketValidator.isValidRTP: Wrong version of RTP packet! " + version + " != " + 2);
            }
            return false;
        }

        /* check payload type */
        byte pt = (byte) (data[offset + 1] & 0x7f);
        // Rejects payload types 72 to 76. With the marker bit set, the second byte would then read
        // 200 to 204, the RTCP packet types, so RTCP is kept off the RTP path.
        if ((pt >= 0) && (pt <= 71) || (pt >= 77) && (pt <= 127))
        {
            ;
        }
        else
        {
            if (debug)
            {
                System.err.println("PacketValidator.isValidRTP: Invalid payload type of RTP packet!");
            }
            return false;
        }

        /* check ssrcs, if there is room for one */
        if (ssrcs != null && data.length >= offset + 8 + 4)
        {
            // The SSRC at bytes 8 to 11 is read only when the array, not the packet length, has
            // room for it.
            int ssrc = ByteUtils.readInt(data, offset + 8);

            for (int i = 0; i < ssrcs.length; i++)
            {
                if (ssrcs[i] == ssrc)
                {
                    // A match from a remote sender continues the scan and is accepted; only a
                    // local packet with our SSRC is dropped.
                    if (!local) continue;
                    return false;
                }
            }
        }

        /* check padding */
        int padding = 0;
        // The last byte holds the padding count, which must not exceed the bytes after the 12-byte
        // fixed header. For example, with length 20, padding 9 is rejected because 9 > 8.
        int padflag = ((fst_byte >>> 5) & 0x01);
        if (padflag == 1)
        {
            padding = data[offset + length - 1] & 0xFF;
            if (padding > (length - 12))
            {
                if (debug)
                {
                    System.err.println("PacketValidator.isValidRTP: Invalid number of padding" + " bytes of RTP packet!");
                }
                return false;
            }
        }

        /* check no of csrc's and header length */
        byte cc = (byte) (fst_byte & 0x0f);
        // Each CSRC takes 4 bytes after the 12-byte header; cc 3 with no padding needs a length of
        // at least 24.
        if ((cc * 4) > (length - 12 - padding))
        {
            if (debug)
            {
                System.err.println("PacketValidator.isValidRTP: Invalid CSRC count!");
            }
            return false;
        }

        /* check extension flag */
        int eflag = (fst_byte >>> 4) & 0x01;

        if (eflag == 1)
        { /* extension flag is set */
            // The extension header starts after the fixed header and the CSRC list. Its 16-bit
            // length at curs+2 counts words without the 4-byte extension header, hence the +1; a
            // value of 2 means 12 bytes.
            int curs = 12 + (cc * 4);
            // This bound is checked against the array length, not the packet length.
            if (offset + curs + 3 >= data.length)
            {
                if (debug)
                {
                    System.err.println("PacketValidator.isValidRTP: Array index check failed!");
                }
                return false;
            }

            int hlen = ByteUtils.unsignedShort(ByteUtils.readShort(data, offset + curs + 2)) + 1;
            if ((hlen * 4) > (length - curs - padding))
            {
                if (debug)
                {
                    System.err.println("PacketValidator.isValidRTP: Invalid size of" + " header extension!");
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Check for validity of a packet according to RTCP protocol.
     *
     * @param    packet     The packet to be checked for validity.
     * @return   boolean    True if the packet is valid, false otherwise.
     */
    public boolean isValidRtcp(DatagramPacket packet)
    {
        boolean local = false;

        if ((socket != null) && (packet.getPort() == socket.getLocalPort())
            && isLocalAddress(packet.getAddress()))
        {
            local = true;
        }

        return checkRtcp(packet.getData(),
            (pocketPc) ? 0 : packet.getOffset(),
            packet.getLength(), local);
    }

    /**
     * Check for validity of a packet according to RTCP protocol.
     *
     * @param    data    An array with the packet content (without offset)
     * @param    offset  The offset to where in the array the packet begins.
     * @param    length  The packet length.
     * @param    local   True indicates that the packet was origined locally.
     * @return   boolean True if the packet is valid, false otherwise.
     */
    private boolean checkRtcp(byte[] data, int offset, int length, boolean local)
    {
        if ((length + offset) > data.length)
        {
            if (debug)
            {
                System.err.println("PacketValidator.isValidRTCP: " + "The input length is greater than the input array size!");
            }
            return false;
        }

        int pt;

        if (offset + 1 >= data.length)
        {
            if (debug)
            {
                System.err.println("PacketValidator.isValidRTP: Array index check failed!");
            }
            return false;
        }
        // The type is the whole second byte read unsigned; a compound RTCP packet must start with
        // an SR or RR.
        pt = ((data[offset + 1]) & 255);

        // the first packet must be a sender report (200) or receiver report (201)
        if ((pt != RtpConstants.RTCP_SR_TYPE) && (pt != RtpConstants.RTCP_RR_TYPE))
        {
            if (debug)
            {
                System.err.println("PacketValidator.isValidRTCP: Invalid RTCP packet type (" + pt + ")!");
            }
            return false;
        }

        /* check ssrcs, if there is room for one */
        if (ssrcs != null && data.length >= offset + 4 + 4)
        {
            // In RTCP the sender SSRC sits at bytes 4 to 7, not 8 to 11 as in RTP.
            int ssrc = ByteUtils.readInt(data, offset + 4);

            for (int i = 0; i < ssrcs.length; i++)
            {
                if (ssrcs[i] == ssrc)
                {
                    if (!local) continue;
                    return false;
                }
            }
        }

        // The SSRC filter passed; the structure of the compound packet is walked next.
        return scanRtcp(data, offset, length);
    }

    /**
     * Check an integer number of RTCP Packets without prologue headers.
     *
     * Only takes a packet starting at 0 or at a RTCP Protocol Version 2
     * packet.
     *
     * @param prevbuf    The RTCP packet buffer to identify packet types in.
     * @param bufstart   Offset of the packet in the buffer.
     * @param pktlen     Length of the buffer to check.
     * @return boolean   True if a single packet, no more checking signifies a
     *                   valid RTCP packet, otherwise false.
     */
    public boolean scanRtcp(byte[] prevbuf, int bufstart, int pktlen)
    {
        // Each call checks one sub-packet at p, advances p past it, then recurses on the bytes
        // left of pktlen. Only the last sub-packet may have its padding flag set.
        int rtcplen = pktlen;
        int plen;
        boolean multi = false;
        int p;

        p = bufstart;
        int lb = prevbuf.length;

        // The 4 header bytes at p must exist in the array.
        if (p + 3 >= lb)
        {
            if (debug)
            {
                System.err.println("PacketValidator.scanRTCP: Array index check failed! " + (p + 3) + " >= " + lb);
            }
            return false;
        }
        if ((byte) ((prevbuf[p] >>> 6) & 3) != 2)
        {
            if (debug)
            {
                System.err.println("PacketValidator.scanRTCP: Wrong version (" + ((prevbuf[p] >>> 6) & 3)
                    + ") of RTCP packet at offset " + p + "!");
            }
            return false;
        }
        multi =
            // padding flag
        ((((prevbuf[p] >>> 5) & (byte) 1) == 1) ? true : false);

        // A 5-bit count of report blocks, sources or chunks, depending on the packet type.
        int rc = (prevbuf[p] & 31); // nb: value 0 is legal here !
        // The 16-bit length is the sub-packet size in words minus one, so (plen + 1) * 4 gives
        // bytes; plen 6 means 28 bytes.
        plen = (((((prevbuf[p + 2] << 8) & 0xFF00) | (prevbuf[p + 3] & 0xFF)) & 0xFFFF));

        int ptype = (prevbuf[p + 1] & 0xFF);
        switch (ptype)
        {
            case RtpConstants.RTCP_SR_TYPE: // SR
                {
                    // SR is an 8-byte header plus SSRC, 20 bytes of sender info and 24 bytes per
                    // report block; rc 1 advances p by 52.
                    p += 8;

                    // 20 = length of SR fixed fields
                    p += 20;

                    p += rc * 24;
                    if (p < bufstart + (plen + 1) * 4) p = bufstart + (plen + 1) * 4; // profile extensions
                    break;
                }
            case RtpConstants.RTCP_RR_TYPE: // RR
                {
                    p += 8;
                    p += rc * 24;
                    if (p < bufstart + (plen + 1) * 4) p = bufstart + (plen + 1) * 4; // profile extensions
                    break;
                }
            case RtpConstants.RTCP_SDES_TYPE: // SDES
                {
                    int iii;// chunk index
                    // Each SDES chunk is a 4-byte SSRC/CSRC followed by items of a type byte, a
                    // length byte and text. A zero type byte ends the chunk, and p then pads to a
                    // multiple of 4. An item length is clamped to the bytes left in the array.
                    p += 4; // header
                    for (iii = 0; iii < rc; iii++) // chunks
                    {
                        p += 4; // csrc/ssrc of chunk
                        for (; (p < prevbuf.length) && (prevbuf[p] != 0); )
                        { // items
                            p++;
                            if (p >= lb)
                            {
                                if (debug)
                                {
                                    System.err.println("PacketValidator.scanRTCP: Array index check failed! " + p + " >= " + lb);
                                }
                                return false;
                            }
                            int len = prevbuf[p++] & 0xFF;
                            if (len > (prevbuf.length - p))
                            {
                                //abort
                                len = ((prevbuf.length - p));
                            }
                            else if (len < 0)
                            {
                                return false; // invalid packet
                            }
                            p += len;
                        }
                        p++;
                        for (; (p % 4) != 0; p++)
                            ; // packet alignment
                    }
                    break;
                }
            case RtpConstants.RTCP_BYE_TYPE: // BYE
                {
                    p += 4 + (4 * rc);
                    // rc < plen means the length field covers more words than the SSRC list, so
                    // trailing data is skipped.
                    if (rc < plen)
                    {
                        p++;

                        if (p >= lb)
                        {
                            if (debug)
                            {
                                System.err.println("PacketValidator.scanRTCP: Array index check failed! " + p + " >= " + lb);
                            }
                            return false;
                        }
                        p += prevbuf[p - 1] & 0xFF;
                        for (; (p % 4) != 0; p++)
                            ;
                    }

                    break;
                }
            case RtpConstants.RTCP_APP_TYPE: // APP
                {
                    // APP is 12 bytes of header, SSRC and name followed by (plen - 2) words of
                    // data; plen 4 advances p by 20.
                    p += 12 + ((plen - 2) * 4);
                    break;
                }
            case RtpConstants.RTCP_FEEDBACK_TYPE:
                {
                    p += 4 + (rc * 8);
                    break;
                }
            default:
                {
                    if (debug)
                    {
                        System.err.println("PacketValidator.scanRTCP: Invalid RTCP type (" + ptype + ").");
                    }
                    return false;
                }
        }
        // Alignment is on the absolute index p, so it matches sub-packet boundaries only when
        // bufstart is a multiple of 4.
        while ((p % 4) != 0)
            p++; // packet alignment

        if (p < plen)
        {
            if (debug)
            {
                System.err.println("It's nearly impossible to reach this statement!!!");
            }
            p = plen;
        }

        // Check any packets that follow this one
        rtcplen = rtcplen - (p - bufstart);
        // Leftover bytes mean another sub-packet follows, unless this one set padding. Zero or
        // negative leftover ends the walk as valid; for example, pktlen 60 with an SR of rc 1
        // leaves 8 bytes to check.
        if (rtcplen > 0)
        {
            if (!multi) return scanRtcp(prevbuf, p, rtcplen);

            if (debug)
            {
                System.err.println("PacketValidator.scanRTCP: Padding specified for other than the last packet!");
            }
            return false;
        }
        else
        {
            //  packet done and no continuation !!!
            return true;
        }
    }

    /**
     * The socket whose own packets are recognized by their SSRC.
     */
    private DatagramSocketApi socket;

    /**
     * Set of SSRC ID's, used to identify RTP and RTCP packets.
     */
    private int ssrcs[];

    /**
     * This member is true if debugging messages are to be printed
     */
    private final static boolean debug = TimeBomb.debug;

    private final static boolean silent = false ;

    private final static boolean enabled = true;

    /**
     * check for pocket PC.
     */
    private final static boolean pocketPc = OS.isPocketPC();

    /**
     * The local interface addresses. Used to check for packets we send
     * ourselves.
     */
    private static InetAddress localAddresses[];
}
// class PacketValidator
