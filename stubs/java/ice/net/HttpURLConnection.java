/*
 * Stand-in for ICEbrowser's HTTP client (ice.net.HttpURLConnection): a small HTTP/1.0 client on
 * a socket. With a proxy manager set, every request (http and https alike) goes to the proxy
 * from http.proxyHost/http.proxyPort with the absolute URL; otherwise it goes straight to the
 * server (https over the JDK's TLS). Cookies come from and go to the cookie manager, and a 401
 * asks the authentication manager for a user name and password and tries again.
 */
package ice.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

public class HttpURLConnection extends java.net.HttpURLConnection {

    private static CacheManager cacheManager;
    private static CookieManager cookieManager;
    private static AuthenticationManager authenticationManager;
    private static ProxyManager proxyManager;

    private ByteArrayOutputStream body;
    private Vector headerKeys = new Vector();
    private Vector headerValues = new Vector();
    private Socket socket;
    private InputStream in;

    public HttpURLConnection(URL url) {
        super(url);
    }

    public static void setCacheManager(CacheManager m) {
        cacheManager = m;
    }

    public static void setCookieManager(CookieManager m) {
        cookieManager = m;
    }

    public static void setAuthenticationManager(AuthenticationManager m) {
        authenticationManager = m;
    }

    public static void setProxyManager(ProxyManager m) {
        proxyManager = m;
    }

    public OutputStream getOutputStream() throws IOException {
        if (connected) {
            throw new IOException("Already connected");
        }
        if ("GET".equals(method)) {
            method = "POST";
        }
        if (body == null) {
            body = new ByteArrayOutputStream();
        }
        return body;
    }

    public void connect() throws IOException {
        if (connected) {
            return;
        }
        String credentials = (authenticationManager != null) ?
            authenticationManager.getCredentials(url) : null;
        send(credentials);
        // Ask for a user name and password while the server answers 401 and the user goes on
        while (responseCode == 401 && authenticationManager != null) {
            credentials = authenticationManager.authenticate(url, getRealm());
            if (credentials == null) {
                break;
            }
            disconnect();
            send(credentials);
            if (responseCode != 401) {
                authenticationManager.setCredentials(url, credentials);
            }
        }
        connected = true;
    }

    private String getRealm() {
        String auth = findHeader("WWW-Authenticate");
        int i = (auth != null) ? auth.indexOf("realm=") : -1;
        return (i < 0) ? null : auth.substring(i + 6).replace('"', ' ').trim();
    }

    private void send(String credentials) throws IOException {
        boolean https = "https".equalsIgnoreCase(url.getProtocol());
        int port = (url.getPort() != -1) ? url.getPort() : (https ? 443 : 80);
        String target;
        if (usingProxy()) {
            socket = new Socket(proxyManager.host, proxyManager.port);
            target = url.toExternalForm();
            if (url.getRef() != null) {
                target = target.substring(0, target.indexOf('#'));
            }
        } else {
            socket = https ? SSLSocketFactory.getDefault().createSocket(url.getHost(), port)
                           : new Socket(url.getHost(), port);
            target = (url.getFile().length() > 0) ? url.getFile() : "/";
        }
        StringBuffer req = new StringBuffer();
        req.append(method).append(' ').append(target).append(" HTTP/")
           .append(System.getProperty("ice.net.httpVersion", "1.0")).append("\r\n");
        req.append("Host: ").append(url.getHost());
        if (url.getPort() != -1) {
            req.append(':').append(url.getPort());
        }
        req.append("\r\n");
        String agent = System.getProperty("ice.browser.http.agent");
        if (agent != null && getRequestProperty("User-Agent") == null) {
            req.append("User-Agent: ").append(agent).append("\r\n");
        }
        Map props = getRequestProperties();
        for (Iterator i = props.keySet().iterator(); i.hasNext(); ) {
            String key = (String)i.next();
            List values = (List)props.get(key);
            for (int k = 0; key != null && k < values.size(); k++) {
                if (values.get(k) != null) {
                    req.append(key).append(": ").append(values.get(k)).append("\r\n");
                }
            }
        }
        String cookies = (cookieManager != null) ? cookieManager.getCookies(url) : null;
        if (cookies != null && getRequestProperty("Cookie") == null) {
            req.append("Cookie: ").append(cookies).append("\r\n");
        }
        if (credentials != null) {
            req.append("Authorization: Basic ").append(java.util.Base64.getEncoder()
                .encodeToString(credentials.getBytes("UTF-8"))).append("\r\n");
        }
        if (body != null) {
            if (getRequestProperty("Content-Type") == null) {
                req.append("Content-Type: application/x-www-form-urlencoded\r\n");
            }
            req.append("Content-Length: ").append(body.size()).append("\r\n");
        }
        req.append("\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(req.toString().getBytes("ISO-8859-1"));
        if (body != null) {
            body.writeTo(out);
        }
        out.flush();
        readResponseHeaders();
    }

    private void readResponseHeaders() throws IOException {
        in = new BufferedInputStream(socket.getInputStream());
        headerKeys.removeAllElements();
        headerValues.removeAllElements();
        String status = readLine();
        headerKeys.addElement(null);
        headerValues.addElement(status);
        responseCode = -1;
        responseMessage = null;
        if (status != null && status.startsWith("HTTP/")) {
            int i = status.indexOf(' ');
            try {
                responseCode = Integer.parseInt(status.substring(i + 1, i + 4));
                responseMessage = status.substring(i + 4).trim();
            } catch (Exception e) {
            }
        }
        String line;
        while ((line = readLine()) != null && line.length() > 0) {
            int i = line.indexOf(':');
            if (i <= 0) {
                continue;
            }
            String key = line.substring(0, i).trim();
            String value = line.substring(i + 1).trim();
            headerKeys.addElement(key);
            headerValues.addElement(value);
            if (key.equalsIgnoreCase("Set-Cookie") && cookieManager != null) {
                cookieManager.setCookie(url, value);
            }
        }
    }

    private String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char)c);
            }
        }
        return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }

    private String findHeader(String name) {
        for (int i = headerKeys.size() - 1; i > 0; i--) {
            if (name.equalsIgnoreCase((String)headerKeys.elementAt(i))) {
                return (String)headerValues.elementAt(i);
            }
        }
        return null;
    }

    public InputStream getInputStream() throws IOException {
        connect();
        if (responseCode == 404 || responseCode == 410) {
            throw new FileNotFoundException(url.toString());
        } else if (responseCode >= 400) {
            throw new IOException("Server returned HTTP response code: " + responseCode +
                                  " for URL: " + url);
        }
        return in;
    }

    public InputStream getErrorStream() {
        return (connected && responseCode >= 400) ? in : null;
    }

    public String getHeaderField(String name) {
        try {
            connect();
        } catch (IOException e) {
            return null;
        }
        return findHeader(name);
    }

    public String getHeaderField(int n) {
        try {
            connect();
        } catch (IOException e) {
            return null;
        }
        return (n < headerValues.size()) ? (String)headerValues.elementAt(n) : null;
    }

    public String getHeaderFieldKey(int n) {
        try {
            connect();
        } catch (IOException e) {
            return null;
        }
        return (n < headerKeys.size()) ? (String)headerKeys.elementAt(n) : null;
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    public boolean usingProxy() {
        return proxyManager != null && proxyManager.host != null;
    }
}
