/*
 * Converts a device name and its port names to and from newline-separated text: name, port count,
 * then one port name per line.
 */
package unnamed;

import java.util.StringTokenizer;

public class DeviceInfo {
	
	
	//device name
	public String deviceName;
	//number of ports
	public int portCount;
	//names of ports
	public String[] portNames;
	
	public String toString() {
		// A count below the number of names is raised to the array length before writing.
		if (portCount < portNames.length) {
			System.err.println("DeviceInfo: numberofports doesn't match number portnames!!");
			portCount = portNames.length;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(deviceName).append("\n");
		sb.append(portCount).append("\n");
		for (int i = 0; i < portCount; i++) {
			sb.append(portNames[i]);
			if (i < (portCount - 1)) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	
	public boolean fromString(String s) {
		boolean success = false;
		try {
			StringTokenizer st = new StringTokenizer(s, "\n");
			deviceName = st.nextToken();
			// A missing line or a non-numeric count throws; the catch reports it and returns
			// false, possibly leaving fields partly set.
			portCount = new Integer(st.nextToken());
			portNames = new String[portCount];
			for (int i = 0; i < portCount; i++) {
				portNames[i] = st.nextToken();
			}
			success = true;
		}
		catch (Exception e) {
			System.err.println("DeviceInfo: error in fromString.");
			System.err.println(s);
			e.printStackTrace();
		}
		return success;
	}
}
