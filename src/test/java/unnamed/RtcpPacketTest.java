package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The compound RTCP packets RtpComposer writes must pass PacketValidator on the receiving side
 * and parse back to the same fields.
 */
public class RtcpPacketTest {

    private static RtcpPacket check(DatagramPacket p) {
        assertTrue(new PacketValidator(null, 1234).isValid(p, 2));
        RtcpPacket r = new RtcpPacket();
        r.parse(p.getData(), p.getLength(), p.getOffset());
        return r;
    }

    @Test
    public void senderReportWithSdesAppAndSequenceFeedback() {
        RtpSource me = new RtpSource(5, false);
        me.activeSender = true;
        me.updateField(1, "me@host");
        me.mediaMember = "chat ";
        RtpSource other = new RtpSource(9, false);
        other.activeSender = true;
        other.maxSeq = 300;
        Hashtable members = new Hashtable();
        members.put(new Integer(5), me);
        members.put(new Integer(9), other);
        RtcpPacket r = check(new RtpComposer("me@host", 5).createRtcpPacket(me, members, 3, true));
        assertEquals(200, r.packetType);
        assertEquals(5, r.ssrc);
        assertEquals(9, r.receptionReports.ssrc);
        assertEquals(300, r.receptionReports.extendedSeqNum);
        assertNull(r.receptionReports.next);
        r = r.nextPacket;
        assertEquals(202, r.packetType);
        assertEquals("me@host", r.sdesChunks.item.data);
        r = r.nextPacket;
        assertEquals(204, r.packetType);
        assertEquals("chat ", new String(r.appPacket.data));
        r = r.nextPacket;
        assertEquals(205, r.packetType);
        assertEquals(1, r.feedbackItems.command);
        assertEquals(5, r.feedbackItems.ssrc);
        assertNull(r.nextPacket);
    }

    @Test
    public void byeAndNackRoundTrip() {
        RtcpPacket r = check(RtpComposer.createByePacket(new int[] {1, 2}, "gone")).nextPacket;
        assertEquals(203, r.packetType);
        assertEquals(2, r.byePacket.ssrcs[1]);
        assertEquals("gone", r.byePacket.data);
        r = check(RtpComposer.createFeedbackPacket(7, 9, (short) -3)).nextPacket;
        assertEquals(205, r.packetType);
        assertEquals(9, r.feedbackItems.ssrc);
        assertEquals(0, r.feedbackItems.command);
        assertEquals(-3, r.feedbackItems.sequence);
    }

    @Test
    public void byeReasonStartingWithAnAccentPasses() {
        check(RtpComposer.createByePacket(new int[] {1}, "\u00e0 bient\u00f4t"));
    }

    @Test
    public void byeTakesTheMemberOutOfTheCount() {
        RtpSession session = new RtpSession(null, new Hashtable());
        DatagramPacket p = new RtpComposer("other@host", 9).createRtcpPacket(new RtpSource(9, false), new Hashtable(), 1, false);
        session.processRtcpPacket(p.getData(), p.getLength(), 0, p, true);
        assertEquals(2, session.memberCount);
        p = RtpComposer.createByePacket(new int[] {9}, "gone");
        session.processRtcpPacket(p.getData(), p.getLength(), 0, p, true);
        assertEquals(1, session.memberCount);
    }

    @Test
    public void truncatedCompoundKeepsTheWholePackets() {
        DatagramPacket p = RtpComposer.createByePacket(new int[] {1}, null);
        RtcpPacket r = new RtcpPacket();
        r.parse(p.getData(), p.getLength() - 2, 0);
        assertEquals(201, r.packetType);
        assertNull(r.nextPacket);
    }
}
