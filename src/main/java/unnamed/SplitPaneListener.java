package unnamed;

/**
 * Listener for split pane events.
 */
public interface SplitPaneListener
{

	/**
	 * Catch splitpane events.
	 */
	public void handleSplitPaneEvent(DividerPositionEvent de);

}
