/*
 * Global switch, initially true if a certain system property exists.
 */
package unnamed;

public class GlobalFlag {
	public static boolean value = System.getProperty("mstar.sip") != null;
	public static boolean getValue()
	{
		return value;
	}
	public static void setValue(boolean val)
	{
		GlobalFlag.value = val;
	}

}
