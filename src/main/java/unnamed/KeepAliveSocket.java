/*
 * Wraps a datagram socket so that a keep-alive exchange with one peer runs inside receive, and
 * only other traffic reaches the caller. The constructor builds and encrypts a fixed ping.
 * joinGroup supplies the peer address and the caller's timeout, and until then no ping is sent.
 * After every packet or timeout, receive checks a randomized deadline; once it passes, the ping is
 * sent and the socket timeout drops to one second, repeating until a matching reply restores the
 * normal schedule or too many tries raise a connection error.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Random;

/**
* Provides a keep alive mechanism for a UDP connection.
* A ping packet is sent to the remote peer and a matching response is expected.
*/
public class KeepAliveSocket extends DelegatingDatagramSocket {

    private static final Random random = new Random();
    /**
     * Base ping interval in milliseconds. computeMaxTimeout adds 0 to 74999 ms on top, so a forced
     * ping comes between 7.5 and just under 82.5 seconds after a reset.
     */
    private static final int INITIAL_TIMEOUT = 7500;
    private static final int RANDOM_RANGE = 10 * INITIAL_TIMEOUT;
    /**
     * Serves as the retry period while a ping awaits its reply, and as the largest timeout
     * setSoTimeout will pass on.
     */
    private static final int MAX_TIMEOUT = 1000;
    private static final int MAX_RETRIES = 10;

    private byte[] pingData;
    private Cipher transport;
    private int packetLength;
    private byte[] receiveBuffer;
    private DatagramPacket keepAlivePacket;

    private long lastReceiveTime;
    /**
     * timeoutDeadline is when the next ping is due, and maxDeadline bounds how long normal traffic
     * can defer it. Both start at zero, so the first check after joinGroup sends a ping at once.
     */
    private long timeoutDeadline;
    private long maxDeadline;
    private long now;
    private int retryCount;
    private int soTimeout;

    /**
     * The caller's buffer bounds, saved because each delegate receive shrinks the packet length to
     * the size of the datagram that arrived.
     */
    private byte[] savedData;
    private int savedOffset;
    private int savedLength;
    private boolean lastPacketValid;

    /**
     * Builds the ping once: a 4-byte big-endian sequence followed by the payload. For example,
     * sequence 258 gives 00 00 01 02. The cipher runs in ENCRYPT mode to fill the outgoing 40-byte
     * packet, then is reset to DECRYPT mode for incoming data.
     */
    public KeepAliveSocket(CipherParameters spec, int pingSequence, byte[] pingPayload)
        throws GeneralSecurityException {
        try {
            int pingLength = 4 + (pingPayload != null ? pingPayload.length : 0);
            pingData = new byte[pingLength];
            pingData[0] = (byte)((pingSequence >>> 24) & 0xff);
            pingData[1] = (byte)((pingSequence >>> 16) & 0xff);
            pingData[2] = (byte)((pingSequence >>> 8) & 0xff);
            pingData[3] = (byte)(pingSequence & 0xff);
            if(pingPayload != null) {
                System.arraycopy(pingPayload, 0, pingData, 4, pingPayload.length);
            }

            keepAlivePacket = PacketCodec.createPacket(
                (byte) 0, pingData);
            // The encrypted ping and every accepted reply are exactly this size, and
            // isValidResponse rejects any other length before decrypting.
            packetLength = 40;
            transport = CipherFactory.createCipher(spec);
            transport.setOperationMode(CipherConstants.ENCRYPT);
            byte[] encryptedData = new byte[packetLength];
            transport.decrypt(keepAlivePacket.getData(),
                keepAlivePacket.getOffset(), encryptedData,
                0, keepAlivePacket.getLength());
            keepAlivePacket.setData(encryptedData, 0,
                encryptedData.length);
            transport.reset();
            transport.setOperationMode(CipherConstants.DECRYPT);
            receiveBuffer = new byte[packetLength];
        } catch (PayloadException pe) {
            pe.printStackTrace();
            throw new GeneralSecurityException(pe);
        } catch (PacketException pe) {
            pe.printStackTrace();
            throw new GeneralSecurityException(pe);
        }
    }

    @Override
    public int getFlags() {
        return 11;
    }

    @Override
    public void close() {
        super.delegate.close();
        transport = null;
        receiveBuffer = null;
        pingData = null;
        keepAlivePacket = null;
        savedData = null;
    }

    @Override
    public void joinGroup(InetAddress group) throws IOException {
        super.delegate.joinGroup(group);
        // This is what enables pinging, because checkTimeout returns without doing anything while
        // the ping has no address.
        keepAlivePacket.setAddress(group);
        keepAlivePacket.setPort(super.delegate.getPort());
        soTimeout = super.delegate.getSoTimeout();
    }

