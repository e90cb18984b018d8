package unnamed;

import java.util.EventListener;

/**
 * Stack-wide events; the register events drive the synchronous registration wait in SipAgent.
 */
public interface SipEventListener extends EventListener {
    /**
     * This invocation on this function means that our SIP stack is currently
     * receiving a new call.
     *
     *  @param tse
     *   An instance of the new call.
     */
    void onCallReceived(TypedSourceEvent tse);

    void onCallRejected(CallRejectedEvent crEvent);

    void onCallRejectedByPeer(CallRejectedEvent sipEvent);

    void onMessage(MessageEvent messageEvent);

    void onUnknownMessage(UnknownMessageEvent sipEvent);

    void onError(ErrorEvent errorEvent);

    void onRegistered(ValueEvent regEvent);

    void onRegistering(ValueEvent regEvent);

    void onUnregistered(ValueEvent regEvent);
}
