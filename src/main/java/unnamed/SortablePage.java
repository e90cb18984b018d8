package unnamed;

/**
 * A page as an entry of the page lists, shown by its title and sorted as NameComparator sorts
 * pages. EMPTY stands in the page selector while there is no page.
 */
public class SortablePage implements Comparable
{
	public static final SortablePage EMPTY = new SortablePage(null);

	public Page document;

	public SortablePage(Page document)
	{
		this.document = document;
	}

	/** True when the page has arrived in full. */
	public boolean isLoaded()
	{
		return document != null && document.getMode() == Page.MODE_EDITABLE;
	}

	public int compareTo(Object o)
	{
		Page other = ((SortablePage) o).document;
		if(document == null || other == null) return document == other ? 0 : (document == null ? -1 : 1);
		return NameComparator.getInstance().compare(document, other);
	}

	public String toString()
	{
		return document != null && document.getTitle() != null ? document.getTitle() : "";
	}
}
