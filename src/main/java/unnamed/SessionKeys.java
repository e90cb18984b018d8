package unnamed;

/**
 * Keys compared by identity in Combiner callbacks.
 */
public class SessionKeys {

    /** Marks items from a session's transport mailbox as packets to send. */
    public static final Object SEND = new Object();
}
