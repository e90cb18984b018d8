/*
 * Stand-in for ICEbrowser's ice.storm.Pilot: renders one kind of content into a component.
 */
package ice.storm;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

public class Pilot {

    Viewport viewport;
    URL base;
    Component component;

    public URL getBaseLocation() {
        return base;
    }

    public StormPrinter createPrinter() {
        return new StormPrinter(component);
    }

    protected void parse(ContentLoader loader) throws IOException {
    }

    protected Component createComponent() {
        return null;
    }

    protected String getTitle() {
        return null;
    }

    /** Opens url (with postData as a form POST when not null) in the named viewport, or in this one. */
    protected void navigate(String url, String postData, String target) {
        if (viewport != null) {
            viewport.engine.renderContent(url, postData,
                                          target != null ? target : viewport.getName());
        }
    }

    protected void setStatus(String text) {
        if (viewport != null) {
            viewport.engine.firePropertyChange(viewport, "statusLine", text);
        }
    }
}
