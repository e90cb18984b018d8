/*
 * Stand-in for ICEbrowser's plain text pilot (ice.pilots.text.ThePilot): shows text in a
 * Swing JTextArea.
 */
package ice.pilots.text;

import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.Component;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ThePilot extends Pilot {

    private JTextArea area;

    protected void parse(ContentLoader loader) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = loader.getInputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        area = new JTextArea(out.toString());
        area.setEditable(false);
        area.setFont(new Font("Monospaced", Font.PLAIN, 12));
    }

    protected Component createComponent() {
        return new JScrollPane(area);
    }

    public String getSelectedText() {
        return (area != null) ? area.getSelectedText() : null;
    }

    public void clearSelection() {
        if (area != null) {
            area.select(0, 0);
        }
    }
}
