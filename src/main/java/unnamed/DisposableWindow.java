package unnamed;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JWindow;

/**
 * JWindow whose dispose also runs the inherited finalizer. Anything that step throws is only
 * logged, so dispose does not fail because of it.
 */
public class DisposableWindow extends JWindow
{
    /** Creates a JWindow.
     * @see JWindow#JWindow(Frame).
     * @param f Owner frame.
     */
    public DisposableWindow(Frame f)
    {
        super(f);
    }
    
    /** Creates a new JWindow.
     * @see JWindow#JWindow(Window).
     * @param w Owner window.
     */
    public DisposableWindow(Window w)
    {
        super(w);
    }
    
    /** Disposes the component and calls the finalizer. */
    public void dispose()
    {
        super.dispose();
        try
        {
            super.finalize();
        }
        catch(Throwable t)
        {
            System.err.println("DisposableJWindow: Error finalizing. " +
                    "<" + t + ">");
        }
    }
}
