/*
 * Event whose source is a SIP request, exposing its body as text and the URI and display name from
 * its From header.
 */
package unnamed;

import java.util.EventObject;

import javax.sip.header.FromHeader;
import javax.sip.message.Request;

public class MessageEvent extends EventObject {

  public MessageEvent(Request source) {
    super(source);
  }

  public String getBody() {
    String body = null;
    Object tmp = ((Request)getSource()).getContent();
    // A byte[] body is decoded with the platform default charset; any other content, or none,
    // gives an empty string.
    if (tmp instanceof String)
			body = (String)tmp;
		else if (tmp instanceof byte[])
			body = new String((byte[])tmp);
    
    return (body == null) ? "" : body;
  }

  public String getFromUri() {
    String uri = null;
    Request source = (Request)getSource(); 
    // A missing From header, address or URI throws NullPointerException, caught here to yield
    // "<unknown>".
    try {
      uri = ((FromHeader)(source.getHeader("From"))).getAddress().getURI().toString();
    } catch (NullPointerException e) {
      uri = "<unknown>";
      System.err.println(e.getMessage());
    }
    
    return uri;
  }

  public String getFromDisplayName() {
    String displayName = null;
    Request source = (Request)getSource();
    try {
      displayName = ((FromHeader)(source.getHeader("From"))).getAddress().getDisplayName();
    } catch (NullPointerException e) {
      System.err.println(e.getMessage());
    }
    
    return (displayName == null) ? "<unknown>" : displayName;
  }
}
