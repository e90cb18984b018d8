/*
 * Adds components to a container that uses GridBagLayout, so that each placement is a single call.
 * The shorter add overloads fill in default values and forward to the sixteen-argument version.
 * That version writes every field of one reused constraints object, attaches the constraints to
 * the component and then adds the component. The weights, fill, anchor, padding and insets all
 * default to zero or to an anchor constant when an overload leaves them out.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class GridBagHelper {
    /**
     * Reused by every add call. GridBagLayout.setConstraints stores a copy, so later calls do not
     * change components that were already added.
     */
    private GridBagConstraints constraints = new GridBagConstraints();

    public void add(Container c, Component comp, int x, int y) {
        // Only this overload anchors NORTHWEST; the others default to CENTER. A fill of 0 is
        // GridBagConstraints.NONE.
        add(c, comp, x, y, 1, 1, 0, GridBagConstraints.NORTHWEST, 0.0, 0.0, 0, 0, 0, 0, 0, 0);
    }

    public void add(Container c, Component comp, int x, int y, int w, int h) {
        add(c, comp, x, y, w, h, 0, GridBagConstraints.CENTER, 0.0, 0.0, 0, 0, 0, 0, 0, 0);
    }

    public void add(Container c, Component comp, int x, int y, int w, int h, double weightx, double weighty) {
        add(c, comp, x, y, w, h, 0, GridBagConstraints.CENTER, weightx, weighty, 0, 0, 0, 0, 0, 0);
    }

    public void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom, int right) {
        add(c, comp, x, y, w, h, 0, GridBagConstraints.CENTER, 0.0, 0.0, 0, 0, top, left, bottom, right);
    }

    public void add(Container c, Component comp, int x, int y, int w, int h, int fill, int anchor) {
        add(c, comp, x, y, w, h, fill, anchor, 0.0, 0.0, 0, 0, 0, 0, 0, 0);
    }

    public void add(Container c, Component comp, int x, int y, int w, int h, int fill, int anchor,
                double weightx, double weighty, int top, int left, int bottom, int right) {
        add(c, comp, x, y, w, h, fill, anchor, weightx, weighty, 0, 0, top, left, bottom, right);
    }

    public void add(Container c, Component comp, int x, int y, int w, int h, int fill, int anchor,
                double weightx, double weighty, int ipadx, int ipady, int top, int left, int bottom, int right) {
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = w;
        constraints.gridheight = h;
        constraints.fill = fill;
        constraints.anchor = anchor;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.ipadx = ipadx;
        constraints.ipady = ipady;
        // A new Insets is built on each call, so no two components share one.
        constraints.insets = new Insets(top, left, bottom, right);
        ((GridBagLayout)c.getLayout()).setConstraints(comp, constraints);
        c.add(comp);
    }
}
