/*
 * Stand-in for ICEbrowser's ice.storm.ViewportCallback: the embedding program's containers.
 */
package ice.storm;

import java.awt.Container;

public interface ViewportCallback {

    void init(StormBase base);

    Container createTopLevelContainer(Viewport v);

    void disposeTopLevelContainer(Viewport v);

    void processViewportMessage(Viewport v, String message, Object o1, Object o2);
}
