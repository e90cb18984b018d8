/*
 * Integer constants shared by the classes that implement this interface; VideoCodecChain
 * implements it, and its createPlatformRenderer switch picks a renderer class for each platform
 * id.
 */
package unnamed;

public interface RenderConstants {
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;
    public static final int MODE_FIVE = 5;

    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;

    /* Platform renderer ids */
    public static final int SOLARIS = 257; // 0x101
    public static final int SOLARIS_VARIANT = 258;
    /**
     * On WINDOWS, DXRenderer is tried only when the screen colour depth is above 8 bits, with
     * GDIRenderer used if that fails.
     */
    public static final int WINDOWS = 514; // 0x202
    public static final int LINUX_VARIANT = 769; // 0x301
    public static final int LINUX = 770; // 0x302
    public static final int MACINTOSH = 1283; // 0x503

}
