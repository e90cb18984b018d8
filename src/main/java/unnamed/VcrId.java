package unnamed;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Contains the Vcr Id data.
 */
public class VcrId {

  /** The raw string, usefull if no other description is given */
  public String raw;
  /**
   * The name/class of this session
   * 
   */
  public String name;

  /**
   * Tells if this is a playback session. Set to <code>true</code> for
   * play-back, or <code>false</code> if it is a record-session
   */
  public boolean playing;

  /**
   * The "TTL" in a UDP-transfer
   */
  public int level;

  /**
   * The description of this session. Suitable for a title.
   */
  public String description;

  /**
   * Time when the session started
   */
  public long startTime = 0;
  /**
   * Time when the session stopped
   */
  public long endTime = 0;
  /**
   * A list of Entries of this class.
   */
  public Vector entries;

  /**
   * True if this is an archived or virtual session, e.g. a real-time session
   * stored to an file.
   */
  public boolean archived = false;

  /**
   * The owner ("hostname@ip") of this session
   */
  public String owner;

  public int count;

  public VcrId() {
    entries = new Vector();
  }

  /**
   * Expects a first line "name start end playing count level owner archived", then a description
   * line, then count media lines. On any error the message is printed and the remaining fields
   * keep their defaults; entries holds the media lines read so far and count equals its size.
   */
  public VcrId(String vcrid) {
    raw = vcrid;
    try {
      StringTokenizer st = new StringTokenizer(vcrid, "\n");
      String first = st.nextToken();
      description = st.nextToken();
      StringTokenizer fields = new StringTokenizer(first, " ");
      name = fields.nextToken();
      startTime = new Long(fields.nextToken()).longValue();
      endTime = new Long(fields.nextToken()).longValue();
      // Any value other than "1" means false.
      if (fields.nextToken().equals("1"))
	playing = true;
      else
	playing = false;
      count = new Integer(fields.nextToken()).intValue();
      level = new Integer(fields.nextToken()).intValue();
      owner = fields.nextToken();
      if (fields.nextToken().equals("1"))
	archived = true;
      else
	archived = false;

      // each remaining line holds one media description
      entries = new Vector(count);
      // Fewer than count media lines throws, so the error path is taken.
      for (int i = 0; i < count; i++) {
	entries.addElement(new SdpMediaDescription(st.nextToken()));     
      }
    } catch (Exception e) {
      System.err.println("Error parsing VCRid, " +
			 vcrid);
      if (entries == null)
        entries = new Vector();
      count = entries.size();
      return;
    }
  }

  /**
   * Return the VcrId in it's formated form
   */
  public String toString() {
    // Output starts at endTime with no name or startTime: the alive answer puts the session id
    // and the current time in front, and the string constructor reads those as name and start.
    String s = endTime + " ";
    if (playing)
      s += "1 ";
    else
      s += "0 ";
    s += count + " " + level + " " + owner + " ";
    if (archived)
      s += "1\n";
    else
      s += ("0\n");
    s += description;
    // Walks count, so count must not exceed the size of entries.
    for (int i = 0; i < count; i++)
      s += ("\n" + (SdpMediaDescription)entries.elementAt(i));
    return s;
  }

  /**
   * Add an entry to the VcrId. TTL will be the default for <code>level</code>.
   */
  public void addEntry(String media, String encoding, String address, int port) {
    // -1 is passed as the ttl.
    addEntry(media, encoding, address, port, -1);
  }
    
  /**
   * Add an entry to the VcrId.
   */
  public void addEntry(String media, String encoding, String address, int port, int ttl) {
    entries.addElement(new SdpMediaDescription(media, encoding, address, port, ttl));
    // Keeps count equal to the number of entries.
    count++;
  }

}
