package prineto.comp.video.render;

import java.awt.Component;
import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.Format;

import unnamed.ChunkSink;

/**
 * A video renderer as the codec chain, the buffer handler and the video windows drive it: the
 * platform renderers (XRenderer, DXRenderer, GDIRenderer, CocoaCanvas) implement it.
 */
public interface PrinetoRenderer {

    public Format[] getSupportedInputFormats();

    public Format setInputFormat(Format format);

    public Format getInputFormat();

    public void setDecoder(ChunkSink decoder);

    public void setRenderInterval(int ms);

    public int getDecimate();

    public void setDecimate(int decimate);

    public void setMediaSize(int width, int height);

    public Dimension getMediaSize();

    public void setSize(int width, int height);

    public boolean isShowing();

    public void setShowing(boolean flag);

    public int render(Buffer buffer, boolean calledFromRender);

    public int renderInitialFrame(Buffer buffer);

    public Object getRenderingLock();

    public int getBpp();

    public void setBpp(int bpp);

    public void reset();

    public void setRenderFormat(int renderFormat);

    public int getRenderFormat();

    public Component getComponent();

    public boolean readyToRender();

    public void setLastRendered(long lastRendered);

    public void close();

    public void setClip(int x, int y, int width, int height);
}
