package unnamed;

import java.net.InetAddress;

/**
 * Static pass-through to NetworkAddresses; every method returns exactly what the matching
 * NetworkAddresses method returns.
 */
public class NetworkAddressFacade
{
	/**
	 * These flags are passed unchanged to NetworkAddresses.listAddresses, so their values must
	 * stay equal to its constants.
	 */
	public static final int FLAG_LOOPBACK = 1;
	public static final int FLAG_IPV4     = 2;
	public static final int FLAG_IPV6     = 4;
	public static final int FLAG_ALL      = FLAG_LOOPBACK|FLAG_IPV4|FLAG_IPV6;

	public static String[] getAddressStrings(int flags)
	{
		return NetworkAddresses.listAddresses(flags);
	}

	public static InetAddress[] getAddresses() 
	{	
		return NetworkAddresses.getAddresses();
	}

	public static int[] getAddressesAsInts()
	{
		return NetworkAddresses.getAddressesAsInts();
	}

	/** Do some work to figure out a default IP address.
	 */
	public static String getDefaultAddress()
	{
		return NetworkAddresses.getDefaultAddress();
	}

	/** Same as getDefaultAddress(), but return an InetAddress.
	 */
	public static InetAddress getDefaultInetAddress()
	{
		return NetworkAddresses.getDefaultInetAddress();
	}
}
