/*
 * Wraps a DatagramSocketApi and forwards socket calls to it, so the underlying socket can be
 * swapped through setImpl while callers keep one object. When no implementation is set, the calls
 * go to the shared NullDatagramSocket, which ignores them. getFlags is answered by the wrapper
 * itself. setReceiveBufferSize is dropped on Pocket PC. Every other method just forwards.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

import prineto.util.OS;

/**
 * <p>Title: DelegatingDatagramSocket</p>
 * <p>Description: Forwards all calls to a datagram socket implementation,
 * or to a no-op one when none is set.</p>
 */
public class DelegatingDatagramSocket implements DatagramSocketApi {

    /**
     * getFlags returns this value, and nothing here changes it. The no-op socket reports 0
     * instead, so the two can be told apart by their flags.
     */
    private int socketType = 2;
    /**
     * setImpl never leaves this null, and the constructor sets it before any forwarding call can
     * run.
     */
    public DatagramSocketApi delegate;

    /**
     * Starts out pointing at the shared no-op socket, so calls made before a real socket is set do
     * nothing.
     */
    public DelegatingDatagramSocket() {
        setImpl(null);
    }

    /**
     * A null argument falls back to the shared no-op singleton. Nothing is thrown here, despite
     * the declared exception.
     */
    public void setImpl(DatagramSocketApi impl) throws UnsupportedOperationException {
        if (impl != null)
            delegate = impl;
        else
            delegate = NullDatagramSocket.getInstance();
    }

    /**
     * Returns the no-op instance, not null, when no real socket has been set.
     */
    public DatagramSocketApi getImpl() throws UnsupportedOperationException {
        return delegate;
    }

    public int getFlags() {
        return socketType;
    }

    public void close() {
        delegate.close();
    }

    public void connect(InetAddress inetAddress, int port) {
        delegate.connect(inetAddress, port);
    }

    public void disconnect() {
        delegate.disconnect();
    }

    public void joinGroup(InetAddress inetAddress) throws IOException {
        delegate.joinGroup(inetAddress);
    }

    public void leaveGroup(InetAddress inetAddress) throws IOException {
        delegate.leaveGroup(inetAddress);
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

    public void receive(DatagramPacket p) throws IOException {
        delegate.receive(p);
    }

    public void send(DatagramPacket p) throws IOException {
        delegate.send(p);
    }

    public void send(DatagramPacket p, byte ttl) throws IOException {
        delegate.send(p, ttl);
    }

    public void setInterface(InetAddress inetAddress) throws SocketException {
        delegate.setInterface(inetAddress);
    }

    /**
     * On Pocket PC the request is dropped without any error, so getReceiveBufferSize then reports
     * the delegate's existing size.
     */
    public void setReceiveBufferSize(int size) throws SocketException {
        // Skipped on Pocket PC.
        if(!OS.isPocketPC())
        	delegate.setReceiveBufferSize(size);
    }

    public void setSendBufferSize(int size) throws SocketException {
        delegate.setSendBufferSize(size);
    }

    public void setSoTimeout(int timeout) throws SocketException {
        delegate.setSoTimeout(timeout);
    }

    public void setTimeToLive(int ttl) throws IOException {
        delegate.setTimeToLive(ttl);
    }
}
