/*
 * Lists the host's network interface addresses and picks one IPv4 address as a default.
 * listAddresses walks every interface and filters its addresses by the FLAG_ bits. getAddresses
 * and getAddressesAsInts take its IPv4-only, non-loopback result and convert each string through
 * Ipv4Utils. getDefaultAddress keeps its choice in the static defaultAddress field, rechecks it
 * with isUsableAddress on every call, and scans the interface addresses when the local host
 * address will not do.
 */
package unnamed;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

public class NetworkAddresses 
{
	public static final int FLAG_LOOPBACK = 1;
	public static final int FLAG_IPV4     = 2;
	public static final int FLAG_IPV6     = 4;
	public static final int FLAG_ALL      = FLAG_LOOPBACK|FLAG_IPV4|FLAG_IPV6;

	/**
	 * Flags combine as bits: FLAG_IPV4 or FLAG_IPV6 picks a family, and FLAG_LOOPBACK only adds
	 * that family's loopback addresses, so FLAG_LOOPBACK alone returns an empty array.
	 */
	public static String[] listAddresses(int flags)
	{
		String result[] = null;
		Enumeration netInterfaces = null;
		Vector v = new Vector();

		try {
			netInterfaces = NetworkInterface.getNetworkInterfaces();
			while(netInterfaces.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface)netInterfaces.nextElement();
				Enumeration addresses = ni.getInetAddresses();
				while(addresses.hasMoreElements()) {
					InetAddress ia = (InetAddress)addresses.nextElement();
					if ((flags&FLAG_IPV4) == FLAG_IPV4 && ia instanceof Inet4Address) {
						if ((flags&FLAG_LOOPBACK) == FLAG_LOOPBACK && ia.isLoopbackAddress())
							v.addElement(ia.getHostAddress());
						else if (!ia.isLoopbackAddress())
							v.addElement(ia.getHostAddress());
					}
					else if ((flags&FLAG_IPV6) == FLAG_IPV6 && ia instanceof Inet6Address) {
						if ((flags&FLAG_LOOPBACK) == FLAG_LOOPBACK && ia.isLoopbackAddress())
                    					v.addElement(ia.getHostAddress());
						else if (!ia.isLoopbackAddress())
							v.addElement(ia.getHostAddress());
					}
				}
			}
			result = new String[v.size()];
			v.copyInto(result);
			v.clear();

		} catch (SocketException se) {
			System.err.println("Error enumerating network interfaces.");
			se.printStackTrace();
			// The result is an empty array on this path and the filled array otherwise, so callers
			// can loop over it without a null check.
			result = new String[0];
		}

		return result;
	}

	public static InetAddress[] getAddresses() 
	{	
		String[] addrStrings = NetworkAddresses.listAddresses(FLAG_IPV4);
		InetAddress[] addresses = new InetAddress[addrStrings.length];
		for (int ari = 0; ari < addresses.length; ari++) {
			// An entry stays null if parseInetAddress cannot turn that string into an address.
			addresses[ari] = Ipv4Utils.parseInetAddress(addrStrings[ari]);
		}
		return addresses;
	}

	public static int[] getAddressesAsInts()
	{
		String[] addresses = NetworkAddresses.listAddresses(FLAG_IPV4);
		int[] ints = new int[addresses.length];
		for (int ari = 0; ari < ints.length; ari++) {
			ints[ari] = Ipv4Utils.ipv4ToInt(addresses[ari]);
		}
		return ints;
	}

	/** Assumed addresses don't usually change, but we
		still work a bit to ensure this assumption.
	*/
	private static String defaultAddress = null;

	/** Do some work to figure out a default IP address.
	 */
	public static String getDefaultAddress()
	{
		String defaultAddressStr = null;
		if (defaultAddress == null) {
			try {
				defaultAddressStr = InetAddress.getLocalHost().getHostAddress();
				// The local host address is cached only if usable; otherwise defaultAddressStr
				// keeps it as the last-resort return value.
				if (NetworkAddresses.isUsableAddress(defaultAddressStr)) {
					defaultAddress = defaultAddressStr;
				}
			} catch (Exception e) {
				defaultAddressStr = "0.0.0.0";
			}
		}
		// The cache is checked again on every call, so an address no longer bound to an interface
		// is not returned.
		if (NetworkAddresses.isUsableAddress(defaultAddress))
			return defaultAddress;

		String addresses[] = NetworkAddresses.listAddresses(FLAG_IPV4);
		for (int i = 0; i < addresses.length; i++) {
			if (isUsableAddress(addresses[i])) {
				defaultAddress = addresses[i];
				return defaultAddress;
			}
		}
		defaultAddress = null; // unsuccessful, so don't cache
		return defaultAddressStr;
	}

	/** Same as getDefaultAddress(), but return an InetAddress.
	 */
	public static InetAddress getDefaultInetAddress()
	{
		InetAddress r = null;
		try {
			String defaultAddressStr = NetworkAddresses.getDefaultAddress();
			// Any exception while getting or wrapping the default address gives null.
			r = InetAddress.getByAddress(defaultAddressStr, Ipv4Utils.parseIpv4Bytes(defaultAddressStr));
		}
		catch (Exception e) {
			r = null;
		}
		return r;
	}

	/** Helper to getDefaultAddress() used to avoid returning addresses
	 *  that are not useable.
	 */
	private static boolean isUsableAddress(String addr)
	{
		if (addr == null)
			return false;
		// Link-local (APIPA) addresses
		String APIPA_BLOCK0 = "169.254.";
		// Prefixes of addresses that are never chosen
		String[] undesired = new String[] {"0.1.0.", APIPA_BLOCK0, "127.0.0."};
		for (int unAi = 0; unAi < undesired.length; unAi++) {
			if (addr.startsWith(undesired[unAi]))
				return false;
		}
		// Is addr bound to a local network interface?
		try {
			// Only addresses bound to a local interface count as usable, and any exception here
			// also leads to false.
			InetAddress inetAddr = InetAddress.getByAddress(addr, Ipv4Utils.parseIpv4Bytes(addr));
			if (NetworkInterface.getByInetAddress(inetAddr) != null)
				return true;
		}
		catch (Exception e) { }
		return false;
	}

	public static void printDiagnostics(String[] unused)
	{
		try {
			String defaultLocalAddr = InetAddress.getLocalHost().getHostAddress();
			System.out.println("InetAddress.getLocalHost = " + defaultLocalAddr
					         + "\nNetworkInterfaces.getDefaultAddress = " +
							   NetworkAddresses.getDefaultAddress());
			String addrs[] = NetworkAddresses.listAddresses(FLAG_ALL);
			System.out.println("--- All Interfaces ---");
			for (int i = 0; i < addrs.length; i++)
				System.out.println("if[" + i + "] = " + addrs[i]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
