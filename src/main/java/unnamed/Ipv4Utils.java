package unnamed;

import java.net.InetAddress;

public class Ipv4Utils
{
	public static InetAddress intToInetAddress(int ip)
	{
		byte addrBytes[] = new byte[4];
		String addrStr = intToDottedString(ip);
		// Example: 0x0A000001 gives the bytes 10, 0, 0, 1.
		addrBytes[0] = (byte) ((ip >>> 24) & 0x0ff);
		addrBytes[1] = (byte) ((ip >>> 16) & 0x0ff);
		addrBytes[2] = (byte) ((ip >>> 8) & 0x0ff);
		addrBytes[3] = (byte) ((ip >>> 0) & 0x0ff);
		InetAddress addr = null;
		// Supplying the host string means getByAddress does no name lookup.
		try { addr = InetAddress.getByAddress(addrStr, addrBytes); }
		catch (Exception e) { addr = null; }
		return addr;
	}

	/** Parse a String IP address and return and InetAddress.
	 */
	public static InetAddress parseInetAddress(String ipStr)
	{
		byte addrBytes[] = parseIpv4Bytes(ipStr);
		if (addrBytes == null)
			return null;
		InetAddress addr = null;
		try { addr = InetAddress.getByAddress(ipStr, addrBytes); }
		catch (Exception e) { addr = null; }
		return addr;
	}

	/** Is the given IP address a multicast address?
	 */
	public static boolean isMulticast(String ipStr)
	{
		byte addrBytes[] = parseIpv4Bytes(ipStr);
		if (addrBytes != null && (addrBytes[0] & 0xf0) == 224)
			return true;
		return false;
	}

	/** Is the given IP address an IPv4 address?
	 */
	public static boolean isValidAddress(String ipStr)
	{
		return (parseIpv4Bytes(ipStr) != null);
	}

	/** Takes an IP address of form dd.dd.dd.dd, parses 
	 *  it, and returns it as four bytes in a byte array.
	 *  Returns null on failure.
	 *
	 *  Only IPv4 addresses are handled.
	 */
	public static byte[] parseIpv4Bytes(String ipStr)
	{
		int ipIndex = 3;               // start at 4th byte, count down
		int oval = 0;                  // digit value from 0 - 9
		int oct = 0;                   // octet value
		int mult = 0;
		if (ipStr == null || ipStr.length() < 7) return null;
		byte[] ipBytes = new byte[4];
		char[] ipChars = ipStr.toCharArray();
		for (int i = ipChars.length - 1; i >= 0; i--) {
			if (ipChars[i] == '.')
			{
				oval = 0;
				if (mult == 0) return null;      // was just "."
				if (oct > 255) return null;      // bogus address
				if (ipIndex < 0) return null;    // too many octets
				ipBytes[ipIndex--] = (byte) oct; // store bytes in right order
				oct = 0;
				mult = 0;
			}
			else if (ipChars[i] < '0' || ipChars[i] > '9')
				return null;                     // bogus char
			else
			{
				oval = ipChars[i] - '0';
				oct += oval * Math.pow((double) 10, mult);
				mult++;
			}
		}
		// Exactly three dots must have been seen (ipIndex 0), and the first octet must be
		// non-empty and at most 255.
		if (mult <= 0 || oct > 255 || ipIndex != 0)
		{
			return null;                         // bogus address
		}
		ipBytes[0] = (byte) oct;                 // store last byte
		return ipBytes;
	}

	/** Takes an IP address of form dd.dd.dd.dd, parses it, and
	 *  returns it as an int.
	 *
	 *  Only IPv4 addresses are handled.
	 */
	public static int ipv4ToInt(String ip)
	{
		int addr = 0;
		byte[] ipBytes = parseIpv4Bytes(ip);
		if (ipBytes != null && ipBytes.length == 4) {
			addr =  (ipBytes[0]<<24 & 0xff000000)
				   |(ipBytes[1]<<16 & 0xff0000)
				   |(ipBytes[2]<<8  & 0xff00)
				   |(ipBytes[3]<<0  & 0xff);
		}
		return addr;
	}

	public static int inetAddressToInt(InetAddress ip)
	{
		int addr = 0;
		byte[] ipBytes = ip.getAddress();
		if (ipBytes != null && ipBytes.length == 4) {
			addr =  (ipBytes[0]<<24 & 0xff000000)
			       |(ipBytes[1]<<16 & 0xff0000)
			       |(ipBytes[2]<<8  & 0xff00)
			       |(ipBytes[3]<<0  & 0xff);
		}
		return addr;
	}

	/** Converts an int IP address as four "octets"
	 *  to a dotted string.
	 */
	public static String intToDottedString(int ip)
	{
		char[] ipChars = new char[15];  // ddd.ddd.ddd.ddd
		int charInd = 0;                // index in ipchars
		int octets = 0;                 // counter for which octet

		octets = 24;
		while (octets >= 0)
		{
			int oct = (ip >>> octets) & 0xFF;
			if (oct > 99)
			{
				ipChars[charInd++] = (char) (oct / 100 + '0');
			}
			if (oct > 9)
			{
				ipChars[charInd++] = (char) (oct % 100 / 10 + '0');
			}
			ipChars[charInd++] = (char) (oct % 10 + '0');
			if (octets >= 8) ipChars[charInd++] = '.';
			octets -= 8;

		}
    
		return new String(ipChars, 0, charInd);
	}
}
