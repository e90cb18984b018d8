package prineto.preserve.renderer;

import com.sun.media.renderer.video.XLibRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Random;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

import prineto.comp.video.render.PrinetoRenderer;
import prineto.util.OS;

import unnamed.ChunkSink;

/**
 * This class is used to customize the com.sun.media.renderer.video.XLibRenderer.
 * It extends the XLibRenderer class.
 */
public class XRenderer extends XLibRenderer implements PrinetoRenderer {
    /** Actual width of the renderer */
    private int width;

    /** Actual height of the renderer */
    private int height;

    /** Media width of the renderer */
    private int mediaWidth;

    /** Media height of the renderer */
    private int mediaHeight;

    /** True if visible */
    private boolean showing;

    /** Actual size of the frame */
    private int currentFrameSize;

    /** True if resizable */
    private boolean resizable;

    /** Decimate value of the renderer */
    private int decimate;

    /** Bpp value of the renderer */
    private int bpp;

    /** Buffer of the renderer */
    private Buffer buffer;

    /** Input format of the renderer */
    private Format inputFormat;

    /** Timestamp when last rendered */
    private long lastRendered;

    /** Render interval */
    private int renderInterval;

    /** The format to render frames as */
    private int renderFormat;

    /** Component listeners of this XRenderer */
    private ComponentListener[] componentListeners;

    /** True if first frame is decoded */
    private boolean firstFrameDone;

    /**
     * Constructs a new renderer and creates an RGB format for the video to
     * render and a default format.
     */
    public XRenderer() {
        // Only on Solaris is the accepted input narrowed to one 32-bit packed-int RGB format, with
        // the given red, green and blue masks and pixel stride 1. Size, frame rate and line stride
        // stay unspecified, so frames of any size match. On other platforms the superclass formats
        // stay in effect.
        if (OS.isSolaris()) {
            defaultFormat =
                new RGBFormat(null, Format.NOT_SPECIFIED,
                        Format.intArray, Format.NOT_SPECIFIED, 32,
                        255, 65280, 16711680, 1,
                        Format.NOT_SPECIFIED,
                        Format.FALSE, Format.NOT_SPECIFIED);
            supportedFormats =
                new VideoFormat[] { defaultFormat };
        }
    }

    /**
     * Attach component listeners to the parent component.
     *
     * @param c Component the listeners will be attached to
     */
    public void attachListeners(Component c) {
        // copy all the current Listeners
        final ComponentListener[] listeners = c.getComponentListeners();
        componentListeners = listeners;

        // remove all the current Listeners
        if (componentListeners != null) {
            // The component's current listeners are removed and then replayed by a single adapter.
            // This way, resize notifications reach them inside the rendering lock and before the
            // decimate is adjusted.
            for (int i=0 ; i<componentListeners.length ; i++)
                c.removeComponentListener(componentListeners[i]);
        }

        // add new Listener
        c.addComponentListener(new ComponentAdapter() {
            /** Calls all the Listeners */
            public void componentResized(ComponentEvent e) {
                if (listeners != null) {
                    // If componentResized are called in doProcess()
                    // this synchronize will be lock forever
                    synchronized (getRenderingLock()) {
                        for (int i=0 ; i<listeners.length ; i++)
                            listeners[i].componentResized(e);

                        // apply 'small' decimate if applicable.
                        switch (e.getComponent().getSize().width) {
                        // Only these exact component widths change the decimate, and they override
                        // any earlier value. Any other width keeps the current factor.
                        case 704:
                        case 352:
                            applyDecimate(1, true);
                            break;
                        case 176:
                            applyDecimate(2, true);
                            break;
                        case 88:
                            applyDecimate(4, true);
                            break;
                        }

                        // Clearing the flag makes doProcess(buffer, true) drop frames until
                        // render() succeeds again after the resize.
                        firstFrameDone = false;
                    }
                }
            }

            /** Calls all the Listeners */
            public void componentMoved(ComponentEvent e) {
                if (listeners != null) {
                    for (int i=0 ; i<listeners.length ; i++)
                        listeners[i].componentMoved(e);
                }
            }

            /** Calls all the Listeners */
            public void componentHidden(ComponentEvent e) {
                if (listeners != null) {
                    for (int i=0 ; i<listeners.length ; i++)
                        listeners[i].componentHidden(e);
                }
            }

            /** Calls all the Listeners */
            public void componentShown(ComponentEvent e) {
                if (listeners != null) {
                    for (int i=0 ; i<listeners.length ; i++)
                        listeners[i].componentShown(e);
                }
            }
        });
    }

