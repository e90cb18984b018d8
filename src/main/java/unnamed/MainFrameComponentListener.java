package unnamed;

import java.awt.event.ComponentEvent;

/**
 * Listener used to catch all events from the MainFrame.
 */
public interface MainFrameComponentListener
{

	/**
	 * Invoked when the component is shown.
	 */
	public void mainFrameComponentShown(ComponentEvent ce);

	/**
	 * Invoked when the component is hidden.
	 */
	public void mainFrameComponentHidden(ComponentEvent ce);

	/**
	 * Invoked when the component is moved.
	 */
	public void mainFrameComponentMoved(ComponentEvent ce);

	/**
	 * Invoked when the component is rezised.
	 */
	public void mainFrameComponentRezised(ComponentEvent ce);

}
