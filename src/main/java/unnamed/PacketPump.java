/*
 * Runs a background thread that receives UDP datagrams from one socket and hands each one to a
 * Combiner together with a fixed argument. The full constructors start the thread at once. stop
 * clears thread; because receive times out after a second, the loop notices within about that
 * time, closes the socket and wakes any caller blocked in haveStopped. When a remote address is
 * set, only datagrams from it or from the alternate address reach the callback. The received flag
 * records that the callback kept the last buffer, and in reuse mode this decides when a new buffer
 * is allocated.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PacketPump implements Runnable {

    public PacketPump(Combiner callback, Object arg, int packetSize, DatagramSocket socket) {
        this(callback, arg, packetSize, socket, false);
    }

    public PacketPump(Combiner callback, Object arg, int packetSize, DatagramSocket socket, boolean reuse) {
        // Field defaults are set before the arguments, so both constructors start from the same
        // state.
        this.callback = null;
        thread = null;
        reuseBuffer = false;
        received = true;
        lock = new Object();
        this.callback = callback;
        this.packetSize = packetSize;
        this.socket = socket;
        callbackArg = arg;
        reuseBuffer = reuse;
        // With reuse, data stays null until the first loop pass, and received starts false; that
        // pass allocates the buffer because data is still null.
        if (reuseBuffer)
            received = false;
        if (thread == null) {
            thread = ThreadUtil.createThread(this);
            thread.setName("mStar - UDPHandler - " + socket.getLocalPort());
            thread.start();
        }
    }

    /**
     * Starts no thread and leaves socket and callback null, so isRunning returns false and
     * setPriority would throw.
     */
    public PacketPump() {
        callback = null;
        thread = null;
        reuseBuffer = false;
        received = true;
        lock = new Object();
    }

    public void setRemoteAddress(InetAddress addr) {
        remoteAddress = addr;
        // Clearing the remote address also clears the alternate, which turns source filtering off
        // entirely.
        if (remoteAddress == null)
            alternateAddress = null;
    }

    public void setAlternateAddress(InetAddress altAddr) {
        alternateAddress = altAddr;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public InetAddress getAlternateAddress() {
        return alternateAddress;
    }

    public void run() {
        stopped = false;
        byte data[] = null;
        // Without reuse, one buffer is allocated here and used for every receive.
        if (!reuseBuffer)
            data = new byte[packetSize];
        DatagramPacket pack = null;
        try {
            // The one-second timeout makes receive return regularly, so the loop can see stop()
            // clearing thread.
            socket.setSoTimeout(1000);
        } catch (Exception ignored) {
        }
        do {
            // This is the loop's only exit, taken once stop() has set thread to null.
            if (thread == null)
                break;
            try {
                // A new buffer is only needed when the previous one was handed to the callback
                if (reuseBuffer & (received | data == null))
                    data = new byte[packetSize];
                received = false;
                pack = new DatagramPacket(data, packetSize);
                socket.receive(pack);
                // A datagram that arrives after stop() is dropped.
                if (thread != null)
                    if (remoteAddress != null) {
                        InetAddress fromAddr = pack.getAddress();
                        if (fromAddr.equals(remoteAddress) || alternateAddress != null
                                && fromAddr.equals(alternateAddress))
                            if (callback.combine(pack, callbackArg) != null)
                                received = true;
                    } else if (callback.combine(pack, callbackArg) != null)
                        received = true;
            } catch (InterruptedIOException ignored) {
            } catch (IOException e) {
                // Other I/O failures and OutOfMemoryError pause 500 ms before the loop retries;
                // timeouts just loop again.
                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError e) {
                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                // Any other exception, including one thrown by combine, is logged and the loop
                // continues.
                System.err.println("UDPHandler: Something went wrong in callback");
                e.printStackTrace();
            }
        } while (true);
        // Closing the socket and setting stopped under lock pairs with haveStopped, which waits on
        // the same lock for notifyAll.
        synchronized (lock) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            stopped = true;
            lock.notifyAll();
        }
    }

    /**
     * Requires stop() first. Returns true once run has finished, false if it has not and wait is
     * false, and otherwise blocks until run notifies.
     */
    public boolean haveStopped(boolean wait) {
        synchronized (lock) {
            if (thread != null) {
                System.err.println("UDPHandler.haveStopped called without calling stop first!!");
                return false;
            }
            if (stopped)
                return true;
            if (!wait)
                return false;
            try {
                lock.wait();
            } catch (InterruptedException ignored) {
            }
            return true;
        }
    }

    public synchronized void setSocket(DatagramSocket sock) {
        // The running loop reads from the new socket on its next pass; the thread name keeps the
        // old port.
        socket = sock;
        try {
            socket.setSoTimeout(1000);
        } catch (Exception ignored) {
        }
    }

    public void stop() {
        thread = null;
    }

    public boolean isRunning() {
        if (thread != null)
            return thread.isAlive();
        return false;
    }

    public void setPriority(int priority) {
        // thread is null after stop or with the no-argument constructor, and then this throws
        // NullPointerException.
        thread.setPriority(priority);
    }

    public Combiner callback;
    public int packetSize;
    public DatagramSocket socket;
    public Object callbackArg;
    public volatile Thread thread;
    public boolean reuseBuffer;
    public boolean received;
    public boolean stopped;
    public Object lock;
    public InetAddress remoteAddress;
    public InetAddress alternateAddress;
}
