/*
 * Matches messages whose index reaches minIndex and whose command and argument equal the given
 * names, ignoring case, with null or "*" as wildcard; a match is passed to the channel with the
 * stored payload.
 */
package unnamed;

public class FilterRule implements Filter2 {
	public Object payload;
	public String nameMatch;
	public String valueMatch;
	public int minIndex;
	public FilterRule(int minIndex, Object payload, String apiMatch, String valueMatch) {
		this.minIndex = minIndex;
		this.payload = payload;
		nameMatch = apiMatch;
		this.valueMatch = valueMatch;
	}
	public FilterRule(int minIndex, Object payload, String apiMatch) {
		this(minIndex, payload, apiMatch, null);
	}
	public FilterRule(int minIndex, Object payload) {
		this(minIndex, payload, null, null);
	}
	public boolean matches(Message msg, Combiner channel, int currentIndex) {
		boolean isMatch = false;
		// With minIndex 2, currentIndex 1 is rejected before any name test.
		if (currentIndex < minIndex) return false;
		if ((nameMatch==null)||(nameMatch.equals("*"))) {
			isMatch = true;
		}
		else if (msg.command.equalsIgnoreCase(nameMatch)) {
			if ((valueMatch==null)||(valueMatch.equals("*"))) {
				isMatch = true;
			}
			else if (msg.argument.equalsIgnoreCase(valueMatch)) {
				isMatch = true;
			}
		}
		if (isMatch&&(channel!=null)) channel.combine(msg, payload);
		return isMatch;
	}
}
