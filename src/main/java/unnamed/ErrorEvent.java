/*
 * Event whose source is a Throwable, handed back by getThrowable.
 */
package unnamed;

import java.util.EventObject;

public class ErrorEvent extends EventObject
{
    public ErrorEvent(final Throwable t) {
        super(t);
    }
    
    public Throwable getThrowable() {
        return (Throwable)this.source;
    }
}
