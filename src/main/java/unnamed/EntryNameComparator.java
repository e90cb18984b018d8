/*
 * Orders SessionDescription objects by session name, ignoring case; null sorts before non-null,
 * and if either argument is another type the result is -1.
 */
package unnamed;

import java.util.Comparator;

public class EntryNameComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		if(o1 == o2) return 0;
		else if(o1 == null) return -1;
		else if(o2 == null) return 1;

		if(!(o1 instanceof SessionDescription) || !(o2 instanceof SessionDescription))
			return -1;
		String s1 = 	((SessionDescription)o1).sessionName.toUpperCase();
		String s2 =		((SessionDescription)o2).sessionName.toUpperCase();
		return s1.compareTo(s2);
	}
}
