/*
 * An immutable event carrying a numeric id and type, a name, a participant table and an optional
 * extra string, along with eleven integer codes from 0 to 10. Both constructors store their
 * arguments as given, and the shorter one leaves extra null. Only the getters read the state back.
 */
package unnamed;

import java.util.EventObject;

/**
* An event which indicates something happened to members.
*/
public class MemberEvent extends EventObject {

    /**
     * Consecutive codes 0 to 10; nothing in this class checks that any field holds one of them.
     */
    public static final int MEMBER_ADDED = 0;
    public static final int MEMBER_REMOVED = 1;
    public static final int MEMBER_UPDATED = 2;
    public static final int MEMBER_CHANGED = 3;
    public static final int MEMBER_JOINED = 4;
    public static final int MEMBER_LEFT = 5;
    public static final int MEMBER_MOVED = 6;
    public static final int MEMBER_STATE = 7;
    public static final int MEMBER_ROLE = 8;
    public static final int MEMBER_INFO = 9;
    public static final int MEMBER_OTHER = 10;
    /**
     * The SSRC of the member's source; id holds one of the MEMBER_ constants.
     */
    private int type;
    private String name;
    private ParticipantTable member;
    private String extra;
    private int id;

    public String toString() {
        // Prints type, name and id in that order, leaving out member and extra.
        return "MemberEvent: " + type + " " + name + " " + id;
    }

    public MemberEvent(Object source, int id, int type, String name,
        ParticipantTable member) {
        this(source, id, type, name, member, null);
    }

    public MemberEvent(Object source, int id, int type, String name,
        ParticipantTable member, String extra) {
        super(source);
        this.id = id;
        this.type = type;
        this.name = name;
        this.member = member;
        this.extra = extra;
    }

    public int getId() {
        return this.id;
    }

    public int getType() {
        return this.type;
    }

    public ParticipantTable getMember() {
        return this.member;
    }

    public String getName() {
        return this.name;
    }

    public String getExtra() {
        return this.extra;
    }

}
