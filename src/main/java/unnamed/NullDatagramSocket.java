/*
 * Provides a do-nothing DatagramSocketApi shared through one static instance. Every send, receive,
 * connect, group and option setter returns without effect. The getters report null addresses, port
 * -1, and zero sizes, timeouts, time-to-live and flags. Only setImpl and getImpl refuse, throwing
 * UnsupportedOperationException, because this socket wraps nothing.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * <p>Title: NullDatagramSocket</p>
 * <p>Description: A datagram socket implementation that always does nothing.</p>
 */
public class NullDatagramSocket implements DatagramSocketApi {

    /**
     * Created when the class loads. Every caller of getInstance shares it, and its only field is
     * never changed here.
     */
    private static NullDatagramSocket INSTANCE = new NullDatagramSocket();
    private int socketType = 0;

    public static NullDatagramSocket getInstance() {
        return INSTANCE;
    }

    /**
     * Throws because there is no inner socket to replace.
     */
    public void setImpl(DatagramSocketApi impl) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public DatagramSocketApi getImpl() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public int getFlags() {
        return socketType;
    }

    public void close() {
    }

    public void connect(InetAddress inetAddress, int port) {
    }

    public void disconnect() {
    }

    public void joinGroup(InetAddress inetAddress) throws IOException {
    }

    public void leaveGroup(InetAddress inetAddress) throws IOException {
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

    /**
     * Reports -1 for both ports rather than 0, so callers can tell there is no bound or connected
     * port.
     */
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
        return 0;
    }

    public int getTimeToLive() throws IOException {
        return 0;
    }

    /**
     * Returns at once and leaves the packet's data, length and address exactly as the caller
     * passed them; it never blocks.
     */
    public void receive(DatagramPacket p) throws IOException {
    }

    public void send(DatagramPacket p) throws IOException {
    }

    public void send(DatagramPacket p, byte ttl) throws IOException {
    }

    public void setInterface(InetAddress inetAddress) throws SocketException {
    }

    public void setReceiveBufferSize(int size) throws SocketException {
    }

    public void setSendBufferSize(int size) throws SocketException {
    }

    public void setSoTimeout(int timeout) throws SocketException {
    }

    public void setTimeToLive(int ttl) throws IOException {
    }
}
