package unnamed;

import java.net.DatagramPacket;

/**
* RTP packet decoder. Unless copyPayload is set, the payload stream is
* reused between parses and points into the parsed buffer.
*/
public class RtpPacket implements Cloneable {
	/** Internal debug mode. */
	public final static boolean debugEnabled = false;
	/** RTP version.*/
	public byte	version;
	/** RTP padding indicator. IGNORED.*/
	public boolean padding;
	/** Extension header indicator.*/
	public boolean hasExtension;
	/** Number of CSRC items in the header. Maximum of 15 CSRC elements.*/
	public byte	csrcCount;
	/** Payload type.*/
	public byte payloadType;
	/** Application defined marker.*/
	public boolean marker;
	/** RTP incremental sequence number.*/
	public short sequenceNumber;
	/** RTP timestamp*/
	public  int timestamp;
	/** Synchronisation source (SSRC)*/
	public  int ssrc;
	/** RTP Contributors List following the header. Max len = 15.*/
	public int[] csrcList;
	/** Copy of the header extension bytes*/
	public byte[] extensionBytes;
	/** Copy of the payload, made when copyPayload is true.*/
	public  byte[] rawPayloadCopy;
	/** Payload length.*/
	public int payloadLength;
	/** Stream accessing the payload data.*/
	public PayloadStream payloadStream;
	/** The datagram last parsed through parsePacket, otherwise null.*/
	public DatagramPacket packet;
	/** Whether the payload is copied into an own buffer when parsing.
	* This will have effect on memory consumption.*/
	public boolean copyPayload = false;

	/** the associated decoder state */
	public SrmController decoderState = null;
	/** no destination information */
	public static final int STATE_UNKNOWN = 0;
	/** packet lists the destination */
	public static final int STATE_MATCH = 1;
	/** packet lists other destinations only */
	public static final int STATE_NO_MATCH = 2;
	
	/** cached result of matchesDestination */
	private int cachedState = -1;
	
	/** sub-structures */
	public ExtensionHeader extensionHeader;
	/**
	* Class Constructor.
	*/
	public RtpPacket() {
		reset();
	}
	/**
	 * Timestamp, ssrc and payload fields are left untouched.
	 */
	public void reset() {
		version = 2;
		padding = false;
		hasExtension = false;
		extensionBytes = null;
		csrcCount = 0;
		csrcList = null;
		// Forces matchesDestination to recompute for the next packet.
		cachedState = -1;
		extensionHeader = null;
	}
	
	public void parsePacket(DatagramPacket p) {
		parse(p.getData(), p.getOffset(), p.getLength());
		// Assigned after parse, because parse clears packet.
		packet = p;
	}
	public void parseBytes(byte[] b, int length) {
		parse(b, 0, length);
	}
	/**
	 * Call reset before parsing into a reused object. parse keeps cachedState and, for packets
	 * without an extension, the previous extensionHeader.
	 */
	public void parse(byte[] b, int offset, int length) {
		// An empty buffer leaves every field from the previous parse.
		if (b.length == 0) {
			return; // empty packet
		}
		// The fixed RTP header is 12 bytes. Rejected input keeps the earlier fields.
		if (offset < 0 || length < 12 || offset + length > b.length) {
			System.err.println("Invalid RTP packet length!");
			return;
		}
		packet = null; 	// do not keep references to the member.
		int i = offset;	// internal iterator
		// the following assignment follows the RTP header layout
		this.version = (byte)((int)b[i]>>>0x06&0x03);
		this.padding = ((int)b[i]>>>0x05&0x01) == 1;
		this.hasExtension = ((int)b[i]>>>0x04&0x01) == 1;
		this.csrcCount = (byte)(b[i]&0x0F);
		// Byte 1 holds the marker in the top bit and the payload type in the low 7 bits.
		this.marker = (b[++i]>>>0x07&0x01) == 1;
		this.payloadType = (byte)(b[i]&0x7F); // payload in 7 bits LSB
		i++;
		// Big-endian. Values above 32767 become negative in the short.
		this.sequenceNumber = (short)((int)b[i++]<<8&0xFF00|(int)b[i++]&0xFF);
		// Big-endian 32-bit values. Values of 2^31 and above are stored as negative ints.
		this.timestamp = b[i++]<<24&0xFF000000|b[i++]<<16&0xFF0000|b[i++]<<8&0xFF00|b[i++]&0xFF;
		this.ssrc = b[i++]<<24&0xFF000000|b[i++]<<16&0xFF0000|b[i++]<<8&0xFF00|b[i++]&0xFF;
		if (csrcCount > 0) {
			// Returns before the extension and payload are parsed; the payload length is marked
			// negative as for a negative payload size.
			if (csrcCount*4 > length-(i-offset)) {
					// otherwise  - out of bounds exception
					System.err.println("Invalid CSRC count!");
					this.csrcList = null;
					extensionBytes = null;
					payloadLength = -1;
					return;
			}
			this.csrcList = new int[csrcCount];
			for (int j=0; j<csrcCount; j++) {
				this.csrcList[j] = b[i++]<<24&0xFF000000|b[i++]<<16&0xFF0000|b[i++]<<8&0xFF00|b[i++]&0xFF;
			}
		}
		else {
			this.csrcList	= null;
		}
		// parsing the header extension here
		if (hasExtension == true) {
			// The extension starts with a 4-byte id and length.
			if (4 > length-(i-offset)) {
				System.err.println("Invalid extension header!");
				extensionBytes = null;
				return;
			}
			// Words after the 4-byte extension header, so the total is (n + 1) * 4. For n = 6 that
			// is 28 bytes.
			int extensionLength = 
					ByteUtils.unsignedShort(ByteUtils.readShort(b,i+2));
			if ((extensionLength+1)*4 > length-(i-offset)) {
				System.err.println("Invalid extension length!");
				extensionBytes = null;
				return;
			}
			extensionBytes = new byte[(extensionLength+1)*4];
			
			try {
				System.arraycopy(b, i, extensionBytes, 0, (extensionLength+1)*4);
			}
			catch(ArrayIndexOutOfBoundsException ex) {
				System.err.println("RTPPacket error: "+b.length+" "+extensionBytes.length+" "+i+" "+(extensionLength+1)*4);
			}
			i += (extensionLength+1)*4;
			// Parsed from the copy, so the header does not depend on b.
			extensionHeader = new ExtensionHeader(extensionBytes, 0);
		}
		else {
			extensionBytes = null;
		}
		// parsing data; padding is not subtracted from the payload length
		payloadLength = length - (i-offset);
		if (payloadLength < 0) {
			System.err.println("RTPPacket, Negative payloadsize: "+toString());
			return;
		}
		if (copyPayload) {
			rawPayloadCopy = new byte[payloadLength];
			System.arraycopy(b, i, rawPayloadCopy, 0, payloadLength);
			// The copy detaches the payload from b, at the cost of one allocation per packet.
			payloadStream = new PayloadStream(rawPayloadCopy, 0, payloadLength);
		}
		else {
			if (payloadStream==null) {
				// Without a copy the stream reads b directly. Reusing b for the next datagram
				// overwrites this payload.
				payloadStream = new PayloadStream(b, i, payloadLength);
			}
			else {
				// The same stream object is repointed on every parse.
				payloadStream.setBuffer(b, i, payloadLength);
			}
		}
	}
	