    @Override
    public void receive(DatagramPacket incoming) throws IOException {
        savedData = incoming.getData();
        savedOffset = incoming.getOffset();
        savedLength = incoming.getLength();
        lastPacketValid = false;

        // Packets that isValidResponse accepts are consumed here and the loop waits again. The
        // first packet it rejects is returned to the caller, and so is any timeout.
        while (true) {
            try {
                super.delegate.receive(incoming);
                lastPacketValid = isValidResponse(incoming);
            } catch (InterruptedIOException ioe) {
                // A timeout still drives the schedule, so a due ping, or the retry limit, is
                // handled before the timeout reaches the caller.
                checkTimeout();
                throw ioe;
            }
            checkTimeout();
            if (!lastPacketValid) {
                break;
            }
            // Restores the full buffer so the next receive is not capped at the length of the
            // swallowed keep-alive.
            incoming.setData(savedData, savedOffset, savedLength);
        }
    }

    private final void checkTimeout() throws IOException {
        now = System.currentTimeMillis();
        if (now > timeoutDeadline) {
            if (keepAlivePacket == null || keepAlivePacket.getAddress() == null) {
                return;
            }
            // retryCount counts pings sent without a matching reply. Going 0 to 11 over eleven
            // sends, the throw comes on the check after the eleventh ping. The state is reset
            // first, so a later receive starts a fresh cycle.
            if (retryCount > MAX_RETRIES) {
                retryCount = 0;
                maxDeadline = computeMaxTimeout(now);
                timeoutDeadline = computeNextTimeout(now);
                super.delegate.setSoTimeout(soTimeout);
                throw new ConnectionException("Server not responding. localport="
                    + super.delegate.getLocalPort());
            } else {
                timeoutDeadline = now + MAX_TIMEOUT;
                maxDeadline = timeoutDeadline;
                retryCount++;
                super.delegate.send(keepAlivePacket);
                super.delegate.setSoTimeout(MAX_TIMEOUT);
            }
        }
    }

    private final boolean isValidResponse(DatagramPacket packet) {
        if (packet.getLength() != packetLength) {
            return false;
        }
        int offset = packet.getOffset();
        int size = transport.decrypt(packet.getData(), offset, receiveBuffer, 0,
            packet.getLength());
        if (!PacketCodec.isValidPacket(receiveBuffer, 0, size)) {
            return false;
        }

        try {
            RispFrame frame = PacketCodec.parseBuffer(receiveBuffer, 0, size);
            // Subtype 0 and 1 frames adjust the deadlines. Every frame that parses, whatever its
            // subtype, makes this return true, so receive swallows it.
            switch (frame.subtype) {
            case 0:
                // A subtype 0 frame defers the next ping only when no retry is pending and its
                // data differs from our ping.
                if (retryCount > 0 || matchesPingData(frame)) {
                } else {
                    timeoutDeadline = computeNextTimeout(System.currentTimeMillis());
                }
                break;
            case 1:
                lastReceiveTime = System.currentTimeMillis();
                // During retries, only an echo of our own ping ends the retry phase, resetting the
                // counter, both deadlines and the caller's timeout; other replies leave the
                // one-second retry schedule running.
                if (retryCount > 0) {
                    if (matchesPingData(frame)) {
                        retryCount = 0;
                        maxDeadline = computeMaxTimeout(lastReceiveTime);
                        timeoutDeadline = computeNextTimeout(lastReceiveTime);
                        super.delegate.setSoTimeout(soTimeout);
                    }
                } else {
                    timeoutDeadline = computeNextTimeout(lastReceiveTime);
                }
                break;
            default:
                break;
            }
        } catch (PacketException pe) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private final long computeNextTimeout(long now) {
        // this should generate ping with about 7.5 second interval with
        // a gaussian std deviation of 1 sec
        if(now > maxDeadline) {
            // Once maxDeadline has passed, the next ping is due now. For example, with maxDeadline
            // 10000 and now 10001 this returns 10001, and the strict comparison in checkTimeout
            // fires at the next check made a millisecond or more later.
            return now;
        }
        return now + INITIAL_TIMEOUT + (long)(1000.0 * random.nextGaussian());
    }

    private final long computeMaxTimeout(long now) {
        return now + INITIAL_TIMEOUT + random.nextInt(RANDOM_RANGE);
    }

    private final boolean matchesPingData(RispFrame impl) {
        if (impl.getLength() != pingData.length) {
            return false;
        }
        final byte[] data = impl.getData();
        for (int i = 0; i < pingData.length; i++) {
            if (pingData[i] != data[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        // Zero, meaning no timeout, and anything over one second both become 1000 ms, so a timeout
        // set here never keeps receive blocked longer than a second. For example, 5000 becomes
        // 1000 while 300 is kept.
        if (timeout == 0 || timeout > MAX_TIMEOUT) {
            timeout = MAX_TIMEOUT;
        }
        soTimeout = timeout;
        super.delegate.setSoTimeout(timeout);
    }
}
