/*
 * Stand-in for ICEbrowser's ice.net.AuthenticationEvent.
 */
package ice.net;

import java.util.EventObject;

public class AuthenticationEvent extends EventObject {

    private Authentication authentication;

    AuthenticationEvent(Object source, Authentication a) {
        super(source);
        authentication = a;
    }

    public Authentication getAuthentication() {
        return authentication;
    }
}
