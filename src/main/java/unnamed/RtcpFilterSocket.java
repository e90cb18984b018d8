package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

import prineto.util.OS;

/**
 * This class provides a socket that only returns valid RTCP packets.
 * 
 *
 */
public class RtcpFilterSocket extends DelegatingDatagramSocket
{

	/**
	 * Constructor creates a RTCP filter socket.
	 *
	 * @param ssrc The SSRC of packets that should be received
	 */
	public RtcpFilterSocket(int ssrc)
	{
		// Starts with a null delegate; receive calls super.delegate, so a real socket must be
		// installed before use.
		setImpl((DatagramSocketApi) null);
		validator = new PacketValidator(this, ssrc);
	}

	/**
	 * Returns the number of bytes needed for RTCP header.
	 *
	 * @return int  the number of bytes needed for RTCP header
	 */
	public int getFlags()
	{
		return headerSize;
	}

	/**
	 * Gets the next filtered packet into the <CODE>packet</CODE> argument.
	 *
	 * Invalid packets from the underlying socket are dropped, so this
	 * blocks until a valid packet is received.
	 *
	 * @param packet a <CODE>DatagramPacket</CODE> for holding the received packet.
	 * @exception IOException if an I/O error occurs.
	 */
	public void receive(DatagramPacket packet) throws IOException
	{
		// Buffer, offset and length are saved so each rejected datagram resets the packet to its
		// full buffer before the next receive; Pocket PC resets from offset 0 with the whole
		// array.
		byte[] data = packet.getData();
		int offset = packet.getOffset();
		int len = packet.getLength();

		while (true)
		{
			super.delegate.receive(packet);
			// validatorType 2 selects the RTCP check; this method blocks until a valid packet
			// arrives.
			if (validator.isValid(packet, validatorType))
				break;
			// Reset packet in case it has been changed
			if (pocketPc)
				packet.setData(data);
			else
				packet.setData(data, offset, len);
			// Yields between rejected datagrams.
			Thread.yield();
		}
	}

	/**
	 * Type for validation (RTCP).
	 */
	private int validatorType = 2;

	/**
	 * Contains the size of the RTCP header used when buffering packets.
	 */
	private int headerSize = 9;

	/**
	 * Validator for received packets.
	 */
	private PacketValidator validator;

	/**
	 * Check for pocket PC.
	 */
	public final static boolean pocketPc = OS.isPocketPC();
}
