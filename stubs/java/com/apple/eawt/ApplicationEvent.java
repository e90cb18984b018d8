package com.apple.eawt;

import java.util.EventObject;

/**
 * Stand-in for Apple's ApplicationEvent (Mac OS X Java only): the file an OpenFile event names and
 * whether a listener has handled the event.
 */
public class ApplicationEvent extends EventObject {

    private String filename;
    private boolean handled = false;

    public ApplicationEvent(Object source, String filename) {
        super(source);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
