package unnamed;

/**
 * This class is used to manage labels and speeds for network connections.
 */
public class ConnectionSpeedOption implements Comparable {
	private String label;
	private int downstreamKbps;
	private int upstreamKbps;

	private String description;

	public ConnectionSpeedOption(String label, int downstreamKbps,
			int upstreamKbps) {
		this.label = label;
		this.downstreamKbps = downstreamKbps;
		this.upstreamKbps = upstreamKbps;
	}

	public String getLabel() {
		return label;
	}

	public int getDownstreamKbps() {
		return downstreamKbps;
	}

	public int getUpstreamKbps() {
		return upstreamKbps;
	}

	public void setDescription(String s) {
		description = s;
	}

	/**
	 * Built once and cached. For example, 1800/380 gives "(1.8M/380k)", 10000 gives "10M", and
	 * exactly 1000 stays "1000k".
	 */
	public String getDescription() {
		if (description == null) {
			StringBuffer out = new StringBuffer(label);
			out.append(' ').append('(');
			if (downstreamKbps > 1000) {
				// one decimal place in Mbps, truncated to 100 kbps steps
				double mbps = ((double) (downstreamKbps / 100)) / 10d;
				if (mbps < 10) {
					out.append(mbps);
				} else {
					out.append((int) mbps);
				}
				out.append('M');
			} else {
				out.append(downstreamKbps).append('k');
			}
			out.append('/');
			if (upstreamKbps > 1000) {
				// one decimal place in Mbps, truncated to 100 kbps steps
				double mbps = ((double) (upstreamKbps / 100)) / 10d;
				if (mbps < 10) {
					out.append(mbps);
				} else {
					out.append((int) mbps);
				}
				out.append('M');
			} else {
				out.append(upstreamKbps).append('k');
			}
			out.append(')');

			description = out.toString();
		}
		return description;
	}

	public String toString() {
		return getDescription();
	}

	/**
	 * Compares on upstream bandwidth, used for sorting
	 */
	public int compareTo(Object o) {
		// Orders by upstream speed only, so options with equal uplinks compare as equal. A
		// non-ConnectionSpeedOption argument throws ClassCastException.
		if (o == this) {
			return 0;
		}
		return upstreamKbps - ((ConnectionSpeedOption) o).upstreamKbps;
	}
}
