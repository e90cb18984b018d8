package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a simple container to collect all the RtpSources from one host
 * identified by its SSRC. Since we allow several sources to have the same
 * type (say audio) we use a Vector to store these per type.
 */

public class ParticipantTable
{
    // Members

    public Hashtable participantsByKey;
    /**
     * Holds ssrc followed by media key as one string. For example, ssrc 1234 with key "k" gives
     * "1234k", and a null ssrc gives "nullk". Removal rebuilds the same string to find the entry.
     */
    public Vector keys;

    // Data members

    public String name;
    public String title;
    
    // Enables debug output
    private final static boolean DEBUG = false;

    /**
     * Each holds the ssrc of the most recently added audio or video source. removeParticipant
     * resets only audioSsrc.
     */
    public Integer audioSsrc;
    public Integer videoSsrc;

    // A table of <media type, Vector of ssrcs>
    public Hashtable ssrcsByKey;

    /**
     * Constructor
     */

    public ParticipantTable()
    {
        // Hashtable and Vector lock each call individually. Sequences such as get-then-put in
        // addParticipant are not atomic.
        participantsByKey = new Hashtable();
        keys = new Vector();

        audioSsrc = null;
        videoSsrc = null;
        name = null;
        title = null;
        
        ssrcsByKey = new Hashtable();
    }

    /**
     * Adds a participant to the table
     *
     * @param rp
     * @param key the media type as a key
     * @param ssrc
     */

    public void addParticipant(RtpSource rp, String key, Integer ssrc)
    {
        // to each key we add a Vector of participants.

        Vector rpsTmp = (Vector) participantsByKey.get(key);

        // no such key yet, create a new Vector
        if (rpsTmp == null) {
            rpsTmp = new Vector();
            participantsByKey.put(key, rpsTmp);
        }

        // we don't expect duplicate entries but check anyway

        if (!(rpsTmp.contains(rp))) {
            // Duplicates are detected with RtpSource.equals. When rp is already present, nothing
            // else is updated, including the ssrc tables.
            rpsTmp.addElement(rp);

            // if audio or video, store the ssrc separately

            if (key.equals(RtpConstants.MEDIA_AUDIO)) {
                // The last source added wins, even if earlier sources of the same media are still
                // listed.
                audioSsrc = ssrc;
            }
            else if (key.equals(RtpConstants.MEDIA_VIDEO)) {
                videoSsrc = ssrc;
            }

            // To make sure "sequencing" is kept intact
            keys.addElement("" + ssrc + key);

            // When the vector is new it already holds ssrc, so the contains check below skips it
            // and the ssrc is not stored twice.
            Vector ssrcs = (Vector) ssrcsByKey.get(key);
            if (ssrcs == null) {
                ssrcs = new Vector();

                // add to vector before doing hashtable.put as an "ssrc vector"
                // should never be empty in the hashtable.

                ssrcs.addElement(ssrc);
                ssrcsByKey.put(key, ssrcs);
            }

            if (!(ssrcs.contains(ssrc))) {
                ssrcs.addElement(ssrc);
            }
        }
    }

    /**
     * Remove participant, and return true if empty
     */

    public boolean removeParticipant(String key, Integer ssrc)
    {
        // A null key makes Hashtable.get throw. A null ssrc throws as soon as a source is
        // compared.
        Vector rpsTmp = (Vector) participantsByKey.get(key);

        // if != null it means we know of at least one such participant
        // with a given ssrc. deleting one should be sufficient.

        if (rpsTmp != null) {
            Enumeration rpsEnum = rpsTmp.elements();
            while (rpsEnum.hasMoreElements()) {
                RtpSource rps = (RtpSource) rpsEnum.nextElement();

                // Compares the int field against the unboxed Integer, not by reference.
                if (rps.ssrc == ssrc.intValue()) {
                    // Removing while enumerating is only acceptable because the break follows
                    // immediately. Only the first source with this ssrc is removed.
                    rpsTmp.removeElement(rps);
                    break;
                }
            }

            // there are no more participants with rps ssrc on media key

            if (rpsTmp.size() == 0) {
                // Keeps the rule that no participant vector in the table is ever empty. The
                // lastElement calls in the getters depend on it.
                participantsByKey.remove(key);
            }
        }

        // we don't have an audio source any longer

        if (key.equals(RtpConstants.MEDIA_AUDIO)) {
            // Cleared for any audio removal, even when no source matched or another audio source
            // remains.
            audioSsrc = null;
        }

        // To make sure "sequencing" is kept intact
        keys.removeElement("" + ssrc + key);

        // An emptied ssrc vector stays in ssrcsByKey, so getSsrcs can return an empty Vector as
        // well as null.
        Vector ssrcs = (Vector) ssrcsByKey.get(key);
        if (ssrcs != null) {
            ssrcs.removeElement(ssrc);
        }

        // return true if empty
        return (participantsByKey.size() == 0);
    }

    //////////////////////////////////////
    ///////////// getters ////////////////
    //////////////////////////////////////

