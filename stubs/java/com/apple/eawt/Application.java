package com.apple.eawt;

import java.util.Vector;

/**
 * Stand-in for Apple's Application (Mac OS X Java only), which hands the application menu and
 * Finder events to its listeners. Outside the Macintosh no such events arrive: the stand-in only
 * keeps its listeners and the state of the Preferences menu item.
 */
public class Application {

    private Vector listeners = new Vector();
    private boolean preferencesEnabled = false;

    public void addApplicationListener(ApplicationListener listener) {
        listeners.addElement(listener);
    }

    public void setEnabledPreferencesMenu(boolean enabled) {
        preferencesEnabled = enabled;
    }
}
