package unnamed;

import java.util.Comparator;

/**
 * Orders pages by title, ignoring case, and pages of the same title by their key, so that the
 * order is total and a binary search finds the very page.
 */
public class NameComparator implements Comparator
{
	private static final NameComparator instance = new NameComparator();

	public static NameComparator getInstance()
	{
		return instance;
	}

	public int compare(Object o1, Object o2)
	{
		Page p1 = (Page) o1;
		Page p2 = (Page) o2;
		String t1 = p1.getTitle() != null ? p1.getTitle() : "";
		String t2 = p2.getTitle() != null ? p2.getTitle() : "";
		int c = t1.compareToIgnoreCase(t2);
		if(c != 0 || p1.board == null || p2.board == null) return c;
		return p1.board.compareTo(p2.board);
	}
}
