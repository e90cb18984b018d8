/*
 * Listener interface that receives each new Reading through onReading.
 */
package unnamed;

import java.util.EventListener;

public interface ReadingListener extends EventListener
{

    // METHODS

    public void onReading(
                          Reading aReading);

}
