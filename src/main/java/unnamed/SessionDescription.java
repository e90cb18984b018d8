/*
 * Parses line-oriented session description text, where each line is a letter, '=' and a value,
 * into public fields plus one MediaDescription per 'm=' line, and writes it back in the same form.
 * parse fills session fields until the first 'm=' line, then sends 'b', 'k', 'i', 'c' and 'a'
 * lines to the current media entry. Attributes starting with "prineto." from either level are
 * merged into one session array. The other methods query or edit the parsed arrays (attributes,
 * addresses, TTLs, media), and appendTo rebuilds the text from the fields. The static helpers
 * expect a valid media index and throw otherwise.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import prineto.util.OS;

/**
 * clone replaces nested arrays and objects with copies, so a copy can be edited without touching
 * the source.
 */
public class SessionDescription implements Cloneable
{
    /**
     * Parsed from the 'v=' line. It stays 0 when that line is missing or is not a number, and it
     * is always written back.
     */
    public long version;
    /**
     * Raw 'o=' value. parse substitutes a placeholder when none is given, so originObject can
     * always be built.
     */
    public String owner;
    public Origin originObject;
    public String sessionName;
    public String information;
    public String uri;
    /**
     * First entry of emails after parse; phone is filled the same way from phones.
     */
    public String email;
    public String phone;
    public String[] emails;
    public String[] phones;
    //
    // Connection-field.
    //
    public String connectionData;
    /**
     * Only 't=' values seen before the first media line; parse rejects text that has none.
     */
    public String[] times;
    public String repeat;
    public String zoneAdjustments;
    //
    // Attributes.
    //
    public String[] attributes;
    /**
     * Never null after parse, though it may be empty; entries whose isValid reports false are
     * dropped.
     */
    public MediaDescription[] mediaDescriptions;
    public String encryptionKey;
    public String bandwidth;
    /**
     * Parsed form of bandwidth, rebuilt each time a session-level 'b=' line is read.
     */
    public Bandwidth bandwidthInfo;
    /**
     * Attribute values starting with "prineto." and longer than ten characters, gathered from both
     * session and media levels and written after the ordinary attributes.
     */
    public String[] prinetoAttributes;

    public
    SessionDescription(String s)
    throws ProtocolException
    {
        parse(s);
    }

    public
    SessionDescription()
    {
    }

    public static SessionDescription
    fromFile(String s)
    {
        DataInputStream datainputstream = null;
        try
        {
            // Reads as many bytes as available() reports and decodes them with the platform
            // default charset. Any failure, including a parse error, is printed and gives a null
            // result.
            datainputstream = new DataInputStream(new FileInputStream(s));
            byte data[] = new byte[datainputstream.available()];
            datainputstream.readFully(data);
            datainputstream.close();
            return new SessionDescription(new String(data));
        }
        catch(Exception exception)
        {
            if(datainputstream != null)
                try { datainputstream.close(); } catch(Exception exception1) { }
            System.err.println("SDPPacket: Error reading SDP-packet, " + exception);
        }
        return null;
    }

    @Override
    public Object
    clone()
    {
        try
        {
            // super.clone shares every reference, so each mutable array and nested object is
            // replaced by its own copy; strings stay shared.
            SessionDescription sessiondescription = (SessionDescription)super.clone();
            if(originObject != null)
                sessiondescription.originObject = (Origin)originObject.clone();
            if(prinetoAttributes != null)
                sessiondescription.prinetoAttributes = prinetoAttributes.clone();
            if(emails != null)
                sessiondescription.emails = emails.clone();
            if(phones != null)
                sessiondescription.phones = phones.clone();
            if(times != null)
                sessiondescription.times = times.clone();
            if(attributes != null)
                sessiondescription.attributes = attributes.clone();
            if(bandwidthInfo != null)
                sessiondescription.bandwidthInfo = (Bandwidth)bandwidthInfo.clone();
            if(mediaDescriptions != null)
            {
                // Copying the array alone would still share the MediaDescription objects, so each
                // element is cloned as well.
                sessiondescription.mediaDescriptions = mediaDescriptions.clone();
                for(int i = 0; i < sessiondescription.mediaDescriptions.length; i++)
                    sessiondescription.mediaDescriptions[i] = (MediaDescription)mediaDescriptions[i].clone();

            }
            return sessiondescription;
        }
        catch(Exception exception)
        {
            // A failure in any nested clone surfaces as InternalError instead of a checked
            // exception.
            throw new InternalError(exception.toString());
        }
    }

