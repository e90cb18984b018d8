package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * This class represents a very basic UDP socket using only unicast.
 */
public class UdpUnicastSocket extends DatagramSocket implements DatagramSocketApi
{
    /**
     * Constructor creates UDP socket
     */
    public UdpUnicastSocket() throws IOException
    {
        // The no-argument superclass constructor binds an ephemeral port, so the port is read back
        // from the bound socket rather than taken from an argument.
        super();
        // super is needed here because getLocalPort is overridden below to return this cached
        // field.
        localPort = super.getLocalPort();
        // The local address comes from NetworkAddressFacade, not from the socket's own bound address.
        localAddress = NetworkAddressFacade.getDefaultInetAddress();
    }

    /**
     * Constructor creates UDP socket using given port.
     */
    public UdpUnicastSocket(int port) throws IOException
    {
        // The port is read back from the bound socket, so with port 0 getLocalPort reports
        // the port the system picked.
        super(port);
        localPort = super.getLocalPort();
        localAddress = NetworkAddressFacade.getDefaultInetAddress();
    }

    /**
     * Constructor creates UDP socket using given port and address.
     */
    public UdpUnicastSocket(int port, InetAddress address) throws IOException
    {
        super(port, address);
        localPort = port;
        localAddress = address;
    }

    /**
     * We don't allow this for UDPUCastSocket.
     */
    public void setImpl(DatagramSocketApi socket) throws UnsupportedOperationException
    {
        // This socket is a leaf with no delegate, so setImpl and getImpl always throw.
        throw new UnsupportedOperationException("Trying to set socket on " + "leaf socket.");
    }

    /**
     * We never have a parent socket.
     */
    public DatagramSocketApi getImpl() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Trying to get socket " + "from leaf socket.");
    }

    /**
     * Return flags needed to parse data from socket.
     */
    public int getFlags()
    {
        return headerSize;
    }

    /**
     * UDP UNICAST do not support multicast, thus operation joinGroup not
     * supported, this method throws an UnsupportedOperationException
     */
    public void joinGroup(InetAddress mcastaddr) throws IOException, UnsupportedOperationException
    {
        // Every multicast operation in this class throws UnsupportedOperationException without
        // touching the socket.
        throw new UnsupportedOperationException("Method joinGroup not supported " + "by UDPUCastSocket.");
    }

    /**
     * UDP UNICAST do not support multicast, thus operation leaveGroup not
     * supported, this method throws an UnsupportedOperationException
     */
    public void leaveGroup(InetAddress mcastaddr) throws IOException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Method leaveGroup not supported " + "by UDPUCastSocket.");
    }

    /**
     * UDP UNICAST do not support multicast, thus operation getInterface not
     * supported, this method throws an UnsupportedOperationException
     */
    public InetAddress getInterface() throws SocketException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Method getInterface not supported " + "by UDPUCastSocket.");
    }

    /**
     * UDP UNICAST do not support multicast, thus operation getTimeToLive not
     * supported, this method throws an UnsupportedOperationException
     */
    public int getTimeToLive() throws IOException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Method getTimeToLive not supported " + "by UDPUCastSocket.");
    }

    /**
     * UDP UNICAST do not support multicast, thus operation setInterface not
     * supported, this method throws an UnsupportedOperationException
     */
    public void setInterface(InetAddress inf) throws SocketException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Method setInterface not supported " + "by UDPUCastSocket.");
    }

    /**
     * UDP UNICAST do not support multicast, thus operation setTimeToLive not
     * supported, this method throws an UnsupportedOperationException
     */
    public void setTimeToLive(int ttl) throws IOException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Method setTimeToLive not supported " + "by UDPUCastSocket.");
    }

    /**
     * Make it possible to set flags on datagrams.
     */
    public void send(DatagramPacket packet, byte flags) throws IOException
    {
        // The flags are ignored and the packet goes out unchanged through DatagramSocket.send.
        send(packet);
    }

    /**
     * Connects the socket to a certain address and port.
     */
    public void connect(InetAddress address, int port)
    {
        // Remote address and port are cached so getInetAddress and getPort answer from these
        // fields, not from the superclass.
        super.connect(address, port);
        remoteAddress = address;
        remotePort = port;
    }

    /**
     * Disconnect socket.
     */
    public void disconnect()
    {
        // After disconnect, getInetAddress returns null and getPort returns -1.
        super.disconnect();
        remoteAddress = null;
        remotePort = -1;
    }

   /**
    * These overrides report the cached fields, not the state of the underlying DatagramSocket.
    */
   public InetAddress getInetAddress()
   {
      return remoteAddress;
   }

   public InetAddress getLocalAddress()
   {
      return localAddress;
   }

   public int getLocalPort()
   {
      return localPort;
   }

   public int getPort()
   {
      return remotePort;
   }

   private int headerSize = 3;

    /**
     * The remote port number.
     */
   private int remotePort = -1;

    /**
     * The local port number.
     */
   private int localPort = -1;

    /**
     * The remote address.
     */
   private InetAddress remoteAddress = null;

    /**
     * The local address.
     */
   private InetAddress localAddress = null;

}
