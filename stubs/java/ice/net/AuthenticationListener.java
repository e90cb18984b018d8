/*
 * Stand-in for ICEbrowser's ice.net.AuthenticationListener.
 */
package ice.net;

public interface AuthenticationListener {

    void onAuthenticationEvent(AuthenticationEvent e);
}
