/*
 * Splits a URL path of the form /name/roomId/streamIndex into its parts. It can also rebuild a URL
 * whose room id is shifted by an offset, keeping protocol, host, port, name and stream part.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class UrlParts {

    public UrlParts() {
    }

    public UrlParts(URL url) {
        parseUrl(url);
    }

    public UrlParts(String urlStr) throws MalformedURLException {
        this(new URL(urlStr));
    }

    public void parseUrl(URL url) {
        this.url = url;
        // The path needs at least three segments, otherwise nextToken throws
        // NoSuchElementException; for "/live/12/3", name is "live", roomId 12 and streamIndex 3.
        StringTokenizer st = new StringTokenizer(url.getFile(), "/");
        name = st.nextToken();
        String callId = st.nextToken();
        String streamId = st.nextToken();
        roomId = -1;
        try {
            // A non-numeric segment is logged and leaves -1.
            roomId = (new Integer(callId)).intValue();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            roomId = -1;
        }
        streamIndex = -1;
        try {
            streamIndex = (new Integer(streamId)).intValue();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            streamIndex = -1;
        }
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return url.getHost();
    }

    public int getPort() {
        // Returns -1 when the URL carries no explicit port.
        return url.getPort();
    }

    public int getRoomId() {
        return roomId;
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    public static URL nextUrl(URL url) {
        return offsetUrl(url, 1);
    }

    public static URL offsetUrl(URL url, int offset) {
        StringTokenizer st = new StringTokenizer(url.getFile(), "/");
        String name = st.nextToken();
        String callId = st.nextToken();
        int roomId = -1;
        try {
            // For "/live/12/3" with offset 1, the new path is "/live/13/3"; a non-numeric room id
            // gives -1 whatever the offset.
            roomId = (new Integer(callId)).intValue() + offset;
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            roomId = -1;
        }
        String streamId = st.nextToken();
        // Segments after the third are dropped from the rebuilt path.
        String file = "/" + name + "/" + roomId + "/" + streamId;
        try {
            url = new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
        } catch (MalformedURLException mue) {
            // If the new URL cannot be built, the original url is returned.
            mue.printStackTrace();
        }
        return url;
    }

    private URL url;
    private String name;
    private int roomId;
    private int streamIndex;
}
