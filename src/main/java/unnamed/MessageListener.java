/*
 * Callback contract for receiving MediaEvent messages, marked as a standard event listener.
 */
package unnamed;

import java.util.EventListener;

public interface MessageListener extends EventListener
{

	public void receiveMessage(MediaEvent p);

}
