/*
 * Event whose source is a SIP message, carrying a token string; getMessageText gives the message's
 * string form.
 */
package unnamed;

import java.util.EventObject;

import javax.sip.message.Message;

public class CallRejectedEvent extends EventObject {

    public String token = null;

    public CallRejectedEvent(String token, Message message) {
	super(message);
	this.token = token;
    }

    public String getMessageText() {
	return (source == null) ? "" : source.toString();
    }

    public String getToken() {
	return token;
    }
}
