package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/**
 * This is a utility socket that could be used to generate packet dumps of
 * received packets.
 *
 */
public class PacketLogSocket extends DelegatingDatagramSocket
{

	/**
	 * Constructor creating a logger socket for incoming packets
	 * 
	 * @param prefix The prefix name of the file to use. Each dump will write a sequentially numbered file to disc.
	 * @param count The number of files to write. The prefix name will be appended with a sequential number.
	 */
	public PacketLogSocket(String prefix, int count)
	{
		// count must be positive. With 0, the modulo after the first file throws
		// ArithmeticException, which escapes receive.
		filePrefix = prefix;
		fileCount = count;
		setImpl((DatagramSocketApi) null);
	}

	/**
	 * Returns the number of bytes needed by buffered packets. Irrelevant here.
	 *
	 * @return int  No buffering
	 */

	public int getFlags()
	{
		return headerSize;
	}

	public void receive(DatagramPacket packet) throws IOException
	{
		super.delegate.receive(packet);
		// Only received packets are logged; sends pass through unlogged.
		logPacket(packet);
	}

	public void send(DatagramPacket packet) throws IOException
	{
		super.delegate.send(packet);
	}

	public void send(DatagramPacket packet, byte flags) throws IOException
	{
		super.delegate.send(packet, flags);
	}

	/**
	 * Log a packet to the next log file
	 *
	 * @param packet The packet to log.
	 */
	private void logPacket(DatagramPacket packet)
	{
		// One file per packet, named by cycling the prefix plus 0 to count-1; for prefix "p" and
		// count 3: p0, p1, p2, then p0 again.
		String filename = filePrefix + fileIndex;
		FileOutputStream logfile = null;
		try
		{
			// Write one file per packet.
			logfile = new FileOutputStream(filename);
			String preamble =
				packet.getAddress().toString()
					+ ":"
					+ packet.getPort()
					+ "\n";
			logfile.write(preamble.getBytes());
			preamble = packet.getLength() + " bytes\n\n";
			logfile.write(preamble.getBytes());
			logfile.write(
				packet.getData(),
				packet.getOffset(),
				packet.getLength());

			logfile.flush();
			logfile.close();
			// The index advances only after a successful write, so a failed file name is tried
			// again for the next packet.
			fileIndex = (fileIndex + 1) % fileCount;
		}
		catch (IOException ex)
		{
			// Logging errors are printed and swallowed; the received packet is still returned.
			System.err.println("Error logging packet! <" + ex + ">");
		}
		finally
		{
			if (logfile != null)
			{
				try
				{
					logfile.close();
				}
				catch (IOException ex)
				{
					System.err.println("Error logging packet! <" + ex + ">");
				}
			}
		}
	}

	private String filePrefix;
	private int fileCount;
	private int fileIndex;

	private int headerSize = 15;
}
