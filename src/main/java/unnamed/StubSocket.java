/*
 * Stands in for a socket that carries no traffic: sends and group or interface calls do nothing,
 * and getters report null, -1 or 0. receive waits on lock for up to timeout milliseconds and then
 * always throws InterruptedIOException. close sets closed and wakes those waiters, and a receive
 * that starts after close throws SocketException instead.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Socket that sends nothing; receive waits for the timeout or until closed and then
 * reports a timeout.
 */
public class StubSocket implements DatagramSocketApi {

  private int socketType = 1;

  /**
   * closed is written under lock by close and read under the same lock by receive.
   */
  public final Object lock = new Object();
  public boolean closed = false;
  public int timeout = 0;

  public void setImpl(final DatagramSocketApi socket)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  public DatagramSocketApi getImpl() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  public int getFlags() {
    return socketType;
  }

  public void close() {
    synchronized (lock) {
      this.closed = true;
      lock.notifyAll();
    }
  }

  public void connect(InetAddress ignore, int neither) {
  }

  public void disconnect() {
  }

  public void joinGroup(InetAddress ignore) throws IOException {
  }

  public void leaveGroup(InetAddress ignore) throws IOException {
  }

  public InetAddress getInetAddress() {
    return null;
  }

  public InetAddress getInterface() throws SocketException {
    return null;
  }

  public InetAddress getLocalAddress() {
    return null;
  }

  public int getLocalPort() {
    return -1;
  }

  public int getPort() {
    return -1;
  }

  public int getReceiveBufferSize() throws SocketException {
    return 0;
  }

  public int getSendBufferSize() throws SocketException {
    return 0;
  }

  public int getSoTimeout() throws SocketException {
    return timeout;
  }

  public int getTimeToLive() throws IOException {
    return 0;
  }

  public void receive(final DatagramPacket frame)
      throws IOException {

    synchronized (lock) {
      if (closed) {
        throw new SocketException("Socket is closed");
      }
      try {
        // wait(0) waits until close notifies. A receive already waiting when close runs wakes here
        // and reports a timeout, not a closed socket.
        lock.wait(timeout);
      } catch (InterruptedException ix) {
      } catch (IllegalMonitorStateException ix) {
      }

      // Thrown on every path out of the wait, including interruption, so callers see an ordinary
      // timeout.
      throw new InterruptedIOException("Peek timed out");
    }
  }

  public void send(final DatagramPacket packet)
      throws IOException {
  }

  public void send(final DatagramPacket packet, final byte qosTag)
      throws IOException {
    send(packet);
  }

  public void setInterface(final InetAddress addr) throws SocketException {
  }

  public void setReceiveBufferSize(final int size)
      throws SocketException {
  }

  public void setSendBufferSize(final int size)
      throws SocketException {
  }

  /**
   * A negative value makes lock.wait in receive throw IllegalArgumentException.
   */
  public void setSoTimeout(int millis) throws SocketException {
    timeout = millis;
  }

  public void setTimeToLive(final int ttl) throws IOException {
  }
}
