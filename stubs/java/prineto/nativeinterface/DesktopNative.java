package prineto.nativeinterface;

/**
 * Stand-in for the desktop native library (dock and taskbar attention, the application icon on
 * Mac OS X). No such library exists here: it is reported as not loaded, so Desktop never calls
 * into it, and the natives do nothing.
 */
public class DesktopNative {

    protected static boolean nativeLibraryLoaded = false;

    public static int notifyUser(int screenID, boolean highPriority) {
        return 0;
    }

    public static void setApplicationIcon(byte[] iconPath) {
    }
}
