/*
 * Callbacks that join or leave a SIP session, end a call and supply a parent component.
 */
package unnamed;

import java.awt.Component;

public interface SipSessionHandler {
	public void joinSIPSession(SessionDescription sd, SipCall call);
    public void leaveSIPSession(SipCall call);
    public void endCall(SipCall call);
    public Component getSIPParentComponent();
}
