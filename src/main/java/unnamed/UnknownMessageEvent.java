/*
 * Event wrapping a SIP message of unrecognized kind, giving its full text and a start line.
 */
package unnamed;

import java.util.EventObject;

import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class UnknownMessageEvent extends EventObject {
  
  public UnknownMessageEvent(Message message) {
    super(message);
  }

  public String getMessageText() {
    return (source == null) ? "" : source.toString();
  }  

  public String getStartLine() {
    // A request yields its method name; any other source is treated as a response, yielding status
    // code and reason phrase.
    if (source instanceof Request)
    	return (source == null) ? "" : ((Request)source).getMethod();
    else
    	return (source == null) ? "" : ((Response)source).getStatusCode() + " " +((Response)source).getReasonPhrase();
  }


}
