package unnamed;

import java.util.EventListener;

/**
 * Provide a callback for events related to a specific SIP call.
 */
public interface CallEventListener extends EventListener {

    /**
     * SipAgent joins or tears down the call depending on the state in the event.
     */
    void onCallEvent(FrameIndexEvent fiEvent);
}