    /**
     * If the automatic renderer is a Canvas component, so is just attach
     * ComponentListeners to it, and it is returned.
     *
     * @return The actual Canvas component
     */
    public Component getComponent() {
        // component is the superclass field. Null means the canvas does not exist yet, so
        // listeners are attached only when it is first created.
        boolean addListeners = false;
        if (component == null)
            addListeners = true;

        // create a new Canvas Component for rendering
        Component c = super.getComponent();

        // attach Listeners
        if (addListeners)
            attachListeners(c);

        return c;
    }

    /**
     * Sets the component to render into and attaches the component
     * listeners to it with attachListeners().
     *
     * @param comp Component that should be rendered
     * @return true if the operation was successful.
     */
    public synchronized boolean setComponent(Component comp) {
        boolean ret = super.setComponent(comp);
        // Unlike getComponent, this attaches listeners on every call, not only the first.
        attachListeners(comp);
        return ret;
    }

    /**
     * Gets the object that lock the resource, in this case the Component
     * of the renderer.
     *
     * @return the object to lock when rendering.
     */
    public Object getRenderingLock() {
        // render, doProcess and the resize handler all lock this component, so a resize on the AWT
        // thread never overlaps a frame. This call may create the component on first use.
        return getComponent();
    }

    /**
     * Gets the actual size of the renderer.
     *
     * @return Dimension The Dimension of the renderer.
     */
    public Dimension getSize() {
        return new Dimension(width, height);
    }

    /**
     * Set the size of the media for this renderer.
     *
     * @param width Actual width of the media
     * @param height Actual height of the media
     */
    public void setMediaSize(int width, int height) {
        mediaWidth = width;
        mediaHeight = height;
    }

    /**
     * Get the media size of the renderer.
     *
     * @return Dimension The Dimension of the media.
     */
    public Dimension getMediaSize() {
        return new Dimension(mediaWidth, mediaHeight);
    }

    /**
     * Sets the actual size of the renderer.
     *
     * @param width Actual width of the renderer
     * @param height Actual height of the renderer
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Calls the XLibRenderer's doProcess method.
     *
     * @param buffer Buffer to be rendered
     * @param calledFromRender True if called from the render() method;
     *        false otherwise.
     */
    public int render(Buffer buffer, boolean calledFromRender) {
        int result = 0;
        // A null buffer returns 0. A zero result from doProcess marks the first frame as done.
        synchronized (getRenderingLock()) {
            if (buffer == null)
                return 0;

            if ((result=doProcess(buffer)) == 0)
                firstFrameDone = true;
        }
        return result;
    }

    /**
     * Decode a frame, but ignore it if the flag is set and the first
     * frame is not rendered yet.
     *
     * @param buffer Buffer to be rendered
     * @param force Ignore the frame while the first frame is not rendered.
     */
    public int doProcess(Buffer buffer, boolean force) {
        synchronized (getRenderingLock()) {
            // With force set, frames are dropped and 0 is returned until render() has succeeded
            // since construction or the last resize.
            if (force && !firstFrameDone)
                return 0;
            return super.doProcess(buffer, force);
        }
    }

    /**
     * Sets the actual frame to initial.
     *
     * @param buffer Buffer to be rendered
     */
    public int renderInitialFrame(Buffer buffer) {
        // Renders nothing and always reports 0.
        return 0;
    }

    /**
     * Returns if the media is ready to show and that the renderer
     * is actual visible on screen.
     */
    public boolean isShowing() {
        // True only when the media flag is set and the AWT component itself is showing.
        return (showing && getComponent().isShowing());
    }

    /**
     * Sets that the media is ready to show on screen.
     *
     * @param flag True if the media is ready to show.
     */
    public void setShowing(boolean flag) {
        showing = flag;
    }

    /**
     * Get the preferred size of the renderer.
     *
     * @return Dimension Preferred size of the renderer
     */
    public Dimension myPreferredSize() {
        // A width of 0 means no size was set, so the superclass size is used.
        if (width == 0)
            return super.myPreferredSize();
        else
            return new Dimension(width, height);
    }

    /** Gets the background color */
    public Color getPreferredBackground() {
        return new Color(128, 128, 128);
    }

    /** Returns true if this renderer is resizable */
    public boolean isResizable() {
        return resizable;
    }

    /**
     * Sets whether or not this renderer should be resizable.
     *
     * @param flag True to make the renderer resizable,
     *        false to lock the size.
     */
    public void setResizable(boolean flag) {
        resizable = flag;
    }

    /** Returns the current framesize. */
    public int getCurrentFrameSize() {
        return currentFrameSize;
    }

    /** Sets the current framesize. */
    public void setCurrentFrameSize(int currentFrameSize) {
        this.currentFrameSize = currentFrameSize;
    }

