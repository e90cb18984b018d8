/*
 * Builds three fixed SDP session descriptions into prepared session entries and serves them to
 * callers. The constructor parses each text into a SessionDescription, sets its tool string, marks
 * the entry persistent and deleted, and stores it in a three-slot array. copySessions appends
 * those slots to a caller's vector, and findSession maps an id string back to a slot through a
 * number embedded in it. A slot whose text fails to parse stays null, and both accessors pass that
 * null on.
 */
package unnamed;

import java.net.ProtocolException;
import java.util.Vector;

public class DemoSession
{
  /**
   * The three texts differ only in origin session number, name, TTL, ports and connection
   * addresses; each declares an audio, a video and an mdesk media line, each with its own
   * connection line.
   */
  public static final String demoSession1Sdp =
    "v=0\n" +
    "o=mStar 0000000001 0000000000 IN IP4 203.0.113.67\n" +
    "s=mStar - Demo Session 1\n" +
    "i=A static mStar session (only seen locally) TTL=1\n" +
    "e=<info@acme.example>\n" +
    "p=Acme Demo User +00 000 00000\n" +
    "c=IN IP4 233.224.226.60/1\n" +
    "t=0 0\n" +
    "a=tool:Acme mAnnouncer 1.1.2\n" +
    "a=type:broadcast\n" +
    "m=audio 44444 RTP/AVP 0\n" +
    "c=IN IP4 233.224.226.60/1\n" +
    "a=ptime:40\n" +
    "m=video 44446 RTP/AVP 31\n" +
    "c=IN IP4 233.224.226.61/1\n" +
    "m=mdesk 44448 RTP/AVP mdesk\n" +
    "c=IN IP4 233.224.226.62/1\n";

  public static final String demoSession2Sdp =
    "v=0\n\n" +
    "o=mStar 0000000002 0000000000 IN IP4 203.0.113.67\n" +
    "s=mStar - Demo Session 2\n" +
    "i=A static mStar session (only seen locally) TTL=15\n" +
    "e=<info@acme.example>\n" +
    "p=Acme Demo User +00 000 00000\n" +
    "c=IN IP4 226.224.226.70/15\n" +
    "t=0 0\n" +
    "a=tool:Acme mAnnouncer 1.1.2\n" +
    "a=type:broadcast\n" +
    "m=audio 54444 RTP/AVP 0\n" +
    "c=IN IP4 226.224.226.70/15\n" +
    "a=ptime:40\n" +
    "m=video 54446 RTP/AVP 31\n" +
    "c=IN IP4 226.224.226.71/15\n" +
    "m=mdesk 54448 RTP/AVP mdesk\n" +
    "c=IN IP4 226.224.226.72/15\n";

  public static final String demoSession3Sdp =
    "v=0\n" +
    "o=mStar 0000000003 0000000000 IN IP4 203.0.113.67\n" +
    "s=mStar - Demo Session 3\n" +
    "i=A static mStar session (only seen locally) TTL=31\n" +
    "e=<info@acme.example>\n" +
    "p=Acme Demo User +00 000 00000\n" +
    "c=IN IP4 237.224.226.80/31\n" +
    "t=0 0\n" +
    "a=tool:Acme mAnnouncer 1.1.2\n" +
    "a=type:broadcast\n" +
    "m=audio 64444 RTP/AVP 0\n" +
    "c=IN IP4 237.224.226.80/31\n" +
    "a=ptime:40\n" +
    "m=video 64446 RTP/AVP 31\n" +
    "c=IN IP4 237.224.226.81/31\n" +
    "m=mdesk 64448 RTP/AVP mdesk\n" +
    "c=IN IP4 237.224.226.82/31\n";

  /**
   * Slot 0 holds demo session 1, slot 1 session 2 and slot 2 session 3; findSession relies on this
   * by subtracting one from the parsed number.
   */
  public SessionEntry sessions[] = new SessionEntry[3];

  public DemoSession()
  {
    SessionEntry se = null;
    try
    {
      // A fresh entry for each slot keeps the three array elements distinct objects even though
      // the variable se is reused.
      se = new SessionEntry();
      // If parsing throws ProtocolException, the error is printed and sessions[0] keeps its null;
      // the other two slots are still attempted.
      se.session = new SessionDescription(demoSession1Sdp);
      se.session.setTool("Acme Announcer 1.3");
      se.persistent = true;
      se.deleted = true;
      sessions[0] = se;
    }
    catch (ProtocolException e)
    {
      System.err.println("DemoSession: Session creation failed! <" + e + ">");
    }

    try
    {
      se = new SessionEntry();
      se.session = new SessionDescription(demoSession2Sdp);
      se.persistent = true;
      se.deleted = true;
      se.session.setTool("Acme Announcer 1.3");
      sessions[1] = se;
    }
    catch (ProtocolException e)
    {
      System.err.println("DemoSession: Session creation failed! <" + e + ">");
    }

    try
    {
      se = new SessionEntry();
      se.session = new SessionDescription(demoSession3Sdp);
      se.persistent = true;
      se.deleted = true;
      se.session.setTool("Acme Announcer 1.3");
      sessions[2] = se;
    }
    catch (ProtocolException e)
    {
      System.err.println("DemoSession: Session creation failed! <" + e + ">");
    }
  }


  public void copySessions(Vector allSessions)
  {
    // Appends all three slots in order, including any null left by a failed parse; calling it
    // twice adds the same entries twice.
    allSessions.addElement(sessions[0]);
    allSessions.addElement(sessions[1]);
    allSessions.addElement(sessions[2]);
  }


  public SessionEntry findSession(String id)
  {
    int idx = 0;
    try
    {
      // Characters 7 to 15 of id, nine in all, are read as a decimal number; for example, the
      // digits 000000003 there give 3, so idx is 2. A null id, a short id or non-numeric text
      // throws, and the method returns null.
      idx = new Integer(id.substring(7, 16)).intValue() - 1;
    }
    catch (Exception e)
    {
      return null;
    }
    // Only the numbers 1 to 3 map to a slot; any other number yields null.
    if (idx < 0 || idx > 2) return null;
    return sessions[idx];
  }
}
