/*
 * Callback through which preference changes arrive as a PrefsChangeEvent.
 */
package unnamed;

import java.util.EventListener;

public interface PrefsChangeListener extends EventListener {
    
    public void prefsChanged(PrefsChangeEvent evt);
    
}
