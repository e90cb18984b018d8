/*
 * Carries one of two kinds of divider notification to listeners: a collapse change holding the new
 * collapsed flag, or an arrow click holding a direction code. The constructor chosen fixes
 * eventType. Callers test isCollapseEvent or isDirectionEvent before reading the matching field,
 * because the other field stays at its default of 0 or false.
 */
package unnamed;

import java.util.EventObject;

public class DividerEvent extends EventObject {

    /**
     * Kind codes stored in eventType; each constructor sets exactly one of them.
     */
    public static final int TYPE_COLLAPSE = 0;
    public static final int TYPE_DIRECTION = 1;

    private int direction;
    private boolean collapsed;
    private int eventType;

    public DividerEvent(Object source, int direction) {
        super(source);

        this.direction = direction;
        eventType = TYPE_DIRECTION;
    }

    public DividerEvent(Object source, boolean collapsed) {
        super(source);
        this.collapsed = collapsed;
        eventType = TYPE_COLLAPSE;
    }

    public boolean isCollapseEvent() {
        return eventType == TYPE_COLLAPSE;
    }

    public boolean isDirectionEvent() {
        return eventType == TYPE_DIRECTION;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Prints the class name, the source, then only the field that matters for the kind. A
     * direction event with code 2 gives direction=DOWN, and a code outside the four divider
     * constants, such as 3, gives direction=unknown (3).
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName());
        buffer.append("[source=");
        buffer.append(getSource());
        buffer.append(',');

        if (isCollapseEvent()) {
            buffer.append("collapsed=");
            buffer.append(isCollapsed());
        } else {
            buffer.append("direction=");

            switch (getDirection()) {
                case ZipperSplitPaneDivider.UP: {
                    buffer.append("UP");
                    break;
                }

                case ZipperSplitPaneDivider.DOWN: {
                    buffer.append("DOWN");
                    break;
                }

                case ZipperSplitPaneDivider.LEFT: {
                    buffer.append("LEFT");
                    break;
                }

                case ZipperSplitPaneDivider.RIGHT: {
                    buffer.append("RIGHT");
                    break;
                }

                default: {
                    buffer.append("unknown (").append(getDirection()).append(')');
                    break;
                }
            }
        }

        buffer.append(']');
        return buffer.toString();
    }
}
