package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends and receives unicast messages over a TCP connection, each message framed by a 4-byte
 * length preamble. The connection may be set up through an HTTP POST to a URL, after which the
 * response headers are skipped up to the first empty line.
 */
public class TcpUcastSocket extends Socket implements DatagramSocketApi {

  private int socketType = 13;
  private int port = -1;
  private InetAddress remoteAddress = null;
  public URLConnection urlConnection;
  public URL url;
  public PrintStream output;
  public DataInputStream input;
  public byte[] header;
  public byte[] readBuffer = new byte[10240];
  public byte[] frameBuffer = new byte[10240];
  public int bufferedBytes = 0;

  public TcpUcastSocket() throws IOException {
    System.err.println("TCPUcastSocket() called.");
    throw new IOException("Illegal invocation.");
  }

  public TcpUcastSocket(int port) throws IOException {
    System.err.println("TCPUcastSocket(port) called.");
    throw new IOException("Illegal invocation.");
  }

  /**
   * Ctor (with port specified), constructs a TCP unicast socket for receiving or sending RISP
   * packets.
   *
   * @param port - port number to connect to.
   * @param remoteAddress - address of TCP unicast server to connect to.
   * @throws IOException if failure in connection
   */
  public TcpUcastSocket(final int port, final InetAddress remoteAddress)
      throws IOException {
    super(remoteAddress, port);

    this.port = port;
    this.remoteAddress = remoteAddress;

    setTcpNoDelay(true);

    output = new PrintStream(getOutputStream());
    input = new DataInputStream(getInputStream());
    header = new byte[4];
  }

  public TcpUcastSocket(final URL url) throws IOException {
    this(url.getPort() > 0 ? url.getPort() : 80, InetAddress.getByName(url.getHost()));

    try {
      port = url.getPort();
      remoteAddress = InetAddress.getByName(url.getHost());

      // 3 steps:
      // 1. set up TCP link with URL server
      // 2. send a standard POST
      // 3. read until an empty line, after which the framed data follows
      this.url = url;

      output.println("POST " + url.getFile() + " HTTP/1.0");
      output.println("");

      // skip the response headers up to the first empty line
      String line = input.readLine();
      while (line != null && line.length() != 0) {
        line = input.readLine();
      }
      if (line == null) {
        throw new IOException("Connection closed by peer.");
      }
    } catch (IOException e) {
      e.printStackTrace();
      close();
      throw e;
    }
  }

  public void setImpl(final DatagramSocketApi socket)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Trying to set socket on leaf socket.");
  }

  public DatagramSocketApi getImpl() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Trying to get socket from leaf socket.");
  }

  public int getFlags() {
    return socketType;
  }

  public void joinGroup(InetAddress ignore) throws IOException, UnsupportedOperationException {
    throw new UnsupportedOperationException("Method joinGroup not supported by TCPUcastSocket.");
  }

  public void leaveGroup(InetAddress ignore) throws IOException, UnsupportedOperationException {
    throw new UnsupportedOperationException("Method leaveGroup not supported by TCPUcastSocket.");
  }

  public InetAddress getInterface() {
    return getLocalAddress();
  }

  public int getTimeToLive() throws IOException, UnsupportedOperationException {
    throw new UnsupportedOperationException("Method getTimeToLive not supported by TCPUcastSocket.");
  }

  public void setInterface(final InetAddress localAddr)
      throws SocketException, UnsupportedOperationException {
    throw new UnsupportedOperationException("Method setInterface not supported by TCPUcastSocket.");
  }

  public void setTimeToLive(final int ttl)
      throws IOException, UnsupportedOperationException {
    throw new UnsupportedOperationException("Method setTimeToLive not supported by TCPUcastSocket.");
  }

  public void send(final DatagramPacket packet, final byte qosTag)
      throws IOException {

    send(packet);
  }

  public void send(final DatagramPacket packet)
      throws IOException {

    ByteUtils.writeInt(packet.getLength(), header, 0);
    output.write(header, 0, 4);
    output.write(packet.getData(), packet.getOffset(), packet.getLength());
    if (output.checkError()) {
      throw new IOException("Failed to send packet.");
    }
  }

  /**
   * Implements 'receive' for framed RISP packets. Frames are demarcated within the TCP stream by a
   * 4-byte preamble which is the length (in bytes) of the subsequent payload.
   */
  public void receive(final DatagramPacket packet)
      throws IOException {

    boolean readMore = false;

    while (true) {

      int bufLength = 0;
      int readBytes = 0;

      // Read more data from the stream when nothing is buffered yet or the
      // buffered data does not hold a complete frame.
      if ((bufferedBytes == 0) || readMore) {
        packet.setLength(0);
        int space =
            Math.min(
                packet.getData().length - packet.getOffset(), frameBuffer.length - bufferedBytes);
        readBytes = input.read(packet.getData(), packet.getOffset(), space);
        if (readBytes < 0) {
          throw new IOException("Connection closed by peer.");
        }

        // append the data read to the persistent local buffer
        System.arraycopy(
            packet.getData(), packet.getOffset(), frameBuffer, bufferedBytes, readBytes);

        bufferedBytes += readBytes;
      }

      // If the whole frame is inside the buffer, copy its payload into the packet
      // and remove the frame from the front of the buffer.

      if (bufferedBytes < 4) {
        readMore = true;
        continue;
      }

      // get the byte length of the packet
      bufLength = ByteUtils.readInt(frameBuffer, 0);

      if ((bufLength < 0)
          || (bufLength > (frameBuffer.length - 4))
          || (bufLength > (packet.getData().length - packet.getOffset()))) {
        throw new IOException("Invalid frame length: " + bufLength);
      }

      if (bufLength <= (bufferedBytes - 4))      // are we done?
      {
        System.arraycopy(frameBuffer, 4, packet.getData(), packet.getOffset(), bufLength);
        packet.setLength(bufLength);

        if (bufLength < (bufferedBytes - 4)) {
          System.arraycopy(
              frameBuffer, bufLength + 4, frameBuffer, 0, bufferedBytes - bufLength - 4);
          bufferedBytes -= bufLength;
          bufferedBytes -= 4;
        } else {
          bufferedBytes = 0;
        }
        return;
      }
      readMore = true;
    }
  }

  public void connect(InetAddress anotherHopefullyUnneccesaryAddress, int anotherHopefullyUnnecessaryPort)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Method connect not supported by TCPUcastSocket.");
  }

  public void disconnect() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Method disconnect not supported by TCPUcastSocket.");
  }

  /**
   * Returns the address of the server this socket is connected to.
   *
   * @return The address this socket is connected to.
   */
  @Override
  public InetAddress getInetAddress() {
    return remoteAddress;
  }

  @Override
  public void close() {
    try {
      shutdownInput();
      shutdownOutput();
    } catch (IOException ioe) {
    } finally {
      try {
        super.close();
      } catch (IOException ioe) {
      }
    }
  }

  public URL getUrl() {
    return url;
  }
}