    /**
     * Assigns only the fields it finds lines for, so values from an earlier call or set by hand
     * remain when the text lacks those lines.
     */
    public void
    parse(String s)
    throws ProtocolException
    {
        try
        {
            int i = 0;
            Vector attributeList = new Vector();
            Vector emailList = new Vector();
            Vector phoneList = new Vector();
            MediaDescription mediadescription = null;
            Vector mediaList = new Vector();
            Vector prinetoList = new Vector();
            Vector timeList = new Vector();
            // Splitting on '\n' skips empty lines, and the trim below removes a trailing '\r'.
            StringTokenizer stringtokenizer = new StringTokenizer(s, "\n");
            while(stringtokenizer.hasMoreTokens()) 
            {
                String line = stringtokenizer.nextToken();
                char c = line.charAt(0);
                // Lines without '=' in second position are skipped, for example "x" or "ab=c".
                if(line.length() < 2 || line.charAt(1) != '=')
                    continue;
                line = line.substring(2, line.length());
                line = line.trim();
                // i stays 0 until the first media line has been reached
                if(i == 0 && c != 'm')
                    switch(c)
                    {
                    // Unlisted letters are ignored; 'm' never reaches this switch.
                    default:
                        break;

                    case 'i': // 'i'
                        information = line;
                        break;

                    case 'p': // 'p'
                        phoneList.addElement(line);
                        break;

                    case 'e': // 'e'
                        emailList.addElement(line);
                        break;

                    case 'b': // 'b'
                        bandwidth = line;
                        bandwidthInfo = new Bandwidth(bandwidth);
                        break;

                    case 'u': // 'u'
                        uri = line;
                        break;

                    case 'r': // 'r'
                        repeat = line;
                        break;

                    case 'z': // 'z'
                        zoneAdjustments = line;
                        break;

                    case 'o': // 'o'
                        owner = line;
                        break;

                    case 't': // 't'
                        timeList.addElement(line);
                        break;

                    case 's': // 's'
                        sessionName = line;
                        break;

                    case 'c': // 'c'
                        connectionData = line;
                        break;

                    case 'k': // 'k'
                        encryptionKey = line;
                        break;

                    case 'a': // 'a'
                        // "prineto." is 8 characters and the value must exceed 10, so "prineto.ab"
                        // (exactly 10 characters) is still stored as an ordinary attribute.
                        if(line.length() > 10 && line.substring(0, 8).equals("prineto."))  {
                            prinetoList.addElement(line);
                        }
                        else
                            attributeList.addElement(line);
                        break;

                    case 'v': // 'v'
                        try
                        {
                            // A malformed version is only logged, and version keeps its earlier
                            // value.
                            version = Long.parseLong(line);
                        }
                        catch(Exception exception)
                        {
                            System.err.println("SDPPacket: Error in parsing SDP-version: " + line);
                        }
                        break;
                    }
                else
                {
                    // Every line from the first 'm' onward comes here, so session-only letters
                    // such as 't', 's' or 'o' placed after it are ignored.
                    i = 1;
                    switch(c)
                    {
                    default:
                        break;

                    case 'm': // 'm'
                        // The attributes collected since the previous 'm' line belong to that
                        // entry. On the first 'm', what was collected so far is the session's
                        // times and attributes instead.
                        if(mediadescription != null)
                        {
                            if(attributeList.size() > 0)
                            {
                                mediadescription.attributes = new String[attributeList.size()];
                                attributeList.copyInto(mediadescription.attributes);
                            }
                        } else
                        {
                            if(timeList.size() > 0)
                            {
                                times = new String[timeList.size()];
                                timeList.copyInto(times);
                            }
                            if(attributeList.size() > 0)
                            {
                                attributes = new String[attributeList.size()];
                                attributeList.copyInto(attributes);
                            }
                        }
                        // Clearing here is what separates one level's attributes from the next.
                        attributeList.removeAllElements();
                        mediadescription = new MediaDescription();
                        mediaList.addElement(mediadescription);
                        mediadescription.mediaLine = line;
                        // Equals the final session 'c=' value, because any later 'c=' line is
                        // routed to a media entry.
                        mediadescription.sessionConnection = connectionData;
                        break;

                    case 'b': // 'b'
                        // mediadescription is non-null here, because this branch is entered only
                        // after an 'm' line has created one.
                        mediadescription.bandwidth = line;
                        mediadescription.mediaSource = new Bandwidth(line);
                        break;

                    case 'k': // 'k'
                        mediadescription.encryptionKey = line;
                        break;

                    case 'i': // 'i'
                        mediadescription.information = line;
                        break;

                    case 'c': // 'c'
                        mediadescription.connection = line;
                        break;

                    case 'a': // 'a'
                        if(line.length() > 10 && line.substring(0, 8).equals("prineto.")) {
                            prinetoList.addElement(line);
                            break;
                        }
                        attributeList.addElement(line);
                        break;
                    }
                }
            }
            if(mediaList.size() > 0)
            {
                // Attributes after the last 'm' line belong to that last entry.
                if(attributeList.size() > 0)
                {
                    mediadescription.attributes = new String[attributeList.size()];
                    attributeList.copyInto(mediadescription.attributes);
                }
                // Walking from the end lets removals happen without shifting the entries not yet
                // visited.
                int k = mediaList.size() - 1;
                do
                {
                    if(k < 0)
                        break;
                    MediaDescription entry = (MediaDescription)mediaList.elementAt(k);
                    if(!entry.isValid())
                        if(OS.isPocketPC()) {
                            mediaList.removeElementAt(k);
                        }
                        else {
                            mediaList.remove(k);
                        }
                    k--;
                } while(true);
            } else
            {
                if(timeList.size() > 0)
                {
                    times = new String[timeList.size()];
                    timeList.copyInto(times);
                }
                if(attributeList.size() > 0)
                {
                    attributes = new String[attributeList.size()];
                    attributeList.copyInto(attributes);
                }
            }
            // With no media the field becomes an empty array, not null.
            mediaDescriptions = new MediaDescription[mediaList.size()];
            if(!mediaList.isEmpty()) {
                mediaList.copyInto(mediaDescriptions);
            }
            if (prinetoList.size() > 0) {
                prinetoAttributes = new String[prinetoList.size()];
                prinetoList.copyInto(prinetoAttributes);
            }
            
            if(owner == null)
            {
                // Placeholder origin, so that Origin can be constructed below.
                owner = "fake 0 0 IN IP4 0.0.0.0";
            }
            originObject = new Origin(owner);
            if(emailList.size() > 0)
            {
                emails = new String[emailList.size()];
                emailList.copyInto(emails);
                email = emails[0];
            }
            if(phoneList.size() > 0)
            {
                phones = new String[phoneList.size()];
                phoneList.copyInto(phones);
                phone = phones[0];
            }
        }
        catch(Exception exception1)
        {
            // Any runtime error above, such as a failing Bandwidth or Origin constructor, is
            // printed and rethrown as ProtocolException.
            exception1.printStackTrace();
            throw new ProtocolException("Parse error: <" + exception1 + ">");
        }
        // These checks come after the try, so their messages are not wrapped as parse errors.
        if(sessionName == null)
            throw new ProtocolException("Required field, Session Name (s), not found.");
        if(times == null || times.length <= 0)
            throw new ProtocolException("Required field, Active Time (t), not found.");
        else
            return;
    }

