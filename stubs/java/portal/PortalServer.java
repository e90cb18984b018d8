/*
 * Stand-in for a portal server: the small HTTP server that hands out portal session files (SDX)
 * and answers the requests PortalConnector sends (join, alive, leave, lock, unlock, querylock,
 * kick, reconnect). It listens on 127.0.0.1 only.
 *
 *   java portal.PortalServer <port> <session.sdp> [alive interval in ms]
 *
 * GET /session.sdx?user=<cname> gives an SDX for one participant (a new request id each time);
 * the join reply is the given session description. GET /say?from=<name>&text=<text> queues a
 * message for every joined participant; their next alive reply carries it. Joins and leaves are
 * announced the same way. A locked room refuses new joins; a kicked participant's next alive is
 * answered 499.
 */
package portal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PortalServer implements Runnable {

    private ServerSocket server;
    private String session;
    private int aliveInterval;
    private boolean locked;
    private int nextId = 1;
    // request id -> { cname, joined ("yes"/"no"), kicked-by (or null) }
    private Hashtable members = new Hashtable();
    // request id -> Vector of queued message parts
    private Hashtable queues = new Hashtable();

    public PortalServer(int port, String session, int aliveInterval) throws IOException {
        this.session = session;
        this.aliveInterval = aliveInterval;
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(this, "portal stand-in");
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String request = readLine(in);
            Hashtable headers = new Hashtable();
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int i = line.indexOf(':');
                if (i > 0) {
                    headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
                }
            }
            byte[] body = new byte[Integer.parseInt((String)getOr(headers, "content-length", "0"))];
            for (int n = 0; n < body.length; ) {
                int r = in.read(body, n, body.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            String[] parts = (request != null) ? request.split(" ") : new String[0];
            String target = (parts.length > 1) ? parts[1] : "/";
            // Requests through a proxy carry the absolute URL
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', 7);
                target = (slash > 0) ? target.substring(slash) : "/";
            }
            String path = target;
            String query = "";
            if (target.indexOf('?') >= 0) {
                path = target.substring(0, target.indexOf('?'));
                query = target.substring(target.indexOf('?') + 1);
            }
            String[] reply = handle(path, query, (String)headers.get("request-id"),
                                    new String(body, "UTF-8"));
            System.out.println(request + " (request id " + headers.get("request-id") + ") -> " + reply[0]);
            byte[] data = reply[2].getBytes("UTF-8");
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.0 " + reply[0] + "\r\nContent-Type: " + reply[1] +
                       "\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(data);
            out.flush();
            s.close();
        } catch (Exception e) {
            System.err.println("portal stand-in: " + e);
        }
    }

    private static Object getOr(Hashtable t, String key, String value) {
        return t.containsKey(key) ? t.get(key) : value;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char)c);
            }
        }
        return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }

    private static String param(String query, String name) throws IOException {
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return URLDecoder.decode(pairs[i].substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    /** Status line rest, content type and body of the reply. */
    synchronized String[] handle(String path, String query, String requestId, String body)
        throws IOException {
        if (path.endsWith(".sdx")) {
            String id = String.valueOf(nextId++);
            String user = param(query, "user");
            members.put(id, new String[] { user != null ? user : "", "no", null });
            queues.put(id, new Vector());
            return new String[] { "200 OK", "application/x-sdx", sdx(id, false) };
        }
        if (path.equals("/say")) {
            announce(null, param(query, "from"), param(query, "text"));
            return new String[] { "200 OK", "text/plain", "" };
        }
        String[] m = (requestId != null) ? (String[])members.get(requestId) : null;
        if (m == null) {
            return new String[] { "403 Forbidden", "text/plain", "" };
        }
        if (path.equals("/join")) {
            if (locked) {
                return new String[] { "403 LOCKED", "text/plain", "" };
            }
            String cname = param(body, "cname");
            if (cname != null) {
                m[0] = cname;
            }
            m[1] = "yes";
            announce(requestId, m[0], "joined");
            return new String[] { "200 OK", "text/plain",
                                  java.util.Base64.getEncoder().encodeToString(session.getBytes("UTF-8")) };
        } else if (path.equals("/alive")) {
            if (m[2] != null) {
                members.remove(requestId);
                return new String[] { "499 Kicked", "text/plain",
                                      "v=0\ncname:" + m[2] + "\nmessage:You were removed from the room\n" };
            }
            Vector q = (Vector)queues.get(requestId);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < q.size(); i++) {
                sb.append(q.elementAt(i));
            }
            q.removeAllElements();
            return new String[] { "200 OK", "text/plain", sb.toString() };
        } else if (path.equals("/leave")) {
            m[1] = "no";
            announce(requestId, m[0], "left");
            return new String[] { "200 OK", "text/plain", "" };
        } else if (path.equals("/lock") || path.equals("/unlock")) {
            locked = path.equals("/lock");
            return new String[] { "200 OK", "text/plain", "" };
        } else if (path.equals("/querylock")) {
            return new String[] { "200 " + (locked ? "LOCKED" : "UNLOCKED"), "text/plain", "" };
        } else if (path.equals("/kick")) {
            String cname = param(body, "cname");
            for (Enumeration e = members.elements(); e.hasMoreElements(); ) {
                String[] other = (String[])e.nextElement();
                if (other[0].equalsIgnoreCase(cname) && other != m) {
                    other[2] = m[0];
                    return new String[] { "200 OK", "text/plain", "" };
                }
            }
            return new String[] { "404 Not Found", "text/plain", "" };
        } else if (path.equals("/reconnect")) {
            return new String[] { "200 OK", "application/x-sdx", sdx(requestId, true) };
        }
        return new String[] { "404 Not Found", "text/plain", "" };
    }

    /** Queues a message part for every joined participant but the sender. */
    private void announce(String senderId, String from, String text) {
        for (Enumeration e = members.keys(); e.hasMoreElements(); ) {
            String id = (String)e.nextElement();
            if (!id.equals(senderId) && "yes".equals(((String[])members.get(id))[1])) {
                ((Vector)queues.get(id)).addElement("v=0\ncname:" + (from != null ? from : "") +
                                                    "\nmessage:" + text + "\n");
            }
        }
    }

    /** The SDX of a participant; a reconnect reply says so, and the client rejoins without asking. */
    private String sdx(String id, boolean reconnect) {
        String base = "http://127.0.0.1:" + getPort();
        return "v=0\r\n" +
            "o=portal " + id + " 1 IN IP4 127.0.0.1\r\n" +
            "s=Portal room\r\n" +
            "t=0 0\r\n" +
            "a=server:Prineto/2.0 (stand-in)\r\n" +
            "a=requestid:" + id + "\r\n" +
            (reconnect ? "a=reconnect_sdx\r\n" : "") +
            "a=joincmd:" + base + "/join\r\n" +
            "a=alivecmd:" + base + "/alive\r\n" +
            "a=leavecmd:" + base + "/leave\r\n" +
            "a=lockcmd:" + base + "/lock\r\n" +
            "a=unlockcmd:" + base + "/unlock\r\n" +
            "a=querylockcmd:" + base + "/querylock\r\n" +
            "a=kickcmd:" + base + "/kick\r\n" +
            "a=reconnectcmd:" + base + "/reconnect\r\n" +
            "a=aliveinterval:" + aliveInterval + "\r\n" +
            "m=connectionrequest " + getPort() + " tcp 0\r\n" +
            "c=IN IP4 127.0.0.1\r\n";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java portal.PortalServer <port> <session.sdp> [alive ms]");
            System.exit(1);
        }
        FileInputStream in = new FileInputStream(new File(args[1]));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        in.close();
        PortalServer p = new PortalServer(Integer.parseInt(args[0]), b.toString("UTF-8"),
                                          args.length > 2 ? Integer.parseInt(args[2]) : 20000);
        System.out.println("Portal stand-in on 127.0.0.1:" + p.getPort() +
                           ", SDX at http://127.0.0.1:" + p.getPort() + "/session.sdx");
        p.run();
    }
}
