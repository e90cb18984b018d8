/*
 * Stand-in for ICEbrowser's ice.storm.Viewport: one named place a page is shown in (the main
 * window's "_top" or a separate window). Nested frame viewports are not made.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.util.Enumeration;

public class Viewport {

    StormBase engine;
    Container container;
    Pilot pilot;
    Component component;
    int generation;
    private String name;
    private String id;

    Viewport(StormBase engine, String name, String id) {
        this.engine = engine;
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public Pilot getPilot() {
        return pilot;
    }

    public Component getPilotComponent() {
        return component;
    }

    public Container getContainer() {
        return container;
    }

    /** No nested viewports: null. */
    public Enumeration getChildren() {
        return null;
    }
}
