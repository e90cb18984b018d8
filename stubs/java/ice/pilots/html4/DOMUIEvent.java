/*
 * Stand-in for ICEbrowser's ice.pilots.html4.DOMUIEvent: a mouse event on the page. Type id 1
 * is a click; the button is 0 for the left one.
 */
package ice.pilots.html4;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

public class DOMUIEvent implements Event {

    private String type;
    private int typeId;
    private int button;
    private DNode target;
    private long time = System.currentTimeMillis();
    private boolean defaultPrevented;

    DOMUIEvent(String type, int typeId, int button, DNode target) {
        this.type = type;
        this.typeId = typeId;
        this.button = button;
        this.target = target;
    }

    public int getButton() {
        return button;
    }

    public int getTypeId() {
        return typeId;
    }

    boolean isDefaultPrevented() {
        return defaultPrevented;
    }

    public String getType() {
        return type;
    }

    public EventTarget getTarget() {
        return target;
    }

    public EventTarget getCurrentTarget() {
        return target;
    }

    public short getEventPhase() {
        return AT_TARGET;
    }

    public boolean getBubbles() {
        return true;
    }

    public boolean getCancelable() {
        return true;
    }

    public long getTimeStamp() {
        return time;
    }

    public void stopPropagation() {
    }

    public void preventDefault() {
        defaultPrevented = true;
    }

    public void initEvent(String eventType, boolean canBubble, boolean cancelable) {
        type = eventType;
    }
}