    public void
    addAttribute(String s)
    {
        String as[];
        // Copies into an array one element longer, so each call costs O(n); duplicate values are
        // kept.
        if(attributes == null || attributes.length == 0)
        {
            as = new String[1];
            as[0] = s;
        } else
        {
            as = new String[attributes.length + 1];
            System.arraycopy(attributes, 0, as, 0, attributes.length);
            as[attributes.length] = s;
        }
        attributes = as;
    }

    public void
    addMediaAttribute(String s, int i)
    {
        // i is not range-checked, so a bad index throws.
        if(mediaDescriptions[i].attributes == null)
        {
            mediaDescriptions[i].attributes = new String[1];
            mediaDescriptions[i].attributes[0] = s;
        } else
        {
            String as[] = mediaDescriptions[i].attributes;
            String extended[] = new String[as.length + 1];
            System.arraycopy(as, 0, extended, 0, as.length);
            extended[as.length] = s;
            mediaDescriptions[i].attributes = extended;
        }
    }

    public void
    addMediaDescription(MediaDescription mediadescription)
    {
        // A null argument is ignored.
        if(mediadescription == null)
            return;
        if(mediaDescriptions != null)
        {
            MediaDescription amediadescription[] = new MediaDescription[mediaDescriptions.length + 1];
            System.arraycopy(mediaDescriptions, 0, amediadescription, 0, mediaDescriptions.length);
            amediadescription[mediaDescriptions.length] = mediadescription;
            mediaDescriptions = amediadescription;
        } else
        {
            mediaDescriptions = new MediaDescription[1];
            mediaDescriptions[0] = mediadescription;
        }
    }
    
