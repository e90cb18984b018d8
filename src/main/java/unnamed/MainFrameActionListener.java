package unnamed;

import java.awt.event.ActionEvent;

/**
 * Listener for actions of the main frame.
 */
public interface MainFrameActionListener
{

	/**
	 * Invoked when an action occurs.
	 * @param ae the performed action event.
	 */
	public void mainFrameActionPerformed(ActionEvent ae);

}
