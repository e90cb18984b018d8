/*
 * Stand-in for ICEbrowser's ice.net.CookieManager: a cookie jar. Each cookie a server sets is
 * first offered to the vetoable change listeners as property "Cookie" with the Set-Cookie text;
 * a veto drops it.
 */
package ice.net;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class CookieManager {

    // Each cookie: { name, value, domain, path, expiry in ms or "" for a session cookie }
    private Vector cookies = new Vector();
    private Vector vetoListeners = new Vector();

    public CookieManager() {
    }

    public void addVetoableChangeListener(VetoableChangeListener l) {
        vetoListeners.addElement(l);
    }

    public synchronized void readCookies(ObjectInput in) throws IOException, ClassNotFoundException {
        cookies = (Vector)in.readObject();
    }

    public synchronized void writeCookies(ObjectOutput out) throws IOException {
        out.writeObject(cookies);
    }

    public synchronized void removeAllExpiredCookies() {
        long now = System.currentTimeMillis();
        for (int i = cookies.size() - 1; i >= 0; i--) {
            String expiry = ((String[])cookies.elementAt(i))[4];
            if (expiry.length() > 0 && Long.parseLong(expiry) < now) {
                cookies.removeElementAt(i);
            }
        }
    }

    public synchronized void removeAllSessionCookies() {
        for (int i = cookies.size() - 1; i >= 0; i--) {
            if (((String[])cookies.elementAt(i))[4].length() == 0) {
                cookies.removeElementAt(i);
            }
        }
    }

    void setCookie(URL url, String text) {
        try {
            for (int i = 0; i < vetoListeners.size(); i++) {
                ((VetoableChangeListener)vetoListeners.elementAt(i))
                    .vetoableChange(new PropertyChangeEvent(this, "Cookie", null, text));
            }
        } catch (PropertyVetoException e) {
            return;
        }
        String path = url.getPath();
        path = (path.lastIndexOf('/') > 0) ? path.substring(0, path.lastIndexOf('/')) : "/";
        String[] c = { null, null, url.getHost().toLowerCase(), path, "" };
        StringTokenizer st = new StringTokenizer(text, ";");
        while (st.hasMoreTokens()) {
            String part = st.nextToken().trim();
            int i = part.indexOf('=');
            String key = (i >= 0 ? part.substring(0, i) : part).trim();
            String value = (i >= 0) ? part.substring(i + 1).trim() : "";
            if (c[0] == null) {
                c[0] = key;
                c[1] = value;
            } else if (key.equalsIgnoreCase("domain") && value.length() > 0) {
                c[2] = (value.startsWith(".") ? value.substring(1) : value).toLowerCase();
            } else if (key.equalsIgnoreCase("path") && value.length() > 0) {
                c[3] = value;
            } else if (key.equalsIgnoreCase("max-age")) {
                c[4] = String.valueOf(System.currentTimeMillis() + 1000L * Long.parseLong(value));
            } else if (key.equalsIgnoreCase("expires") && c[4].length() == 0) {
                c[4] = String.valueOf(parseDate(value));
            }
        }
        synchronized (this) {
            for (int i = cookies.size() - 1; i >= 0; i--) {
                String[] old = (String[])cookies.elementAt(i);
                if (old[0].equals(c[0]) && old[2].equals(c[2]) && old[3].equals(c[3])) {
                    cookies.removeElementAt(i);
                }
            }
            cookies.addElement(c);
        }
    }

    private static long parseDate(String s) {
        String[] formats = { "EEE, dd-MMM-yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz" };
        for (int i = 0; i < formats.length; i++) {
            try {
                return new SimpleDateFormat(formats[i], Locale.US).parse(s).getTime();
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /** The Cookie header value for a request to url, or null. */
    synchronized String getCookies(URL url) {
        String host = url.getHost().toLowerCase();
        String path = (url.getPath().length() > 0) ? url.getPath() : "/";
        long now = System.currentTimeMillis();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cookies.size(); i++) {
            String[] c = (String[])cookies.elementAt(i);
            if ((host.equals(c[2]) || host.endsWith("." + c[2])) && path.startsWith(c[3])
                && (c[4].length() == 0 || Long.parseLong(c[4]) >= now)) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(c[0]).append('=').append(c[1]);
            }
        }
        return (sb.length() > 0) ? sb.toString() : null;
    }
}