	public boolean hasDestination() {
		// True whenever a destination list is present, whether or not it lists id 0, and subject
		// to the cached result.
		int previousState = cachedState;
		boolean result = (matchesDestination(0) != 0);
		cachedState = previousState;
		return result;
	}
	/** Returns STATE_MATCH if the extension's destination list contains the
		given id, STATE_NO_MATCH if it lists other destinations only, and
		STATE_UNKNOWN if the packet carries no destination list.
		The result is cached per packet.
	*/
	public int matchesDestination(int destinationId) {
		
		// The id from the first call decides the cached result. Later calls with other ids get the
		// same state until reset.
		if (cachedState == -1) {
			cachedState = RtpPacket.STATE_UNKNOWN;
			if (extensionHeader != null && extensionHeader.isExtension == true) {
				if (extensionHeader.command == ExtensionHeader.CMD_DESTINATIONS) {
					cachedState = RtpPacket.STATE_NO_MATCH;
					for (int i = 0; i < extensionHeader.destinations.length; i++) {
						if (extensionHeader.destinations[i] == destinationId) {
							cachedState = RtpPacket.STATE_MATCH;
							break;
						}
					}
					
				}
			}
		}
		//already have cached state
		return cachedState;
	}
	
	/**
	* Returns a shallow copy of this packet, or null if cloning fails.
	*
	* @return	a clone of this instance.
	* @see java.lang.Cloneable
	*/
	public Object clone() {
		try {
			// Shallow copy: arrays, payloadStream and extensionHeader are shared with the clone.
			return super.clone();
		}
		catch (CloneNotSupportedException ex) {
			return null;
		}
	}
	
	/*
	* Gets the string representation of this packet.
	* @returns the string representation of this packet.
	*/
	public String toString() 
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("Version: ").append(version);
		buffer.append(", Padding: ").append(padding);
		buffer.append(", extension: ").append(hasExtension);
		buffer.append(", CSRCcount: ").append(csrcCount);		
		buffer.append(", marker: ").append(marker);	
		buffer.append(", payloadType: ")
			.append(RtpConstants.getPayloadName(payloadType)).append(" ").append(payloadType);	
		buffer.append(", sequenceNumber: ").append(sequenceNumber);	
		buffer.append(", timestamp: ").append(timestamp);	
		buffer.append(", SSRC: ").append(ssrc);
		// Prints the array reference, not its contents.
		buffer.append(", CSRClist: ").append(csrcList);

		return(buffer.toString());	
		
	} // toString()
	/**
	* Static debug routine. Describes the RTP header of the supplied data.
	* @param b a binary content of the package
	* @returns string representation of the supplied data array
	*/
	public static	String describe(byte[] b) 
	{
		// b must hold at least 12 bytes.
		StringBuffer buffer = new StringBuffer();
		// the following assignment follows the RTP header layout
		buffer.append("version: ").append((int)b[0]>>>0x06&0x03);
		buffer.append(", padding: ").append(((int)b[0]>>>0x05&0x01) == 1);
		buffer.append(", extension: ").append(((int)b[0]>>>0x04&0x01) == 1);
		buffer.append(", csrc: ").append(b[0]&0x0F);
		buffer.append(", marker: ").append((b[1]>>>0x07&0x01) == 1);
		buffer.append(", pt: ").append(b[1]&0x7F); // payload in 7 bits LSB
		// Printed unsigned, 0 to 65535, unlike the signed sequenceNumber field.
		buffer.append(", seq: ").append(b[2]<<8&0xFF00|b[3]&0xFF);
		buffer.append(", timestamp: ").append(b[4]<<24&0xFF000000|b[5]<<16&0xFF0000|b[6]<<8&0xFF00|b[7]&0xFF);
		buffer.append(", ssrc: ").append(b[8]<<24&0xFF000000|b[9]<<16&0xFF0000|b[10]<<8&0xFF00|b[11]&0xFF);

		return(buffer.toString());	
	}
	
}
