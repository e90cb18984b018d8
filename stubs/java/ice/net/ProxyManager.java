/*
 * Stand-in for ICEbrowser's ice.net.ProxyManager: the HTTP proxy from http.proxyHost and
 * http.proxyPort as they are when it is made.
 */
package ice.net;

public class ProxyManager {

    String host;
    int port;

    public ProxyManager() {
        host = System.getProperty("http.proxyHost");
        port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
        if (host != null && host.length() == 0) {
            host = null;
        }
    }
}