    /**
     * Get all SSRCs of x-type
     */

    public Vector getSsrcs(String key) {
        // Returns the live Vector rather than a copy, or null for an unknown key.
        return (Vector) ssrcsByKey.get(key);
    }

    /**
     * Return true if any video source is an actively transmitting sender.
     */

    public boolean hasActiveVideo()
    {
        Vector v = (Vector) participantsByKey.get(RtpConstants.MEDIA_VIDEO);

            if (v != null) {
                Enumeration e = v.elements();
                while (e.hasMoreElements()) {
                    if (((RtpSource)e.nextElement()).activeSender) {
                        return true;
                    }
                }
            }

        return false;
    }

    /**
     * Returns the SSRC of the last source of x-type
     */

    public Integer getLastSsrc(String key)
    {
        Vector v = (Vector) participantsByKey.get(key);
        if (v != null) {
            // Safe because the vector is never empty; see removeParticipant.
            return new Integer(((RtpSource) v.lastElement()).ssrc);
        }
        return null;
    }

    /**
     * Returns the last source of x-type
     */

    public RtpSource getLastParticipant(String key)
    {
        Vector v = (Vector) participantsByKey.get(key);
        if (v != null) {
            return (RtpSource) v.lastElement();
        }
        return null;
    }


    /**
     * Returns the name of the first source with a non-empty name.
     */

    public String getName()
    {
        // for all source users

        Enumeration e1, e2;
        // Hashtable enumeration order is unspecified, so with several media keys the chosen source
        // is not predictable.
        for (e1 = participantsByKey.elements(); e1.hasMoreElements(); ) {
            // for all sources

            for (e2 = ((Vector)e1.nextElement()).elements();
                e2.hasMoreElements(); ) {
                RtpSource rp = (RtpSource) e2.nextElement();

                // return first
                if (rp.name != null && !rp.name.equals("")) {

                    return rp.name;
                }
            }
        }

        return null;
    }

    /**
     * Returns the loc value of the first source with a non-empty one.
     */

    public String getLocation()
    {
        // for all source users

        Enumeration e1, e2;
        for (e1 = participantsByKey.elements(); e1.hasMoreElements(); ) {
            // for all sources

            for (e2 = ((Vector)e1.nextElement()).elements();
                e2.hasMoreElements(); ) {
                RtpSource rp = (RtpSource) e2.nextElement();

                // return first
                if (rp.loc != null && !rp.loc.equals("")) {
                    return rp.loc;
                }
            }
        }

        return null;
    }

    /**
     * Returns the note of the first source with a non-empty one.
     */

    public String getNote()
    {
        // for all source users

        Enumeration e1, e2;
        for (e1 = participantsByKey.elements(); e1.hasMoreElements(); ) {
            // for all sources

            for (e2 = ((Vector) e1.nextElement()).elements();
                e2.hasMoreElements(); ) {
                RtpSource rp = (RtpSource) e2.nextElement();

                // return first
                if (rp.note != null && !rp.note.equals("")) {
                    return rp.note;
                }
            }
        }

        return null;
    }


    /**
     * Returns the nick of the first source with a non-empty one.
     */

    public String getNickname()
    {
        // for all source users

        Enumeration e1, e2;
        for (e1 = participantsByKey.elements(); e1.hasMoreElements(); ) {
            // for all sources

            for (e2 = ((Vector) (e1.nextElement())).elements();
                e2.hasMoreElements(); ) {
                RtpSource rp = (RtpSource) e2.nextElement();

                // return first
                if (rp.nick != null && !rp.nick.equals("")) {
                    return rp.nick;
                }
            }
        }

        return null;
    }

    /**
     * Returns the short name of the first source with a non-empty one.
     */

    public String getTitle()
    {
        // for all source users

        Enumeration e1, e2;
        for (e1 = participantsByKey.elements(); e1.hasMoreElements(); ) {
            // for all sources

            for (e2 = ((Vector)e1.nextElement()).elements();
                e2.hasMoreElements(); ) {
                RtpSource rp = (RtpSource) e2.nextElement();

                // return first
                if (rp.nameShort != null && !rp.nameShort.equals("")) {

                    return rp.nameShort;
                }
            }
        }

        return null;
    }


    /**
     * Returns the email value of the first source with a non-empty one.
     */

    public String getEmail()
    {
        // for all source users
        Enumeration e1, e2;
        for (e1 = participantsByKey.elements(); e1.hasMoreElements(); ) {
            // for all sources

            for (e2 = ((Vector)e1.nextElement()).elements();
                e2.hasMoreElements(); ) {
                RtpSource rp = (RtpSource) e2.nextElement();

                // return first
                if (rp.email != null && !rp.email.equals("")) {
                    return rp.email;
                }
            }
        }

        return null;
    }

    /**
     * Returns the phone value of the first source with a non-empty one.
     */

