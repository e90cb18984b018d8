package unnamed;

import javax.sip.header.HeaderFactory;

/** Gives access to a limited set of the functionality offered by the {@link SipAgent}. */
public interface SipAgentApi {

    /** @see SipAgent#makeCall(String, String, SessionDescription) */
    SipCall makeCall(String displayName, String callup, SessionDescription sdp);

    HeaderFactory getHeaderFactory();

    /**
     * Identity followed by the listening port.
     */
    String getLocalAddress();
}