    public String 
    getPrinetoAttribute(String s)
    {
        if(prinetoAttributes == null)
            return null;
        for(int i = 0; i < prinetoAttributes.length; i++)
        {
           // Prefix match, and the first hit wins. The text after the first ':' is returned, or
           // the whole entry when it has no ':'.
           if(!prinetoAttributes[i].startsWith(s))
               continue;
           int index = prinetoAttributes[i].indexOf(":");
           if(index < 0)
               return prinetoAttributes[i];
           s = prinetoAttributes[i].substring(index + 1);
           return s;
         }

        return null;
    }

    public String
    getAttribute(String s)
    {
        if(attributes == null)
            return null;
        for(int i = 0; i < attributes.length; i++)
        {
           // With "tool:vic" stored, a lookup of "tool" returns "vic". Because this is a prefix
           // test, "rtp" would also match "rtpmap:...".
           if(!attributes[i].startsWith(s))
               continue;
           int index = attributes[i].indexOf(":");
           if(index < 0)
               return attributes[i];
           s = attributes[i].substring(index + 1);
           return s;
         }

        return null;
    }

    public void
    removeAttribute(String s)
    {
        if(attributes == null || attributes.length == 0)
            return;
        Vector vector = new Vector();
        for(int i = 0; i < attributes.length; i++)
        {
            String attribute = attributes[i];
            // Drops every entry with the prefix, and also any null entries.
            if(attribute != null && !attribute.startsWith(s))
                vector.addElement(attribute);
        }

        String as[] = new String[vector.size()];
        vector.copyInto(as);
        attributes = as;
    }

    public void
    removeMediaAttribute(String s, int i)
    {
        // Out-of-range indexes are ignored here, unlike in addMediaAttribute.
        if(i < 0 || i >= mediaDescriptions.length)
            return;
        if(mediaDescriptions[i].attributes == null || mediaDescriptions[i].attributes.length == 0)
            return;
        Vector vector = new Vector();
        for(int j = 0; j < mediaDescriptions[i].attributes.length; j++)
        {
            String attribute = mediaDescriptions[i].attributes[j];
            if(attribute != null && !attribute.startsWith(s))
                vector.addElement(attribute);
        }

        String as[] = new String[vector.size()];
        vector.copyInto(as);
        mediaDescriptions[i].attributes = as;
    }

    public static String[]
    filterAttributes(String as[], String s)
    {
        if(as == null || as.length == 0)
            return null;
        // Sized for the case where every entry matches, then trimmed to the i matches. No match
        // gives null, not an empty array.
        String matches[] = new String[as.length];
        int i = 0;
        for(int j = 0; j < as.length; j++)
            if(as[j].startsWith(s))
                matches[i++] = as[j];

        if(i > 0)
        {
            String result[] = new String[i];
            System.arraycopy(matches, 0, result, 0, i);
            return result;
        } else
        {
            return null;
        }
    }

