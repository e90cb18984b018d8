package prineto.nativeinterface;

/**
 * This class provides the actual functions to control parameters of the desktop
 * on PC, e.g. Windows or MacOS. Most of the actual work is done through native code
 * injected through <code>DesktopNative</code>.
 */
public class Desktop extends DesktopNative{


	/**
	 * Make the user aware of that the current screen needs his/her attention by using
	 * platform specific function on notifying the user. Currently implemented:
	 * <ul>
	 *  <li>Make bouncing icon in the dock (Mac OS X)
	 *  <li>Flash/Blink the taskbar icon (Windows)
	 *  <li>Attract the users attention for a certain amount of time by using specific effects (Brushed Metal)
	 * </ul>
	 * NOTICE: This function may not call other fuctions in the desktop class,
	 * e.g don't call stop or whichever. The reason for that is that notifyUserStop
	 * also calls notifyuser to tell the user to stop attracting attention to current window.
	 *
	 *@param  screenID   screen id to notify.
	 *
	 * @return  attention id to be passed to notifyUserStop.
	 */
	public static int notifyUser(int screenID, boolean highPriority) {
	    // Zero is the attention id returned when the native library is not loaded or the native
	    // call throws, so callers must accept 0 here.
	    int retval = 0;
		// With nativeLibraryLoaded false the native method is never invoked, so a missing library
		// costs nothing but a zero result.
		if(nativeLibraryLoaded){
		    try{
		        retval = DesktopNative.notifyUser(screenID, highPriority);
		    }catch (Exception e) {
                // Only Exception is caught here; an Error raised by the native call, such as
                // UnsatisfiedLinkError, still propagates to the caller.
                System.out.println("notifyUser failed, exception: " + e);
            }
		}
		return retval;
	}

    
}
