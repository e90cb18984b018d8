package prineto.util;

import java.awt.Toolkit;

/**
 * Tells which platform the program runs on, from the system properties os.name, os.version and
 * os.arch.
 */
public class OS {

    private static final String NAME = System.getProperty("os.name", "");
    private static final String VERSION = System.getProperty("os.version", "");
    private static final String ARCH = System.getProperty("os.arch", "");

    public static String getOS() {
        return NAME;
    }

    public static boolean isMacintosh() {
        return NAME.startsWith("Mac");
    }

    /** Mac OS X 10.2. */
    public static boolean isJaguar() {
        return isMacintosh() && VERSION.startsWith("10.2");
    }

    /** Mac OS X 10.4. */
    public static boolean isTiger() {
        return isMacintosh() && VERSION.startsWith("10.4");
    }

    /** A Mac whose windows use the brushed metal look (the apple.awt.brushMetalLook property). */
    public static boolean isBrushedMetal() {
        return isMacintosh() && "true".equalsIgnoreCase(System.getProperty("apple.awt.brushMetalLook"));
    }

    public static boolean isPPC() {
        return ARCH.startsWith("ppc") || ARCH.startsWith("powerpc");
    }

    public static boolean isWindows() {
        return NAME.startsWith("Windows");
    }

    /** Windows 95, 98 or Me. */
    public static boolean isWindows9x() {
        return NAME.startsWith("Windows 9") || NAME.equals("Windows Me");
    }

    public static boolean isWindows2k() {
        return NAME.equals("Windows 2000");
    }

    public static boolean isWindowsXP() {
        return NAME.equals("Windows XP");
    }

    /** Windows with the XP visual styles switched on. */
    public static boolean isWindowsXPTheme() {
        if (!isWindows()) return false;
        Object themed = Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive");
        return Boolean.TRUE.equals(themed);
    }

    /** Windows CE. */
    public static boolean isPocketPC() {
        return NAME.startsWith("Windows CE");
    }

    public static boolean isLinux() {
        return NAME.startsWith("Linux");
    }

    public static boolean isSolaris() {
        return NAME.startsWith("SunOS") || NAME.startsWith("Solaris");
    }

    /** Any system other than Windows and the Mac. */
    public static boolean isUnix() {
        return !isWindows() && !isMacintosh();
    }
}
