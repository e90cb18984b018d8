/*
 * Stand-in for ICEbrowser's ice.net.HttpURLStreamHandler: opens stand-in HTTP connections.
 */
package ice.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class HttpURLStreamHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) {
        return new HttpURLConnection(url);
    }
}
