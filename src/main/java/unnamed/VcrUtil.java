package unnamed;

/**
 * misc utility methods
 *
 */

public class VcrUtil {

  /** verbose output */
  private static final boolean verbose=false;
 
  public String revision = "$Id: VCRUtil.java,v 1.8 2005/11/01 09:52:37 devuser Exp $";

  private static void discard(Object o) {};


  /**
   *  Is this protocol supported?
   */
  public static boolean isSupportedProtocol(String protocol) {
    // Matching is case-sensitive, and null gives false.
    if ("wbreliable".equals(protocol) || "mstarcontrol".equals(protocol) || "web".equals(protocol))
      return true;
    return false;
  }
    
  /**
   * Builds a message describing this VCR for the given session config.
   */
  public static RtpSource createMessage(int protocol, SessionConfig config) {
    RtpSource msg = new RtpSource(protocol, true);
    
    String host = NetUtil.getLocalHostName();
    // Field 1 becomes "mvcr_<sessionId>@<host>".
    String hostName = "mvcr_"+config.sessionId;
    msg.updateField(1, hostName+"@"+host);
    // "play" when vcrId.playing is set, otherwise "rec".
    msg.updateField(2, "VCR " +(config.vcrId.playing ? "play":"rec"));
    msg.updateField(5, config.message);
    msg.updateField(6, "mvcr1.2");

    return msg;
  }
}
