package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

/**
 * A file a FileDistributor sends is put together again by a receiving FileDistributor from its
 * RTP packets, whatever their order; an end packet drops it.
 */
public class FileDistributionTest {

    private final Vector delivered = new Vector();
    private final Mailbox in = new Mailbox();

    private Vector send(byte[] data) {
        final Vector chunks = new Vector();
        Mailbox out = new Mailbox();
        out.setListener(new Combiner() {
            public Object combine(Object o, Object key) {
                chunks.addElement(o);
                return null;
            }
        }, null);
        out.setDirectMode(true);
        new FileDistributor(data, 0, data.length, "doc.bin", "application/x-test", 90, out, 1000000, null, null,
            false, RtpConstants.MEDIA_WEB).run();
        new FileDistributor(new Combiner() {
            public Object combine(Object o, Object key) {
                delivered.addElement(o);
                return null;
            }
        }, null, in, 90, RtpConstants.MEDIA_WEB);
        return chunks;
    }

    private void receive(byte[] payload) {
        DatagramPacket dp = new RtpComposer("sender", 77).buildPacket(payload, 0, payload.length, 90);
        RtpPacket p = new RtpPacket();
        p.parsePacket(dp);
        in.push(p);
    }

    @Test
    public void fileIsReassembledFromPacketsInAnyOrder() {
        byte[] data = new byte[5000];
        new Random(1).nextBytes(data);
        Vector chunks = send(data);
        assertTrue(chunks.size() > 3);
        for (int i = chunks.size() - 1; i >= 0; i--) {
            receive((byte[]) chunks.elementAt(i));
        }
        receive((byte[]) chunks.elementAt(chunks.size() - 1));
        Transfer t = (Transfer) delivered.lastElement();
        assertTrue(t.isComplete());
        assertEquals("doc.bin", t.fileName);
        assertEquals("application/x-test", t.mimeType);
        assertArrayEquals(data, t.data);
    }

    @Test
    public void endPacketDropsTheTransfer() {
        Vector chunks = send(new byte[5000]);
        byte[] name = (byte[]) chunks.elementAt(0);
        receive(name);
        receive((byte[]) chunks.elementAt(1));
        receive(new FileDistPacket(name[0]).encodeEnd());
        Transfer t = (Transfer) delivered.lastElement();
        assertTrue(t.isAborted());
        t.await(0, this);
    }
}
