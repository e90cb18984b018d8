package unnamed;

/**
 * A link found in text by LinkFinder: its place in the text, the URL it opens and the text shown.
 */
public class LinkToken {

    /** Schemes that start a link wherever they appear. */
    public static final String[] urlPrefixes = {
        "http://", "https://", "ftp://", "mailto:", "gopher://"
    };

    /** Top level domains that make a bare host name a link; sorted for binary search. */
    public static final String[] domainSuffixes = {
        ".biz", ".com", ".de", ".edu", ".eu", ".fi", ".fr", ".gov", ".info", ".int", ".mil",
        ".net", ".nl", ".no", ".org", ".se", ".uk"
    };

    public int start;
    public int end;
    public String url;
    public String text;

    public LinkToken(int start, int end, String url, String text) {
        this.start = start;
        this.end = end;
        this.url = url;
        this.text = text;
    }
}
