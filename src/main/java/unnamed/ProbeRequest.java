package unnamed;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * One way to reach a media server of a portal session, from an a=probe line:
 * "probe:&lt;emseid prefix&gt;.&lt;emseid suffix&gt;/&lt;address&gt;/&lt;port&gt;[/&lt;ttl&gt;[/&lt;unicast host&gt;]]".
 * The address is a dotted IPv4 address. Its probe packet (36 bytes: "mPRB", the session id, the TTL, the send time and 16 zero bytes)
 * goes to the address; a server echoes it, and on a multicast address the other clients of the
 * session hear it. A received packet gives a request with only the session id and TTL.
 */
public class ProbeRequest {

    public static final int LENGTH = 36;
    public static final int DEFAULT_TTL = 15;

    private String spec;
    private String emseidPrefix;
    private String emseidSuffix;
    private String address;
    private String unicastHost;
    private int port;
    private int sessionId;
    private byte[] data = new byte[LENGTH];

    /**
     * A ttl of 0 takes the one of the line, or the default.
     */
    public ProbeRequest(String line, int ttl) {
        spec = line.startsWith("probe:") ? line.substring(6) : line;
        StringTokenizer st = new StringTokenizer(spec, "/");
        String emseid = st.nextToken();
        int dot = emseid.indexOf('.');
        emseidPrefix = dot < 0 ? emseid : emseid.substring(0, dot);
        emseidSuffix = dot < 0 ? "" : emseid.substring(dot + 1);
        address = st.nextToken();
        port = Integer.parseInt(st.nextToken());
        int lineTtl = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : DEFAULT_TTL;
        unicastHost = st.hasMoreTokens() ? st.nextToken() : address;
        sessionId = spec.hashCode();
        data[0] = 'm';
        data[1] = 'P';
        data[2] = 'R';
        data[3] = 'B';
        ByteUtils.writeInt(sessionId, data, 4);
        setTtl(ttl != 0 ? ttl : lineTtl);
    }

    public ProbeRequest(byte[] packet) {
        System.arraycopy(packet, 0, data, 0, LENGTH);
        sessionId = ByteUtils.readInt(data, 4);
    }

    public int getSessionId() {
        return sessionId;
    }

    public boolean isMulticast() {
        InetAddress a = address == null ? null : Ipv4Utils.parseInetAddress(address);
        return a != null && a.isMulticastAddress();
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getUnicastHost() {
        return unicastHost;
    }

    public String getEmseidPrefix() {
        return emseidPrefix;
    }

    public String getEmseidSuffix() {
        return emseidSuffix;
    }

    public int getTtl() {
        return ByteUtils.readInt(data, 8);
    }

    public void setTtl(int ttl) {
        ByteUtils.writeInt(ttl, data, 8);
    }

    /**
     * The probe packet to the address, stamped with the send time.
     */
    public DatagramPacket getPacket() {
        ByteUtils.writeLong(System.currentTimeMillis(), data, 12);
        InetAddress to = Ipv4Utils.parseInetAddress(address);
        return new DatagramPacket(data.clone(), LENGTH, to, port);
    }

    public String toString() {
        return spec;
    }
}
