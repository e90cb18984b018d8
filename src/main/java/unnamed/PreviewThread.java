/*
 * Attaches a native device's preview to a canvas's window on a separate thread and then starts the
 * preview there. The constructor starts the thread and waits on lock until run has tried
 * setPreviewWindow and set ready. It then throws NoPreviewException if that attempt failed.
 * previewable is written before the synchronized block that sets ready, so the waiting constructor
 * sees its final value.
 */
package unnamed;

import com.sun.media.util.WindowUtil;

import java.awt.Canvas;

import prineto.nativeinterface.DeviceHandlerNative;
import prineto.nativeinterface.NoPreviewException;

public class PreviewThread implements Runnable
{

    public DeviceHandlerNative deviceHandler;

    /**
     * Native window handle of the canvas, taken in the constructor before the thread starts.
     */
    public int windowHandle;

    public Canvas canvas;

    private final Object lock = new Object();

    private boolean ready;

    private boolean previewable = true;

    public PreviewThread(final DeviceHandlerNative deviceHandler,
                         final Canvas canvas) throws NoPreviewException
    {
        this.deviceHandler = deviceHandler;
        this.canvas = canvas;
        windowHandle = WindowUtil.getWindowHandle(canvas);
        ThreadUtil.createThread(this, "mStar - Video Preview").start();
        synchronized (lock)
        {
            while (!ready)
            {
                try
                {
                    // An interrupt is only logged, and the loop keeps waiting until ready is set.
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    System.err.println("Error when waiting to activate. <" + e + ">");
                }
            }
        }
        if (!previewable)
        {
            throw new NoPreviewException();
        }
    }

    public void run()
    {
        try
        {
            deviceHandler.setPreviewWindow(windowHandle);
        }
        catch (Exception e)
        {
            previewable = false;
        }
        synchronized (lock)
        {
            ready = true;
            lock.notifyAll();
        }
        if (previewable)
        {
            deviceHandler.preview();
        }
    }

    public void stop()
    {
    }
}
