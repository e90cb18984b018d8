package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request of the portal protocol: an HTTP POST with the given header lines and body. It is
 * opened through java.net.URL, so once the viewer has set up its URL handlers it passes the local
 * proxy like the viewer's own requests (which is where the Prineto-PortalConnector header is
 * recognised).
 */
public class TcpConnection {

    private String protocol;
    private String host;
    private int port;
    private HttpURLConnection connection;
    private int responseCode = -1;
    private String responseMessage;
    private byte[] responseBody;

    public TcpConnection(String protocol, String host, String port) {
        this.protocol = protocol;
        this.host = host;
        this.port = Integer.parseInt(port);
    }

    /**
     * Posts body (nothing when null) to file. A failure leaves the response code at -1.
     */
    public void send(String file, String[] headerLines, byte[] body) {
        try {
            connection = (HttpURLConnection)new URL(protocol, host, port, file).openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            for (int i = 0; headerLines != null && i < headerLines.length; i++) {
                int colon = headerLines[i].indexOf(':');
                connection.setRequestProperty(headerLines[i].substring(0, colon).trim(),
                                              headerLines[i].substring(colon + 1).trim());
            }
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            if (body != null) {
                out.write(body);
            }
            out.close();
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            InputStream in = (responseCode >= 400) ? connection.getErrorStream()
                                                   : connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while (in != null && (n = in.read(b)) > 0) {
                buffer.write(b, 0, n);
            }
            if (in != null) {
                in.close();
            }
            responseBody = buffer.toByteArray();
        } catch (Exception e) {
            System.err.println("Portal request to " + host + ":" + port + file + " failed <" + e + ">");
            responseCode = -1;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getHeader(String name) {
        return (connection != null && responseCode != -1) ? connection.getHeaderField(name) : null;
    }

    public byte[] getResponseBody() {
        return (responseBody != null) ? responseBody : new byte[0];
    }
}
