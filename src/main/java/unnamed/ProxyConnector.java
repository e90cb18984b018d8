package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Opens the local proxy's connections to web servers, through the HTTP and HTTPS proxies of the
 * viewer preferences where they are set. HTTP through a proxy is a plain connection to the proxy
 * (the request then carries the absolute URL); HTTPS through a proxy is a CONNECT tunnel that is
 * then upgraded to TLS.
 */
public class ProxyConnector {

    private PlayerControl settings;
    private SocketFactory factory;

    public ProxyConnector(PlayerControl settings, SocketFactory factory) {
        this.settings = settings;
        this.factory = factory;
    }

    public boolean useProxy(String host, int port) {
        return isSet(settings.getHttpProxyHost(), settings.getHttpProxyPort()) && !isBypassed(host);
    }

    public Socket createSocket(String host, int port) throws IOException {
        if (useProxy(host, port)) {
            return factory.createSocket(settings.getHttpProxyHost(), settings.getHttpProxyPort());
        }
        return factory.createSocket(host, port);
    }

    public boolean useAltProxy(String host, int port) {
        return isSet(settings.getHttpsProxyHost(), settings.getHttpsProxyPort()) && !isBypassed(host);
    }

    public Socket createAltSocket(String host, int port) throws IOException {
        if (!useAltProxy(host, port)) {
            return factory.createTunnelSocket(host, port);
        }
        Socket s = factory.createSocket(settings.getHttpsProxyHost(), settings.getHttpsProxyPort());
        OutputStream out = s.getOutputStream();
        out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\nHost: " + host + ":" + port
                   + "\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
        // Read the proxy's reply up to the empty line; only a 2xx opens the tunnel
        InputStream in = s.getInputStream();
        StringBuffer reply = new StringBuffer();
        int c;
        while (!reply.toString().endsWith("\n\n") && !reply.toString().endsWith("\r\n\r\n")
               && (c = in.read()) != -1) {
            reply.append((char)c);
        }
        String status = reply.toString();
        int space = status.indexOf(' ');
        if (space < 0 || status.charAt(space + 1) != '2') {
            s.close();
            throw new IOException("Proxy refused tunnel: " + status.trim());
        }
        return factory.upgradeSocket(s, host, port);
    }

    private static boolean isSet(String host, int port) {
        return host != null && host.trim().length() > 0 && port > 0;
    }

    /** Local addresses skip the proxy when the preferences say so. */
    private boolean isBypassed(String host) {
        if (!settings.isProxyBypass()) {
            return false;
        }
        if (host.indexOf('.') == -1 || NetUtil.isLoopback(host)) {
            return true;
        }
        try {
            if (NetUtil.isIpv4Address(host)) {
                InetAddress a = InetAddress.getByName(host);
                return a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress();
            }
        } catch (IOException e) {
        }
        return false;
    }
}
