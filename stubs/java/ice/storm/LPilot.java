/*
 * Stand-in for ICEbrowser's ice.storm.LPilot: a pilot written by the embedding program.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.io.IOException;

public abstract class LPilot extends Pilot {

    public abstract void parse(ContentLoader loader) throws IOException;

    public abstract Component createComponent();

    public abstract void paint(Graphics g);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void setSize(int width, int height);

    protected void refreshViewport() {
        Container c = (viewport != null) ? viewport.getContainer() : null;
        if (c != null) {
            c.validate();
            c.repaint();
        }
    }
}