    public boolean
    isMulticast()
    {
        // With no session address the result starts true, so it depends on the media entries
        // alone. No address and no media gives true.
        boolean multicast = true;
        String s = getAddress();
        if(s != null)
        {
            StringTokenizer stringtokenizer = new StringTokenizer(s, ".");
            if(stringtokenizer.hasMoreTokens())
            {
                try
                {
                    int i = Integer.parseInt(stringtokenizer.nextToken());
                    // Holds for first octets 224 through 239: 239 & 0xf0 = 224, but 240 & 0xf0 =
                    // 240.
                    multicast = (i & 0xf0) == 224;
                }
                catch(NumberFormatException numberformatexception)
                {
                    multicast = false;
                }
            }
        }
        // Each media entry must also report multicast.
        if(mediaDescriptions != null && multicast)
        {
            for(int j = 0; j < mediaDescriptions.length; j++)
                multicast &= mediaDescriptions[j].isMulticast();

        }
        return multicast;
    }

    public boolean
    isUnicast()
    {
        String s = getAddress();
        // Two checks run: the textual NetUtil test, then InetAddress, which may resolve a host
        // name through DNS. A resolution failure is ignored and counts as not multicast.
        if(NetUtil.isMulticastAddress(s))
            return false;
        if(s != null)
            try
            {
                InetAddress inetaddress = InetAddress.getByName(s);
                if(inetaddress != null && inetaddress.isMulticastAddress())
                    return false;
            }
            catch(Exception exception) { }
        if(mediaDescriptions != null)
        {
            for(int i = 0; i < mediaDescriptions.length; i++)
                if(!mediaDescriptions[i].isUnicast())
                    return false;

        }
        return true;
    }

    public boolean
    isMediaValid()
    {
        // True only when every media entry reports isLoopback, or when there are none.
        if(mediaDescriptions != null)
        {
            for(int i = 0; i < mediaDescriptions.length; i++)
                if(!mediaDescriptions[i].isLoopback())
                    return false;

        }
        return true;
    }

    public boolean
    hasEncryptionKey()
    {
        if(encryptionKey != null)
            return true;
        if(mediaDescriptions != null)
        {
            for(int i = 0; i < mediaDescriptions.length; i++)
                if(mediaDescriptions[i].encryptionKey != null)
                    return true;

        }
        return false;
    }

    public static String
    getMediaFormat(SessionDescription sessiondescription, int i)
    {
        // Takes the fourth whitespace token of the media line: "audio 5004 RTP/AVP 0" gives "0",
        // which RtpConstants maps to a name. A non-numeric token or a failed lookup returns the
        // token itself, and fewer than four tokens throws NoSuchElementException.
        StringTokenizer stringtokenizer = new StringTokenizer(sessiondescription.mediaDescriptions[i].mediaLine);
        stringtokenizer.nextToken();
        stringtokenizer.nextToken();
        stringtokenizer.nextToken();
        String s = stringtokenizer.nextToken();
        try
        {
            int k = Integer.parseInt(s);
            return RtpConstants.getPayloadName(k);
        }
        catch(Exception exception) { }
        return s;
    }

    public String
    getAddress()
    {
        String s = null;
        try
        {
            // Takes the third token of the 'c=' value without any '/' suffix, so "IN IP4 host/127"
            // gives "host". A null or short value ends in the catch and yields null.
            StringTokenizer stringtokenizer = new StringTokenizer(connectionData);
            stringtokenizer.nextToken();
            stringtokenizer.nextToken();
            String token = stringtokenizer.nextToken();
            int i = token.indexOf('/');
            if(i != -1)
                s = token.substring(0, i);
            else
                s = token;
        }
        catch(Exception exception) { }
        return s;
    }

    public static String
    getMediaType(SessionDescription sessiondescription, int i)
    {
        StringTokenizer stringtokenizer = new StringTokenizer(sessiondescription.mediaDescriptions[i].mediaLine);
        // First token of the media line, for example "audio".
        return stringtokenizer.nextToken();
    }

