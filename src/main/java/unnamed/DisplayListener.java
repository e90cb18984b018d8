package unnamed;

import java.util.EventListener;

/**
 * Listener for display url events.
 */
public interface DisplayListener extends EventListener {

    /** Callback event handler for display url changes. */
    public void onDisplayChanged(UrlEvent ev);
}
