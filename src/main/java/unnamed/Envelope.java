package unnamed;

import java.net.DatagramPacket;

/**
 * Datagram to write or store. fromChannel records which constructor built it.
 */
public class Envelope {
	public boolean fromChannel;
	public boolean reliable;
	public RtpPacket rtpPacket;
	public RtcpPacket sourceMessage;
	public DatagramPacket datagram;
	public long timestamp;
	
	/**
	* @param rtp the input packet or null
	* @param raw the datagram to send or store
	* @param reliable whether the envelope is marked reliable
	*/
	public Envelope(RtpPacket rtp, DatagramPacket raw, boolean reliable) {
		fromChannel = true;
		this.reliable = reliable;
		rtpPacket = rtp;
		datagram = raw;
		// Wall-clock time. The channels overwrite it with session elapsed time before writing.
		timestamp = System.currentTimeMillis();
	}	
	public Envelope(RtcpPacket sr, DatagramPacket raw) {
		fromChannel = false;
		sourceMessage = sr;
		datagram = raw;
		timestamp = System.currentTimeMillis();
	}
}
