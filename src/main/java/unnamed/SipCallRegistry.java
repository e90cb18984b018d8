package unnamed;

/** Manages calls. */
public interface SipCallRegistry {

    boolean isAvailable();

    /** @return the state of the given call. */
    String getCallState(CallId callId);

    /** @return the call associated with the given id. */
    SipCall getCall(CallId callId);

    SipCall[] getCalls();

    /**
     * Ending a call that is already terminated does nothing.
     */
    void endCall(CallId callId);
}
