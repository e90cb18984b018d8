/*
 * Holds the six whitespace-separated fields of an SDP origin line and derives an identifier of the
 * form username.address-as-number.sessionId from them, resolving host names first. getVersion
 * reads the session version as a number.
 */
package unnamed;

import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * Represents an SDP Origin (o=) field.
 */
public class Origin implements Cloneable {

  public Origin() {
  }

  public Origin(String line) {
    // The line must hold at least six tokens, otherwise nextToken throws NoSuchElementException;
    // extra tokens are ignored.
    StringTokenizer st = new StringTokenizer(line);

    username = st.nextToken();
    sessionId = st.nextToken();
    sessionVersion = st.nextToken();
    netType = st.nextToken();
    addrType = st.nextToken();
    address = st.nextToken();
    uniqueId = getUniqueId();
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  /**
   * Returns a new 'unique' identifier, constructed from the
   * values specified in the o= line.
   */
  public String getUniqueId() {
    StringBuffer sb = new StringBuffer();
    sb.append(username).append('.');

    String ip = address;
    if (!NetUtil.isIpv4Address(address)) {
      try {
        InetAddress a = InetAddress.getByName(address);
        ip = a.getHostAddress();
      }
      catch (Exception e) {
        ip = "0.0.0.0";
      }
    }
    sb.append(ByteUtils.ipAddressToLong(ip)).append('.');
    sb.append(sessionId);
    // Besides returning the identifier, this call also stores it in uniqueId.
    uniqueId = sb.toString();
    return uniqueId;
  }

  /**
   * Returns 0 when sessionVersion is null or is not a valid long.
   */
  public long getVersion() {
    try {
      return Long.parseLong(sessionVersion);
    }
    catch (Exception e) {
    }
    return 0L;
  }

  @Override
  public String toString() {
    return username + " " + sessionId + " " + sessionVersion + " " +
        netType + " " + addrType + " " + address;
  }

  // Member data
  public String username;
  public String sessionId;
  public String sessionVersion;
  public String netType;
  public String addrType;
  public String address;
  public String uniqueId;
}
