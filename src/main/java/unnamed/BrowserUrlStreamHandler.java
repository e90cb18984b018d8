/*
 * Opens each URL through a FixedHttpConnection and adds two request headers: the browser
 * identifier last stored by setBrowserId, and the URL's protocol.
 */
package unnamed;

import ice.net.HttpURLConnection;
import ice.net.HttpURLStreamHandler;

import java.net.URL;
import java.net.URLConnection;

public class BrowserUrlStreamHandler extends HttpURLStreamHandler
{
    /**
     * Static, so it is shared by every handler instance; it stays null until setBrowserId runs.
     */
    private static String browserId = null;

    /**
     * Sets the unique identifier for this browser.
     *
     * @param id this browsers unique identifier
     */
    public static void setBrowserId(String id)
    {
        browserId = id;
    }

    public URLConnection openConnection(URL location)
    {
        HttpURLConnection con = new FixedHttpConnection(location);
        con.setRequestProperty("BrowserId", browserId);
        con.setRequestProperty("Protocol", location.getProtocol());

        return con;
    }
}
