package unnamed;

/**
* RTP header extension identified by the bytes "M" "A".
* <ul>
* <li>bytes 0-1: identifier
* <li>bytes 2-3: length in 32-bit words minus one
* <li>byte 4: version (2 bits) and command (4 bits)
* <li>for CMD_DESTINATIONS: byte 6 holds the number of destinations,
* byte 7 the extension payload type (7 bits), followed by 4 bytes per destination.
* </ul>
*/
public class ExtensionHeader 
{
	public static final byte[] MAGIC = {(byte)'M', (byte)'A'};

	/**
	 * The command field is 4 bits wide, so parse only yields 0 to 15 and never this value.
	 */
	public static final byte CMD_RESERVED = 0x7f;	//1111111
	public static final byte CMD_DESTINATIONS= 0x00;//0000000
	public static final byte CMD_NONE = 0x01;		//0000001
	/**
	* Extension version.
	*/
	public byte version = -1;
	
	/**
	* Extension command.
	*/
	public byte command;
	/**
	* Extension length.
	*/
	public int length = 0;
	
	/**
	* Extension is present.
	*/
	public boolean isExtension = false;
	
	/**
	* Extension identifier read from the packet.
	*/
	public byte[] identifier = null;
	
	/**
	* Extension group ids
	* The appearance is: <destination 1> ... <destination n>
	*/
	public int[] destinations;
	
	/** 
	* Payload type stored in the extension (7 bits)
	*/
	public byte extPayloadType;
	
	/** 
	* RTP payload type
	*/
	public byte rtpPayloadType;
	
	/** 
	* Actual number of the destinations in CMD_DESTINATIONS type with extension.
	*/
	public int destinationCount;
	
	/**
	* Class Constructor.
	*/
	public ExtensionHeader() {
		reset();
	}
	
	/**
	* Class Constructor.
	*/
	public ExtensionHeader(byte[] buffer, int offset) {
		reset();
		// Parse errors are caught inside parse, so a failed parse leaves fields partly set.
		parse(buffer, offset);
	}
	
	/**
	* Base reset method. Resets the extension fields.
	*/
	public void reset() {
		isExtension = false;
		identifier = null;
		// -1 marks a field as not set.
		command = -1;
		destinationCount = 0;
		destinations = null;
		version = -1;
		length = 0;
		extPayloadType = -1;
		rtpPayloadType = -1;
		
	} // reset()
	
	/**
	* Parses the ExtnesionHeader from the byte array. Sets the extension specific fields.
	* @param buffer The byte[] to parse the extension from.
	* @param offset The offet at which the extension starts in the byte array.
	*/
	public void parse(byte[] buffer, int offset) {
		try {
			int index = offset;

			identifier = new byte[2];
			
			System.arraycopy(buffer, offset, identifier, 0, 2);
			
			this.isExtension = 
				(identifier[0] == MAGIC[0]) &&
				(identifier[1] == MAGIC[1]);
			
			index += 2;
			
			if (isExtension == false) {
				return;
			}
			
			length = (ByteUtils.unsignedShort(ByteUtils.readShort(buffer, index)) + 1) * 4;
			
			index +=2;
			
			// Top 2 bits are the version and the next 4 bits the command. 0x04 gives version 0,
			// command 1 (CMD_NONE).
			this.version = (byte)((int)buffer[index]>>>0x06&0x03);			
			this.command = (byte)((int)buffer[index]>>>0x02&0x0F);
			
			// Skips the flag byte and byte 5, which is not read.
			index += 2;
			
			if (this.command == CMD_DESTINATIONS) {
				// Unsigned, so 0 to 255 destinations.
				destinationCount = ByteUtils.unsignedByte(buffer[index]);
				index += 1;
				//read the extension payload type
				extPayloadType  = (byte)(buffer[index] & 0x7F);
				index+=1;
				destinations = new int[destinationCount];
				for (int i = 0; i < destinationCount; i++) {
					destinations[i] = ByteUtils.readInt(buffer, index);
					index += 4;
				}
			}
			else if (command == CMD_NONE) {
				//do nothing - cmd_none does not have any destinations in it.
			}
		}
		catch (Exception e) {
			System.err.println("AcmeExtentionHeader: Something went wrong when parsing.");
			e.printStackTrace();
		}
		
	} // parse()
	
