/*
 * Event object carrying one integer divider position together with its source.
 */
package unnamed;

import java.util.EventObject;

public class DividerPositionEvent extends EventObject {

    private int position;

    public DividerPositionEvent(Object source, int position) {
        super(source);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