    public String getPhone()
    {
        // for all source users

        Enumeration e1, e2;
        for (e1 = participantsByKey.elements(); e1.hasMoreElements(); ) {
            // for all sources

            for (e2 = ((Vector)e1.nextElement()).elements();
                e2.hasMoreElements(); ) {
                RtpSource rp = (RtpSource) e2.nextElement();

                // return first
                if (rp.phone != null && !rp.phone.equals("")) {
                    return rp.phone;
                }
            }
        }

        return null;
    }


    /**
     * Returns the tool value of the first source with a non-empty one.
     */

    public String getHomepage(String x)
    {
        // for all source users

        Enumeration e1, e2;
        for (e1 = participantsByKey.elements(); e1.hasMoreElements();) {
            // for all sources

            for (e2 = ((Vector) (e1.nextElement())).elements();
                e2.hasMoreElements(); )
            {
                RtpSource rp = (RtpSource) e2.nextElement();

                // return first
                if ( (rp.tool != null) && (!rp.tool.equals("")) ) {
                    return rp.tool;
                }
            }
        }

        return null;
    }


    /**
     * Returns the IP of the first source with a known address.
     */

    public String getHostAddress()
    {
        // for all source users

        Enumeration e1, e2;
        for (e1 = participantsByKey.elements(); e1.hasMoreElements(); ) {
            // for all sources
            for (e2 = ((Vector)e1.nextElement()).elements();
                e2.hasMoreElements(); ) {
                RtpSource rp=(RtpSource) e2.nextElement();
                if (rp.inetAddress != null) {
                    // Returns the textual address without a name lookup.
                    return rp.inetAddress.getHostAddress();
                }
            }
        }

        return null;
    }

    /**
     * Returns the NTP timestamp of the last sender report of the last
     * source of x-type, or 0.
     */

    public long getLastTimestamp(String key)
    {
        Vector v = (Vector) participantsByKey.get(key);
        if (v != null) {
            return ((RtpSource) v.lastElement()).ntpTimeInLastSenderReport;
        }
        return 0;
    }

    /**
     * Returns the RTP timestamp of the last sender report of the last
     * source of x-type, or 0.
     */

    public int getLastPort(String key)
    {
        Vector v = (Vector) participantsByKey.get(key);
        if (v != null) {
            return ((RtpSource) v.lastElement()).rtpTimeInLastSenderReport;
        }
        return 0;
    }


    /**
     * Returns the tool version of the last source of x-type, or 0.
     */

    public double getLastLevel(String key)
    {
        Vector v = (Vector) participantsByKey.get(key);
        if (v != null) {
            return ((RtpSource) v.lastElement()).toolVersion;
        }
        return 0;
    }

    /**
     * Returns the host name of the first source with a known address.
     */

    public String getHostName()
    {
        Enumeration e1, e2;
        for (e1 = participantsByKey.elements(); e1.hasMoreElements(); ) {

            for (e2 = ((Vector) (e1.nextElement())).elements();
                e2.hasMoreElements(); ) {
                RtpSource rp = (RtpSource) e2.nextElement();
                if (rp.inetAddress != null) {
                    // InetAddress.getHostName may perform a reverse DNS lookup, so this call can
                    // block.
                    return rp.inetAddress.getHostName();
                }
            }
        }

        return null;
    }

    /**
     * Get total number of bytes received
     */

    public int getTotalCount()
    {
        // The sum is an int and wraps once the total passes Integer.MAX_VALUE (2147483647 bytes).
        int total = 0;

        Enumeration e1, e2;
        for (e1 = participantsByKey.elements(); e1.hasMoreElements(); ) {
            for (e2 = ((Vector)e1.nextElement()).elements();
                e2.hasMoreElements(); ) {

                RtpSource ps = (RtpSource) e2.nextElement();
                total += ps.receivedBytes;
            }
        }

        return total;
    }

    /**
     * @return true if match
     */

    public boolean containsMatch(String toolName)
    {
        if (participantsByKey != null) {
            // For chat, the match is made against control sources whose mediaMember contains
            // toolName, ignoring case. Other tools match on the media key itself. A null toolName
            // throws at the Hashtable lookup.
            if (RtpConstants.MEDIA_CHAT.equals(toolName)) {
                Vector v = (Vector) participantsByKey.get(RtpConstants.MEDIA_MSTAR_CONTROL);
                if (v != null) {
                    Enumeration e = v.elements();
                    while (e.hasMoreElements()) {
                        RtpSource rs = (RtpSource) e.nextElement();
                        if ( (rs.mediaMember != null) && (rs.mediaMember.toLowerCase().indexOf(toolName.toLowerCase()) != -1) ) {
                            return true;
                        }
                    }
                }
            }
            else {
                if (participantsByKey.get(toolName) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "" + name + " videoSSRC: " + videoSsrc;
    }

    private static void log(Object o)
    {
        // DEBUG is a compile-time false, so log prints nothing.
        if (DEBUG) {
            System.err.println("DEBUG: Participant: " + o);
        }

    }
}
