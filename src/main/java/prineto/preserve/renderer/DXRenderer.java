/*
 * Adapts the DirectDraw video renderer from the media framework to the PrinetoRenderer interface.
 * Most settings, such as size, decimation, timing and the buffer, live in its own fields. Frames
 * go straight to the inherited doProcess. Sizes from setSize, or from resize events on the
 * component, feed the inherited outWidth and outHeight and the preferred size. The component's AWT
 * tree lock is the rendering lock, and the first getComponent call makes this renderer the
 * component's only listener.
 */
package prineto.preserve.renderer;

import com.sun.media.renderer.video.DDRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Random;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.RGBFormat;

import prineto.comp.video.render.PrinetoRenderer;

import unnamed.ChunkSink;

public class DXRenderer extends DDRenderer implements PrinetoRenderer,
                                                      ComponentListener {
  private int width;
  private int height;
  
  private int mediaWidth;
  private int mediaHeight;
  
  private boolean showing;
  private int decimate;
  private int frameSize;
  
  private boolean resizable;
  
  private int bpp;
  
  private Buffer buffer;
  
  private Format inputFormat;
  
  private long lastRendered;
  private int renderInterval;
  
  private int renderFormat;
  
  /**
   * Overrides the <CODE>getComponent</CODE> method of
   * BasicVideoRenderer. When the component is first created, all of its
   * ComponentListeners are replaced by this renderer.
   */
  public Component getComponent() {
    // The inherited component field stays null until the superclass builds the component, so
    // checking it before the call tells whether this call created it; later calls skip the
    // listener swap and never add this renderer twice.
    Component previous = component;
    Component c = super.getComponent();
    if (previous == null) {
      // Every listener the superclass attached is removed, so resize events reach only
      // componentResized here, which routes them through setSize.
      ComponentListener[] cl = c.getComponentListeners();
      for (int i = 0; i < cl.length; i++) {
	c.removeComponentListener(cl[i]);
      }
      c.addComponentListener(this);
    }
    return c;
  }
  
  public Format setInputFormat(Format format) {
    inputFormat = format;
    return super.setInputFormat(format);
  }
  
  public Format getInputFormat() {
    return inputFormat;
  }
  
  public void setSize(int width, int height) {
    // Each axis is checked on its own: setSize(0, 240) keeps the old width and only changes the
    // height, and negative values are ignored the same way.
    if (width > 0) {
      this.width = width;
      outWidth = width;
    }
    if (height > 0) {
      this.height = height;
      outHeight = height;
    }
  }
  
  public Dimension getSize() {
    return new Dimension(width, height);
  }
  
  public void setMediaSize(int width, int height) {
    mediaWidth = width;
    mediaHeight = height;
  }
  
  public Dimension getMediaSize() {
    return new Dimension(mediaWidth, mediaHeight);
  }
  
  public int render(Buffer buffer, boolean firstRender) {
    if (buffer != null) {
      return super.doProcess(buffer);
    } else {
      return BUFFER_PROCESSED_OK;
    }
  }
  
  public int renderInitialFrame(Buffer buffer) {
    return BUFFER_PROCESSED_OK;
  }
  
  public boolean isShowing() {
    return showing;
  }
  
  public void setShowing(boolean showing) {
    this.showing = showing;
  }
  
  public void setDecimate(int decimate) {
    this.decimate = decimate;
    // Only a stored buffer with an RGB format is rewritten, to the media size divided by decimate,
    // which must not be zero; a 352x288 medium with decimate 2 and pixel stride 3 gives 176x144,
    // at most 76032 bytes and a line stride of 528.
    if (buffer != null && buffer.getFormat() instanceof RGBFormat) {
      RGBFormat f = (RGBFormat) buffer.getFormat();
      RGBFormat nf = new RGBFormat(new Dimension(mediaWidth/decimate, mediaHeight/decimate),
				   (mediaWidth/decimate)*(mediaHeight/decimate)*f.getPixelStride(),
				   f.getDataType(),
				   -1.0F,
				   f.getBitsPerPixel(),
				   f.getRedMask(),
				   f.getGreenMask(),
				   f.getBlueMask(),
				   f.getPixelStride(),
				   (mediaWidth/decimate)*f.getPixelStride(),
				   0,
				   Format.NOT_SPECIFIED);
      buffer.setFormat(nf);
    }
  }
  
  public int getDecimate() {
    return decimate;
  }
  
  public void setBpp(int bpp) {
    this.bpp = bpp;
  }
  
  public int getBpp() {
    return bpp;
  }
  
  public Buffer getBuffer() {
    return buffer;
  }
  
  public void setBuffer(Buffer buf) {
    buffer = buf;
  }
  
  public void setDecoder(ChunkSink decoder) {}
  
  public boolean isResizable() {
    return resizable;
  }
  
  public void setResizable(boolean resizable) {
    this.resizable = resizable;
  }
  
  public void setClip(int x, int y, int w, int h) {}
  
  public int getCurrentFrameSize() {
    return frameSize;
  }
  
  public void setCurrentFrameSize(int s) {
    frameSize = s;
  }
  
  /**
   * Overrides the <CODE>myPreferredSize</CODE>
   * method of BasicVideoRenderer so that a resize should give the
   * size that was set lastly.
   */
  public Dimension myPreferredSize() {
    // Width stays zero until setSize gets a positive width, and until then the superclass decides
    // the preferred size.
    if (width == 0) {
      return super.myPreferredSize();
    } else {
      return new Dimension(width, height);
    }
  }
  
  public Color getPreferredBackground() {
    return new Color(128,128,128);
  }
  
  public void reset() {
    close();
    try {
      open();
    } catch (Exception e) {
      System.err.println("DXRenderer: Error opening renderer");
    }
  }
  
  public void open() {
    try {
      super.open();
    } catch (Exception e) {
      System.err.println("DXRenderer: Error opening renderer");
    }
  }
  
  public void close() {
    super.close();
  }
  
  public void setLastRendered(long time) {
    lastRendered = time;
  }
  
  public boolean readyToRender() {
    return (System.currentTimeMillis() > lastRendered + renderInterval);
  }
  
  public void setRenderInterval(int interval) {
    Random r = new Random();
    // Backdating lastRendered by a random part of the interval makes the first readyToRender come
    // early by that amount: with interval 100 and a draw of 0.3, lastRendered is now minus 30 and
    // the renderer is ready after about 70 ms.
    lastRendered = System.currentTimeMillis() - (int) (r.nextDouble() * interval);
    renderInterval = interval;
  }
  
  public void setRenderFormat(int fmt) {
    this.renderFormat = fmt;
  }
  
  public int getRenderFormat() {
    return renderFormat;
  }
  
  /**
   * @see prineto.comp.video.render.PrinetoRenderer#getRenderingLock()
   */
  public Object getRenderingLock() {
    // Going through getComponent means asking for the lock can itself create the component and
    // install this listener if that has not happened yet.
    return getComponent().getTreeLock();
  }
  
  // ComponentListener methods
  public void componentResized(ComponentEvent e) {
    Component c = e.getComponent();
    Dimension d = c.getSize();
    // The new component size goes through setSize, so a zero dimension during a resize leaves the
    // previous value in place.
    setSize(d.width, d.height);
  }
  
  public void componentShown(ComponentEvent e) {}
  
  public void componentHidden(ComponentEvent e) {}
  
  public void componentMoved(ComponentEvent e) {}
  
}
