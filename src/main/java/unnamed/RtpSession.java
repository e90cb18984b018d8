/*
 * Tracks the membership and reception statistics of one RTP session. Incoming data packets go
 * through processDataPacket and RTCP compound packets through processRtcpPacket; both update a
 * Hashtable of RtpSource records keyed by Integer SSRC, which is shared with the caller and with
 * the SleepChecker. Sequence wrap, jitter, loss and round-trip time are derived per member, and
 * join, leave, sleep and change events are sent as text through the ControlBus agent. Reception
 * reports about the local instance feed optional congestion control: SrmController with
 * AimdController for a positive participant role, RateAdjuster otherwise, switched on by a system
 * property read in configure. Callers construct the session, call configure, then start, and end
 * with shutdown; combine receives timer and idle-checker callbacks.
 */
package unnamed;

import java.net.DatagramPacket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * combine is the single Combiner entry point for agent, timer and sleep-checker callbacks, which
 * are told apart by the token argument.
 */
public class RtpSession implements Combiner {

    /**
     * Takes the listener that is told about sequence marks and removed sources, and uses the given
     * table as the live member table rather than a copy, so changes made by the caller or here are
     * seen on both sides.
     */
    public RtpSession(RtpSession2 rtpSession2, Hashtable hashtable) {
        members = null;
        unsentCount = 0;
        address = null;
        dataPort = 0;
        sessionName = null;
        // memberCount starts at 1 so the local participant is counted before any remote member is
        // heard; reset restores the same value.
        memberCount = 1;
        avgRtcpSize = 0.0D;
        senders = 0;
        avgPacketSize = 0;
        firstCall = true;
        // interval holds Integer.MAX_VALUE until the first calculateInterval call stores a value
        // in milliseconds.
        interval = 0x7fffffff;
        ccEnabled = false;
        ccSender = null;
        ccReceiver = null;
        bestSsrc = 0;
        // bestLoss starts below any possible loss fraction (0 to 255/256), so the first qualifying
        // report about the local instance is always taken in processRtcpPacket.
        bestLoss = -1D;
        bestDelayMs = 1000L;
        ssrcListener = rtpSession2;
        members = hashtable;
        bestSources = new KeyedTable();
        // The sleep checker receives this session and the same member table; combine handles the
        // SleepChecker IDLE, TIMEOUT and INACTIVE event types.
        sleepTimer = new SleepChecker(this, this, "Sleep", members);
        initAgent();
    }

    /**
     * Builds the ControlBus agent, keyed by agentToken and this object's hash code, and registers
     * four named variables: TTL, Address, DataPort and ControlPort. Each getter reads the session
     * fields at query time, so values set later by configure or setTtl show up without registering
     * again. Only the TTL setter changes anything; the others ignore writes.
     */
    private void initAgent() {
        networkAgent = new ControlBus(this, agentToken, "net", hashCode(), "This is the network agent that handles incoming and outgoing messages. It parses and composes RTP and RTPC packets.");
        SnmpRequestTable variables = new SnmpRequestTable();
        PropertyBinding ttlBinding = new PropertyBinding();
        class TtlParameter implements PropertyInvoker {

            public String invokeGetter(Message message) {
                return getTtl();
            }

            public void invokeSetter(Message message, String values[]) {
                // Only the first value is used, and a value that does not parse as an integer
                // leaves the TTL unchanged because parseTtl swallows the exception.
                parseTtl(values[0]);
            }

            public TtlParameter() {
            }
        }

        ttlBinding.configure("TTL", "The current TTL used.", new TtlParameter(), 1, "0-255");
        variables.register(ttlBinding);
        PropertyBinding addressBinding = new PropertyBinding();
        class AddressParameter implements PropertyInvoker {

            public String invokeGetter(Message message) {
                return getAddress();
            }

            public void invokeSetter(Message message, String values[]) {
            }

            public AddressParameter() {
            }
        }

        addressBinding.configure("Address", "The current network address used.", new AddressParameter(), 0, "IP-address");
        variables.register(addressBinding);
        PropertyBinding dataPortBinding = new PropertyBinding();
        class DataPortParameter implements PropertyInvoker {

            public String invokeGetter(Message message) {
                return getDataPort();
            }

            public void invokeSetter(Message message, String values[]) {
            }

            public DataPortParameter() {
            }
        }

        dataPortBinding.configure("DataPort", "The current data network port used.", new DataPortParameter(), 0, "0-65535");
        variables.register(dataPortBinding);
        PropertyBinding controlPortBinding = new PropertyBinding();
        class ControlPortParameter implements PropertyInvoker {

            public String invokeGetter(Message message) {
                return getControlPort();
            }

            public void invokeSetter(Message message, String values[]) {
            }

            public ControlPortParameter() {
            }
        }

        controlPortBinding.configure("ControlPort", "The current control network port used.", new ControlPortParameter(), 0, "0-65535");
        variables.register(controlPortBinding);
        networkAgent.setVariables(variables);
    }

    /**
     * Keeps only the low eight bits, so setTtl(300) stores 44 and setTtl(-1) stores 255, then
     * recomputes the RTCP size budget.
     */
    public void setTtl(int i) {
        ttl = i & 0xff;
        updateAvgRtcpSize(ttl);
    }

    /**
     * Input such as "abc" or null is ignored and the current TTL kept; a number is passed to
     * setTtl and masked there.
     */
    public void parseTtl(String s) {
        try {
            setTtl(Integer.parseInt(s));
        } catch (Exception exception) {
        }
    }

