/*
 * Declares the datagram operations a socket implementation provides: connecting, multicast group
 * membership, sending and receiving packets, and reading or changing socket options. setImpl and
 * getImpl exchange an inner DatagramSocketApi and are declared to throw
 * UnsupportedOperationException, which is unchecked, so callers are not forced to handle it.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * An abstraction of a datagram socket used for the network operations.
 */
public interface DatagramSocketApi
{
    /**
     * Interface fields are implicitly public, static and final, so this flag and the numbered
     * constants below are compile-time constants shared by every implementation.
     */
    static final boolean FLAG = false;

    /**
     * The codes run consecutively from 0 to 16, each name equal to its value.
     */
    static final int CODE_0=0;

    static final int CODE_1=1;

    static final int CODE_2=2;

    static final int CODE_3=3;

    static final int CODE_4=4;

    static final int CODE_5=5;

    static final int CODE_6=6;

    static final int CODE_7=7;

    static final int CODE_8=8;

    static final int CODE_9=9;

    static final int CODE_10=10;

    static final int CODE_11=11;

    static final int CODE_12=12;

    static final int CODE_13=13;

    static final int CODE_14=14;

    static final int CODE_15=15;

    static final int CODE_16=16;


    /**
     * The modes run from 0 to 5 and reuse values of the codes above, so a raw number alone does
     * not tell a code from a mode.
     */
    static final int MODE_0=0;

    static final int MODE_1=1;

    static final int MODE_2=2;

    static final int MODE_3=3;

    static final int MODE_4=4;

    static final int MODE_5=5;


    void setImpl(DatagramSocketApi _impl) throws UnsupportedOperationException;


    DatagramSocketApi getImpl() throws UnsupportedOperationException;


    int getFlags();


    void close();


    void connect(InetAddress address, int port);


    void disconnect();


    void joinGroup(InetAddress address)
        throws IOException;


    void leaveGroup(InetAddress address)
        throws IOException;


    InetAddress getInetAddress();


    InetAddress getInterface()
                              throws SocketException;


    InetAddress getLocalAddress();


    int getLocalPort();


    int getPort();


    int getReceiveBufferSize()
                              throws SocketException;


    int getSendBufferSize()
                              throws SocketException;


    int getSoTimeout()
                              throws SocketException;


    int getTimeToLive()
                              throws IOException;


    void receive(DatagramPacket p)
                              throws IOException;


    void send(DatagramPacket p)
                              throws IOException;


    /**
     * The TTL is a signed Java byte, so values above 127 arrive negative; for example, (byte) 200
     * is -56.
     */
    void send(DatagramPacket p, byte ttl)
                              throws IOException;


    void setInterface(InetAddress inetaddress)
                              throws SocketException;


    void setReceiveBufferSize(int i)
                              throws SocketException;


    void setSendBufferSize(int i)
                              throws SocketException;


    void setSoTimeout(int i)
                              throws SocketException;


    void setTimeToLive(int i)
                              throws IOException;
}
