/*
 * Stand-in for ICEbrowser's ice.net.AuthenticationManager: asks its listeners for a user name
 * and password when a server answers 401, and remembers those that worked for each server.
 */
package ice.net;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class AuthenticationManager {

    private Vector listeners = new Vector();
    private Hashtable credentials = new Hashtable();

    public AuthenticationManager() {
    }

    public void addAuthenticationListener(AuthenticationListener l) {
        listeners.addElement(l);
    }

    /** "user:password" from the listeners, or null when they give up. */
    synchronized String authenticate(URL url, String realm) {
        Authentication a = new Authentication(url.toString(), realm);
        for (int i = 0; i < listeners.size(); i++) {
            ((AuthenticationListener)listeners.elementAt(i))
                .onAuthenticationEvent(new AuthenticationEvent(this, a));
        }
        return a.getCredentials();
    }

    String getCredentials(URL url) {
        return (String)credentials.get(url.getHost() + ":" + url.getPort());
    }

    void setCredentials(URL url, String userPassword) {
        credentials.put(url.getHost() + ":" + url.getPort(), userPassword);
    }
}
