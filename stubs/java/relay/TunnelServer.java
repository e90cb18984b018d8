/*
 * Stand-in for the TCP tunnel server of sessions whose connection is a URL
 * (c=IN URL http://host:port/<name>/<number>/<stream>), reached through TcpUcastSocket. A
 * client sends "POST <path> HTTP/1.0" and a blank line; the server answers with a header and a
 * blank line, then relays the datagrams, each framed by a 4-byte length, among the connections
 * on the same path. It listens on 127.0.0.1 only.
 *
 *   java relay.TunnelServer <port>
 */
package relay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class TunnelServer implements Runnable {

    private ServerSocket server;
    /** path -> Vector of DataOutputStream */
    private Hashtable paths = new Hashtable();

    public TunnelServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return server.getLocalPort();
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
                }, "TunnelServer connection").start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("TunnelServer: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        Vector group = null;
        DataOutputStream out = null;
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            String request = in.readLine();
            String line = request;
            while (line != null && line.length() > 0) {
                line = in.readLine();
            }
            if (request == null || !request.startsWith("POST ")) {
                out.writeBytes("HTTP/1.0 400 Bad Request\r\n\r\n");
                return;
            }
            String path = request.split(" ")[1];
            out.writeBytes("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n");
            out.flush();
            synchronized (paths) {
                group = (Vector) paths.get(path);
                if (group == null) {
                    group = new Vector();
                    paths.put(path, group);
                }
                group.addElement(out);
            }
            byte[] frame = new byte[65536];
            while (true) {
                int length = in.readInt();
                if (length < 0 || length > frame.length) {
                    break;
                }
                in.readFully(frame, 0, length);
                Object[] to = group.toArray();
                for (int i = 0; i < to.length; i++) {
                    if (to[i] != out) {
                        DataOutputStream o = (DataOutputStream) to[i];
                        synchronized (o) {
                            try {
                                o.writeInt(length);
                                o.write(frame, 0, length);
                                o.flush();
                            } catch (IOException e) {
                                group.removeElement(o);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            if (group != null) {
                group.removeElement(out);
            }
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new TunnelServer(Integer.parseInt(args[0])).run();
    }
}
