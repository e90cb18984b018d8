/*
 * Creates sockets to a host and port, either directly or through a tunnel, and upgrades an
 * existing socket for a given host and port. Each method may throw IOException or
 * UnknownHostException.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public interface SocketFactory {
    public Socket createSocket(String host, int port) throws IOException,
                                                             UnknownHostException;


    public Socket createTunnelSocket(String host, int port) throws IOException,
                                                             UnknownHostException;


    public Socket upgradeSocket(Socket socket, String host, int port) throws IOException,
                        UnknownHostException;
}
