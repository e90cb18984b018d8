package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import prineto.util.OS;

/**
 * In multicast mode, packets addressed to some group are sent to the other hosts that are
 * registered for that multicast group. If multicast loopback is enabled on the socket, then those
 * packets are also reflected back to the same socket. This class wraps java.net.MulticastSocket and
 * disables loopback by default unless the system property "mstar.mcast_loopback" is defined.
 */
public class LoopbackMulticastSocket
    extends MulticastSocket
    implements DatagramSocketApi {

  private int socketType = 4;
  private int port = -1;
  private int localPort = -1;
  private InetAddress group = null;
  private InetAddress localAddress = null;

  public LoopbackMulticastSocket() throws IOException {

    super();

    localPort = super.getLocalPort();

    localAddress = NetworkAddressFacade.getDefaultInetAddress();

    if (System.getProperty("mstar.mcast_loopback") == null) {
      setLoopbackMode(true);
    }
  }

  public LoopbackMulticastSocket(final int port) throws IOException {
    this(port, null);
  }

  public LoopbackMulticastSocket(final int port, final InetAddress localAddr) throws IOException {

    super(port);

    this.port = port;
    localPort = port;

    if (localAddr != null) {
      setInterface(localAddr);
      if (localAddress == null) {
        localAddress = NetworkAddressFacade.getDefaultInetAddress();
      }
    } else {
      localAddress = NetworkAddressFacade.getDefaultInetAddress();
    }

    if (System.getProperty("mstar.mcast_loopback") == null) {
      setLoopbackMode(true);
    }
  }

  public void setImpl(final DatagramSocketApi socket)
      throws UnsupportedOperationException {

    throw new UnsupportedOperationException();
  }

  public DatagramSocketApi getImpl() throws UnsupportedOperationException {

    throw new UnsupportedOperationException();
  }

  public void setTimeToLive(final int ttl)
      throws IOException, UnsupportedOperationException {

    if (OS.isPocketPC()) {
      super.setTTL((byte) (ttl > 0 ? ttl : 1));
    } else {
      super.setTimeToLive(ttl);
    }
  }

  public void joinGroup(final InetAddress mcastAddr) throws IOException {
    super.joinGroup(mcastAddr);
    group = mcastAddr;
  }

  public void leaveGroup(final InetAddress mcastAddr) throws IOException {
    super.leaveGroup(mcastAddr);
    group = null;
  }

  public void setInterface(final InetAddress localAddr) throws SocketException {
    try {
      super.setInterface(localAddr);
    } catch (SocketException se) {
      System.err.println("Error setting interface address " + localAddr);
      System.err.println(se.getMessage());
      throw se;
    }

    // an address of 0.0.0.0 is not kept as the local address
    if (!"0.0.0.0".equals(localAddr.getHostAddress())) {
      localAddress = localAddr;
    }
  }

  public InetAddress getInetAddress() {
    return group;
  }

  public InetAddress getLocalAddress() {
    return localAddress;
  }

  public int getLocalPort() {
    return localPort;
  }

  public int getPort() {
    return port;
  }

  public int getFlags() {
    return socketType;
  }
}