    public String getTtl() {
        return String.valueOf(ttl);
    }

    public String getAddress() {
        return address;
    }

    public String getDataPort() {
        return String.valueOf(dataPort);
    }

    /**
     * The control port is derived as the data port plus one, e.g. data port 5004 gives 5005; no
     * separate field holds it.
     */
    public String getControlPort() {
        return String.valueOf(dataPort + 1);
    }

    public void setAddress(String s) {
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * Returns the number of members that became active senders since the last calculateInterval
     * call, which clears it.
     */
    public int getPendingCount() {
        return unsentCount;
    }

    /**
     * Returns true when the packet is counted in the source's received total. Packets with a
     * payload under 2 bytes are dropped before any state changes. Any other packet refreshes the
     * member's timing, jitter, format and byte count even when it is finally not accepted. With a
     * congestion controller, acceptance follows its verdict; without one, every packet is
     * accepted.
     */
    public synchronized boolean processDataPacket(RtpPacket rtppacket) {
        if (rtppacket.payloadLength < 2)
        {
            return false;
        }
        boolean accepted = false;
        boolean inSequence = true;
        long now = System.currentTimeMillis();
        // A packet carrying the local instance's SSRC is passed to the sender-side rate controller
        // as feedback.
        if (ccEnabled && ccSender != null && rtppacket.ssrc == NetControl.instanceId)
        {
            ccSender.onFeedback();
        }
        // -1 means no verdict; the verdict switch below runs only when a controller exists.
        int srmResult = -1;
        if (congestionControl != null) {
            rtppacket.decoderState = congestionControl;
            // The controller is consulted before the member lookup, so it also sees packets from
            // sources this session has not recorded yet.
            srmResult = congestionControl.onRemotePacket(rtppacket.ssrc, rtppacket.sequenceNumber, rtppacket.packet);
        }
        RtpSource rtpsource;
        // For the first packet from an unknown SSRC, the member is created from this packet's
        // sequence number and counted through reportNewMember, which raises memberCount and logs a
        // 'new' event.
        if (!members.containsKey(new Integer(rtppacket.ssrc))) {
            rtpsource = new RtpSource();
            rtpsource.initSequence(rtppacket.ssrc, ByteUtils.unsignedShort(rtppacket.sequenceNumber));
            ssrcListener.markSequence(rtppacket.ssrc, rtppacket.sequenceNumber);
            reportNewMember(rtpsource, false);
            rtpsource.maxSeq = ByteUtils.unsignedShort(rtppacket.sequenceNumber);
            rtpsource.inetAddress = rtppacket.packet.getAddress();
            members.put(new Integer(rtpsource.ssrc), rtpsource);
        } else {
            rtpsource = (RtpSource) members.get(new Integer(rtppacket.ssrc));
            // A member first created from RTCP has received 0 and a sequence base of 0, so its
            // sequence state is re-based on this first data packet.
            if (rtpsource.received == 0L) {
                rtpsource.initSequence(rtppacket.ssrc, ByteUtils.unsignedShort(rtppacket.sequenceNumber));
                ssrcListener.markSequence(rtppacket.ssrc, rtppacket.sequenceNumber);
            }
            // inSequence is false only for a packet equal to, or less than 3000 behind, the
            // highest sequence seen, as decided by updateSequence.
            inSequence = updateSequence(rtpsource, rtppacket.sequenceNumber);
        }
        // Each member is counted at most once in unsentCount between calculateInterval calls,
        // because that method clears every activeSender flag.
        if (!rtpsource.activeSender) {
            unsentCount++;
            rtpsource.activeSender = true;
        }
        rtpsource.lastDataSent = now;
        // A lastHeardFromData of 0 marks a member never heard on data, so the first arrival time
        // is also kept separately.
        if (rtpsource.lastHeardFromData == 0L) {
            rtpsource.firstHeardFromData = now;
        }
        rtpsource.lastHeardFromData = rtpsource.lastDataSent;
        rtpsource.starved = false;
        updateJitter(rtppacket, rtpsource, now);
        if (rtppacket.marker) {
            rtpsource.markerBits++;
        }
        // For payload type 127 with an extension header, the format is taken from the extension.
        // The two excluded types never overwrite lastRtpFormat.
        if (rtppacket.payloadType == 127 && rtppacket.hasExtension && rtppacket.extensionHeader != null)
        {
            if (rtppacket.extensionHeader.extPayloadType != 99 && rtppacket.extensionHeader.extPayloadType != 13) //99 = CC    13 = CN
            {
                rtpsource.lastRtpFormat = rtppacket.extensionHeader.extPayloadType;
            }
        } else if (rtppacket.payloadType != 99 && rtppacket.payloadType != 13)
        {
            rtpsource.lastRtpFormat = rtppacket.payloadType;
        }
        rtpsource.receivedBytes += rtppacket.payloadLength;
        // Data traffic wakes a member marked sleeping and logs one 'awake' event on that
        // transition.
        if (rtpsource.sleeping) {
            rtpsource.sleeping = false;
            logEvent(buildMemberPrefix(sessionName) + " awake " + rtpsource.ssrc + " ");
        }
        if (congestionControl != null) {
            // A verdict of 0 accepts the packet and counts a repair, 1 and 2 reject it, and any
            // other value accepts only in-sequence packets. Example: a duplicate with verdict 5
            // and inSequence false is rejected, yet it has already updated the member's timestamps
            // above.
            switch (srmResult) {
                default:
                    if (inSequence) {
                        accepted = true;
                    }
                    break;
                case 0:
                    accepted = true;
                    rtpsource.repaired++;
                    break;
                case 1:
                    break;
                case 2:
                    accepted = false;
                    break;
            }
        } else {
            // Without a controller, even late or duplicate packets are counted.
            accepted = true;
        }
        if (accepted)
        {
            rtpsource.received++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses an RTCP compound packet whose length in bytes is taken as i - j, then walks the
     * linked packets in order; input shorter than 8 bytes returns null without touching any state.
     * The rtpsource variable carries over between packets, so an APP or feedback packet that
     * follows an SR, RR, BYE or SDES in the same compound applies to that earlier member instead
     * of looking up its own SSRC. Returns the first parsed packet, the head of the chain.
     */
    public synchronized RtcpPacket processRtcpPacket(byte data[], int i, int j, DatagramPacket datagrampacket, boolean usePacketSize)
    {
        if(i - j < 8)
        {
            return null;
        }
        RtpSource rtpsource = null;
        long now = System.currentTimeMillis();
        // Stays 1 only while the first packet of the compound is handled, and is cleared at the
        // bottom of the loop.
        int firstInCompound = 1;
        if(usePacketSize)
        {
            // The packet size feeds the running average used by calculateInterval; with false the
            // packet is left out of that average.
            updateAvgPacketSize(i - j);
        }
        RtcpPacket firstPacket = new RtcpPacket();
        firstPacket.parse(data, i, j);
        for(RtcpPacket rtcppacket = firstPacket; rtcppacket != null; rtcppacket = rtcppacket.nextPacket)
        {
            switch(rtcppacket.packetType)
            {
            default:
                break;

            case RtpConstants.RTCP_SR_TYPE:
            case RtpConstants.RTCP_RR_TYPE:
            { //SR || RR
                // A report from an unknown SSRC creates a member with sequence base 0 and the
                // datagram's sender address; processDataPacket re-bases it on its first data
                // packet.
                if(!members.containsKey(new Integer(rtcppacket.ssrc)))
                {
                    rtpsource = new RtpSource(rtcppacket.ssrc);
                    rtpsource.initSequence(rtcppacket.ssrc, 0);
                    rtpsource.inetAddress = datagrampacket.getAddress();
                    members.put(new Integer(rtcppacket.ssrc), rtpsource);
                    reportNewMember(rtpsource, false);
                } else
                {
                    rtpsource = (RtpSource)members.get(new Integer(rtcppacket.ssrc));
                }
                if(rtpsource.lastHeardFromControl == 0L)
                {
                    rtpsource.firstHeardFromControl = now;
                }
                rtpsource.lastHeardFromControl = now;
                // A sender report records its NTP and RTP timestamps. A receiver report that is
                // first in the compound clears calcFractionLost instead.
                if(rtcppacket.packetType == RtpConstants.RTCP_SR_TYPE)
                {
                    rtpsource.lastHeardFromSenderReport = rtpsource.lastHeardFromControl;
                    rtpsource.receivedSenderReport = true;
                    rtpsource.ntpTimeInLastSenderReport = rtcppacket.senderInfo.ntpTimestamp;
                    rtpsource.rtpTimeInLastSenderReport = rtcppacket.senderInfo.rtpTimestamp;
                } else
                if(firstInCompound != 0)
                {
                    rtpsource.calcFractionLost = 0;
                }
                if(rtcppacket.packetType == RtpConstants.RTCP_RR_TYPE || rtcppacket.packetType == RtpConstants.RTCP_SR_TYPE)
                {

                    for(ReceptionReport receptionreport = rtcppacket.receptionReports; receptionreport != null; receptionreport = receptionreport.next)
                    {
                        // Only reception blocks about the local instance update this reporter's
                        // loss, jitter and round-trip figures and drive rate control.
                        if(receptionreport.ssrc == NetControl.instanceId)
                        {
                            // reportIntervalMs is the gap between this reporter's last two reports
                            // about the local instance, or 1000 for the first one.
                            long reportIntervalMs = 1000L;
                            if(rtpsource.lastHeardFromReceiverReport != 0L)
                            {
                                reportIntervalMs = rtpsource.lastHeardFromControl - rtpsource.lastHeardFromReceiverReport;
                            }
                            rtpsource.lastHeardFromReceiverReport = rtpsource.lastHeardFromControl;
                            // Masking keeps fraction lost in 0..255, so a sign-extended -64
                            // becomes 192.
                            rtpsource.fractionLost = receptionreport.fractionLost & 0xff;
                            rtpsource.cumPacketLost = receptionreport.cumulativeLost;
                            rtpsource.extSeqNum = receptionreport.extendedSeqNum;
                            rtpsource.iJitter = receptionreport.jitter;
                            rtpsource.lsr = receptionreport.lastSr;
                            rtpsource.dlsr = receptionreport.delaySinceLastSr;
                            // The member entry for the local instance holds the NTP time of its
                            // last sender report.
                            RtpSource localSource = (RtpSource)members.get(new Integer(receptionreport.ssrc));
                            if(localSource != null)
                            {
                                long ntpTime = localSource.ntpTimeInLastSenderReport;
                                // Round-trip time is computed only when the echoed lsr matches the
                                // middle 32 bits of that NTP time. dlsr is in units of 1/65536
                                // second, so 65536 becomes 1000 ms. Example: a sender report 1500
                                // ms before now with dlsr 65536 gives 1500 - 1000 = 500 ms, and
                                // the result is never below 1.
                                if(rtpsource.lsr != 0 && rtpsource.lsr == (int)(ntpTime >> 16 & 0xffffffffL))
                                {
                                    long delayMs = Math.round(((double)rtpsource.dlsr * 1000D) / 65536D);
                                    rtpsource.roundTripTime = Math.max(now - ByteUtils.fromNtpTime(ntpTime) - delayMs, 1L);
                                }
                            }

                            // Rate control is skipped when congestion control is off, when the
                            // session has no name, or when it is the MEDIA_CB session.
                            if(!ccEnabled || sessionName == null || sessionName == RtpConstants.MEDIA_CB)
                            {
                                continue;
                            }
                            // Converts loss to a fraction, e.g. 64/256 gives 0.25.
                            double loss = (double)rtpsource.fractionLost / 256D;
                            RtpSource bestSource = (RtpSource)members.get(new Integer(bestSsrc));
                            // The tracked reporter is replaced when this loss is higher, when it
                            // is no longer a member, when this report comes from that reporter
                            // itself, or when its last report is older than twice its report gap
                            // (more than 2000 ms with the default gap). The reporter's SSRC is the
                            // SSRC of the first packet in the compound.
                            if(loss > bestLoss || bestSource == null || firstPacket.ssrc == bestSsrc || now - bestSource.lastHeardFromReceiverReport > bestDelayMs * 2L)
                            {
                                bestLoss = loss;
                                bestSsrc = firstPacket.ssrc;
                                bestDelayMs = reportIntervalMs;
                                // A non-null congestionControl (positive role) drives the sender
                                // controller with this reporter's round-trip time; otherwise the
                                // receiver adjuster is fed the loss.
                                if(congestionControl != null)
                                {
                                    ccSender.setIntervalMs(rtpsource.roundTripTime);
                                    congestionControl.trackRemoteId(receptionreport.ssrc, firstPacket.ssrc);
                                    ccSender.setRate(firstPacket.ssrc);
                                } else
                                {
                                    ccReceiver.adjust(loss);
                                    ccReceiver.setRate(firstPacket.ssrc);
                                }
                            }
                            continue;
                        }
                        // Reports about other SSRCs are kept per reported SSRC in bestSources,
                        // each holding the reporter's SSRC in count and its loss in value.
                        if(!ccEnabled || sessionName == null || sessionName == RtpConstants.MEDIA_CB)
                        {
                            continue;
                        }
                        Sample sample = (Sample)bestSources.get(receptionreport.ssrc);
                        double loss = (double)(receptionreport.fractionLost & 0xff) / 256D;
                        if(sample == null)
                        {
                            Sample entry = new Sample();
                            entry.count = firstPacket.ssrc;
                            entry.value = loss;
                            bestSources.put(receptionreport.ssrc, entry);
                            if(congestionControl != null)
                            {
                                congestionControl.trackRemoteId(receptionreport.ssrc, firstPacket.ssrc);
                            }
                            continue;
                        }
                        // A new report replaces the stored one when its loss is equal or higher,
                        // so the entry follows the reporter that sees the most loss for that SSRC.
                        if(sample.value <= loss)
                        {
                            Sample entry = new Sample();
                            entry.count = firstPacket.ssrc;
                            entry.value = loss;
                            bestSources.put(receptionreport.ssrc, entry);
                            if(congestionControl != null)
                            {
                                congestionControl.trackRemoteId(receptionreport.ssrc, firstPacket.ssrc);
                            }
                        }
                    }

                }
                // An SR or RR from a sleeping member wakes it, just as data does.
                if(rtpsource.sleeping)
                {
                    rtpsource.sleeping = false;
                    logEvent(buildMemberPrefix(sessionName) + " awake " + rtpsource.ssrc + " ");
                }
                break;
            } //END of case 200 & 201

            case RtpConstants.RTCP_BYE_TYPE:
            {
                // Each SSRC listed in the BYE is removed. The log line names it by member name,
                // else by the datagram's source address, else as 0.0.0.0.
                for(int index = 0; index < rtcppacket.count; index++)
                {
                    String message = buildMemberPrefix(sessionName) + " left ";
                    rtpsource = (RtpSource)members.get(new Integer(rtcppacket.byePacket.ssrcs[index]));
                    if(rtpsource != null && rtpsource.name != null)
                    {
                        message = message + rtcppacket.byePacket.ssrcs[index] + " (" + rtpsource.name + ")";
                    } else
                    if(datagrampacket.getAddress() != null)
                    {
                        message = message + rtcppacket.byePacket.ssrcs[index] + " /" + ByteUtils.readIpAddress(datagrampacket.getAddress().getAddress());
                    } else
                    {
                        message = message + rtcppacket.byePacket.ssrcs[index] + " /0.0.0.0";
                    }
                    String leftCname = null;
                    if(rtpsource != null)
                    {
                        leftCname = rtpsource.cname;
                    }
                    members.remove(new Integer(rtcppacket.byePacket.ssrcs[index]));
                    // memberCount drops only for members that were actually known, and never below
                    // 1, so the local participant stays counted.
                    if(rtpsource != null && memberCount > 1)
                    {
                        memberCount--;
                    }
                    logEvent(message);
                    // If another member shares the departed cname, reportMemberLeft announces that
                    // member again.
                    if(leftCname != null)
                    {
                        reportMemberLeft(leftCname);
                    }
                    if(ssrcListener != null)
                    {
                        ssrcListener.removeSource(rtcppacket.byePacket.ssrcs[index]);
                    }
                }

                break;
            } // END of case 203
            case RtpConstants.RTCP_APP_TYPE:
            {
                // Only APP packets named "mStr" with subtype 0 are handled. Their payload is
                // decoded with the platform default charset, stored as mediaMember, and reported
                // as a change only when it differs from the stored value.
                if(rtcppacket.appPacket.name.compareTo("mStr") != 0)
                {
                    break;
                }
                boolean changed = false;
                switch(rtcppacket.appPacket.subtype)
                {
                default:
                    break;

                case 0:
                    if(rtpsource == null)
                    {
                        rtpsource = (RtpSource)members.get(new Integer(rtcppacket.appPacket.ssrc));
                    }
                    if(rtpsource != null)
                    {
                        String s = new String(rtcppacket.appPacket.data);
                        if(rtpsource.mediaMember == null)
                        {
                            rtpsource.mediaMember = s;
                            changed = true;
                        } else
                        if(s.compareTo(rtpsource.mediaMember) != 0)
                        {
                            rtpsource.mediaMember = s;
                            changed = true;
                        }
                    }
                    break;
                }
                if(changed)
                {
                    reportChangedMember(rtpsource);
                }
                break;
            } //END of case 204

            case RtpConstants.RTCP_FEEDBACK_TYPE:
            {
                ControlCommand controlcommand = rtcppacket.feedbackItems;
                // Feedback commands are dropped when no congestion controller exists. Otherwise
                // each one records its sequence on the member and is forwarded with the compound's
                // first SSRC as the sender.
                if(congestionControl == null)
                {
                    break;
                }
                for(; controlcommand != null; controlcommand = controlcommand.next)
                {
                    if(rtpsource == null)
                    {
                        rtpsource = (RtpSource)members.get(new Integer(controlcommand.ssrc));
                    }
                    if(rtpsource != null)
                    {
                        rtpsource.srmSeq = controlcommand.sequence;
                    }
                    congestionControl.handleMessage(controlcommand.command, controlcommand.ssrc, controlcommand.sequence, firstPacket.ssrc);
                }

                break;
            }

            case RtpConstants.RTCP_SDES_TYPE: //Source Description
            {
                // Each SDES chunk creates its member when unknown, then applies every item; item
                // type 8 also passes the item's prefix name.
                for(SourceEntry sourceentry = rtcppacket.sdesChunks; sourceentry != null; sourceentry = sourceentry.next)
                {
                    if(!members.containsKey(new Integer(sourceentry.ssrc)))
                    {
                        rtpsource = new RtpSource(sourceentry.ssrc);
                        rtpsource.initSequence(sourceentry.ssrc, 0);
                        rtpsource.inetAddress = datagrampacket.getAddress();
                        members.put(new Integer(rtpsource.ssrc), rtpsource);
                        reportNewMember(rtpsource, false);
                    } else
                    {
                        rtpsource = (RtpSource)members.get(new Integer(sourceentry.ssrc));
                    }
                    for(SdItem sditem = sourceentry.item; sditem != null; sditem = sditem.next)
                    {
                        boolean changed = false;
                        if(sditem.type != 8)
                        {
                            changed = rtpsource.updateField(sditem.type, sditem.data);
                        } else
                        {
                            changed = rtpsource.updateField(sditem.type, sditem.data, sditem.prefixName);
                        }
                        // When a type 1 item changes, the table is scanned for a different member
                        // with the same cname, and the scan stops at the first clash. Only a clash
                        // with the local instance, in a named session other than MEDIA_CB, is
                        // logged as a duplicate.
                        if(changed && sditem.type == 1)
                        {
                            for(Enumeration enumeration = members.elements(); enumeration.hasMoreElements();)
                            {
                                RtpSource other = (RtpSource)enumeration.nextElement();
                                if(other.cname == null || other.cname.compareTo(rtpsource.cname) != 0 || other.ssrc == rtpsource.ssrc)
                                {
                                    continue;
                                }
                                if(other.ssrc == NetControl.instanceId && sessionName != null && sessionName != RtpConstants.MEDIA_CB)
                                {
                                    StringBuffer stringbuffer = new StringBuffer();
                                    stringbuffer.append("member_");
                                    stringbuffer.append(sessionName);
                                    stringbuffer.append(" duplicate ");
                                    stringbuffer.append(rtpsource.ssrc);
                                    stringbuffer.append(' ');
                                    stringbuffer.append(rtpsource.cname);
                                    logEvent(stringbuffer.toString());
                                }
                                break;
                            }

                        }
                        if(changed)
                        {
                            reportChangedMember(rtpsource);
                        }
                    }

                }

                break;
            }// END of case 202
            }// END Switch

            firstInCompound = 0;
        }//END loop

        return firstPacket;
    }

    /**
     * Returns false for a packet that is a duplicate or up to 2999 behind the highest sequence
     * seen, otherwise true. The 16-bit difference is folded into -32768..32767 so that wrap is
     * handled. Example: maxSeq 65534 and seq 1 give 1 - 65534 = -65533, plus 65536 = 3; since 1 <
     * 65534, a wrap is counted by adding 65536 to cycles, and maxSeq becomes 1. A jump of 3000 or
     * more either way, e.g. maxSeq 100 and seq 5000, instead re-bases the member, the listener and
     * the controller.
     */
    public boolean updateSequence(RtpSource rtpsource, short seq)
    {
        int i = (int)(rtpsource.maxSeq & 0xffffL);
        int j = seq & 0xffff;
        long delta = j - i;
        if(delta > 32767L)
        {
            delta -= 65536L;
        } else
        if(delta < -32768L)
        {
            delta += 65536L;
        }
        if(delta > 0L)
        {
            if(delta < 3000L)
            {
                if(j > i)
                {
                    rtpsource.maxSeq = j;
                    return true;
                }
                rtpsource.cycles += 65536L;
                rtpsource.maxSeq = j;
                return true;

            }
            System.err.println("RTPControl (" + sessionName + ") reset " + rtpsource.ssrc + " (seq=" + j + ", max=" + rtpsource.maxSeq + ")");
            rtpsource.initSequence(rtpsource.ssrc, j);
            ssrcListener.markSequence(rtpsource.ssrc, seq);
            if(congestionControl != null)
            {
                congestionControl.resetMember(rtpsource.ssrc, seq);
            }
            return true;
        }
        if(-delta >= 3000L)
        {
            System.err.println("RTPControl (" + sessionName + ") reset " + rtpsource.ssrc + " (seq=" + j + ", max=" + rtpsource.maxSeq + ")");
            rtpsource.initSequence(rtpsource.ssrc, j);
            ssrcListener.markSequence(rtpsource.ssrc, seq);
            if(congestionControl != null)
            {
                congestionControl.resetMember(rtpsource.ssrc, seq);
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * rejoined is true when an existing member is announced again after another member with its
     * cname left; memberCount is then not raised, since that member is already counted.
     */
    public void reportNewMember(RtpSource rtpsource, boolean rejoined) {
        String s = buildMemberPrefix(sessionName) + " new " + rtpsource.ssrc + " ";
        if (rtpsource.name != null) {
            s = s + "(" + rtpsource.name + ")";
        }
        logEvent(s);
        if (!rejoined) {
            memberCount++;
        }
    }

    /**
     * Members already removed from the table are not reported.
     */
    public void reportChangedMember(RtpSource rtpsource) {
        if (!members.containsKey(new Integer(rtpsource.ssrc))) {
            return;
        }
        String s = buildMemberPrefix(sessionName) + " changed " + rtpsource.ssrc + " ";
        if (rtpsource.name != null) {
            s = s + "(" + rtpsource.name + ")";
        }
        logEvent(s);
    }

    public void onMemberUpdate(RtpSource rtpsource, long l, long l1) {
    }

    /**
     * Keeps the local source in the member table, where reports about it are looked up.
     */
    public void setSourceConfig(RtpSource rtpsource) {
        members.put(new Integer(rtpsource.ssrc), rtpsource);
    }

    /**
     * Callbacks are told apart by token identity. agentToken calls do nothing, timeoutToken calls
     * refresh every member's rates, and any other token is read as an Object[] holding an event
     * type and a member.
     */
    public Object combine(Object data, Object token) {
        if (token == agentToken) {
            return null;
        }
        if (token == timeoutToken) {
            Enumeration enumeration = members.elements();
            while (enumeration.hasMoreElements()) {
                RtpSource source = (RtpSource) enumeration.nextElement();
                source.updateRates();
            }
        } else {
            // event[0] is an Integer compared by equals with the SleepChecker constants, and
            // event[1] is the member concerned; types other than those three are ignored.
            Object event[] = (Object[]) data;
            Integer type = (Integer) event[0];
            RtpSource source = (RtpSource) event[1];
            if (type.equals(SleepChecker.IDLE_EVENT)) {
                // Logs only on the transition into sleeping; repeated idle events just keep the
                // flag set.
                if (!source.sleeping) {
                    String s = buildMemberPrefix(sessionName) + " sleeping " + source.ssrc + " ";
                    if (source.name != null) {
                        s = s + "(" + source.name + ")";
                    }
                    logEvent(s);
                }
                source.sleeping = true;
            } else if (type.equals(SleepChecker.TIMEOUT_EVENT)) {
                String message = buildMemberPrefix(sessionName) + " dead " + source.ssrc + " ";
                if (source.name != null) {
                    message = message + "(" + source.name + ")";
                }
                String leftCname = source.cname;
                // A timed-out member is removed and its listener entry dropped, as for a BYE.
                members.remove(new Integer(source.ssrc));
                logEvent(message);
                if (ssrcListener != null) {
                    ssrcListener.removeSource(source.ssrc);
                }
                // Decrements, then undoes the decrement if the count falls below 1, so the local
                // participant stays counted; e.g. memberCount 1 stays 1.
                memberCount--;
                if (memberCount < 1) {
                    memberCount++;
                }
                reportMemberLeft(leftCname);
            } else if (type.equals(SleepChecker.INACTIVE_EVENT)) {
                // The next data packet clears starved, so 'starved' is logged once per silent
                // stretch.
                if (!source.starved) {
                    String message = buildMemberPrefix(sessionName) + " starved " + source.ssrc + " ";
                    logEvent(message);
                }
                source.starved = true;
            }
        }
        return null;
    }

    /**
     * Looks for a remaining member with the given cname and re-announces the first match, in
     * Hashtable enumeration order, with a 'new' and a 'changed' event without raising memberCount.
     * A null cname does nothing.
     */
    public void reportMemberLeft(String s) {
        if (s != null) {
            Enumeration enumeration = members.elements();
            while (enumeration.hasMoreElements()) {
                RtpSource rs = (RtpSource) enumeration.nextElement();
                if (rs.cname != null && rs.cname.compareTo(s) == 0) {
                    reportNewMember(rs, true);
                    reportChangedMember(rs);
                    return;
                }
            }
        }
    }

    /**
     * Updates interarrival jitter as J += (|D| - J)/16, where D is the change in transit time
     * between consecutive packets. Transit is the arrival time in ms minus the RTP timestamp
     * divided by the payload type's clock rate, rounded. A stored transit of 0 means none is
     * recorded yet, so that packet only records its transit. Example: transit moving from 100 to
     * 116 with jitter 0 gives jitter 1.0.
     */
    private void updateJitter(RtpPacket rtppacket, RtpSource rtpsource, long l) {
        byte payloadType = rtppacket.payloadType;
        // The two excluded payload types, and an extension carrying 99, leave jitter unchanged.
        if (payloadType == 99 || payloadType == 13) {
            return;
        }
        if (payloadType == 127 && rtppacket.hasExtension && rtppacket.extensionHeader != null) {
            if (rtppacket.extensionHeader.extPayloadType == 99) {
                return;
            }
            payloadType = rtppacket.extensionHeader.extPayloadType;
        }
        long transit = l - Math.round((double) rtppacket.timestamp / RtpConstants.getClockRate(payloadType));
        if (rtpsource.transit == 0L) {
            rtpsource.transit = transit;
            return;
        } else {
            long delta = Math.abs(transit - rtpsource.transit);
            rtpsource.transit = transit;
            rtpsource.jitter += 0.0625D * (delta - rtpsource.jitter);
            return;
        }
    }

    /**
     * Every membership event text goes to the application through the network agent.
     */
    private void logEvent(String s) {
        networkAgent.sendToApp(s);
    }

    /**
     * Keeps a running average with weight 1/16 of the size plus 28 bytes, truncated to int by the
     * compound assignment. Example: average 128 and size 228 give 128 + 0.0625 * 128 = 136, while
     * size 100 leaves the average at 128.
     */
    public void updateAvgPacketSize(int i) {
        avgPacketSize += 0.0625D * (double) (i + 28 - avgPacketSize);
    }

    /**
     * Sets the RTCP size budget to 5% of getBandwidth() divided by 8, e.g. 64000 gives 400.0; the
     * value comes from getBandwidth() alone.
     */
    public void updateAvgRtcpSize(int i) {
        avgRtcpSize = getBandwidth() * 0.050000000000000003D / 8D;
    }

    /**
     * Returns the next report interval in milliseconds and starts a new reporting period by
     * clearing every activeSender flag and unsentCount. The minimum is 5 seconds, halved to 2.5 on
     * the first call, which also seeds avgPacketSize at 128 before size i is folded in. When
     * senders are fewer than a quarter of the members, senders share a quarter of avgRtcpSize and
     * receivers three quarters, each divided among their own group. Example: 10 members, no
     * senders, avgRtcpSize 400 and an updated average of 128 give 3.2 s. That is raised to 5 s,
     * then scaled by a random 0.5 to 1.5 into 2500 to 7499 ms.
     */
    public int calculateInterval(int i, RtpSource rtpsource) {
        double d = 5D;
        if (firstCall) {
            d /= 2D;
            avgPacketSize = 128;
            firstCall = false;
        }
        int j = memberCount;
        double d1 = avgRtcpSize;
        if (unsentCount > 0 && (double) unsentCount < (double) memberCount * 0.25D) {
            if (rtpsource.activeSender) {
                d1 *= 0.25D;
                j = unsentCount;
            } else {
                d1 *= 0.75D;
                j -= unsentCount;
            }
        }
        updateAvgPacketSize(i);
        // With a positive numerator and a zero avgRtcpSize, this double division is infinite, and
        // the final int cast then yields Integer.MAX_VALUE.
        double d2 = (avgPacketSize * j) / d1;
        if (d2 < d) {
            d2 = d;
        }
        for (Enumeration enumeration = members.elements(); enumeration.hasMoreElements();) {
            RtpSource member = (RtpSource) enumeration.nextElement();
            member.activeSender = false;
        }

        unsentCount = 0;
        int k = (int) (d2 * (Math.random() + 0.5D) * 1000D);
        interval = k;
        return k;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Chooses the bandwidth by media type: the session name, or, if none is set, the type
     * BandwidthManager2 maps to the address and port. No type or MEDIA_CB falls back to the
     * TTL-based default, as does any exception, which is printed.
     */
    public int getBandwidth() {
        String s = sessionName;
        try {
            if (s == null) {
                s = BandwidthManager2.getInstance().getMediaTypeFor(address, dataPort);
            }
            if (s == null || RtpConstants.MEDIA_CB.equals(s)) {
                BandwidthManager2.getInstance();
                return BandwidthManager2.defaultBandwidthForBps(ttl);
            } else {
                return BandwidthManager2.getInstance().getMaxSdpBandwidth(s);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        BandwidthManager2.getInstance();
        return BandwidthManager2.defaultBandwidthForBps(ttl);
    }

    /**
     * releaseResources alone leaves the agent running; shutdown also shuts the agent down.
     */
    public void shutdown() {
        releaseResources();
        if (networkAgent != null) {
            networkAgent.shutdown();
        }
    }

    /**
     * Stops the sleep checker and controllers, idles the receiver adjuster and cancels the report
     * timer. Clearing timerHandle lets a later start schedule the timer again.
     */
    public void releaseResources() {
        if (sleepTimer != null) {
            sleepTimer.stop();
        }
        if (congestionControl != null) {
            congestionControl.stop();
        }
        if (ccSender != null) {
            ccSender.stop();
        }
        if (ccReceiver != null) {
            ccReceiver.onIdle();
        }
        if (timerHandle != null) {
            TimerService.getInstance().cancel(timerHandle);
            timerHandle = null;
        }
    }

    /**
     * Returns the rate-tracking and interval statistics to their constructor values and releases
     * the controller's state; the member table and the controller objects are kept.
     */
    public void reset() {
        if (congestionControl != null) {
            congestionControl.release();
        }
        if (bestSources != null) {
            bestSources.clear();
        }
        bestSsrc = 0;
        bestLoss = -1D;
        bestDelayMs = 1000L;
        memberCount = 1;
        unsentCount = 0;
        avgRtcpSize = 0.0D;
        senders = 0;
        avgPacketSize = 0;
        firstCall = true;
    }

    /**
     * Sets address, data port, TTL (low eight bits), session name and participant role, then
     * recomputes the RTCP budget. A positive role creates the SrmController once and reuses it on
     * later calls; it installs an AimdController when congestion control is on and detaches it
     * otherwise. A role of 0 or below gets a RateAdjuster when congestion control is on. Call this
     * before start, which reads the role and these controllers.
     */
    public void configure(String s, int i, int j, String name, int k, boolean secure) {
        address = s;
        dataPort = i;
        ttl = j & 0xff;
        sessionName = name;
        participantRole = k;
        secureMode = secure;
        updateAvgRtcpSize(j);
        // Congestion control is on only when this property equals "true", ignoring case; a null
        // session name reads mstar.null.cc_enable.
        String ccProperty = System.getProperty("mstar." + sessionName + ".cc_enable");
        if ("true".equalsIgnoreCase(ccProperty)) {
            ccEnabled = true;
        } else {
            ccEnabled = false;
        }
        if (k > 0) {
            if (congestionControl == null) {
                congestionControl = new SrmController(ssrcListener);
            }
            congestionControl.setOwnId(NetControl.instanceId);
            congestionControl.setRtxEnabled(ccEnabled);
            if (ccEnabled) {
                if (ccSender == null) {
                    ccSender = new AimdController(sessionName, 25);
                    ccReceiver = null;
                }
                congestionControl.setRateController(ccSender);
            } else {
                congestionControl.setRateController((AimdController)null);
            }
        } else {
            if (ccEnabled && ccReceiver == null) {
                ccReceiver = new RateAdjuster(sessionName);
                ccSender = null;
            }
        }
    }

    /**
     * Starts only the parts that match the configured role: the controller and sender-side rate
     * controller for a positive role, the receiver adjuster for role 0. The 10000 ms timer is
     * scheduled only when no handle is held, so repeated start calls do not schedule it twice.
     */
    public void start() {
        if (sleepTimer != null) {
            sleepTimer.start();
        }
        if (congestionControl != null && participantRole > 0) {
            congestionControl.start();
        }
        if (ccSender != null && ccEnabled && participantRole > 0) {
            ccSender.start();
        }
        if (ccReceiver != null && ccEnabled && participantRole == 0) {
            ccReceiver.reset();
        }
        if (timerHandle == null) {
            timerHandle = TimerService.getInstance().schedule(this, timeoutToken, 10000);
        }
    }

    /**
     * Builds the prefix "member", or "member_" plus the session name for a named session other
     * than MEDIA_CB, e.g. member_audio.
     */
    private String buildMemberPrefix(String s) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("member");
        if (sessionName != null && !RtpConstants.MEDIA_CB.equals(sessionName)) {
            stringbuffer.append('_');
            stringbuffer.append(sessionName);
        }
        return stringbuffer.toString();
    }

    /**
     * Identity token that marks the timer callback in combine.
     */
    private static final Object timeoutToken = new Object();
    private static final int TIMEOUT_MS = 10000;
    private static final Object sleepToken = new Object();
    /**
     * Members keyed by Integer SSRC. The same table object is shared with the constructor's caller
     * and the sleep checker, and setSourceConfig adds the local source to it.
     */
    public Hashtable members;
    public Object timerHandle;
    private static final Object agentToken = new Object();
    public ControlBus networkAgent;
    /**
     * Counts the local participant plus known remote members; decrements never take it below 1.
     */
    public int memberCount;
    /**
     * Members that became active senders since the last calculateInterval call.
     */
    public int unsentCount;
    public String address;
    public int dataPort;
    public String sessionName;
    public int participantRole;
    public int ttl;
    /**
     * RTCP bandwidth share used as the denominator in calculateInterval.
     */
    public double avgRtcpSize;
    public int senders;
    /**
     * Weighted running average of RTCP packet sizes, kept as an int.
     */
    public int avgPacketSize;
    private boolean firstCall;
    public int interval;
    private boolean secureMode;
    public SrmController congestionControl;
    public SleepChecker sleepTimer;
    public RtpSession2 ssrcListener;
    private boolean ccEnabled;
    private AimdController ccSender;
    private RateAdjuster ccReceiver;
    /**
     * For each reported SSRC other than the local instance, the reporter with the highest loss and
     * that loss.
     */
    private KeyedTable bestSources;
    /**
     * SSRC of the reporter with the highest loss about the local instance. bestLoss holds that
     * loss, and bestDelayMs holds that reporter's report gap, which is used to age the entry out.
     */
    private int bestSsrc;
    private double bestLoss;
    private long bestDelayMs;
}
