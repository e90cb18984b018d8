/*
 * Models one SDP media section: the m= line text, optional i=, c=, b= and k= values and the a=
 * attributes, with helpers that read and rewrite parts of the media and connection lines in place.
 * Connection queries use the media-level connection and fall back to sessionConnection when it is
 * null; IN IP4 connections are tokenised directly while IN URL connections are parsed into a
 * cached UrlParts that setAddress and setTtl invalidate. filterCodecs trims the format list and
 * matching rtpmap/fmtp attributes, appendTo renders the section, and equals compares protocol,
 * address, port, TTL and format name.
 */
package unnamed;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MediaDescription implements Cloneable 
  {

  /**
   * Text after m=, e.g. audio 5004 RTP/AVP 0: media, port, transport, then formats; the port,
   * protocol and format helpers read its tokens by position.
   */
  public String mediaLine;
  public String information;
  public String connection;
  public String bandwidth;
  public Bandwidth mediaSource;
  public String encryptionKey;
  public String[] attributes;
  public String sessionConnection;
  /**
   * Cached parse of an IN URL connection, built by getUrlInfo and cleared whenever the connection
   * line is rewritten.
   */
  public UrlParts urlInfo;

  public MediaDescription()
    {
    }

  public Object clone()
    {
    try
      {
      // super.clone shares every reference, so mediaSource and attributes are replaced with their
      // own clones, letting filterCodecs compact the clone's attribute array without touching this
      // one; urlInfo stays shared.
      MediaDescription r = (MediaDescription)super.clone();
      if (mediaSource != null)
        r.mediaSource = (Bandwidth)mediaSource.clone();
      if (attributes != null)
        r.attributes = attributes.clone();
      return r;
      }
    catch (CloneNotSupportedException e)
      {
      // Cannot happen since the class implements Cloneable.
      throw new InternalError(e.toString());
      }
    }

  public String toString()
    {
    StringBuffer buffer = new StringBuffer(64);
    appendTo(buffer);
    return buffer.toString();
    }

  public boolean isMulticast()
    {
    String addr = getAddress();
    if (addr == null)
      return false;
    try
      {

      // A numeric first octet decides: masking with 0xF0 gives 224 for 224 to 239, e.g. 239 & 0xF0
      // = 224 while 240 & 0xF0 = 240.
      StringTokenizer st = new StringTokenizer(addr, ".");
      if (!st.hasMoreTokens())
        return false;
      int pos0 = Integer.parseInt(st.nextToken());
      return ((pos0 & 0xF0) == 224);
      }
    catch (NumberFormatException e)
      {
      // A non-numeric address, such as a host name, is resolved instead; any resolution failure
      // counts as not multicast.
      try
        {
        InetAddress inetAddr = InetAddress.getByName(addr);
        return inetAddr.isMulticastAddress();
        }
      catch (Exception ex)
        {
        return false;
        }
      }
    }

  public boolean isUnicast()
    {
    String addr = getAddress();

    // Apart from the NetUtil multicast test, a null address or one that fails to resolve counts as
    // unicast; only a resolved multicast address returns false.
    if (NetUtil.isMulticastAddress(addr))
      return false;

    if (addr != null)
      {
      try
        {
        InetAddress inetAddr = InetAddress.getByName(addr);
        if (inetAddr == null)
          return true;

        if (inetAddr.isMulticastAddress())
          return false;
        return true;
        }
      catch (Exception e)
        {
        return true;
        }
      }
    return true;
    }

  public boolean isLoopback()
    {
    return ((getTtl() == 0) && (getPort() == 0) && "127.0.0.1".equals(getAddress()));
    }

  public boolean isIpv4()
    {
    String inet = (connection == null) ? sessionConnection : connection;
    return inet.startsWith("IN IP4");
    }
   
  public boolean isUrl()
    {
    String inet = (connection == null) ? sessionConnection : connection;
    return inet.startsWith("IN URL");  
    }
  
  public String getUrl()
    {
    if (!isUrl())
      return null;
    String inet = (connection == null) ? sessionConnection : connection;
    String address = null;
    try 
      {
      // Skips the 7 characters of IN URL plus space so the remainder is parsed as the URL; a
      // malformed one is printed and yields null.
      URL url  = new URL(inet.substring(7));
      address = url.toString();
      }
    catch (MalformedURLException e) 
      {
      e.printStackTrace();
      }
    return address;
    }
  
  
  public String getAddress()
    {
    String address = null;
    String s = null;
    String inet = (connection == null) ? sessionConnection : connection;

    if (inet.startsWith("IN IP4"))
      {
      StringTokenizer tokens = new StringTokenizer(inet);
      try
        {
        tokens.nextToken(); // IN
        tokens.nextToken(); // IP4

        s = tokens.nextToken();
        int slash = s.indexOf('/');
        if (slash != -1)
          address = s.substring(0, slash);
        else
          address = s;
        }
      catch (Exception e)
        {
        address = null;
        }
      }
    else if (inet.startsWith("IN URL"))
      {
      UrlParts url = getUrlInfo();
      address = (url == null) ? null : url.getHost();
      }
    return address;
    }

  /**
   * Synchronized so concurrent callers build the cache once; a malformed URL leaves it null, so
   * the next call tries to parse again.
   */
  public synchronized UrlParts getUrlInfo()
    {
    if (urlInfo == null)
      {
      String inet = (connection == null) ? sessionConnection : connection;
      URL url = null;
      try 
        {
        url  = new URL(inet.substring(7));
        }
      catch (MalformedURLException e) 
        {
        e.printStackTrace();
        urlInfo = null;
        }
      if (url != null)
        urlInfo = new UrlParts(url);
      }
    return urlInfo;
    }

  public void setAddress(String address)
    {
    StringBuffer buffer = new StringBuffer();

    if (connection == null)
      connection = sessionConnection;

    StringTokenizer tokens = new StringTokenizer(connection);
    try
      {
      buffer.append(tokens.nextToken()).append(' ');
      buffer.append(tokens.nextToken()).append(' ');
      String s = tokens.nextToken();

      buffer.append(address);

      int slash = s.indexOf('/');
      if (slash != -1)
        buffer.append(s.substring(slash));

      while (tokens.hasMoreTokens())
        buffer.append(' ').append(tokens.nextToken());

      connection = buffer.toString();
      // The URL cache may describe the old address, so it is dropped.
      urlInfo = null;
      }
    catch (Exception e)
      {
      }
    }

  /** Returns TTL as String
  *
  */
  public String getTtlString() 
    {
    
    // For URL connections the UrlParts room id stands in for the TTL.
    if (isUrl())
      {
      UrlParts u = getUrlInfo();
      return (u == null) ? null : u.getRoomId() + "";
      }

    String ttl = null;
    String s = null;
    StringTokenizer tokens = null;
    
    if (connection != null)
      tokens = new StringTokenizer(connection);
    else
      tokens = new StringTokenizer(sessionConnection);

    try
      {
      tokens.nextToken(); // IN
      tokens.nextToken(); // IP4
      s = tokens.nextToken();
      int slash = s.indexOf('/');
      if (slash != -1)
        {
        int after = s.indexOf('/', slash+1);
        if (after != -1)
          ttl = s.substring(slash+1, after);
        else
          ttl = s.substring(slash+1);
        }
      }
    catch (Exception e)
      {
      }

    return ttl;
    }
	
  /** Returns TTL as an a Int
  *   Returns -1 if NaN
  */
  public int getTtl() 
    {
    int t = -1;
    String TTLString = getTtlString();
    // Returns -1 both when there is no TTL and when it is not a whole number.
    if ((TTLString != null) && (TTLString.length() != 0)) 
      {
      try 
		    {
        t = (new Integer(TTLString)).intValue();		
      } 
		  catch (NumberFormatException e) 
		    {
        t = -1;
      }
	  }
	  return t;
  }

  public void setTtl(String ttl)
    {
    StringBuffer buffer = new StringBuffer();

    if (connection == null)
      connection = sessionConnection;

    StringTokenizer tokens = new StringTokenizer(connection);
    try
      {
      buffer.append(tokens.nextToken()).append(' ');
      buffer.append(tokens.nextToken()).append(' ');
      String address = tokens.nextToken();
      String more = "";

      int slash = address.indexOf('/');
      if (slash != -1)
        {
        int after = address.indexOf('/', slash+1);
        if (after != -1)
          more = address.substring(after);
        buffer.append(address.substring(0, slash+1));
        buffer.append(ttl);
        buffer.append(more);
        }
      else
        buffer.append(address).append('/').append(ttl);
      while (tokens.hasMoreTokens())
        buffer.append(' ').append(tokens.nextToken());
      connection = buffer.toString();
      urlInfo = null;
      }
    catch (Exception e)
      {
      }
    }

  /** Returns port as a string
   */
  public String getPortString()
    {
    if (isUrl())
      {
      UrlParts u = getUrlInfo();
      return (u == null) ? null : u.getPort() + "";
      }
    
    
    String port = null;
    StringTokenizer tokens = null;
    // The port is the second token of the media line, kept as text so a 5004/2 form reaches
    // isValid intact; a missing token gives null.
    tokens = new StringTokenizer(mediaLine);
    
    try
      {
      tokens.nextToken();
      port = tokens.nextToken();
      }
    catch (Exception e)
      {
      }
    return port;
  }
    
  /** Returns port as an int
   *  Returns -1 if NaN
   */
  public int getPort()
    {
    int p = -1;
    String port = getPortString();
    if ((port != null) && (port.length() != 0)) 
      {
      try
		    {
        // A port/count value such as 5004/2 fails to parse here and yields -1.
        p = (new Integer(port)).intValue();		
        } 
		  catch (NumberFormatException e) 
		    {
        p = -1;
      }
	  }
    return p;
  }

  /** Look for "sendport" attribute tag and return its assigned port
   */
  public String getSendPort()
    {
    // Returns the sendport attribute only when it parses as an integer; absent and non-numeric
    // values both give -1 as text.
    String sendport = getAttribute("sendport");
    if (sendport != null)
      {
      try
        {
        int p = Integer.parseInt(sendport);
        }
      catch (NumberFormatException e)
        {
        return "-1";
        }
      }
    else
      {
      return "-1";
      }
    return sendport;
    }
	
  public void setPort(String port)
    {
    StringBuffer buffer = new StringBuffer();
    // Swaps the second token for the new port and keeps the media type and every later token.
    StringTokenizer tokens = new StringTokenizer(mediaLine);
    try
      {
      buffer.append(tokens.nextToken()).append(' ');
      tokens.nextToken();
      buffer.append(port);
      while (tokens.hasMoreTokens())
        buffer.append(' ').append(tokens.nextToken());
      mediaLine = buffer.toString();
      }
    catch (Exception e)
      {
      }
    }

  public String getProtocol()
    {
    // Known names map to the RtpConstants media values; anything else, including null from a short
    // media line, is returned unchanged.
    String protocol = parseProtocol(mediaLine);
    if ("audio".equals(protocol))
      return RtpConstants.MEDIA_AUDIO;
    else if ("video".equals(protocol))
      return RtpConstants.MEDIA_VIDEO;
    else if ("mstarcontrol".equals(protocol))
      return RtpConstants.MEDIA_MSTAR_CONTROL;
    else if ("web".equals(protocol))
      return RtpConstants.MEDIA_WEB;
    else if ("wbreliable".equals(protocol))
      return RtpConstants.MEDIA_WB_RELIABLE;
    else if ("wbbesteffort".equals(protocol))
      return RtpConstants.MEDIA_WB_BEST_EFFORT;
    return protocol;
    }

  /** Filters unsupported formats out of the media line.
   * m=<media> sp <port> sp <proto> sp <fmt>
   *
   * return true if any of the formats was accepted.
   */
  public boolean filterCodecs()
    {
    
    Vector v = null;
    Vector removed = null;
    Vector accepted = null;

    Vector formValue = new Vector();
    // Expects at least three tokens; everything after the transport is the format list.
    StringTokenizer st = new StringTokenizer(mediaLine, " ");

    String mediaHeader = st.nextToken();
    String port = st.nextToken();
    String proto = st.nextToken();

    int fmtIndex = 0;
    while (st.hasMoreTokens())
      formValue.add(st.nextToken());
    
    boolean ok = false;
    
    v = formValue;
    removed = new Vector();
    accepted = new Vector();

    // Audio keeps only format 0 and video keeps 26 and 31; application lines judge just their
    // first format, and any other media type accepts nothing, so the method returns false and
    // changes nothing.
    if ("audio".equals(mediaHeader))
        {
          for (Enumeration e = v.elements() ; e.hasMoreElements() ;) 
            {
              String s = (String)e.nextElement();
              if (s.equals("0")) // ULAW ok
                {
                  accepted.add(s);
                  ok = true;
                }
              else
                {
                  removed.add(s);
                }
            }
        }
    else if ("video".equals(mediaHeader))
        {
          for (Enumeration e = v.elements() ; e.hasMoreElements() ;) 
            {
              String s = (String)e.nextElement();
              if (s.equals("26") || s.equals("31")) // JPEG or H261 ok
                {
                  accepted.add(s);
                  ok = true;
                }
              else
              {
                  removed.add(s);
              }
            }
        }
    else if ("application".equals(mediaHeader))
      {
        String s = (String)(v.elementAt(fmtIndex));

        if (s.equals("mstarcontrol") || s.equals("web") || s.equals("wbreliable") || s.equals("wbbesteffort"))
          {
            accepted.add(s);
            ok = true;
          }
        else
          {
            removed.add(s);
          }
      }

    if (ok)
      {
        // recreate media line

        String fmt = "";

        for (Enumeration f = accepted.elements() ; f.hasMoreElements() ;)
          {
            String s = (String) f.nextElement();
            fmt += s+" ";
          }

        // E.g. audio 5004 RTP/AVP 0 8 101 becomes audio 5004 RTP/AVP 0.
        mediaLine = mediaHeader+" "+port+" "+proto+" "+fmt.trim();
        
        // drop the rtpmap and fmtp lines of the removed payload types
        
        if (attributes != null)
          {
            int activeAttributes = 0;
            for (int a = 0; a<attributes.length; a++)
              {
                for (Enumeration r = removed.elements() ; r.hasMoreElements() ;)
                  {
                    String t = (String) r.nextElement();
                    // The trailing space in the prefix stops removal of format 1 from also
                    // matching an rtpmap:101 attribute.
                    if (attributes[a] != null &&
                        (attributes[a].startsWith("rtpmap:" + t + " ") ||
                         attributes[a].startsWith("fmtp:" + t + " ")))
                      {
                        attributes[a] = null;
                      }
                  }
                if (attributes[a] != null)
                  activeAttributes++;
              }
            
            // Compacts the surviving attributes into a new array in their original order.
            String []newAttributes = new String[activeAttributes];
            int a = 0;
            for (int i = 0; i<attributes.length; i++)
              if (attributes[i] != null)
                newAttributes[a++] = attributes[i];
            attributes = newAttributes;
            
          }
      }
    return ok;
    } // filterCodecs
  
  /**
   * Returns the fourth token when it is not a number, e.g. application 9000 RTP/AVP wbreliable
   * gives wbreliable, while a numeric one as in audio 5004 RTP/AVP 0 gives the media type audio.
   * Lines with fewer than four tokens give null.
   */
  public static String parseProtocol(String mediaLine)
    {
    String mediaHeader = null;
    String protocol = null;
    int i = 0;
    StringTokenizer st = new StringTokenizer(mediaLine, " ");
    if (st.hasMoreTokens())
      mediaHeader = st.nextToken();

    while (i < 3 && st.hasMoreTokens())
      {
      protocol = st.nextToken();
      i++;
      }
    if (i == 3)
      {
      try
        {
        int t = Integer.parseInt(protocol);
        return mediaHeader;
        }
      catch (Exception e)
        {
        // protocol is indeed a protocol
        }
      return protocol;
      }
    else
      return null;
    }

  public int getFormatId()
    {
    // Requires at least four tokens; the first format is parsed, and a non-numeric one gives -1.
    StringTokenizer st = new StringTokenizer(mediaLine);
    st.nextToken(); /* m header */
    st.nextToken(); /* port */
    st.nextToken(); /* protocol */
    String digit = st.nextToken();
    int id = 0;
    try
      {
      id = Integer.parseInt(digit);
      }
    catch (Exception e)
      {
      id = -1;
      }
    return(id);
    }

  public String getFormatName()
    {
    StringTokenizer st = new StringTokenizer(mediaLine);
    st.nextToken(); /* m header */
    st.nextToken(); /* port */
    st.nextToken(); /* protocol */
    // A numeric first format is turned into its payload name through RtpConstants; a non-numeric
    // one is returned as written.
    String digit = st.nextToken();
    int id = 0;
    try
      {
      id = Integer.parseInt(digit);
      digit = RtpConstants.getPayloadName(id);
      }
    catch (Exception e)
      {
      }
    return(digit);
    }

  public String getCipherParams()
    {
    // cipherspec takes precedence over cipherparams.
    String spec = getAttribute("cipherspec");
    if (spec == null)
      spec = getAttribute("cipherparams");
    return spec;
    }

  public boolean isValid()
    {
    try
      {
      String port = getPortString();
      if (port == null)
        return false;

      int pport = -1;
      try
        {
        // A port/count value falls back to the part before the slash, e.g. 5004/2 is checked as
        // 5004.
        pport = Integer.parseInt(port);
        }
      catch (NumberFormatException e)
        {
        // may be of syntax <port>/<number>
        int slash = port.indexOf("/");
        if (slash == -1)
          return false;
        port = port.substring(0, slash);
        try
          {
          pport = Integer.parseInt(port);
          }
        catch (NumberFormatException ee)
          {
          return false;
          }
        }

      // Accepts 0 to 65535 only: 70000 & 0xFFFF is 4464, and any negative value also changes under
      // the mask.
      if ((pport & 0xFFFF) != pport)
        return false;

      int b = -1;

      if (isIpv4())
        {
        String address = getAddress();
        // IPv4 only for now..
        StringTokenizer st = new StringTokenizer(address, ".");
        // Needs four dot-separated parts, each 0 to 255; a non-numeric part ends the loop without
        // failing.
        for (int a = 0 ; a<4; a++)
          {
          if (!st.hasMoreTokens())
            return false;
          try
            {
            b = Integer.parseInt(st.nextToken());
            }
          catch (NumberFormatException e)
            {
            break;
            }
          if ((b & 0xFF) != b)
            return false;
          }
        }
      else if (isUrl())
        {
        if (getAddress() == null)
          return false;
        }
      else
        return false; /* unknown address type */

      // A TTL must be 0 to 255 and a non-numeric one throws into the catch below; without a TTL
      // the address must not be multicast.
      String ttlstring = getTtlString();
      if (ttlstring != null)
        {
        b = Integer.parseInt(ttlstring);
        if ((b & 0xFF) != b)
          return false;
        }
      else
        {
        if (isMulticast()) /* implied ttl, must be unicast */
          return false;
        }
      return true;
      }
    catch (Exception e)
      {
      // Any runtime failure, such as a missing connection line, is logged and reported as invalid.
      System.out.println("Exception when validating media '" + getProtocol() + "': <" + e + ">");
      e.printStackTrace();
      return false;
      }
    }

  /**
   * Writes SDP lines joined by newline characters with no trailing newline; null fields and an
   * empty key are skipped and sessionConnection is never written.
   */
  public void appendTo(StringBuffer buffer)
    {
    buffer.append("m=").append(mediaLine);
    if (information != null) 
      buffer.append("\ni=").append(information);
    if (connection != null) 
      buffer.append("\nc=").append(connection);
    if (bandwidth != null) 
      buffer.append("\nb=").append(bandwidth);
    if (encryptionKey != null && encryptionKey.length() != 0) 
      buffer.append("\nk=").append(encryptionKey);
    if (attributes != null) 
      {
      for (int i = 0; i < attributes.length; i++) 
        buffer.append("\na=").append(attributes[i]);
      }
    }

  public boolean equals(Object o)
    {
    if (o == null || !(o instanceof MediaDescription))
      return false;
    return matches((MediaDescription)o);
    }

  /**
   * Uses only the port string, which equal descriptions always share, so it stays consistent with
   * equals.
   */
  public int hashCode()
    {
    String port = getPortString();
    return (port == null) ? 0 : port.hashCode();
    }

  public boolean matches(MediaDescription m)
    {
    if (m == null)
      return false;

    // Each string field counts as equal when both sides give null, via the == branch, or when they
    // are equal strings.
    String ttl = getTtlString();
    String address = getAddress();
    String port = getPortString();
    if (getProtocol().equals(m.getProtocol()) &&
        ((address != null && address.equals(m.getAddress())) ||
         address == m.getAddress()) &&
        ((port != null && port.equals(m.getPortString())) ||
         port == m.getPortString()) &&
        ((ttl != null && ttl.equals(m.getTtlString())) ||
         ttl == m.getTtlString()) &&
        getFormatName().equals(m.getFormatName()))
      {
      return true;
      }
    return false;
    }

  /**
   * Prefix match, first attribute wins: sendport:6000 gives 6000, and a value-less flag such as
   * recvonly is returned whole.
   */
  public String getAttribute(String name)
    {
    if (attributes == null)
      return null;
    for (int a = 0; a<attributes.length; a++)
      if (attributes[a].startsWith(name))
        {
        int colon = attributes[a].indexOf(":");
        if (colon < 0)
          return attributes[a];
        return attributes[a].substring(colon+1);
        }
    return null;
    }

  }
