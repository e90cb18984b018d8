/*
 * Shared whiteboard constants: role, state and level codes, sizes, code limits, the tool name read
 * from the Messages bundle when the interface is initialised, and byte sequences named for
 * image-format signatures. Classes that implement the interface, such as the launcher, use the
 * names without qualification.
 */
package unnamed;

public interface WhiteboardConstants {

    public static final int ROLE_HOST      = 1;
    public static final int ROLE_NONE      = 0;
    public static final int STATE_ACTIVE   = 1;
    public static final int STATE_IDLE     = 0;
    public static final int CODE_LIMIT     = 91;
    public static final int CODE_PREVIOUS  = 90;
    public static final int DEFAULT_SPACING = 20;
    public static final int DEFAULT_SIZE = 40;
    public static final String AGENT_DESCRIPTION = "The whiteboard agent";
    public static final String toolName = Messages.getBundle().
						 getString("whiteboardToolName");
    public static final String WINDOW_KEY = "mWhiteboard";

    /**
     * Marks an absent int value, for example the time IndexDialog starts with.
     */
    public static final int NO_VALUE    = -1;

    public final static int LEVEL_ZERO  = 0;
    public final static int LEVEL_ONE   = 1;
    public final static int LEVEL_TWO   = 2;
    public final static int LEVEL_THREE = 3;

    public final static byte[] GIF87A_HEADER =
	{0x47, 0x49, 0x46, 0x38, 0x37, 0x61};
    public final static byte[] GIF89A_HEADER =
	{0x47, 0x49, 0x46, 0x38, 0x39, 0x61};
    public final static byte[] JPEG_SOI_MARKER = {(byte)0xff, (byte)0xd8,
						  (byte)0xff};
    public final static byte[] PNG_SIGNATURE_PREFIX = {(byte)0x89, (byte)0x50,
						       (byte)0x4e, (byte)0x47};
    /**
     * Derived from the array so it always equals its element count, six.
     */
    public final static int GIF89A_HEADER_LENGTH = GIF89A_HEADER.length;

}
