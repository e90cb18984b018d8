package unnamed;

import java.util.EventListener;

/**
* Interface to be used by observers of session transitions
* 
*/
public interface SessionListener extends EventListener {

	public void onSessionEvent(TransitionEvent e);

}
