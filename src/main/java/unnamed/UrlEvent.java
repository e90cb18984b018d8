package unnamed;

import java.util.EventObject;

/**
 *  Event carrying a URL.
 */
public class UrlEvent extends EventObject {

    public String url;

    /**
     *  Prefixes the URL with "http://" when it has none of the known schemes.
     */
    public UrlEvent(Object source, String URL) {
        super(source);

        url = URL;

        if (!url.startsWith("http://") && !url.startsWith("https://") &&
                !url.startsWith("ftp://") && !url.startsWith("gopher://") && !url.startsWith("file:")
                && !url.startsWith("mailto:")) {
            url = new String("http://" + URL);
        }
    }
}
