/*
 * Wraps the GDI video renderer from the media framework so it meets the PrinetoRenderer interface,
 * handing each frame to the inherited doProcess and keeping the other settings in plain fields.
 * Unlike the DirectDraw wrapper, it stores sizes without passing them to the superclass, keeps
 * decimation only as a number, does nothing on reset and locks on the renderer object itself.
 */
package prineto.preserve.renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Random;

import javax.media.Buffer;
import javax.media.Format;

import prineto.comp.video.render.PrinetoRenderer;

import unnamed.ChunkSink;

public class GDIRenderer extends com.sun.media.renderer.video.GDIRenderer
  				implements PrinetoRenderer {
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
  
  public Format setInputFormat(Format format) {
    inputFormat = format;
    return super.setInputFormat(format);
  }
  
  public Format getInputFormat() {
    return inputFormat;
  }
  
  /**
   * Sizes are stored as given with no range check; they feed only getSize and myPreferredSize and
   * are not passed to the superclass.
   */
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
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
    // A null buffer counts as processed and nothing is drawn.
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
  
  public int getCurrentFrameSize() {
    return frameSize;
  }
  
  public void setCurrentFrameSize(int s) {
    frameSize = s;
  }
  
  public void setClip(int x, int y, int w, int h) {}
  
  public Dimension myPreferredSize() {
    // Until setSize stores a nonzero width the superclass decides the preferred size, and
    // setSize(0, h) switches back to it.
    if (width == 0) {
      return super.myPreferredSize();
    } else {
      return new Dimension(width, height);
    }
  }
  
  public Color getPreferredBackground() {
    return new Color(255,0,255);
  }
  
  public void reset() {
  }
  
  public void open() {
    try {
      super.open();
    } catch (Exception e) {
      System.err.println("GDIRenderer: Error opening renderer");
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
    // The timer starts a random part of one interval in the past, so with interval 200 and a draw
    // of 0.5 the first readyToRender turns true after about 100 ms instead of 200.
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
    // The renderer instance is the monitor, so callers holding getRenderingLock exclude each other
    // and any other code that synchronizes on this object.
    return this;
  }
  
}
