package unnamed;

/**
 * This interface defines constants used in PlaybackSession class.
 */

public interface PlaybackConstants
{

    /**
     * Size of execution pool ticker.
     */
    static final int POOL_SIZE = 10;

    /** Data packet buffer size. */ 
    public static final int BUFFER_SIZE = 8192;

    /**
     * Index text header
     */
    public static final String INDEX_HEADER = "INDEX";

    /**
     * Typed as byte, so the value must stay within -128 to 127.
     */
    public final static byte OVERFLOW_LIMIT = 16;

    /** One hour delay for the eof task. */
    public static final int EOF_DELAY_MS = 1000 * 60 * 60; // one hour

    /**
     * 30 minute revisit interval for checking 
     * user_index file modification data.
     */
    public static final int INDEX_DELAY_MS = 1000 * 60 * 30;

    /** Timeout delay for the alone task. */
    public static final int ALONE_DELAY_MS = 1000 * 60 * 30;

    /** Timeout delay for re-announcing a session. */
    public static final int ANNOUNCE_DELAY_MS = 1000 * 60 * 5;

    /**
     * Constant defines the name used to retrieve the EOF Task.
     */
    public static final String EOF_TASK_NAME = "eof";

    /**
     * Constant defines the name used to retrieve the AloneTimer Task.
     */
    public static final String ALONE_TASK_NAME = "alone";

    /**
     * Constant defines the name used to retrieve the index Task.
     */
    public static final String INDEX_TASK_NAME = "index";

    /**
     * Constant defines the name used to retrieve the re-announce Task.
     */
    public static final String ANNOUNCE_TASK_NAME = "announce";

    /**
     * Suffix for recorded data.
     */
    public static final String DATA_EXTENSION = ".rtp";

    /**
     * Suffix for index file.
     */
    public static final String INDEX_EXTENSION = ".idx";

    public static final String STATE_QUEUE_NAME = "StateQ";
    /**
     * 10000 ms, that is ten seconds.
     */
    public static final int SEEK_TIMEOUT_MS = 10000;
    public static final int SEEK_STEP = 100;

}