    /**
     * Sets the decimate value for this renderer. The result depends on the
     * encoders decimate value.
     *
     * @param decimate New decimate value.
     */
    public void setDecimate(int decimate) {
        applyDecimate(decimate, false);
    }

    /** Apply decimate if not already set, or force set new decimate. */
    public void applyDecimate(int decimate, boolean force) {
        // A decimate of 0 means unset. Without force, a new value is taken only while it is still
        // unset, and later calls are ignored.
        if (this.decimate != 0 && !force)
            return;

        this.decimate = decimate;

        // The format is rebuilt only for an RGB buffer; otherwise only the field changes. Example:
        // media 352x288, decimate 2 and pixel stride 1 give 176x144, data length 25344 and line
        // stride 176. Integer division truncates, so 352/3 gives 117. The decimate must not be 0
        // here, or the division throws.
        if (buffer!=null && buffer.getFormat() instanceof RGBFormat) {
            RGBFormat rgb = (RGBFormat)buffer.getFormat();
            RGBFormat rgbDecimate =
                new RGBFormat(new Dimension((mediaWidth/decimate),
                            (mediaHeight/decimate)),
                        (mediaWidth/decimate)*(mediaHeight/decimate)*
                        rgb.getPixelStride(),
                        rgb.getDataType(),
                        Format.NOT_SPECIFIED,
                        rgb.getBitsPerPixel(),
                        rgb.getRedMask(),
                        rgb.getGreenMask(),
                        rgb.getBlueMask(),
                        rgb.getPixelStride(),
                        (mediaWidth/decimate)*rgb.getPixelStride(),
                        0,
                        Format.NOT_SPECIFIED);

            // The buffer and the renderer input get the same new format, so the next frame is read
            // at the reduced size.
            buffer.setFormat(rgbDecimate);
            setInputFormat(rgbDecimate);
        }
    }

    /**
     * Sets the clipping for the renderer.
     */
    public void setClip(int topx, int topy, int width, int height) { }

    /**
     * Set the format of frames coming in from the render function.
     *
     * @param f Format of the input frames.
     */
    public Format setInputFormat(Format f) {
        // This is the copy returned by getInputFormat. It is stored whatever the superclass
        // returns.
        inputFormat = f;
        return (super.setInputFormat(f));
    }

    /** Gets the format of frames coming in from the render function */
    public Format getInputFormat() {
        return inputFormat;
    }

    /** Get the decimate scalefactor for this renderer */
    public int getDecimate() {
        return decimate;
    }

    /** Sets bpp for this renderer */
    public void setBpp(int bpp) {
        this.bpp = bpp;
    }

    /** Get bpp value of this renderer */
    public int getBpp() {
        return bpp;
    }

    /** Returns the buffer of this renderer */
    public Buffer getBuffer() {
        return buffer;
    }

    /** Sets the buffer of this renderer */
    public void setBuffer(Buffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Sets the decoder for this renderer
     */
    public void setDecoder(ChunkSink decoder) { }

    /**
     * Called if the renderer is reset.
     */
    public void reset() { }

    /**
     * Opens the renderer.
     * This method call the {@link XLibRenderer XLibRenderers} open() method,
     * and catches error if they occurs.
     */
    public void open() {
        try {
            // A failure is only printed to stderr, and open returns normally.
            super.open();
        } catch (Exception e) {
            System.err.println("XRenderer: Error opening renderer");
        }
    }

    /** Close the renderer by calling the {@link XLibRenderer XLibRenderers} close() method. */
    public void close() {
        super.close();
    }

    /**
     * Sets lastRendered
     *
     * @param lastRendered Last timestamp
     */
    public void setLastRendered(long lastRendered) {
        this.lastRendered = lastRendered;
    }

    /**
     * Returns true if next frame can be rendered yet.
     */
    public boolean readyToRender() {
        // The test is strictly greater, so a frame is allowed only once more than renderInterval
        // ms have passed since lastRendered.
        return (System.currentTimeMillis() > (lastRendered + renderInterval));
    }

    /**
     * Sets the interval needed to pass before rendering the next frame.
     */
    public void setRenderInterval(int ms) {
        // Random offset so that not all streams are rendered at the same time
        Random rand = new Random();
        // This backdates lastRendered by 0 to ms-1 milliseconds. Example: ms 100 with offset 40
        // allows the first frame after just over 60 ms.
        lastRendered = System.currentTimeMillis() - (int)(rand.nextDouble()*ms);
        renderInterval = ms;
    }

    /** The format to render frames as. */
    public void setRenderFormat(int renderFormat) {
        this.renderFormat = renderFormat;
    }

    /** Returns the render format of this renderer */
    public int getRenderFormat() {
        return renderFormat;
    }
}