    public static String[]
    getMediaAddress(SessionDescription sessiondescription, int i, boolean flag)
    {
        // The result layout is {address, port, ttl}; slots stay null when nothing applies.
        String as[] = new String[3];
        try
        {
            if(!flag)
            {
                String connection;
                if(sessiondescription.mediaDescriptions[i].connection != null)
                    connection = sessiondescription.mediaDescriptions[i].connection;
                else
                    connection = sessiondescription.connectionData;
                if(connection.startsWith("IN IP4"))
                {
                    // Skips the 7 characters "IN IP4 ". "IN IP4 host/127" with media line "audio
                    // 5004 RTP/AVP 0" gives {"host", "5004", "127"}. Without "/ttl" the ttl is
                    // "0", and any third '/' field is ignored.
                    String addressPart = connection.substring(7);
                    StringTokenizer stringtokenizer = new StringTokenizer(addressPart, "/");
                    as[0] = stringtokenizer.nextToken();
                    if(stringtokenizer.hasMoreTokens())
                        as[2] = stringtokenizer.nextToken();
                    else
                        as[2] = "0";
                    StringTokenizer stringtokenizer1 = new StringTokenizer(sessiondescription.mediaDescriptions[i].mediaLine);
                    stringtokenizer1.nextToken();
                    as[1] = stringtokenizer1.nextToken();
                } else
                if(connection.startsWith("IN URL"))
                {
                    as[0] = connection.substring(7);
                    // URL connections get port "-2"; other unrecognised forms get "-1" for both
                    // port and ttl.
                    as[1] = "-2";
                    as[2] = "0";
                } else
                {
                    as[0] = connection;
                    as[1] = "-1";
                    as[2] = "-1";
                }
            } else
            {
                String s = null;
                String mediaUnicast[] = null;
                String sessionUnicast[] = null;
                if(sessiondescription.mediaDescriptions[i].attributes != null)
                    mediaUnicast = filterAttributes(sessiondescription.mediaDescriptions[i].attributes, "unicast");
                if(mediaUnicast != null && mediaUnicast.length != 0 && mediaUnicast[0] != null)
                {
                    // Skips the 8 characters "unicast:", leaving "address/port", so
                    // "unicast:host/6000" gives {"host", "6000", "0"}. A media-level attribute
                    // takes precedence over the session one.
                    s = mediaUnicast[0].substring(8);
                } else
                {
                    // Fall back to the session-level unicast attribute
                    sessionUnicast = filterAttributes(sessiondescription.attributes, "unicast");
                    if(sessionUnicast != null && sessionUnicast.length != 0 && sessionUnicast[0] != null)
                        s = sessionUnicast[0].substring(8);
                }
                if(s != null)
                {
                    StringTokenizer stringtokenizer2 = new StringTokenizer(s, "/");
                    as[0] = stringtokenizer2.nextToken();
                    as[1] = stringtokenizer2.nextToken();
                    as[2] = "0";
                }
            }
        }
        catch(Exception exception)
        {
            // Errors are printed, and the partly filled array is still returned.
            System.out.println("SDPPacket: " + exception + " " + flag + " " + sessiondescription);
        }
        return as;
    }

    public static String[]
    getPrinetoAttributes(SessionDescription sessiondescription)
    {
        return sessiondescription.prinetoAttributes;
    }

    public static String
    getEncryptionKey(SessionDescription sessiondescription)
    {
        return sessiondescription.encryptionKey;
    }

    public static String
    getMediaEncryptionKey(SessionDescription sessiondescription, int i)
    {
        return sessiondescription.mediaDescriptions[i].encryptionKey;
    }

    public String
    getCipherParams()
    {
        return getCipherSpec(this);
    }

    public static String
    getCipherSpec(SessionDescription sessiondescription)
    {
        // Both lookups are prefix matches; "cipherparams" is tried only when no "cipherspec"
        // attribute exists.
        String s = sessiondescription.getAttribute("cipherspec");
        if(s == null)
            s = sessiondescription.getAttribute("cipherparams");
        return s;
    }

    public static String
    getMediaRepeat(SessionDescription sessiondescription, int i)
    {
        // Returns the media entry's getCipherParams value.
        return sessiondescription.mediaDescriptions[i].getCipherParams();
    }

