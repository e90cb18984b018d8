/*
 * Stand-in for ICEbrowser's HTML pilot (ice.pilots.html4.ThePilot): shows a page in a Swing
 * JEditorPane. Links and forms load through the engine; mouse presses, releases and clicks are
 * passed to the document's DOM listeners, with the link or form input under the mouse as target.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class ThePilot extends Pilot implements HyperlinkListener {

    private JEditorPane editor;
    private DDocument document = new DDocument();
    private String title;

    protected void parse(ContentLoader loader) throws IOException {
        String type = loader.getContentType();
        String text;
        if (type != null && type.toLowerCase().startsWith("image/")) {
            text = "<html><body><img src=\"" + loader.getLocation() + "\"></body></html>";
            loader.getInputStream().close();
        } else {
            text = read(loader.getInputStream(), charset(type));
        }
        editor = new JEditorPane();
        editor.setEditable(false);
        // Added before the HTML kit's own listener, so DOM listeners see a click before its link
        // is followed
        editor.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                dispatch("mousedown", 2, e);
            }
            public void mouseReleased(MouseEvent e) {
                dispatch("mouseup", 3, e);
            }
            public void mouseClicked(MouseEvent e) {
                dispatch("click", 1, e);
            }
        });
        editor.setContentType("text/html");
        HTMLEditorKit kit = (HTMLEditorKit)editor.getEditorKit();
        kit.setAutoFormSubmission(false);
        HTMLDocument doc = (HTMLDocument)kit.createDefaultDocument();
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        if (getBaseLocation() != null) {
            doc.setBase(getBaseLocation());
        }
        String size = System.getProperty("ice.pilots.html4.baseFontSize");
        if (size != null) {
            doc.getStyleSheet().addRule("body { font-size: " + size + "pt }");
        }
        try {
            kit.read(new StringReader(text), doc, 0);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        editor.setDocument(doc);
        editor.addHyperlinkListener(this);
        Object t = doc.getProperty(Document.TitleProperty);
        title = (t != null) ? t.toString() : null;
    }

    private static String charset(String type) {
        int i = (type != null) ? type.toLowerCase().indexOf("charset=") : -1;
        if (i < 0) {
            return "ISO-8859-1";
        }
        String cs = type.substring(i + 8).trim();
        int j = cs.indexOf(';');
        return (j >= 0 ? cs.substring(0, j) : cs).replace('"', ' ').trim();
    }

    private static String read(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while (in != null && (n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        if (in != null) {
            in.close();
        }
        try {
            return out.toString(charset);
        } catch (IOException e) {
            return out.toString("ISO-8859-1");
        }
    }

    private void dispatch(String type, int typeId, MouseEvent e) {
        int button = SwingUtilities.isLeftMouseButton(e) ? 0 :
                     SwingUtilities.isMiddleMouseButton(e) ? 1 : 2;
        int pos = editor.viewToModel(e.getPoint());
        DNode target = DNode.create(((HTMLDocument)editor.getDocument()).getCharacterElement(pos));
        document.dispatchEvent(new DOMUIEvent(type, typeId, button, target));
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        String url = (e.getURL() != null) ? e.getURL().toString() : e.getDescription();
        if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            setStatus(url);
        } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
            setStatus("");
        } else if (e instanceof FormSubmitEvent) {
            FormSubmitEvent f = (FormSubmitEvent)e;
            if (f.getMethod() == FormSubmitEvent.MethodType.POST) {
                navigate(url, f.getData(), null);
            } else {
                navigate(url + "?" + f.getData(), null, null);
            }
        } else {
            String target = null;
            if (e.getSourceElement() != null) {
                AttributeSet a = (AttributeSet)e.getSourceElement().getAttributes()
                    .getAttribute(HTML.Tag.A);
                if (a != null) {
                    target = (String)a.getAttribute(HTML.Attribute.TARGET);
                }
            }
            navigate(url, null, target);
        }
    }

    protected Component createComponent() {
        return new JScrollPane(editor);
    }

    protected String getTitle() {
        return title;
    }

    public Object getDocument() {
        return document;
    }

    public String getSelectedText() {
        return (editor != null) ? editor.getSelectedText() : null;
    }

    public void refresh() {
        if (editor != null) {
            editor.repaint();
        }
    }
}
