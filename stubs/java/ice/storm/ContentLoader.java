/*
 * Stand-in for ICEbrowser's ice.storm.ContentLoader: the content of one load.
 */
package ice.storm;

import java.io.InputStream;
import java.net.URL;

public class ContentLoader {

    private URL url;
    private InputStream in;
    private String type;

    public ContentLoader(URL url, InputStream in, String type) {
        this.url = url;
        this.in = in;
        this.type = type;
    }

    public String getContentType() {
        return type;
    }

    public String getLocation() {
        return (url != null) ? url.toString() : null;
    }

    public InputStream getInputStream() {
        return in;
    }

    URL getURL() {
        return url;
    }
}
