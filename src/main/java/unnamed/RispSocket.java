/*
 * Wraps another DatagramSocketApi and runs a small control protocol with one server over it.
 * connectToServer repeats request/reply exchanges until the server answers with subtype 5,
 * optionally after answering a subtype 6 challenge through handshakeCipher. Outgoing control
 * frames pass through outCipher and incoming ones through inCipher when those exist. receive
 * filters control frames out of the datagram stream, hands them to handleResponse and returns
 * other datagrams to the caller. After the first subtype 5 reply a hello frame is stored and
 * resent every keepaliveInterval from inside receive, and setSoTimeout caps waits at idleTimeout
 * so that resend keeps happening.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;

public class RispSocket implements DatagramSocketApi {

  /**
   * Time the hello frame was last sent. 0 means no subtype 5 reply has arrived yet, which turns
   * off both the keepalives in receive and the timeout cap in setSoTimeout.
   */
  private long lastHelloTime = 0;
  /**
   * Refreshed by subtype 1 frames; receive declares the server dead once this is more than four
   * keepalive intervals old.
   */
  private long lastHeardTime = 0;
  /**
   * Upper bound on any receive wait once hellos have started; replaced in the constructor.
   */
  private int idleTimeout = 2000;
  /**
   * Times are in milliseconds. With the defaults one connect attempt is a sendRequest of up to 20
   * sends waiting 100 ms each, about 2000 ms. Six unanswered attempts therefore take at least 12
   * seconds.
   */
  private final static int defaultKeepaliveInterval = 5 * 1000;
  private final static int defaultRetries = 20;
  private final static int defaultRispInterval = 100;
  private final static int maxConnectAttempts = 5;
  private final static int cookieVersion = 305;
  /**
   * Last parsed control frame of subtype 5 or 6, written by handleResponse and read by sendRequest
   * and connectToServer; null means no matching reply yet.
   */
  private RispFrame lastPacket = null;
  /**
   * Shared by all instances; connectToServer draws challenge bytes from it.
   */
  private static Random random;
  private int remotePort;
  private InetAddress remoteAddress;
  private static byte[] localAddressBytes = null;
  private byte[] identity;
  /**
   * identity, prefixed by a four-byte cookie when rispFlags allow it; this is the payload of the
   * first connect request.
   */
  private byte[] encodedIdentity;
  private int keepaliveInterval = defaultKeepaliveInterval;
  private int rispInterval = defaultRispInterval;
  private int rispRetries = defaultRetries;
  /**
   * Each is null when its parameters were not given, and frames then go out and come in without
   * cipher processing.
   */
  private Cipher outCipher;
  private Cipher inCipher;
  private Cipher handshakeCipher;
  private final Object lock = new Object();
  private boolean connected;
  private int socketType = 11;
  private int retryLimit = maxConnectAttempts;
  /**
   * Underlying transport for every I/O call; setImpl keeps it non-null.
   */
  private DatagramSocketApi delegate;
  /**
   * Incoming encrypted frames must be 40 bytes and decrypt to a 32-byte control frame, so both
   * scratch buffers hold 40 bytes.
   */
  private byte[] receiveBuffer;
  private byte[] sendBuffer;
  /**
   * Built on the first subtype 5 reply and reused for each keepalive, so sendEncrypted must leave
   * its data unchanged.
   */
  private DatagramPacket helloPacket;

  /**
   * Uses the default retry interval and count, and cookie 0 with flags 0, so the identity goes out
   * with no cookie prefix.
   */
  public RispSocket(
      final CipherParameters outPars,
      final CipherParameters inPars,
      final String userName,
      final String keepalive)
      throws IOException {

    this(
        outPars,
        inPars,
        userName,
        keepalive,
        String.valueOf(defaultRispInterval),
        String.valueOf(defaultRetries),
        0,
        0);
  }

  public RispSocket(
      final CipherParameters outPars,
      final CipherParameters inPars,
      final String user,
      String keepalive,
      String rispInterval,
      String rispRetries,
      final int cookie,
      final int rispFlags)
      throws IOException {

    // Installs the null socket so delegate is never null, even before a real transport is
    // supplied.
    this.setImpl(null);

    if (outPars != null) {
      try {
        outCipher = CipherFactory.createCipher(outPars);
        outCipher.setOperationMode(CipherConstants.ENCRYPT);

        inCipher = CipherFactory.createCipher(outPars);
        inCipher.setOperationMode(CipherConstants.DECRYPT);

      } catch (Exception ex) {
        throw (IOException) new IOException("Unable to create traffic ciphers").initCause(ex);
      }
    }

    if (inPars != null) {
      try {
        handshakeCipher = CipherFactory.createCipher(inPars);
        handshakeCipher.setOperationMode(CipherConstants.ENCRYPT);
      } catch (Exception ex) {
        throw (IOException) new IOException("Unable to create handshake cipher").initCause(ex);
      }

      // random is only needed when handshakeCipher is non-null, and both are set up together here.
      if (random == null) {
        random = new Random();
      }
    }

    // Computed once per process from the default local address and shared by all instances.
    if (localAddressBytes == null) {
      localAddressBytes = NetworkAddressFacade.getDefaultInetAddress().getAddress();
    }

    // A null user throws NullPointerException here.
    identity = user.getBytes();

    // Example: cookie 0x0A0B0C0D with rispFlags of 305 or more yields bytes 0A 0B 0C 0D followed
    // by the user bytes. Below 305 the identity is sent unchanged.
    if (rispFlags >= cookieVersion) {
      encodedIdentity = new byte[identity.length + 4];
      encodedIdentity[0] = (byte) ((cookie >>> 24) & 0xFF);
      encodedIdentity[1] = (byte) ((cookie >>> 16) & 0xFF);
      encodedIdentity[2] = (byte) ((cookie >>> 8) & 0xFF);
      encodedIdentity[3] = (byte) (cookie & 0xFF);
      System.arraycopy(identity, 0, encodedIdentity, 4, identity.length);
    } else {
      encodedIdentity = identity;
    }

    // Each setting may be overridden by a system property. A value that is non-positive or not an
    // integer falls back to the default, so "0" or "abc" for the keepalive gives 5000 ms.
    String str = null;
    if ((str = System.getProperty("mstar.keepalive.interval")) != null) {
      keepalive = str;
    }

    try {
      int tmp = Integer.parseInt(keepalive);
      keepaliveInterval = tmp > 0 ? tmp : defaultKeepaliveInterval;
    } catch (Exception ex) {
      keepaliveInterval = defaultKeepaliveInterval;
    }

    if ((str = System.getProperty("mstar.rispInterval")) != null) {
      // This assigns the String parameter, which is parsed just below into the int field.
      rispInterval = str;
    }

    try {
      int tmp = Integer.parseInt(rispInterval);
      this.rispInterval = tmp > 0 ? tmp : defaultRispInterval;
    } catch (Exception ex) {
      this.rispInterval = defaultRispInterval;
    }

    if ((str = System.getProperty("mstar.rispRetries")) != null) {
      rispRetries = str;
    }

    try {
      int tmp = Integer.parseInt(rispRetries);
      this.rispRetries = tmp > 0 ? tmp : defaultRetries;
    } catch (Exception ex) {
      this.rispRetries = defaultRetries;
    }

    // Allows three idle wake-ups per keepalive interval; the default 5000 ms gives 5000 / 3 = 1666
    // ms.
    idleTimeout = keepaliveInterval / 3;
    receiveBuffer = new byte[40];
    sendBuffer = new byte[40];
    // Starts the liveness window at construction, so the connection is not judged dead before any
    // frame arrives.
    lastHeardTime = SloppyClock.now();
  }

  /**
   * A null socket is replaced by the shared null instance rather than stored.
   */
  public void setImpl(final DatagramSocketApi socket)
      throws UnsupportedOperationException {

    if (socket != null) {
      delegate = socket;
    } else {
      delegate = NullDatagramSocket.getInstance();
    }
  }

  public DatagramSocketApi getImpl() throws UnsupportedOperationException {

    return delegate;
  }

  public int getFlags() {
    return socketType;
  }

  /**
   * Records the server first, because sendRequest, handleResponse and the hello frame all address
   * remoteAddress and remotePort.
   */
  public void connectToServer(final InetAddress address, final int port) throws IOException {
    remoteAddress = address;
    remotePort = port;

    // count++ < maxConnectAttempts is tested after each pass, so the loop runs 5 + 1 = 6 times
    // before giving up.
    int count = 0;
    byte response;
    byte[] rh = {6, 5};
    do {
      response = sendRequest((byte) 4, encodedIdentity, rh);
      // A direct subtype 5 reply means no challenge was needed. The handshake cipher is dropped
      // and the receive timeout goes to the idle value.
      if (response == 5) {
        handshakeCipher = null;
        setSoTimeout(idleTimeout);
        return;
      }
      // A subtype 6 reply is answered only when a handshake cipher exists; otherwise the loop
      // simply asks again.
      if (response == 6 && (handshakeCipher != null)) {
        // answer the server's challenge with random bytes and the challenge data
        byte[] randomBytes = new byte[16];
        byte[] encryptedBytes = new byte[24];
        random.nextBytes(randomBytes);
        // Keeps the first 8 random bytes and overwrites the last 8 with the first 8 bytes of the
        // challenge frame's data, e.g. R0..R7 then C0..C7.
        System.arraycopy(lastPacket.data, 0, randomBytes, 8, 8);
        // The output goes into a 24-byte buffer, which becomes the payload of the subtype 7
        // request.
        handshakeCipher.decrypt(randomBytes, 0, encryptedBytes, 0, 16);
        response = sendRequest((byte) 7, encryptedBytes, new byte[] {5});
        if (response == 5) {
          setSoTimeout(idleTimeout);
          return;
        }
      }
    } while (count++ < maxConnectAttempts);
    // Reached only when every attempt failed; the timeout is still reset before the failure is
    // reported.
    setSoTimeout(idleTimeout);
    String local =
        NetUtil.getLocalHostName() + ":" + delegate.getLocalPort();
    String remote = address.getHostAddress() + ":" + port;
    throw new RispException("Unable to establish connection from " + local + " to " + remote);
  }

  /** Handles a control packet received from the server. */
  private void handleResponse(
      final byte[] buffer,
      final int offset,
      final int length,
      final InetAddress addr,
      final int port) {

    // packets from any other host:port are dropped silently
    if ((port != remotePort) || !addr.equals(remoteAddress)) {
      return;
    }

    try {
      // Parses only the first 32 bytes, whatever length the caller passes. A parse failure is
      // swallowed by the catch below, so a bad frame is ignored.
      RispFrame pkt = PacketCodec.parseBuffer(buffer, offset, 32);
      switch (pkt.getSubtype()) {
        // Subtype 1 only refreshes the liveness time.
        case 1:
          {
            lastHeardTime = SloppyClock.now();
            break;
          }

        case 5:
          {
            // Publishing under lock and notifying wakes any thread waiting for a reply.
            synchronized (lock) {
              lastPacket = pkt;
              lock.notifyAll();
            }

            // Only the first subtype 5 reply builds and sends the hello frame. lastHelloTime
            // becoming non-zero then turns on keepalives in receive and the cap in setSoTimeout.
            if (lastHelloTime > 0) {
              break;
            }

            helloPacket = PacketCodec.createPacket((byte) 0, identity, false);

            helloPacket.setAddress(remoteAddress);
            helloPacket.setPort(remotePort);
            sendEncrypted(helloPacket);
            lastHelloTime = SloppyClock.now();

            if (getSoTimeout() > idleTimeout) {
              setSoTimeout(idleTimeout);
            }

            break;
          }

        // Subtype 6 is only handed over for the pending request; any other subtype is ignored.
        case 6:
          {
            synchronized (lock) {
              lastPacket = pkt;
              lock.notifyAll();
            }
            break;
          }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Sends a request and optionally waits for a response.
   *
   * @param reqType the field to put into the type spec of the packet, identifying which packet to
   *     send
   * @param reqData what to append to the base RISP packet
   * @param rspExpected if array will contain only one element, it is the expected response type. If
   *     two elements, the 2ndary response. If null, no reply is expected and no receive is done.
   * @return the response type byte, 1 if no reply was expected, or -1 if no response.
   */
  private byte sendRequest(byte reqType, final byte[] reqData, final byte[] rspExpected) {

    int retries = 0;
    DatagramPacket packet = null;

    try {
      // The third argument tells the codec whether no reply is expected. Any failure building the
      // packet yields -1 without sending.
      packet = PacketCodec.createPacket(reqType, reqData, rspExpected == null);
      packet.setAddress(remoteAddress);
      packet.setPort(remotePort);
    } catch (Exception ex) {
      return (byte) (-1);
    }

    while (retries < rispRetries) {
      // Cleared before each try so that a reply left over from an earlier request cannot satisfy
      // this one.
      lastPacket = null;

      try {
        // Each try waits at most rispInterval for a reply; for example, 100 ms is below the
        // default idle value of 1666 ms, so setSoTimeout does not clamp it.
        setSoTimeout(rispInterval);
        sendEncrypted(packet);

        // A request that expects no reply returns 1 after a single send, without retries.
        if (rspExpected == null) {
          return 1;
        }

        byte[] buffer = new byte[1024];
        DatagramPacket frameHolder = new DatagramPacket(buffer, buffer.length);
        // A timeout or other IOException from the wait is swallowed, which leaves lastPacket null
        // and counts as a failed try.
        receiveReply(frameHolder);
        setSoTimeout(idleTimeout);
      } catch (IOException ex) {
      }

      // lastPacket is only set for subtypes 5 and 6. Example: rspExpected {6, 5} accepts either,
      // while {5} rejects a 6 and tries again.
      if (lastPacket != null) {
        byte pktType = lastPacket.subtype;
        if ((rspExpected[0] == pktType)
            || ((rspExpected.length > 1) && (rspExpected[1] == pktType))) {
          return pktType;
        }
      }

      retries++;
    }

    // All rispRetries tries failed, by default 20 tries of 100 ms each.
    return (byte) (-1);
  }

  private void sendEncrypted(final DatagramPacket packet) {

    // The packet's own buffer, offset and length are saved so they can be put back after sending.
    byte[] buffer = packet.getData();
    int offset = packet.getOffset();
    int length = packet.getLength();
    if (outCipher != null) {
      byte[] tmp = sendBuffer;
      // The cipher writes into the shared 40-byte sendBuffer, and the whole buffer is sent
      // whatever the input length.
      outCipher.decrypt(buffer, offset, tmp, 0, length);
      packet.setData(tmp, 0, tmp.length);
    }
    // Send errors are swallowed; a lost frame shows up only as a missing reply or a keepalive
    // timeout.
    try {
      send(packet);
    } catch (IOException ex) {
    }

    // Restoring matters because helloPacket and the farewell frame are each sent more than once.
    packet.setData(buffer, offset, length);
  }

  public void close() {

    try {
      // Sends subtype 8 twice with short pauses, then drops all ciphers so that later traffic
      // skips cipher processing.
      DatagramPacket packet =
          PacketCodec.createPacket((byte) 8, identity);

      packet.setAddress(remoteAddress);
      packet.setPort(remotePort);

      Thread.sleep(40);
      sendEncrypted(packet);
      Thread.sleep(20);

      // redundancy...
      sendEncrypted(packet);
      if (handshakeCipher != null) {
        handshakeCipher = null;
      }

      if (outCipher != null) {
        outCipher = null;
      }

      if (inCipher != null) {
        inCipher = null;
      }
    } catch (Exception ex) {
    }

    // Runs even when building or sending the frame failed, since every exception above is
    // swallowed.
    delegate.close();
  }

  public void connect(InetAddress address, int port) {
    delegate.connect(address, port);
  }

  public void disconnect() {
    try {
      // Same two-frame farewell as close, but the delegate is only disconnected, not closed.
      DatagramPacket packet =
          PacketCodec.createPacket((byte) 8, identity);

      packet.setAddress(remoteAddress);
      packet.setPort(remotePort);

      Thread.sleep(40);
      sendEncrypted(packet);
      Thread.sleep(20);

      // redundancy...
      sendEncrypted(packet);
      if (handshakeCipher != null) {
        handshakeCipher = null;
      }

      if (outCipher != null) {
        outCipher = null;
      }

      if (inCipher != null) {
        inCipher = null;
      }
    } catch (final Exception ex) {
    }

    delegate.disconnect();
  }

  public void joinGroup(InetAddress address) throws IOException {
    delegate.joinGroup(address);
  }

  public void leaveGroup(InetAddress address) throws IOException {
    try {
      // Sends the same farewell frames but keeps the ciphers, then leaves the group on the
      // delegate.
      DatagramPacket packet =
          PacketCodec.createPacket((byte) 8, identity);

      packet.setAddress(remoteAddress);
      packet.setPort(remotePort);

      Thread.sleep(40);
      sendEncrypted(packet);
      Thread.sleep(20);

      // redundancy...
      sendEncrypted(packet);
    } catch (final Exception ex) {
    }

    delegate.leaveGroup(address);
  }

  public InetAddress getInetAddress() {
    return delegate.getInetAddress();
  }

  public InetAddress getInterface() throws SocketException {
    return delegate.getInterface();
  }

  public InetAddress getLocalAddress() {
    return delegate.getLocalAddress();
  }

  public int getLocalPort() {
    return delegate.getLocalPort();
  }

  public int getPort() {
    return delegate.getPort();
  }

  public int getReceiveBufferSize() throws SocketException {
    return delegate.getReceiveBufferSize();
  }

  public int getSendBufferSize() throws SocketException {
    return delegate.getSendBufferSize();
  }

  public int getSoTimeout() throws SocketException {
    return delegate.getSoTimeout();
  }

  public int getTimeToLive() throws IOException {
    return delegate.getTimeToLive();
  }

  public void receive(DatagramPacket frameHolder) throws IOException {

    // The caller's buffer, offset and length are saved so they can be restored after a control
    // frame is consumed and the wait starts again.
    byte[] savedBuf = frameHolder.getData();
    int savedLen = frameHolder.getLength();
    int savedOff = frameHolder.getOffset();

    // Both branches share the keepalive logic. They differ only in how a control frame is
    // recognised: 40 encrypted bytes that decrypt to 32, or 32 plain bytes.
    if (inCipher != null) {
      while (true) {
        InterruptedIOException iox = null;

        // A timeout is held back until the keepalive check below has run, so an idle socket still
        // sends hellos.
        try {
          delegate.receive(frameHolder);
        } catch (InterruptedIOException ix) {
          iox = ix;
        }

        long now = SloppyClock.now();
        // Once hellos have started, a full keepaliveInterval since the last one resends it. With
        // the default 5000 ms, more than 20000 ms without hearing from the server raises
        // ConnectionException.
        if ((lastHelloTime > 0) && (now >= (lastHelloTime + keepaliveInterval))) {
          sendEncrypted(helloPacket);
          if (lastHelloTime < (now - (keepaliveInterval * 4))) {
            System.err.println(
                "Risp ("
                    + remotePort
                    + ") last hello sent: "
                    + (now - lastHelloTime));
          }
          if (lastHeardTime < (now - (keepaliveInterval * 4))) {
            System.err.println(
                "Risp ("
                    + remotePort
                    + ") last heard from: "
                    + (now - lastHeardTime));

            // Resetting lastHeardTime gives the next receive call a fresh window instead of
            // failing at once.
            lastHeardTime = now;

            throw new ConnectionException(
                "Server not responding. localport=" + delegate.getLocalPort());
          }
          lastHelloTime = now;
        }

        if (iox != null) {
          // we had a timeout so we didn't get a packet
          throw iox;
        }

        // Anything that is not a 40-byte datagram decrypting to 32 bytes is returned to the caller
        // as application data, still in the caller's packet.
        if ((frameHolder.getLength() != 40)
            || (inCipher.decrypt(
                    frameHolder.getData(),
                    frameHolder.getOffset(),
                    receiveBuffer,
                    0,
                    frameHolder.getLength())
                != 32)) {
          return;
        }

        // A decrypted frame that fails validation is dropped, and the loop waits again.
        if (PacketCodec.isValidPacket(receiveBuffer, 0, 32)) {
          handleResponse(
              receiveBuffer,
              0,
              frameHolder.getLength(),
              frameHolder.getAddress(),
              frameHolder.getPort());

          receiveBuffer[0] = 0;
          // The frame was consumed, so the timeout is reset and the caller's buffer restored
          // before waiting for the next datagram.
          setSoTimeout(idleTimeout);
          frameHolder.setData(savedBuf, savedOff, savedLen);
        }
      }
    } else {
      while (true) {
        InterruptedIOException iox = null;

        try {
          delegate.receive(frameHolder);
        } catch (InterruptedIOException ix) {
          iox = ix;
        }

        long now = SloppyClock.now();
        if ((lastHelloTime > 0) && (now >= (lastHelloTime + keepaliveInterval))) {
          sendEncrypted(helloPacket);
          if (lastHelloTime < (now - (keepaliveInterval * 4))) {
            System.err.println(
                "Risp ("
                    + remotePort
                    + ") last hello sent: "
                    + (now - lastHelloTime));
          }
          if (lastHeardTime < (now - (keepaliveInterval * 4))) {
            System.err.println(
                "Risp ("
                    + remotePort
                    + ") last heard from: "
                    + (now - lastHeardTime));
            lastHeardTime = now;

            throw new ConnectionException(
                "Server not responding. localport=" + delegate.getLocalPort());
          }
          lastHelloTime = now;
        }

        if (iox != null) {
          // we had a timeout so we didn't get a packet
          throw iox;
        }

        // In plain mode, a datagram that is not a valid 32-byte control frame is returned to the
        // caller.
        if ((frameHolder.getLength() != 32)
            || !PacketCodec.isValidPacket(
                frameHolder.getData(), frameHolder.getOffset(), frameHolder.getLength())) {
          return;
        }

        // Valid control frames are consumed here and never reach the caller.
        handleResponse(
            frameHolder.getData(),
            frameHolder.getOffset(),
            frameHolder.getLength(),
            frameHolder.getAddress(),
            frameHolder.getPort());

        setSoTimeout(idleTimeout);

        frameHolder.setData(savedBuf, savedOff, savedLen);
      }
    }
  }

  private void receiveReply(final DatagramPacket frameHolder)
      throws IOException {

    if (inCipher != null) {

      // we're doing security - might have to decrypt multiple packets
      // to find the response
      while (true) {
        // There is no timeout handling here; the wait set by sendRequest ends this loop by
        // throwing.
        delegate.receive(frameHolder);
        // Datagrams of other sizes, including application data, are discarded while waiting for a
        // reply.
        if (frameHolder.getLength() != 40) {
          continue;
        }

        byte[] buf = new byte[40];
        if ((inCipher.decrypt(
                    frameHolder.getData(), frameHolder.getOffset(), buf, 0, frameHolder.getLength())
                == 32)
            && PacketCodec.isValidPacket(buf, 0, 32)) {
          // Returns after the first valid frame, whatever its subtype; sendRequest then decides
          // whether it matches.
          handleResponse(buf, 0, frameHolder.getLength(),
              frameHolder.getAddress(), frameHolder.getPort());
          return;
        }
      }
    } else {
      // Plain mode discards datagrams until a valid 32-byte frame arrives.
      do {
        delegate.receive(frameHolder);
      } while (frameHolder.getLength() != 32
          || !PacketCodec.isValidPacket(frameHolder.getData(), frameHolder.getOffset(),
              frameHolder.getLength()));
      handleResponse(frameHolder.getData(), frameHolder.getOffset(),
          frameHolder.getLength(), frameHolder.getAddress(), frameHolder.getPort());
    }
  }

  public void send(final DatagramPacket packet)
      throws IOException {

    delegate.send(packet);
  }

  public void send(final DatagramPacket packet, final byte qosTag)
      throws IOException {

    delegate.send(packet, qosTag);
  }

  public void setInterface(final InetAddress address) throws SocketException {
    delegate.setInterface(address);
  }

  public void setReceiveBufferSize(final int bufSize)
      throws SocketException {

    delegate.setReceiveBufferSize(bufSize);
  }

  public void setSendBufferSize(final int bufSize)
      throws SocketException {

    delegate.setSendBufferSize(bufSize);
  }

  /**
   * After the hello has been sent, 0 (no limit) or anything above idleTimeout becomes idleTimeout,
   * e.g. 0 becomes 1666 ms by default, so receive wakes often enough to send keepalives. Before
   * that, values pass through unchanged.
   */
  public void setSoTimeout(int timeout) throws SocketException {

    if ((lastHelloTime > 0) && ((timeout == 0) || (timeout > idleTimeout))) {
      timeout = idleTimeout;
    }
    delegate.setSoTimeout(timeout);
  }

  public void setTimeToLive(final int ttl) throws IOException {
    delegate.setTimeToLive(ttl);
  }
}
