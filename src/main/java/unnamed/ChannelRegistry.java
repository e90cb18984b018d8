package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The registry of the members of the session and of their sources per medium. The member
 * reports of the network agents ("member_<media> new|changed|left|dead|awake|sleeping|starved|
 * duplicate <ssrc> ...") reach it over the control bus; it keeps one ParticipantTable per SSRC
 * and hands each report on to its AudioEventListener2 listeners. A member is named by its CNAME;
 * sources are found in the open DatagramSessions, one per medium.
 */
public class ChannelRegistry implements Combiner {

    private static ChannelRegistry instance;

    /** ParticipantTable per SSRC (Integer). */
    private Hashtable members = new Hashtable();
    private Vector listeners = new Vector();
    private ControlBus bus;

    public static synchronized ChannelRegistry getInstance() {
        if (instance == null) {
            instance = new ChannelRegistry();
        }
        return instance;
    }

    private ChannelRegistry() {
        bus = new ControlBus(this, null, "registry", hashCode(),
            "This is the member registry that follows the member reports of the network agents.");
    }

    /**
     * With replay, the listener first hears a join for every source already known.
     */
    public void addListener(AudioEventListener2 listener, boolean replay) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
        if (replay) {
            Object[] tables = members.values().toArray();
            for (int i = 0; i < tables.length; i++) {
                ParticipantTable table = (ParticipantTable) tables[i];
                for (Enumeration e = table.ssrcsByKey.keys(); e.hasMoreElements(); ) {
                    String media = (String) e.nextElement();
                    Vector ssrcs = table.getSsrcs(media);
                    for (int j = 0; j < ssrcs.size(); j++) {
                        listener.onEventJoined(new MemberEvent(this, MemberEvent.MEMBER_JOINED,
                            ((Integer) ssrcs.elementAt(j)).intValue(), media, table));
                    }
                }
            }
        }
    }

    public void removeListener(AudioEventListener2 listener) {
        listeners.removeElement(listener);
    }

    /**
     * Takes the member reports off the control bus.
     */
    public Object combine(Object item, Object data) {
        Message msg = (Message) item;
        if (msg.command == null || !msg.command.startsWith("member_") || msg.argument == null
            || msg.parameter == null) {
            return null;
        }
        String media = msg.command.substring(7).intern();
        String p = msg.parameter.trim();
        int space = p.indexOf(' ');
        Integer ssrc;
        try {
            ssrc = Integer.valueOf(space < 0 ? p : p.substring(0, space));
        } catch (NumberFormatException e) {
            return null;
        }
        String what = msg.argument;
        ParticipantTable table = (ParticipantTable) members.get(ssrc);
        if (what.equals("new") || what.equals("changed")) {
            // A source first heard in data is reported before the session lists it, so it
            // joins with its first description instead.
            RtpSource source = getSource(ssrc, media);
            if (source == null) {
                return null;
            }
            if (table == null) {
                table = new ParticipantTable();
                members.put(ssrc, table);
            }
            table.name = source.cname;
            if (!table.keys.contains("" + ssrc + media)) {
                table.addParticipant(source, media, ssrc);
                dispatch("new", new MemberEvent(this, MemberEvent.MEMBER_JOINED, ssrc.intValue(), media, table));
            }
        }
        if (table != null && !what.equals("new")) {
            dispatch(what, new MemberEvent(this, MemberEvent.MEMBER_CHANGED, ssrc.intValue(), media, table));
        }
        // A source that left is dropped after the listeners have seen it with its member.
        if (table != null && (what.equals("left") || what.equals("dead")) && table.removeParticipant(media, ssrc)) {
            members.remove(ssrc);
        }
        return null;
    }

    private void dispatch(String what, MemberEvent event) {
        Object[] targets = listeners.toArray();
        for (int i = 0; i < targets.length; i++) {
            AudioEventListener2 l = (AudioEventListener2) targets[i];
            if (what.equals("new")) {
                l.onEventJoined(event);
                // A new audio source starts its audio, so its audio is played from now on.
                if (event.getName() == RtpConstants.MEDIA_AUDIO) l.onAudioStarted(event);
            }
            else if (what.equals("changed")) l.onEventStarted(event);
            else if (what.equals("left")) l.onEventLeft(event);
            else if (what.equals("dead")) l.onEventEnded(event);
            else if (what.equals("awake")) l.onAudioStarted(event);
            else if (what.equals("starved")) l.onAudioStopped(event);
            else if (what.equals("sleeping")) l.onAudioChanged(event);
            else if (what.equals("duplicate")) l.onEventFailed(event);
        }
    }

    /**
     * With reset, the members of the left session are forgotten; a rejoin keeps them.
     */
    public static void setRejoin(boolean reset) {
        if (reset) {
            getInstance().members.clear();
        }
    }

    // -- Sessions and sources

    private static DatagramSession getSession(String media) {
        Vector sessions = NetControl.getSessions();
        if (sessions != null) {
            for (int i = 0; i < sessions.size(); i++) {
                DatagramSession s = (DatagramSession) sessions.elementAt(i);
                if (media.equals(s.getSessionName())) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * The source of the SSRC in the medium, or with anyMedia in any medium when the medium has
     * none.
     */
    private static RtpSource findSource(Integer ssrc, String media, boolean anyMedia) {
        Vector sessions = NetControl.getSessions();
        RtpSource found = null;
        if (sessions != null && ssrc != null) {
            for (int i = 0; i < sessions.size(); i++) {
                DatagramSession s = (DatagramSession) sessions.elementAt(i);
                RtpSource source = s.findEntry(ssrc);
                if (source != null && media.equals(s.getSessionName())) {
                    return source;
                }
                if (source != null && anyMedia && found == null) {
                    found = source;
                }
            }
        }
        return found;
    }

    public static RtpSource getSource(Integer ssrc, String media) {
        return findSource(ssrc, media, false);
    }

    public static String lookupChannelName(Integer ssrc, String media) {
        RtpSource source = getSource(ssrc, media);
        return source == null ? null : source.cname;
    }

    public static String lookupName(Integer ssrc, String media, boolean anyMedia) {
        RtpSource source = findSource(ssrc, media, anyMedia);
        return source == null ? null : source.name;
    }

    public static String lookupShortName(Integer ssrc, String media, boolean anyMedia) {
        RtpSource source = findSource(ssrc, media, anyMedia);
        return source == null ? null : source.nameShort;
    }

    public static String lookupNickName(Integer ssrc, String media, boolean anyMedia) {
        RtpSource source = findSource(ssrc, media, anyMedia);
        return source == null ? null : source.nick;
    }

    /**
     * The display name of the source, or the SSRC when no source is known.
     */
    public static String describe(Integer ssrc, String media, boolean anyMedia) {
        RtpSource source = findSource(ssrc, media, anyMedia);
        return source == null ? String.valueOf(ssrc) : source.getDisplayName();
    }

    /** RTP timestamp of the last sender report of the source. */
    public static int getTimestampOffset(Integer ssrc, String media) {
        RtpSource source = getSource(ssrc, media);
        return source == null ? 0 : source.rtpTimeInLastSenderReport;
    }

    /** NTP timestamp of the last sender report of the source. */
    public static long getNtpTimestamp(Integer ssrc, String media) {
        RtpSource source = getSource(ssrc, media);
        return source == null ? 0 : source.ntpTimeInLastSenderReport;
    }

    public static int getLocalSsrc(String media) {
        DatagramSession s = getSession(media);
        return s == null ? NetControl.instanceId : s.configId;
    }

    public static String getChannelAddress(String media) {
        DatagramSession s = getSession(media);
        return s == null ? null : s.host;
    }

    public static int getChannelPort(String media) {
        DatagramSession s = getSession(media);
        return s == null ? -1 : s.port;
    }

    // -- Members by name (CNAME)

    /** The CNAME of this instance, as the sources store it. */
    public static String getLocalName() {
        return NetUtil.getCname().toLowerCase();
    }

    private static ParticipantTable getMember(String name) {
        Object[] tables = getInstance().members.values().toArray();
        for (int i = 0; i < tables.length; i++) {
            ParticipantTable table = (ParticipantTable) tables[i];
            if (name != null && name.equals(table.name)) {
                return table;
            }
        }
        return null;
    }

    public static RtpSource getSource(String name, String media) {
        ParticipantTable table = getMember(name);
        return table == null ? null : table.getLastParticipant(media);
    }

    public static boolean hasMedia(String name, String media) {
        ParticipantTable table = getMember(name);
        return table != null && table.containsMatch(media);
    }

    public static Integer lookupNumber(String name, String media) {
        ParticipantTable table = getMember(name);
        return table == null ? null : table.getLastSsrc(media);
    }

    /** The SSRCs (Integer) of the member in the medium. */
    public static Vector getChannels(String name, String media) {
        ParticipantTable table = getMember(name);
        return table == null ? null : table.getSsrcs(media);
    }

    public static String getName(String name) {
        ParticipantTable table = getMember(name);
        return table == null ? null : table.getName();
    }

    /** The e-mail address. */
    public static String getAddress(String name) {
        ParticipantTable table = getMember(name);
        return table == null ? null : table.getEmail();
    }

    public static String getPhone(String name) {
        ParticipantTable table = getMember(name);
        return table == null ? null : table.getPhone();
    }

    public static String getNickname(String name) {
        ParticipantTable table = getMember(name);
        return table == null ? null : table.getNickname();
    }

    public static String getLocation(String name) {
        ParticipantTable table = getMember(name);
        return table == null ? null : table.getLocation();
    }

    public static int getByteCount(String name) {
        ParticipantTable table = getMember(name);
        return table == null ? 0 : table.getTotalCount();
    }

    public static int getTotalByteCount() {
        int total = 0;
        Object[] tables = getInstance().members.values().toArray();
        for (int i = 0; i < tables.length; i++) {
            total += ((ParticipantTable) tables[i]).getTotalCount();
        }
        return total;
    }

    // -- Media this instance takes part in, told to the others in the control source's APP item

    public static void activate(String media) {
        DatagramSession s = getSession(RtpConstants.MEDIA_MSTAR_CONTROL);
        if (s != null) {
            String list = s.config.mediaMember == null ? "" : s.config.mediaMember;
            if (list.indexOf(media + " ") == -1) {
                s.config.mediaMember = list + media + " ";
            }
        }
    }

    public static void deactivate(String media) {
        DatagramSession s = getSession(RtpConstants.MEDIA_MSTAR_CONTROL);
        if (s != null && s.config.mediaMember != null) {
            int i = s.config.mediaMember.indexOf(media + " ");
            if (i != -1) {
                s.config.mediaMember = s.config.mediaMember.substring(0, i)
                    + s.config.mediaMember.substring(i + media.length() + 1);
            }
        }
    }
}
