package unnamed;

import java.util.EventListener;

/**
 * Listener for status events.
 */
public interface ChatListener extends EventListener {

    /** Callback event handler for a status event. */
    public void onUserChanged(StatusEvent ev);
}
