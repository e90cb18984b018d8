/*
 * Panel showing one colored dot per reported name, added left to right. report creates a dot for a
 * new name or recolors the existing one and refreshes its tooltip, and type 8 removes the name
 * instead. In debug mode the panel sits in its own frame, which is repacked as dots come and go.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class DefaultProcessor extends JPanel
        implements StatusChannel {

    // which window are we?
    public static int windowCount = 0;

    /**
     * Name to dot; report and removeRow keep it in step with the panel's children.
     */
    public Hashtable rows = new Hashtable();
    public IconFrame debugFrame;



    public DefaultProcessor(String cfgFile, boolean debug) {

        this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        if(debug) {
            debugFrame = new IconFrame("SRMDebug " + cfgFile);

            debugFrame.getContentPane().add(this);
            debugFrame.pack();
            // The shared counter places each new debug frame 60 pixels below the previous one.
            debugFrame.setLocation(10, 20 + (windowCount++) * 60 );
            debugFrame.setVisible(true);
            debugFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        }
    }

    public void report(String name, int type) {

        try {

            if(type == 8) {
                removeRow(name);
                return;
            }


            ColorDot dot = (ColorDot)rows.get(name);

            if(dot == null) {
                dot = new ColorDot(type, name);

                rows.put(name, dot);
                this.add(dot);

                if(debugFrame != null)
                    debugFrame.pack();
            }
            else {
                dot.setColorIndex(type);
            }

            // Any exception, such as a type outside STATE_NAMES, is swallowed below, even after a
            // new dot was added.
            ToolTipWindow.register(dot, name + " " + ColorDot.STATE_NAMES[type]);
            this.repaint();
        }
        catch(Exception e) {}
    }

    public void removeRow(String name) {
        try {
            ColorDot dot = (ColorDot)rows.get(name);

            if(dot != null) {
                rows.remove(name);

                this.remove(dot);
                ToolTipWindow.unregister(dot);
            }

            if(debugFrame != null)
                debugFrame.pack();

            this.repaint();
        }
        catch(Exception e) {}
    }

    public Dimension getPreferredSize() {
        Dimension dim = new Dimension(this.getSize());

        // Uses 10-pixel cells: width 95 gives 9 columns, so 20 dots need 3 rows, height 30.
        int columns = Math.max(1, dim.width / 10);
        dim.height = (int)Math.ceil((double)rows.size() / (double)columns) * 10;

        return dim;
    }
}
