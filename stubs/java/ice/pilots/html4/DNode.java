/*
 * Stand-in for ICEbrowser's ice.pilots.html4.DNode: a node of the page, made for the element
 * under the mouse and its ancestors. Event listeners are kept by the document (DDocument).
 */
package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class DNode implements EventTarget {

    private DNode parent;
    private Hashtable listeners = new Hashtable();

    static DNode create(Element e) {
        if (e == null) {
            return null;
        }
        AttributeSet a = e.getAttributes();
        DNode n;
        if (a.getAttribute(HTML.Tag.A) != null) {
            n = new DAnchorElement();
        } else if (a.getAttribute(HTML.Tag.AREA) != null) {
            n = new DAreaElement();
        } else if (a.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.INPUT) {
            n = new DInputElement((String)a.getAttribute(HTML.Attribute.TYPE));
        } else {
            n = new DNode();
        }
        n.parent = create(e.getParentElement());
        return n;
    }

    public DNode getParentNode() {
        return parent;
    }

    public void addEventListener(String type, EventListener l, boolean useCapture) {
        Vector v = (Vector)listeners.get(type);
        if (v == null) {
            v = new Vector();
            listeners.put(type, v);
        }
        v.addElement(l);
    }

    public void removeEventListener(String type, EventListener l, boolean useCapture) {
        Vector v = (Vector)listeners.get(type);
        if (v != null) {
            v.removeElement(l);
        }
    }

    public boolean dispatchEvent(Event e) {
        Vector v = (Vector)listeners.get(e.getType());
        for (int i = 0; v != null && i < v.size(); i++) {
            ((EventListener)v.elementAt(i)).handleEvent(e);
        }
        return !(e instanceof DOMUIEvent && ((DOMUIEvent)e).isDefaultPrevented());
    }
}
