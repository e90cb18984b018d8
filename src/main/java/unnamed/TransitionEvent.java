package unnamed;

import java.util.EventObject;

/**
 * Event that holds the kind of transition and what
 * participant that is involved.
 *
 */
public class TransitionEvent
 extends EventObject
{
    /**
     * Kind codes. The constructors do not check kind against them.
     */
    public static final int
        TYPE_ONE = 0,
        TYPE_TWO = 1,
        TYPE_THREE = 2;
    
    /** What kind of transition that has occured. */
    public int
        kind;
    
    /** From state participant. */
    public SessionEntry
        from;
    
    /** To state participant. */
    public SessionEntry
        to;
    
    /**
     * Creates a new transition event.
     *
     * @param source The Transition that is sending the event.
     * @param kind The transition kind.
     * @param from From state participant.
     */
    public TransitionEvent(Object source, int kind, SessionEntry from)
    {
        // With this constructor, to stays null, so getTo returns null.
        super(source);
        this.kind = kind;
        this.from = from;
    }
    
    /**
     * Creates a new transition event.
     *
     * @param source The Transition that is sending the event.
     * @param kind The transition kind.
     * @param from From state participant.
     * @param to To state participant.
     */
    public TransitionEvent(Object source, int kind, SessionEntry from, SessionEntry to)
    {
        super(source);
        this.kind = kind;
        this.from = from;
        this.to = to;
    }
    
    /**
     * Returns kind of event.
     *
     * @return Kind of event as an integer.
     */
    public int getKind()
    {
        // The fields are public and writable, so the getters return whatever was last assigned.
        return( kind );
    }
    
    /**
     * Returns from state participant of the transition.
     *
     * @return From state participant.
     */
    public SessionEntry getFrom()
    {
        return( from );
    }
    
    /**
     * Return the to state participant of the transition.
     *
     * @return To state participant.
     */
    public SessionEntry getTo()
    {
        return( to );
    }
}
