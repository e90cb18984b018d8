package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
* Passes messages to an ordered list of filters until one of them matches.
*/
public class FilterChain {	
	/**
	 * The Vector given to the constructor is used as is, so later changes to it change the chain.
	 */
	public Vector	filters;
	
	public FilterChain() {
		filters = new Vector();
	}

	public FilterChain(Filter2[] fArray) {
		this();
		// Array order becomes dispatch order.
		for (int i=0; i<fArray.length; i++) filters.addElement(fArray[i]);
	}

	public FilterChain(Vector aList) {
		filters = aList;
	}

	public void addFilter(Filter2 f) {
		filters.addElement(f);
	}

	/**
	* Offers the message to the filters in order and stops at the first match.
	* @param msg the message to dispatch
	* @param player receives the message from the matching filter
	* @param minIndex the index passed on to every filter
	*/
	public void dispatch(Message msg, Combiner player, int minIndex) {
		Enumeration flist = filters.elements();
		while (flist.hasMoreElements()) {
			// The matching filter has already delivered the message, so later filters never see
			// it.
			if (((Filter2)flist.nextElement()).matches(msg, player, minIndex)) break;
		}
	}
}
