/*
 * Stand-in for ICEbrowser's ice.storm.StormPrinter: lays a page's content out at the page width
 * and prints it page by page.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class StormPrinter {

    private Component view;
    private int pageWidth;
    private int pageHeight;
    private int height;
    private int offset;

    StormPrinter(Component c) {
        if (c instanceof JScrollPane) {
            c = ((JScrollPane)c).getViewport().getView();
        }
        // Lay out a copy, so the page on screen keeps its size
        if (c instanceof JEditorPane) {
            JEditorPane p = new JEditorPane();
            p.setContentType(((JEditorPane)c).getContentType());
            p.setDocument(((JEditorPane)c).getDocument());
            c = p;
        } else if (c instanceof JTextArea) {
            JTextArea t = new JTextArea(((JTextArea)c).getDocument());
            t.setFont(c.getFont());
            c = t;
        }
        view = c;
    }

    public void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
        offset = -1;
        if (view != null) {
            view.setSize(width, height);
            this.height = view.getPreferredSize().height;
            view.setSize(width, Math.max(this.height, height));
        }
    }

    public boolean layoutNextPage() {
        if (offset < 0) {
            offset = 0;
            return view != null;
        }
        offset += pageHeight;
        return view != null && offset < height;
    }

    public void printPage(Graphics g) {
        if (view == null || offset < 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D)g.create();
        g2.clipRect(0, 0, pageWidth, pageHeight);
        g2.translate(0, -offset);
        view.paint(g2);
        g2.dispose();
    }

    public void dispose() {
        view = null;
    }
}
