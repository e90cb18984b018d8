package com.apple.eawt;

import java.util.EventListener;

/**
 * Stand-in for Apple's ApplicationListener (Mac OS X Java only): the application menu and Finder
 * callbacks. Nothing calls them outside the Macintosh.
 */
public interface ApplicationListener extends EventListener {

    void handleAbout(ApplicationEvent event);

    void handleOpenApplication(ApplicationEvent event);

    void handleOpenFile(ApplicationEvent event);

    void handlePreferences(ApplicationEvent event);

    void handlePrintFile(ApplicationEvent event);

    void handleQuit(ApplicationEvent event);

    void handleReOpenApplication(ApplicationEvent event);
}
