package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.security.InvalidParameterException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Session encryption as CryptoSocket applies it to each datagram, for the three algorithms a
 * cipher spec can name.
 */
public class SessionCipherTest {

    private static CipherParameters spec(String alg, String key) {
        CipherParameters p = new CipherParameters("alg=" + alg + ",blm=cbc,pad=pkcs5padding");
        p.setKeyParameters(new KeyParameters(p.getAlgorithm(), key.getBytes()));
        return p;
    }

    private static byte[] copy(DatagramPacket p) {
        byte[] b = new byte[p.getLength()];
        System.arraycopy(p.getData(), p.getOffset(), b, 0, b.length);
        return b;
    }

    @Test
    public void everyAlgorithmDecryptsWithTheSameKeyOnly() throws Exception {
        String[] algs = {"des", "aes", "blowfish"};
        byte[] data = "a datagram of some twenty-nine".getBytes();
        for (int i = 0; i < algs.length; i++) {
            DatagramPacket sent = new CryptoSocket(spec(algs[i], "abcdefgh"), 1).encrypt(new DatagramPacket(data, data.length));
            byte[] wire = copy(sent);
            assertFalse(Arrays.equals(data, Arrays.copyOf(wire, data.length)));
            assertArrayEquals(data, copy(new CryptoSocket(spec(algs[i], "abcdefgh"), 1).decrypt(new DatagramPacket(wire, wire.length))));
            try {
                DatagramPacket wrong = new CryptoSocket(spec(algs[i], "hgfedcba"), 1).decrypt(new DatagramPacket(wire, wire.length));
                assertFalse(wrong != null && Arrays.equals(data, copy(wrong)));
            } catch (IllegalArgumentException badPadding) {
            }
        }
    }

    @Test
    public void aDecryptedDatagramKeepsItsDataAfterTheNextOne() throws Exception {
        CryptoSocket sender = new CryptoSocket(spec("des", "abcdefgh"), 1);
        CryptoSocket receiver = new CryptoSocket(spec("des", "abcdefgh"), 1);
        byte[] first = copy(sender.encrypt(new DatagramPacket("first datagram".getBytes(), 14)));
        byte[] second = copy(sender.encrypt(new DatagramPacket("other datagram".getBytes(), 14)));
        DatagramPacket kept = receiver.decrypt(new DatagramPacket(first, first.length));
        receiver.decrypt(new DatagramPacket(second, second.length));
        assertArrayEquals("first datagram".getBytes(), copy(kept));
    }

    @Test
    public void weakDesKeyIsRefusedUnlessUnverified() {
        byte[] weak = {1, 1, 1, 1, 1, 1, 1, 1};
        try {
            new KeyParameters(CipherConstants.DES, weak);
            fail("weak key accepted");
        } catch (InvalidParameterException expected) {
        }
        new KeyParameters("ALG=DES,KEY=" + new String(Base64.encode(weak, false)) + ",VRF=FALSE");
    }
}
