package unnamed;

/**
 * Receives divider events; SplitPane implements it and registers itself with its own divider.
 */
public interface CollapseListener
	{
	/**
	 * Called when the divider reports an event. If it's a collapse event the
	 * collapsible component has been collapsed or expanded, otherwise the
	 * divider is to step to a neighbouring location.
	 * @param e The event from the divider.
	 */
	public void handleCollapse(DividerEvent e);
	}
