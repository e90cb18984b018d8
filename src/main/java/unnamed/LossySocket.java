package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * This DelegatingSocket is a testing tool and will simulate fluctionations in
 * traffic by randomly dropping packets.
 *  
 * 
 */
public class LossySocket extends DelegatingDatagramSocket
{

	/**
	 * Constructor creating a socket with no packet loss.
	 */
	public LossySocket()
	{
		// Zero rates never drop a packet.
		this(0.0d, 0.0d);
	}

	/**
	 * Constructor creating a socket with a specified packet loss rate.
	 *
	 * @param incoming  Set a probability for dropping a packet when receiving.
	 * 				(0.01 = 1%).
	 * @param outgoing  Set a probability for dropping a packet when sending.
	 * 				(0.01 = 1%).
	 */
	public LossySocket(double incoming, double outgoing)
	{
		// Unlike the setters, these rates are not clamped; Math.random is below 1, so a rate of 1
		// or more drops everything and a rate of 0 or less drops nothing.
		receiveLossRate = incoming;
		sendLossRate = outgoing;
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
	 * Sets an outgoing packet loss fluctuation for this socket.
	 *
	 * @param rate The probability for packet loss when sending (0 - 1).
	 */
	public void setSendLossRate(double rate)
	{
		sendLossRate = rate;
		// Clamped to the range 0 to 1.
		if (sendLossRate < 0.0d) sendLossRate = 0.0d;
		if (sendLossRate > 1.0d) sendLossRate = 1.0d;
	}

	/**
	 * Sets an incoming packet loss fluctuation for this socket.
	 *
	 * @param rate Set a probability for packet loss of received packets.
	 */
	public void setReceiveLossRate(double rate)
	{
		receiveLossRate = rate;
		if (receiveLossRate < 0.0d) receiveLossRate = 0.0d;
		if (receiveLossRate > 1.0d) receiveLossRate = 1.0d;
	}

	public void receive(DatagramPacket packet) throws IOException
	{
		byte[] buff = packet.getData();
		int offset = packet.getOffset();
		int len = packet.getLength();
		boolean drop;
		while (true)
		{
			drop = false;
			super.delegate.receive(packet);

			// A dropped datagram prints 'I', is reset to the saved buffer and is replaced by
			// another receive, so this blocks until a packet survives.
			if (receiveLossRate > 0.0d
				&& Math.random() < receiveLossRate)
			{
				drop = true;
				System.err.print('I');
				System.err.flush();

				// Reset packet in case it has been changed
				packet.setData(buff, offset, len);
			}

			if (!drop) { break; }
		}
	}

	public void send(DatagramPacket packet) throws IOException
	{
		// A dropped send prints 'O' and returns normally, so the caller is not told.
		if (sendLossRate > 0.0d
			&& Math.random() < sendLossRate)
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
		if (sendLossRate > 0.0d
			&& Math.random() < sendLossRate)
		{
			System.err.print('O');
			System.err.flush();
	    }
		else
		{
			super.delegate.send(packet, flags);
		}
	}

	private double receiveLossRate;
	private double sendLossRate;
	private int headerSize = 10;
}