    public int
    getMaxTtl()
    {
        // Starts at 1, but a session 'c=' value replaces it with its TTL, or with 255 when that
        // value has no '/ttl' part. Media TTLs can only raise it, and a non-numeric media TTL
        // throws NumberFormatException.
        int i = 1;
        if(connectionData != null)
            i = parseTtl(connectionData);
        for(int j = 0; j < mediaDescriptions.length; j++)
        {
            String ttlString = mediaDescriptions[j].getTtlString();
            if(ttlString != null)
            {
                int l = Integer.parseInt(ttlString);
                i = Math.max(i, l);
            }
        }

        return i;
    }

    public int
    getMinTtl()
    {
        // Works like getMaxTtl but starts at 255, so without session connection data only media
        // TTLs can lower it.
        int i = 255;
        if(connectionData != null)
            i = parseTtl(connectionData);
        for(int j = 0; j < mediaDescriptions.length; j++)
        {
            String ttlString = mediaDescriptions[j].getTtlString();
            if(ttlString != null)
            {
                int l = Integer.parseInt(ttlString);
                i = Math.min(i, l);
            }
        }

        return i;
    }

    public void
    setTool(String s)
    {
        if(attributes != null)
        {
            for(int i = 0; i < attributes.length; i++)
                if(attributes[i].startsWith("tool:") && attributes[i].indexOf(s) == -1)
                    attributes[i] = "tool:" + s;

        }
    }

    public String
    getTool()
    {
        if(attributes != null)
        {
            for(int i = 0; i < attributes.length; i++)
                if(attributes[i].startsWith("tool:"))
                {
                    // Returns the text after the first ':' of the first "tool:" attribute.
                    int j = attributes[i].indexOf(":") + 1;
                    return attributes[i].substring(j);
                }

        }
        return null;
    }

    @Override
    public String
    toString()
    {
        StringBuffer stringbuffer = new StringBuffer(1024);
        appendTo(stringbuffer);
        return stringbuffer.toString();
    }

    public void
    appendTo(StringBuffer stringbuffer)
    {
        appendSessionHeader(stringbuffer);
        if(mediaDescriptions != null)
        {
            for(int i = 0; i < mediaDescriptions.length; i++)
            {
                appendMedia(stringbuffer, i);
                // A newline follows each media block.
                stringbuffer.append("\n");
            }

        }
    }

    public String
    getSessionHeader()
    {
        StringBuffer stringbuffer = new StringBuffer(512);
        appendSessionHeader(stringbuffer);
        return stringbuffer.toString();
    }

    public void
    appendSessionHeader(StringBuffer stringbuffer)
    {
        // Lines appear in a fixed order: v, o, s, i, u, e, p, c, b, t, r, z, k, then ordinary
        // attributes and the "prineto." ones. version is always written, and an empty key is left
        // out.
        stringbuffer.append("v=").append(version).append("\n");
        if(owner != null)
            stringbuffer.append("o=").append(owner).append("\n");
        if(sessionName != null)
            stringbuffer.append("s=").append(sessionName).append("\n");
        if(information != null)
            stringbuffer.append("i=").append(information).append("\n");
        if(uri != null)
            stringbuffer.append("u=").append(uri).append("\n");
        if(emails != null && emails.length > 0)
        {
            for(int i = 0; i < emails.length; i++)
                stringbuffer.append("e=").append(emails[i]).append("\n");

        }
        if(phones != null && phones.length > 0)
        {
            for(int j = 0; j < phones.length; j++)
                stringbuffer.append("p=").append(phones[j]).append("\n");

        }
        if(connectionData != null)
            stringbuffer.append("c=").append(connectionData).append("\n");
        if(bandwidth != null)
            stringbuffer.append("b=").append(bandwidth).append("\n");
        if(times != null)
        {
            for(int k = 0; k < times.length; k++)
                stringbuffer.append("t=").append(times[k]).append("\n");

        }
        if(repeat != null)
            stringbuffer.append("r=").append(repeat).append("\n");
        if(zoneAdjustments != null)
            stringbuffer.append("z=").append(zoneAdjustments).append("\n");
        if(encryptionKey != null && encryptionKey.length() != 0)
            stringbuffer.append("k=").append(encryptionKey).append("\n");
        if(attributes != null)
        {
            for(int l = 0; l < attributes.length; l++)
                stringbuffer.append("a=").append(attributes[l]).append("\n");

        }
        // parse split these values out, so writing them as 'a=' lines restores them, always at
        // session level.
        if (prinetoAttributes != null && prinetoAttributes.length > 0) {
            for(int l = 0; l < prinetoAttributes.length; l++)
                stringbuffer.append("a=").append(prinetoAttributes[l]).append("\n");

        }
    }

