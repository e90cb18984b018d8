package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * This DelegatingDatagramSocket is a testing tool and will simulate limited
 * bandwidth.
 * 
 * This implementation is low level, meaning it works directly above
 * DatagramSocket. Packets that would exceed the rate limit are dropped.
 * 
 *
 */
public class RateLimitedSocket extends DelegatingDatagramSocket
{
	/**
	 * Constructor creating a socket with no rate limits.
	 */
	public RateLimitedSocket()
	{
		// -1 disables both limits.
		this(-1, -1);
	}

	/**
	 * Constructor creating a socket with a specified rate limit
	 *
	 * @param  receiveRate  The rate limit for receiving in bps. -1 disables the limit.
	 * @param  sendRate  The rate limit for sending in bps. -1 disables the limit.
	 */
	public RateLimitedSocket(int receiveRate, int sendRate)
	{
		// Any negative value disables a limit; 0 drops every packet with a nonzero length.
		receiveRateLimit = receiveRate;
		sendRateLimit = sendRate;
		// Set null delegate
		setImpl((DatagramSocketApi) null);
	}

	/**
	 * Returns the number of bytes needed by output/input packets in a
	 * buffered implementation.
	 *
	 * @return int  the number of bytes needed for header information
	 */
	public int getFlags()
	{
		return headerSize;
	}

	/**
	 * Sets an incoming packet rate limit for this socket.
	 *
	 * @param  rate  The rate limit for receiving (in bps). Setting this to -1 will disable the limit.
	 */
	public void setReceiveRateLimit(int rate)
	{
		receiveRateLimit = rate;
	}

	/**
	 * Sets an outgoing packet rate limit for this socket.
	 *
	 * @param  rate  The rate limit for sending (in bps). Setting this to -1 will disable the limit.
	 */
	public void setSendRateLimit(int rate)
	{
		sendRateLimit = rate;
	}

	public void receive(DatagramPacket packet) throws IOException
	{
		boolean drop;
		byte[] buff = packet.getData();
		int offset = packet.getOffset();
		int len = packet.getLength();
		while (true)
		{
			drop = false;
			super.delegate.receive(packet);

			// Check the rate using last packet size.
			if (exceedsReceiveRate(packet))
			{
				drop = true;
				System.err.print('I');
				System.err.flush();
				// Restores the saved buffer so the next receive gets the full length.
				packet.setData(buff, offset, len);
				// Reset packet in case it has been changed
			}

			if (!drop) { break; }
		}
	}

	public void send(DatagramPacket packet) throws IOException
	{
		if (exceedsSendRate(packet))
		{
			System.err.print('O');
			System.err.flush();
		}
		else
		{
			super.delegate.send(packet);
		}
	}

	public void send(DatagramPacket packet, byte flags) throws IOException
	{
		if (exceedsSendRate(packet))
		{
			System.err.print('O');
			System.err.flush();
		}
		else
		{
			super.delegate.send(packet, flags);
		}
	}

	/**
	 * This method checks if adding the packet corresponding to current call
	 * would exceed allowed bandwidth the since last received packet. If the current
	 * packet is too big it will be blocked thus creating a low level packet
	 * loss.
	 *
	 * @param packet the packet to test for.
	 *
	 * @return true if exceeding bandwidth, false otherwise.
	 */
	private boolean exceedsReceiveRate(DatagramPacket packet)
	{
		long curtime = System.currentTimeMillis();
		if (receiveRateLimit > -1) // do limit?
		{
			// The rate is this packet's size over the time since the last accepted packet, with a
			// minimum of 1 ms. For example, 1000 bytes after 100 ms gives 80000 bps.
			long timediff = Math.max((curtime - lastReceiveTime), 1);
			// The product is computed in int; 65535 * 8000 = 524280000 still fits.
			long bps = 8 * packet.getLength() * 1000 / timediff;
			if (bps > this.receiveRateLimit) // exceed rate?
			{
				return true;
			}
		}
		// Good to go, update time
		lastReceiveTime = curtime;

		return false;
	}

	/**
	 * Base on system time what bandewidth we have used and see if adding this
	 * packet exceeds the limit. Create a packet loss otherwise.
	 *
	 * @param packet for size information.
	 *
	 * @return true if adding this packet exceeds bandwidth.
	 */
	private boolean exceedsSendRate(DatagramPacket packet)
	{
		long curtime = System.currentTimeMillis();

		if (sendRateLimit > -1) // do limit?
		{
			long timediff = Math.max((curtime - lastSendTime), 1);
			long bps = 8 * packet.getLength() * 1000 / timediff;
			if (bps > sendRateLimit) // exceed rate?
			{
				return true;
			}
		}

		// Good to go, update time
		lastSendTime = curtime;

		return false;
	}

	private int receiveRateLimit;
	private int sendRateLimit;
	/**
	 * Per instance, so the send and receive timing of one socket does not affect another's rate.
	 */
	private volatile long lastSendTime;
	private volatile long lastReceiveTime;
	private int headerSize = 12;
}
