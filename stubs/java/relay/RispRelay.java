/*
 * Stand-in for a RISP relay server, the UDP relay that portal sessions reach through RispSocket
 * (the session's c= address and ports point at it). On each of its ports it answers a client's
 * identity frame (type 4) with an accept (type 5) and a hello (type 0) with a keep-alive
 * (type 1), forgets a client on a bye (type 8), and relays every other packet to the other
 * clients of that port. Frames are PacketCodec's 32 bytes; with the portal's cipher spec and key
 * (a=rispcipherparams, a=rispkey) they travel encrypted as 40 bytes. Loopback addresses only.
 *
 *   java relay.RispRelay [-cipher <spec> -key <base64 key>] <address> <port>...
 */
package relay;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Vector;

import unnamed.Base64;
import unnamed.Cipher;
import unnamed.CipherFactory;
import unnamed.CipherParameters;
import unnamed.KeyParameters;
import unnamed.PacketCodec;

public class RispRelay implements Runnable {

    private DatagramSocket socket;
    private Vector clients = new Vector();
    private Cipher encryptor;
    private Cipher decryptor;

    public RispRelay(InetAddress address, int port, String spec, String key) throws Exception {
        if (!address.isLoopbackAddress()) {
            throw new IOException("Loopback addresses only: " + address);
        }
        socket = new DatagramSocket(new InetSocketAddress(address, port));
        if (spec != null) {
            encryptor = createCipher(spec, key, 200);
            decryptor = createCipher(spec, key, 202);
        }
    }

    private static Cipher createCipher(String spec, String key, int mode) throws Exception {
        CipherParameters params = new CipherParameters(spec);
        params.setKeyParameters(new KeyParameters(params.getAlgorithm(), Base64.decode(key.getBytes())));
        Cipher cipher = CipherFactory.createCipher(params);
        cipher.setOperationMode(mode);
        return cipher;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    public void run() {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                SocketAddress from = p.getSocketAddress();
                byte[] frame = readFrame(p);
                if (frame == null) {
                    Object[] to = clients.toArray();
                    for (int i = 0; i < to.length; i++) {
                        if (!to[i].equals(from)) {
                            socket.send(new DatagramPacket(buf, p.getLength(), (SocketAddress) to[i]));
                        }
                    }
                } else if (frame[5] == 4 || frame[5] == 0) {
                    if (!clients.contains(from)) {
                        clients.addElement(from);
                    }
                    reply(frame[5] == 4 ? PacketCodec.TYPE_5 : PacketCodec.TYPE_1, from);
                } else if (frame[5] == 8) {
                    clients.removeElement(from);
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.err.println("RispRelay: " + e);
                }
            }
        }
    }

    /** The control frame in the packet, or null for a packet to relay. */
    private byte[] readFrame(DatagramPacket p) {
        byte[] frame = new byte[PacketCodec.PACKET_SIZE + 8];
        int length = p.getLength();
        if (decryptor == null && length == PacketCodec.PACKET_SIZE) {
            System.arraycopy(p.getData(), p.getOffset(), frame, 0, length);
        } else if (decryptor == null || length != PacketCodec.PACKET_SIZE + 8) {
            return null;
        } else {
            try {
                length = decryptor.decrypt(p.getData(), p.getOffset(), frame, 0, length);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return length == PacketCodec.PACKET_SIZE && PacketCodec.isValidPacket(frame, 0, length) ? frame : null;
    }

    private void reply(byte type, SocketAddress to) throws Exception {
        DatagramPacket p = PacketCodec.createPacket(type, null);
        if (encryptor != null) {
            byte[] out = new byte[PacketCodec.PACKET_SIZE + 8];
            int n = encryptor.decrypt(p.getData(), 0, out, 0, PacketCodec.PACKET_SIZE);
            p = new DatagramPacket(out, n);
        }
        p.setSocketAddress(to);
        socket.send(p);
    }

    public static void main(String[] args) throws Exception {
        String spec = null;
        String key = null;
        int i = 0;
        for (; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
            if (args[i].equals("-cipher")) spec = args[i + 1];
            if (args[i].equals("-key")) key = args[i + 1];
        }
        InetAddress address = InetAddress.getByName(args[i++]);
        for (; i < args.length; i++) {
            new Thread(new RispRelay(address, Integer.parseInt(args[i]), spec, key), "RispRelay " + args[i]).start();
        }
    }
}
