/*
 * Callbacks for the main frame's window closing, iconified, deiconified and activated events, each
 * passed the WindowEvent.
 */
package unnamed;

import java.awt.event.WindowEvent;

public interface MainFrameListener
{
    public void mainFrameWindowClosing(WindowEvent we);
    public void mainFrameWindowIconified(WindowEvent we);
    public void mainFrameWindowDeiconified(WindowEvent we);
    public void mainFrameWindowActivated(WindowEvent we);
}
