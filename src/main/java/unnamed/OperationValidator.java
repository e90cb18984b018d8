/*
 * Accepts or rejects an RTP packet by its payload length, using the payload type to pick which
 * lengths are allowed. Type 127 defers to the extension header's type and fails if there is no
 * extension. Any type not listed fails.
 */
package unnamed;

public class OperationValidator
{
	public static final int SIZE_LIMIT_SMALL = 256;
	public static final int SIZE_LIMIT_LARGE = 1024;
	
	/**
	 * Checks that the payload length fits the packet's payload type.
	 */
	public static boolean isValidOperation(RtpPacket rtpPacket)
	{
		byte payloadType = rtpPacket.payloadType;
		
		// Payload type 127 carries the real type in the extension header
		if (payloadType == 127)
		{
			if(rtpPacket.hasExtension && rtpPacket.extensionHeader != null)
				payloadType = rtpPacket.extensionHeader.extPayloadType;
			else
				return false;
		}
			
		switch(payloadType)
		{
			case 0:
				switch(rtpPacket.payloadLength)
				{
					case 160:
					case 240:
					case 320:
					case 480:
					case 640:
					return true;
					default:
					return false;
				}
					
			case 3:
				switch(rtpPacket.payloadLength)
				{
					case 33:
					case 66:
					case 99:
					case 132:
					return true;
					default:
					return false;
				}
				
			case 5:
				// These lengths are checked after subtracting 4, so total lengths of 84, 164, 244
				// and 324 pass.
				switch(rtpPacket.payloadLength - 4)
				{
					case 80:
					case 160:
					case 240:
					case 320:
						return true;
					default:
						return false;
				}
				
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
				// Any length from 1 to SIZE_LIMIT_LARGE inclusive is accepted for these types.
				if (rtpPacket.payloadLength <= 0 || rtpPacket.payloadLength > SIZE_LIMIT_LARGE)
					return false;
				
				return true;
					
			case 122:
				switch(rtpPacket.payloadLength)
				{
					case 320:
					case 640:
					case 960:
					return true;
					default:
					return false;
				}
			default:
			return false;
		}
	}
	
}
