/*
 * Process-wide singleton that maps integer ids to source numbers and turns those into display
 * names. Each name getter looks up the mapped source in ChannelRegistry for the reliable
 * whiteboard media and trims the result. It falls back to a localized anonymous string when the id
 * is unmapped or the registry returns null. Whiteboard fills the map from received packets,
 * mapping an operation's sequence to the sender SSRC, and searches it by value when a member
 * leaves.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class ParticipantNames {

    /**
     * Filled once in the static block from the Messages bundle; if a key is missing,
     * ResourceBundle.getString throws and the class fails to initialize.
     */
    public static final String ANONYMOUS_CNAME;
    public static final String ANONYMOUS_NAME;
    public static final String ANONYMOUS_SHORT_NAME;
    public static final String ANONYMOUS_NICK_NAME;
    private static ParticipantNames instance;

    static {
        ResourceBundle bundle = Messages.getBundle();
        ANONYMOUS_CNAME = bundle.getString("anonymousCName");
        ANONYMOUS_NAME = bundle.getString("anonymousName");
        ANONYMOUS_SHORT_NAME = bundle.getString("anonymousShortName");
        ANONYMOUS_NICK_NAME = bundle.getString("anonymousNickName");
    }  
    
    // Instance data ////////////////////////////////////////////////////////
    
    private Hashtable idMap = new Hashtable();
    
    private ParticipantNames() {
    }


    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ParticipantNames getInstance() {
        if (instance == null) {
            instance = new ParticipantNames();
        }
        return instance;
    }
    
    /**
     * Replaces any mapping for fromId and returns the previous target, or -1 when there was none;
     * a stored target of -1 therefore reads the same as no mapping.
     */
    public int putMapping(int fromId, int toId) {
        Integer old =
            (Integer)idMap.put(new Integer(fromId), new Integer(toId));
        if (old != null) {
            return old.intValue();
        }
        return -1;
    }
    
    /**
     * Reverse lookup. Hashtable.contains tests values, so an absent target returns -1 without a
     * scan. Otherwise the first key whose value equals toId wins; with 3→7 and 5→7, the key
     * returned depends on the table's enumeration order.
     */
    public int findKeyByValue(int toId) {
        Integer id = new Integer(toId);
        if (!idMap.contains(id)) {
            return -1;
        }
        
        Enumeration keys = idMap.keys();
        Integer key;
        while (keys.hasMoreElements()) {
            key = (Integer)keys.nextElement();
            if (id.equals((Integer)idMap.get(key))) {
                return key.intValue();
            }
        }
        return -1;
    }
    
    public int getValue(int fromId) {
        Integer key = new Integer(fromId);
        Integer value = (Integer)idMap.get(key);
        if (value != null) {
            return value.intValue();
        }
        return -1;
    }
    
    /**
     * The other name getters follow the same pattern: the anonymous default unless fromId is
     * mapped and the registry has text for that source.
     */
    public String getName(int fromId) {
        String name = ANONYMOUS_NAME;
        Integer rtpSrc = (Integer)idMap.get(new Integer(fromId));
        if (rtpSrc != null) {
            String nameData = ChannelRegistry.lookupName(rtpSrc.
                                                                  intValue(),
                RtpConstants.MEDIA_WB_RELIABLE, true);
            if (nameData != null) {
                name = nameData.trim();
            }
        } //if Integer fromId
        return name;
    }    
    public String getCName(int fromId) {
        String name = ANONYMOUS_CNAME;
        Integer rtpSrc = (Integer)idMap.get(new Integer(fromId));
        if (rtpSrc != null) {
            // Passes the boxed source and no boolean flag, unlike the other lookups.
            String nameData = ChannelRegistry.lookupChannelName(rtpSrc,
                RtpConstants.MEDIA_WB_RELIABLE);
            if (nameData != null) {
                name = nameData.trim();
            }
        } //if Integer fromId
        return name;
    }
    
    public String getAltName(int fromId) {
        String name = ANONYMOUS_NAME;
        Integer rtpSrc = (Integer)idMap.get(new Integer(fromId));
        if (rtpSrc != null) {
            String nameData = ChannelRegistry.describe(rtpSrc,
                RtpConstants.MEDIA_WB_RELIABLE, true);
            if (nameData != null) {
                name = nameData.trim();
            }
        } //if Integer fromId
        return name;
    }

    public String getShortName(int fromId) {
        String name = ANONYMOUS_SHORT_NAME;
        Integer rtpSrc = (Integer)idMap.get(new Integer(fromId));
        if (rtpSrc != null) {
            String nameData =
                ChannelRegistry.lookupShortName(rtpSrc.
                                           intValue(),
                                  RtpConstants.MEDIA_WB_RELIABLE, true);
            if (nameData != null) {
                name = nameData.trim();
            }
        } //if Integer fromId
        return name;
    }

    public String getNickName(int fromId) {
        String name = ANONYMOUS_NICK_NAME;
        Integer rtpSrc = (Integer)idMap.get(new Integer(fromId));
        if (rtpSrc != null) {
            String nameData = ChannelRegistry.lookupNickName(rtpSrc.
                                                                  intValue(),
                RtpConstants.MEDIA_WB_RELIABLE, true);
            if (nameData != null) {
                name = nameData.trim();
            }
        } //if Integer fromId
        return name;
    }

    
    /**
     * Drops every mapping, so all getters return their anonymous defaults until putMapping is
     * called again.
     */
    public void clear() {
        idMap.clear();
    }

}
