/*
 * Reacts to a window closing by handing a WhiteboardFrame to WhiteboardLauncher.removeWindow and
 * ignores any other window.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class CloseHandler extends WindowAdapter
{

    public CloseHandler()
    {
    }

    @Override
    public void windowClosing(WindowEvent e)
    {
        if(e.getWindow() instanceof WhiteboardFrame)
            WhiteboardLauncher.removeWindow((WhiteboardFrame)e.getWindow());
    }
}
