package unnamed;

import java.util.EventListener;

/**
 * This is a listen interface for network messages.
 */
public interface NetworkEventListener extends EventListener {
	
	/**
	 * This method is executed for each received network event.
	 *
	 * @param e network event
	 */
	public void networkEvent(ServerConnectionEvent e);
}