    public void
    appendMedia(StringBuffer stringbuffer, int i)
    {
        mediaDescriptions[i].appendTo(stringbuffer);
    }

    public boolean
    sameMediaAs(SessionDescription sessiondescription)
    {
        if(sessiondescription == null)
            return false;
        // Requires the same count, and each entry here must match some entry of the other. One
        // entry there may satisfy several here, so the test is not one-to-one.
        if(mediaDescriptions.length != sessiondescription.mediaDescriptions.length)
            return false;
        for(int i = 0; i < mediaDescriptions.length; i++)
        {
            boolean found = false;
            for(int j = 0; j < sessiondescription.mediaDescriptions.length; j++)
                if(mediaDescriptions[i].matches(sessiondescription.mediaDescriptions[j]))
                {
                    found = true;
                    break;
                }

            if(!found)
                return false;
        }

        return true;
    }

    public String
    getOriginAddress()
    {
        if(owner == null)
            return null;
        // Origin is built lazily when owner was set without going through parse.
        if(originObject == null)
            originObject = new Origin(owner);
        return originObject.uniqueId;
    }

    private int
    parseTtl(String s)
    {
        int i = 255;
        try
        {
            // Reads the part after the first '/' of the third token, so "IN IP4 host/127/3" gives
            // 127. Missing parts or a non-number leave 255.
            StringTokenizer stringtokenizer = new StringTokenizer(s);
            stringtokenizer.nextToken();
            stringtokenizer.nextToken();
            String address = stringtokenizer.nextToken();
            StringTokenizer stringtokenizer1 = new StringTokenizer(address, "/");
            stringtokenizer1.nextToken();
            i = Integer.parseInt(stringtokenizer1.nextToken());
        }
        catch(NoSuchElementException nosuchelementexception) { }
        catch(NumberFormatException numberformatexception) { }
        return i;
    }

    public boolean
    removeInvalidMedia()
    {
        int i = 0;
        // Entries whose filterCodecs returns false are nulled in place, then the survivors are
        // packed in order into a new array. The return value reports whether any remain.
        for(int j = 0; j < mediaDescriptions.length; j++)
            if(mediaDescriptions[j].filterCodecs())
                i++;
            else
                mediaDescriptions[j] = null;

        MediaDescription amediadescription[] = new MediaDescription[i];
        int k = 0;
        for(int l = 0; l < mediaDescriptions.length; l++)
            if(mediaDescriptions[l] != null)
                amediadescription[k++] = mediaDescriptions[l];

        mediaDescriptions = amediadescription;
        return i > 0;
    }

    public static SessionDescription
    intersect(SessionDescription sessiondescription, SessionDescription sessiondescription1)
    {
        // The result starts as a deep copy of the second description, so its session fields come
        // from there.
        SessionDescription result = (SessionDescription)sessiondescription1.clone();
        Vector vector = new Vector();
        // For each media entry of the first argument, in its order, the first entry of the second
        // with an equal getProtocol is taken. Unmatched entries are dropped, and two entries of
        // the first may pick the same one.
        for(int i = 0; i < sessiondescription.mediaDescriptions.length; i++)
        {
            String s = sessiondescription.mediaDescriptions[i].getProtocol();
            for(int j = 0; j < sessiondescription1.mediaDescriptions.length; j++)
            {
                if(!s.equals(sessiondescription1.mediaDescriptions[j].getProtocol()))
                    continue;
                // Adds the second argument's own object, not the clone's copy, so the result and
                // the second description share these entries.
                vector.addElement(sessiondescription1.mediaDescriptions[j]);
                break;
            }

        }

        MediaDescription amediadescription[] = new MediaDescription[vector.size()];
        for(int k = 0; k < vector.size(); k++)
            amediadescription[k] = (MediaDescription)vector.elementAt(k);

        result.mediaDescriptions = amediadescription;
        return result;
    }
}
