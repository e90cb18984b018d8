package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

import prineto.util.OS;

/**
 * This class provides a socket that only returns valid RTP packets.
 *
 * RTPFilterSocket does not contain a receive queue, so packets
 * may be lost if they are not promptly received.
 *
 */
public class RtpFilterSocket extends DelegatingDatagramSocket
{
    /**
     * Constructor creates a RTP filter socket.
     *
     * @param  ssrc  The ssrc to filter the result.
     */
    public RtpFilterSocket(int ssrc)
    {
        // Starts with a null delegate; receive calls super.delegate, so a real socket must be
        // installed before use.
        setImpl((DatagramSocketApi) null);
        // The validator holds this socket so that packets from its own local port on a local
        // address can be treated as self-sent.
        validator = new PacketValidator(this, ssrc);
    }

    /**
     * Returns the number of bytes needed for RTP header.
     *
     * @return int  the number of bytes needed for RTP header
     */
    public int getFlags()
    {
        return headerSize;
    }

    /**
     * Gets the next filtered packet into the <code>packet</code> argument.
     *
     * @param  packet  a <CODE>DatagramPacket</CODE> for holding the
     *                 received packet.
     * @exception IOException  if an I/O error occurs.
     */
    public void receive(DatagramPacket packet) throws IOException
    {
        // Buffer, offset and length are saved because a receive shrinks the packet length to the
        // datagram size; each rejected packet is reset so the next receive gets the full buffer.
        // On Pocket PC the reset uses offset 0 and the whole array, matching the validator, which
        // reads from offset 0 there.
        byte[] data = packet.getData();
        int offset = packet.getOffset();
        int len = packet.getLength();

        while (true)
        {
            super.delegate.receive(packet);
            if (validator.isValid(packet, validatorType)) break;
            // Reset packet in case it has been changed
            if (pocketPc)
                packet.setData(data);
            else
                packet.setData(data, offset, len);
            // Yields between rejected datagrams; receive blocks until a valid RTP packet arrives.
            Thread.yield();
        }
    }

    /**
     * Type for validation (RTP).
     */
    private int validatorType = 1;

    /**
     * Contains the size of the RTP header used when buffering packets.
     */
    private int headerSize = 8;

    /**
     * Validator for received packets.
     */
    private PacketValidator validator;

    /**
     * Check for pocket PC.
     */
    public final static boolean pocketPc = OS.isPocketPC();
}
