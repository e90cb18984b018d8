package com.sun.media.renderer.video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

/**
 * Stand-in for JMF's XLibRenderer, the X11 video renderer of JMF's Linux performance pack (native,
 * not in the cross-platform jar). It draws through JMF's pure-Java AWTRenderer in 32-bit RGB;
 * frames that come in a direct ByteBuffer, as the client's decoder writes them, are copied into an
 * int[] first.
 */
public class XLibRenderer extends AWTRenderer {

    protected VideoFormat defaultFormat;

    private int[] pixels;

    private boolean opened;

    public XLibRenderer() {
        super("XLib Renderer");
        defaultFormat = supportedFormats[0];
    }

    protected int doProcess(Buffer buffer) {
        // The native renderer draws without being opened and started first; AWTRenderer needs both.
        if (!opened) {
            opened = true;
            try {
                open();
            } catch (ResourceUnavailableException e) {
                return BUFFER_PROCESSED_FAILED;
            }
            start();
        }
        Object data = buffer.getData();
        if (data instanceof ByteBuffer && buffer.getFormat() instanceof RGBFormat) {
            RGBFormat format = (RGBFormat) buffer.getFormat();
            int n = format.getSize().width * format.getSize().height;
            if (pixels == null || pixels.length != n) {
                pixels = new int[n];
            }
            IntBuffer in = ((ByteBuffer) data).duplicate().order(ByteOrder.nativeOrder()).asIntBuffer();
            in.rewind();
            in.get(pixels, 0, Math.min(n, in.remaining()));
            Buffer copy = new Buffer();
            copy.setFormat(format);
            copy.setData(pixels);
            copy.setOffset(0);
            copy.setLength(n);
            copy.setTimeStamp(buffer.getTimeStamp());
            return super.doProcess(copy);
        }
        return super.doProcess(buffer);
    }

    protected int doProcess(Buffer buffer, boolean force) {
        return doProcess(buffer);
    }
}