	/**
	* Composes the extension header into the byte array.
	* @param buffer The byte[] to compose the extenion in.
	* @param offset The offset at which the extension starts.
	* @return the length of the extension header or -1 if there was an error.
	*/
	public int compose(byte[] buffer, int offset) {
					
		int index = offset;
		try {
			
			// Depends on identifier, which only markAsExtension or parse set.
			this.isExtension = (identifier != null && 
				identifier[0] == MAGIC[0] &&
				identifier[1] == MAGIC[1]);
			
			if (isExtension == false) {
				//write an empty extension
				buffer[index++] = (byte) 0x00;
				buffer[index++] = (byte) 0x00;
				buffer[index++] = (byte) 0x00;
				buffer[index++] = (byte) 0x00;
				return 4;
			}
			
			System.arraycopy(MAGIC, 0, buffer, index, 2);
			
			// Skips identifier and length. The length is filled in at the end.
			index += 4;
			
			byte flag = 0;
			// Version goes into bits 6-7 and the command into bits 2-5.
			flag = (byte)(flag | ((version<<6)&0xFF));
			flag = (byte)(flag | ((command<<2)&0xFF));
			buffer[index] = flag;
			// Byte 5 is left unwritten.
			index += 2;
			if (isExtension) {
				if (command == 0) {
					// destinationCount, not destinations.length, controls this loop. It must not
					// exceed the array length and is truncated to one byte.
					buffer[index++] = (byte) destinationCount;
					
					//take the first bit from the extPayloadType and write it
					buffer[index] = (byte) (extPayloadType & 0x7F);
					index++;
					for (int i = 0; i < destinationCount; i++) {
						ByteUtils.writeInt(destinations[i], buffer, index);
						index += 4;
					}
				}
				else if (command == CMD_NONE) {
					// CMD_NONE pads to 8 bytes in total.
					index += 2;
				}
			}
			// Length in 32-bit words minus one. Five destinations give 8 + 20 = 28 bytes, written
			// as 6.
			ByteUtils.writeShort((short) (((index-offset)/4)-1), buffer, offset+2);
			
		}
		catch (Exception e) {
			System.err.println("AcmeExtentionHeader: Something went wrong when composing.");
			e.printStackTrace();
			return -1;
		}
		
		// Bytes written: 8 for CMD_NONE, 8 + 4 per destination for CMD_DESTINATIONS.
		return index - offset;
		
	} // compose()

	/**
	* Computes the length of the extension header based on the number of destinations.
	* @return Length of the extension header in bytes.
	*/
	public int computeLength() {
		
		isExtension = 
				(identifier != null && 
					identifier[0] == MAGIC[0] &&
					identifier[1] == MAGIC[1]);
									
		if (isExtension == false) {
			this.length = 4;
		}
		else if (this.command == CMD_DESTINATIONS) {
			// Uses destinations.length, so destinations must be set and agree with
			// destinationCount.
			this.length = 8 + (destinations.length*4);
		}
		else if (this.command == CMD_NONE) {
			this.length = 8;
		}
		
		return this.length;
		
	} // computeLength()

	/**
	* Marks this header as carrying the extension.
	*/	
	public void markAsExtension() {
		
		this.version = (byte) 0; //extensions are sent with version zero
		// This is the shared MAGIC array itself, so it must not be modified through identifier.
		this.identifier = MAGIC;
		this.isExtension = true;
		
	} // markAsExtension()
	
	/**
	* Returns the string representation of this extension header.
	* @return A String representation.
	*/
	public String toString() {
		
		StringBuffer sb = new StringBuffer(512);
		
		sb.append("Identifier: ").append((identifier != null) ? (int)identifier[0] : 0).append(",")
			.append((identifier != null) ? (int)identifier[1] : 0).append(" length: ").append(length)
			.append(" IsAcmeExtension: ").append(isExtension);
		
		if (isExtension) {
			sb.append(" version: ").append(version)
				.append(" cmd: ").append(command)
				.append(" NrDestinations: ").append(destinationCount)
				.append(" ExtPayloadType: ").append(extPayloadType)
				.append(" RTPPayloadType: ").append(rtpPayloadType);
				for (int i = 0; i < destinationCount; i++) {
					sb.append(" dest").append(i).append(": ").append(destinations[i]);
				}
		}
		return sb.toString();
		
	} // toString()
	
	/**
	* Test method. Creates an extension header and tests it;
	* @param args Command line arguments array. Currently unused.
	*/
	public static void main(String[] args) {
		
		ExtensionHeader mh = new ExtensionHeader();
		byte[] buffer = new byte[1024];
		int[] destinations = new int[] {1111111, 222222, 333333, 444444, 55555};
		mh.command = CMD_DESTINATIONS;
		mh.version = 0;
		mh.destinationCount = destinations.length;
		mh.destinations = destinations;
		mh.extPayloadType = (byte)3;
		mh.markAsExtension();
		
		System.out.println(mh);

		mh.compose(buffer, 0);
		// Resetting in between means the printed fields come only from the buffer.
		mh.reset();
		mh.parse(buffer, 0);
		
		System.out.println(mh);
		
		mh.reset();
		// reset cleared identifier, so compose writes the empty 4-byte form and parse reports no
		// extension.
		mh.command = CMD_NONE;
		mh.version = 0;
		System.out.println(mh);
		mh.compose(buffer, 0);
		mh.reset();
		mh.parse(buffer, 0);
		System.out.println(mh);

	} // main()

}
