package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.H261Format;
import javax.media.format.RGBFormat;
import javax.media.format.UnsupportedFormatException;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import prineto.comp.video.render.PrinetoRenderer;
import prineto.util.ErrorMessage;
import prineto.util.OS;

/**
 * Frames are passed to this class, and are decoded and passed on to the display
 * renderer. The same frame will be passed to all renderers.
 */
public class VideoCodecChain implements RenderConstants {
    /**
     * Encoding name of H.264.
     */
    public static final String H264_ENCODING = "h264/rtp";

    /**
     * The decoder in the codec chain.
     */
    public ChunkSink decoder = null;

    /**
     * The codec in the codec chain.
     */
    public Codec codecs[];

    /**
     * The main renderer.
     */
    public PrinetoRenderer renderer;

    /**
     * Vector containing all the renderers.
     */
    private Vector renderers;

    /**
     * The input format to the decoder.
     */
    private VideoFormat decoderInputFormat;

    /**
     * Source video format.
     */
    private VideoFormat sourceFormat;

    /**
     * Buffer handler for video.
     */
    private VideoBufferHandler bufferPool;

    /**
     * Has it been closed yet?
     */
    private boolean closed = false;

    /**
     * RTP depacketizer to construct H.261 frames.
     */
    private BitstreamPacker depacketizer;

    /**
     * Mutex for initializing depacketizers.
     */
    private final Object depacketizerLock = new Object();

    /**
     * Timestamp of the last rendered (not necessarily displayed) frame.
     */
    private int lastRtpTimestamp;

    /**
     * System time at rendering of the last rendered (not necessarily displayed)
     * frame.
     */
    private long lastTimeMillis;

    /**
     * Mutex for setting/getting last rendered times.
     */
    private final Object timeLock = new Object();

    /* Warning shown when the display has only 8-bit color */
    private static final String COLOR_DEPTH_MESSAGE;
    private static final String COLOR_DEPTH_HEADER;

    /* Debug flag */
    public static final boolean DEBUG_ENABLED = false;

    /**
     * If true, renderers try a YUV or H.261 input format before RGB.
     */
    private static boolean advancedRendering;

    /* Frame rate used for the render interval of the additional renderers */
    private static int frameRate = 15;

    /**
     * Lower frame rate used for H.261 on Macintosh.
     */
    private static int fallbackFrameRate = 5;

    /**
     * If true, playback timing of video is handled by this class.
     */
    private static boolean timingEnabled = false;

    /* True when render is using YUV */
    private static boolean yuvRendering;

    /* When we have shown the warning once, it is no use again */
    private static boolean colorDepthWarned = false;

    /* Platform */
    private static final boolean onWindows;
    private static final boolean onSolaris;
    private static final boolean onLinux;
    private static final boolean onMacintosh;

    /**
     * Construct the class based on the given format.
     */
    public VideoCodecChain(VideoFormat sourceFormat, Dimension size,
            Integer ssrc) throws UnsupportedFormatException {
        // A null format or a format without a size is rejected before any renderer is created, so
        // no other field is set on this path.
        if ((sourceFormat == null) || (sourceFormat.getSize() == null))
            throw new UnsupportedFormatException(sourceFormat);

        this.sourceFormat = sourceFormat;

        renderers = new Vector();
        // Macintosh always asks for a YUV renderer, whatever the source encoding. createRenderer
        // also sets the static yuvRendering flag, which the format choice below reads, so the
        // renderer must be created first.
        if (OS.isMacintosh())
            renderer = createRenderer(new Dimension(size.width, size.height),
                    "yuv");
        else
            renderer = createRenderer(new Dimension(size.width, size.height),
                    sourceFormat.getEncoding());

        // The main renderer is always the first element of renderers. removeRenderer relies on
        // this when it counts one remaining renderer as "not viewing".
        renderers.addElement(renderer);

        Format supportedInputFormats[] = renderer.getSupportedInputFormats();
        // If the renderer offers no format of the wanted kind, decoderInputFormat stays null and
        // is passed on as null to the decoder and the buffer pool.
        if (OS.isMacintosh() || yuvRendering) {
            for (int i = 0; i < supportedInputFormats.length; i++) {
                if (supportedInputFormats[i] instanceof YUVFormat) {
                    decoderInputFormat = (VideoFormat) supportedInputFormats[i];
                    break;
                }
            }
        } else {
            for (int i = 0; i < supportedInputFormats.length; i++) {
                if (supportedInputFormats[i] instanceof RGBFormat) {
                    decoderInputFormat = (VideoFormat) supportedInputFormats[i];
                    break;
                }
            }
        }

        // On platforms other than Macintosh, with RGB rendering, createDecoder casts this format
        // to RGBFormat.
        decoder = createDecoder(sourceFormat, decoderInputFormat);
        renderer.setDecoder(decoder);

        if (decoder == null)
            System.err.println("ERROR instanciate DECODER");

        /* With fallback at 352x288 */
        bufferPool = new VideoBufferHandler(352, 288, decoderInputFormat,
                renderers, ssrc);

        /* Use the lower frame rate for H.261 on Macintosh */
        if (OS.isMacintosh()
                && VideoFormat.H261_RTP.equals(sourceFormat.getEncoding()))
            frameRate = fallbackFrameRate;
    }

    /**
     * Passes the timestamp and system time of the last rendered frame to the
     * given filter.
     */
    public void provideClock(RtpSourceTime filter) {
        // The buffer pool delay is added only when timing is enabled and a pool exists; otherwise
        // the filter gets the raw render time.
        int defaultDelay = 0;

        if ((bufferPool != null) && (isTimingEnabled())) {
            defaultDelay = bufferPool.getDefaultDelay();
        }

        // Both values are read under timeLock, so the filter always gets a timestamp and time that
        // processFrame stored together.
        synchronized (timeLock) {
            filter.setValues(lastRtpTimestamp, lastTimeMillis + defaultDelay);
        }
    }

    /**
     * Has no effect unless timing is enabled and a buffer pool exists.
     */
    public void setClockTime(long time) {
        if ((bufferPool != null) && (isTimingEnabled())) {
            bufferPool.adjustSyncOffset(time);
        }
    }

    public void setClockBase(long time) {
        if ((bufferPool != null) && (isTimingEnabled())) {
            bufferPool.updateMediaTime(time);
        }
    }

    public void resetBuffers() {
        if (bufferPool != null)
            bufferPool.reset();
    }

    /**
     * Only the main renderer is changed; the other renderers are set through setRenderIntervals.
     */
    public void setRenderInterval(int interval) {
        renderer.setRenderInterval(interval);
    }

    /**
     * Used to set the render interval of all video renderers except the main
     * renderer.
     */
    public void setRenderIntervals(boolean showing) {
        Enumeration enumeration = renderers.elements();
        while (enumeration.hasMoreElements()) {
            PrinetoRenderer rend = (PrinetoRenderer) enumeration
                    .nextElement();
            // The interval is in milliseconds with integer division, e.g. 1000 / 15 = 66 and 1000
            // / 5 = 200. An interval of 0 is used while not showing.
            if (rend != renderer)
                rend.setRenderInterval(showing ? (1000 / frameRate) : 0);
        }
    }

    /**
     * Adds a renderer and renders the last decoded frame into it.
     */
    public void addRenderer(PrinetoRenderer newRenderer, Integer ssrc) {

        // Adding the same renderer twice has no effect.
        if (renderers.contains(newRenderer))
            return;

        /* If needed create to match the renderer */
        if (bufferPool == null) {
            // The pool is created lazily if it was never built, with the same 352x288 fallback as
            // the constructor.
            bufferPool = new VideoBufferHandler(352, 288, decoderInputFormat,
                    renderers, ssrc);
        }

        /*
         * Insert the last frame into the new renderer, and update the renderer
         * dimension.
         */

        if (OS.isMacintosh()) {
            if (decoder != null) {
                if (VideoFormat.H261_RTP.equals(sourceFormat.getEncoding())) {
                    // The depacketizer is created once under its lock when a second view of an
                    // H.261 stream opens. removeRenderer drops it again when only the main
                    // renderer is left.
                    synchronized (depacketizerLock) {
                        if (depacketizer == null) {
                            depacketizer = new BitstreamPacker();
                        }
                    }
                }

                Buffer buffer = bufferPool
                        .getFreeBuffer(newRenderer.getDecimate());
                if (buffer != null) {

                    decoder.writeChunk(buffer.getData(), newRenderer
                            .getDecimate(), 5);

                    newRenderer.setDecoder(decoder);
                    newRenderer.setMediaSize(decoder.capacity(), decoder
                            .remaining());
                    if (newRenderer.isShowing()) {
                        if (H264_ENCODING.equals(sourceFormat.getEncoding()))
                            newRenderer.render(buffer, true);
                        else
                            newRenderer.renderInitialFrame(buffer);
                    }
                    // The buffer is used only for this one initial render, so it goes straight
                    // back to the pool.
                    bufferPool.returnBuffer(buffer, newRenderer.getDecimate());
                }
            }

        } else { /* Other platforms */
            // Holding the renderer's rendering lock keeps this initial frame from interleaving
            // with the renderer's own rendering.
            synchronized (newRenderer.getRenderingLock()) {
                Buffer buffer = bufferPool
                        .getFreeBuffer(newRenderer.getDecimate());
                if (buffer != null) {
                    if (newRenderer.getInputFormat() instanceof RGBFormat) {
                        decoder.readChunk(buffer.getData(), newRenderer
                                .getDecimate(), newRenderer.getBpp());
                    } else if (newRenderer.getInputFormat() instanceof YUVFormat) {
                        decoder.prepare(buffer.getData());
                    } else {
                        System.out
                                .println("CodecChain, unknown video format: "
                                        + newRenderer.getInputFormat());
                    }
                    if (newRenderer.isShowing()) {
                        // A nonzero result from render makes the renderer reset itself.
                        if (newRenderer.render(buffer, true) != 0)
                            newRenderer.reset();
                    }
                    bufferPool.returnBuffer(buffer, newRenderer.getDecimate());
                }
            }
        }

        // The renderer is added even when no free buffer was available for the initial frame.
        renderers.addElement(newRenderer);
    }

    public void removeRenderer(PrinetoRenderer rendererToRemove) {
        renderers.removeElement(rendererToRemove);

        /* When not viewing, delete depacketizer if any */
        if (OS.isMacintosh() && renderers.size() <= 1) { // YES 1
            // The depacketizer is set to null under the same lock that processFrame uses, so a
            // frame in progress never sees it change halfway.
            synchronized (depacketizerLock) {
                depacketizer = null;
            }
        }
    }

    /*----------------------------[ Codec chain creation ]---------*/

    private int getPayloadType(VideoFormat format) {
        // -1 is returned for a null format, a null encoding or any encoding not listed below.
        if ((format == null) || (format.getEncoding() == null))
            return -1;
        /* We are cheating, this should be assigned dynamically for H264 ! */
        if (format.getEncoding().equals(H264_ENCODING))
            return 36;
        // 31 and 26 are the static RTP payload types for H.261 and JPEG. The H.264 value 36 is
        // also tested directly in processFrame, so both places must change together.
        if (format.getEncoding().equals(VideoFormat.H261_RTP))
            return 31;
        if (format.getEncoding().equals(VideoFormat.JPEG_RTP))
            return 26;
        // compareTo returning 0 means the strings are equal.
        if (format.getEncoding().compareTo("DIV3") == 0)
            return 96;
        else
            return -1;
    }

    public ChunkSink createDecoder(VideoFormat inputFormat, VideoFormat format) {
        int payloadType = getPayloadType(inputFormat);
        ChunkSink decoder = null;

        // decoder is always null at this point, so a new decoder is always built.
        if (decoder == null) {
            /* Macintosh and YUV rendering use no color masks */
            if (OS.isMacintosh() || yuvRendering == true)
                decoder = new NativeVideoDecoder(-1, -1, -1, payloadType);
            else {
                // The cast requires format to be an RGBFormat. A null or non-RGB format fails
                // here.
                decoder = new NativeVideoDecoder(((RGBFormat) format)
                        .getRedMask(), ((RGBFormat) format).getGreenMask(),
                        ((RGBFormat) format).getBlueMask(), payloadType);
            }
        }

        return decoder;
    }

    public PrinetoRenderer createRenderer(Dimension size, String format) {
        PrinetoRenderer renderer = null;
        // Exactly one platform renderer is tried, in this order. On any other platform, null is
        // returned.
        if (onWindows)
            renderer = createPlatformRenderer(WINDOWS, format);
        else if (onSolaris)
            renderer = createPlatformRenderer(SOLARIS, format);
        else if (onLinux)
            renderer = createPlatformRenderer(LINUX, format);
        else if (onMacintosh)
            renderer = createPlatformRenderer(MACINTOSH, format);

        /* No error message here as it will always be correct */
        if (renderer == null)
            return null;

        /*
         * Look for a YUV or H.261 input format.
         */
        VideoFormat yuvFormat = null;
        Format[] fmts = (VideoFormat[]) renderer.getSupportedInputFormats();
        if (OS.isMacintosh() || advancedRendering) {
            for (int i = 0; i < fmts.length; i++) {
                // A null format falls back to the source encoding. The constructor sets
                // sourceFormat before calling this method.
                if (format == null)
                    format = sourceFormat.getEncoding();
                if (("yuv".equals(format) || H264_ENCODING.equals(format))
                        && (fmts[i] instanceof YUVFormat)) {
                    yuvFormat = createYuvFormat(size.width, size.height);
                    renderer.setInputFormat(yuvFormat);
                    renderer.setSize(size.width, size.height);
                    renderer.setRenderFormat(1);
                    // The decimation factor is integer division by 352, e.g. width 352 gives 1 and
                    // 176 gives 2. Wider renderers (the full-screen one) scale a full frame, so 1.
                    renderer.setDecimate(Math.max(1, 352 / size.width));
                    // On Macintosh the flag stays false even with YUV input; the Macintosh paths
                    // test the OS directly instead.
                    yuvRendering = OS.isMacintosh() ? false : true;
                    break;
                } else if (VideoFormat.H261_RTP.equals(format)
                        && (fmts[i] instanceof H261Format)) {
                    // An H.261 renderer takes the depacketized bitstream as it is, so there is no
                    // decimation.
                    yuvFormat = createH261Format(size.width, size.height);
                    renderer.setInputFormat(yuvFormat);
                    renderer.setRenderFormat(0);
                    renderer.setDecimate(1);
                    renderer.setSize(size.width, size.height);
                    yuvRendering = false;
                    break;
                }
            }
        }

        if (yuvFormat != null)
            return renderer;

        /*
         * Create an RGB renderer instead of YUV
         */
        if (advancedRendering) {
            System.out.println("Cannot find yuvrendering.");
        }
        // yuvRendering is static and shared by all chains, so a later chain that falls back to RGB
        // turns it off for every chain.
        yuvRendering = false;

        for (int i = 0; i < fmts.length; i++) {
            if (fmts[i] instanceof RGBFormat) {

                // For 176x144 with a pixel stride of 4, maxDataSize is 101376 bytes and the line
                // size is 704.
                VideoFormat format2 = (VideoFormat) new RGBFormat(size, size.width
                        * size.height
                        * ((RGBFormat) fmts[i]).getPixelStride(), // maxDataSize
                        ((RGBFormat) fmts[i]).getDataType(), // dataType
                        -1.0f, ((RGBFormat) fmts[i]).getBitsPerPixel(), // bitsPerPixel
                        ((RGBFormat) fmts[i]).getRedMask(), // redMask
                        ((RGBFormat) fmts[i]).getGreenMask(), // greenMask
                        ((RGBFormat) fmts[i]).getBlueMask(), // blueMask
                        ((RGBFormat) fmts[i]).getPixelStride(), // pixelStride
                        size.width
                                * ((RGBFormat) fmts[i]).getPixelStride(),// linesize
                        0, // flipped
                        Format.NOT_SPECIFIED); // endian

                renderer.setInputFormat(format2);
                renderer.setRenderFormat(1);
                renderer.setDecimate(Math.max(1, 352 / size.width));
                renderer.setBpp(((RGBFormat) format2).getBitsPerPixel());
                break;
            }
        }
        // If the renderer offers no RGB format, it is returned without an input format set.
        return renderer;
    }

    private PrinetoRenderer createPlatformRenderer(int platform, String format) {
        PrinetoRenderer renderer = null;

        switch (platform) {
        case WINDOWS:
            /* Warn once when the display runs with only 8-bit color */
            int depth = Toolkit.getDefaultToolkit().getColorModel()
                    .getPixelSize();
            // The warning is shown at most once per process, because colorDepthWarned is static.
            if ((depth == 8) && (colorDepthWarned == false)) {
                ErrorMessage.showErrorMessage(null, COLOR_DEPTH_HEADER,
                        COLOR_DEPTH_MESSAGE, "");
                colorDepthWarned = true;
            }
            // The DirectX renderer is tried only above 8-bit depth. Otherwise, or if it cannot be
            // loaded, the GDI renderer is used.
            if (depth > 8) {
                renderer = instantiateRenderer("prineto.preserve.renderer.DXRenderer");
            }
            if ((renderer == null)) {
                System.err.println("Error instanciating DXRenderer, using GDIRenderer");
                renderer = instantiateRenderer("prineto.preserve.renderer.GDIRenderer");
            }
            break;
        case SOLARIS:
            /* XIL rendering is switched off */
            final boolean useXil = false;
            if (useXil)
                renderer = instantiateRenderer("prineto.preserve.renderer.XILRenderer");
            else
                renderer = instantiateRenderer("prineto.preserve.renderer.XRenderer");
            break;
        case LINUX:
            renderer = instantiateRenderer("prineto.preserve.renderer.XRenderer");
            break;
        case MACINTOSH:
            renderer = instantiateRenderer("prineto.preserve.renderer.CocoaCanvas");
            break;
        default:
            System.err.println("Error finding renderer for " + platform + "/"
                    + format);
        }

        return renderer;
    }

    /**
     * Any failure to load or create the class is printed, and null is returned.
     */
    private static PrinetoRenderer instantiateRenderer(String className) {
        PrinetoRenderer renderer = null;
        try {
            Class rendererClass = Class.forName(className);
            renderer = (PrinetoRenderer) rendererClass.newInstance();
        } catch (Exception e) {
            System.err.println("Error instansiating '" + className + "' " + e);
        }

        return renderer;
    }

    public Component getComponent() {
        return renderer.getComponent();
    }

    /*------------------------[ Video rendering ]-------------------------*/

    /**
     * Video data comes in here. All processing of the data as is done here.
     */
    public int processFrame(RtpPacket rtpPacket, boolean codecReset,
            boolean skipping) {

        int ret = 0;
        // Without a depacketizer, a codec reset alone (result 1) starts frame processing. When a
        // depacketizer exists, its result replaces this value.
        int result = codecReset ? 1 : 0;

        /*----------------------[ Write data, update times ]----------------*/

        /* If size is not up to date, update it */
        if (decoder.fromPacket(rtpPacket) == 1) {
            // A return of 1 from fromPacket rebuilds the buffer pool, but only if one already
            // existed. Queued frames go with the old pool.
            if (bufferPool != null) {
                bufferPool.stop();
                bufferPool = null;
                /* With fallback at 352x288 */
                bufferPool = new VideoBufferHandler(352, 288,
                        decoderInputFormat, renderers, new Integer(
                                rtpPacket.ssrc));
            }
        }

        /* Write the data into the depacketizer */
        synchronized (depacketizerLock) {
            if (depacketizer != null)
                result = depacketizer.writePacket(rtpPacket);
        }

        /*----------------------[ Calculate time ]--------------------------*/

        if (result > 0) {

            boolean processingLoop = true;
            // For H.264 (payload type 36), nothing is processed while the decoder position is 0.
            if (rtpPacket.payloadType == 36)
                if (decoder.position() == 0)
                    processingLoop = false;

            // The loop repeats while the decoder position is nonzero, so one packet can yield
            // several frames.
            while (processingLoop) {

                VideoBuffer frame = null;
                // One VideoBuffer is shared by all renderers. It is created only once a renderer
                // is ready, so if no renderer is ready, nothing is enqueued.
                Enumeration enumeration = renderers.elements();
                while (enumeration.hasMoreElements()) {
                    PrinetoRenderer rend = (PrinetoRenderer) enumeration
                            .nextElement();

                    if (!rend.readyToRender()) {
                        continue;
                    }
                    int decimate = rend.getDecimate();

                    if (frame == null) {
                        frame = new VideoBuffer(rtpPacket.timestamp, 3);
                    }

                    // Renderers with the same decimation and render format share one buffer, so
                    // each combination is decoded once.
                    if (frame.hasBuffer(decimate, rend.getRenderFormat()))
                        /* Reuse an inputbuffer we have rendered already */
                        continue;

                    Buffer buffer = null;
                    /**
                     * Get a free buffer for the next frame.
                     */
                    buffer = bufferPool.getFreeBuffer(decimate);
                    // If no free buffer is available, this renderer misses the frame.
                    if (buffer == null)
                        continue;

                    /*-----------------------[ Write to render format ]----------------------*/

                    if (rend.getInputFormat() instanceof RGBFormat) {
                        // The bit depth comes from decoderInputFormat, not from this renderer's
                        // own format.
                        decoder.readChunk(buffer.getData(), decimate,
                                ((RGBFormat) decoderInputFormat)
                                        .getBitsPerPixel());
                        frame.setBuffer(buffer, decimate, rend
                                .getRenderFormat());
                    } else if (rend.getInputFormat() instanceof YUVFormat) {
                        decoder.writeChunk(buffer.getData(), decimate, 5);
                        frame.setBuffer(buffer, decimate, rend
                                .getRenderFormat());
                    } else if (rend.getInputFormat() instanceof H261Format) {
                        synchronized (depacketizerLock) {
                            if (depacketizer != null) {
                                depacketizer.copyTo(buffer);
                                frame.setBuffer(buffer, decimate, rend
                                        .getRenderFormat());
                                // A result of 2 feeds the same packet to the depacketizer again.
                                // The new result also decides the next pass.
                                if (result == 2)
                                    result = depacketizer.writePacket(rtpPacket);
                            } else
                                System.out
                                        .println("Error, no RTP depacketizer for H.261.");
                        }
                    } else {
                        System.out.println("Unknown video format: "
                                + rend.getInputFormat());
                    }
                }
                int timestamp;
                // For H.264, decoder.size() serves as the timestamp instead of the RTP timestamp.
                if (rtpPacket.payloadType == 36) /* H.264 */
                    timestamp = decoder.size();
                else
                    /* Others */
                    timestamp = rtpPacket.timestamp;
                // The last rendered time is updated only when a frame was actually queued.
                if (frame != null) {
                    /* Store the frame for rendering */
                    bufferPool.enqueueFrame(frame, timestamp);
                    synchronized (timeLock) {
                        lastRtpTimestamp = timestamp;
                        lastTimeMillis = System.currentTimeMillis();
                    }
                }

                processingLoop = decoder.position() == 0 ? false : true;
            }

        }
        // Always 0.
        return ret;
    }

    /**
     * Let the renderer know that the component is showing. If it is showing
     * render one frame.
     */
    public void setShowing(boolean showing) {
        /* When we start viewing, render one frame */
        if (bufferPool != null && showing && !OS.isMacintosh()) {
            // Macintosh is skipped here; its initial frame is drawn in addRenderer.
            synchronized (renderer.getRenderingLock()) {
                /* Write the frame to the renderer */
                Buffer buffer = bufferPool.getFreeBuffer(renderer
                        .getDecimate());
                if (buffer != null) {
                    // The static yuvRendering flag decides between YUV preparation and RGB
                    // conversion for the main renderer.
                    if (yuvRendering)
                        decoder.prepare(buffer.getData());
                    else
                        decoder.readChunk(buffer.getData(), renderer
                                .getDecimate(), renderer.getBpp());
                    if (renderer.render(buffer, true) != 0)
                        renderer.reset();
                    bufferPool.returnBuffer(buffer, renderer.getDecimate());
                }
            }
        }
        // The renderer is told about the new state even when no frame could be drawn.
        renderer.setShowing(showing);
    }

    public boolean isShowing() {
        return renderer.isShowing();
    }

    /**
     * Releases the depacketizer, buffers, decoder, codecs and renderers.
     */
    public void close() {
        // Later calls do nothing.
        if (!closed) {
            closed = true;

            // The depacketizer is cleared first, under its lock, so processFrame stops copying
            // H.261 data before the pool and decoder go away.
            synchronized (depacketizerLock) {
                depacketizer = null;
            }

            if (bufferPool != null) {
                bufferPool.stop();
                bufferPool = null;
            }

            if (decoder != null) {
                decoder.flush();
                decoder = null;
            }

            if (codecs != null) {
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i] != null) {
                        codecs[i].close();
                    }
                }
            }

            if (renderers != null) {
                renderers.removeAllElements();
            }

            // On other platforms the main renderer is not closed here.
            if (renderer != null) {
                /* Only Windows and Macintosh renderers are closed here */
                if (OS.isWindows() || OS.isMacintosh())
                    renderer.close(); /* Free whatever the renderer has */
            }
        }
    }

    public static YUVFormat createYuvFormat(int width, int height) {
        if (OS.isMacintosh()) {
            // Macintosh uses 4:2:2. For 352x288 the data size is 202752 bytes, with a Y stride of
            // 352 and a chroma stride of 176.
            return new YUVFormat(new Dimension(width, height), width * height
                    * 2, Format.byteArray, -1F, YUVFormat.YUV_422, width,
                    width / 2, 0, width * height, width * height + (width / 2) * height);
        } else {

            // For 352x288 the data size is 152064 bytes, with Y at 0, U at 101376 and V at 126720.
            return new YUVFormat(new Dimension(width, height),
                    (int) (width * height * 1.5), Format.byteArray, -1F,
                    YUVFormat.YUV_420, width, width / 4, 0, width * height,
                    (int) (width * height * 1.25));
        }
    }

    public static H261Format createH261Format(int width, int height) {
        // The maximum data size is 4 bytes per pixel, e.g. 405504 bytes for 352x288.
        return new H261Format(new Dimension(width, height), width * height * 4,
                Format.byteArray, -1F, 0);
    }

    public static boolean isAdvancedRendering() {
        return advancedRendering;
    }

    public static void setDebugMode(boolean mode) {
    }

    public static void disableAdvancedRendering(boolean mode) {
        advancedRendering = false;
    }

    public static boolean isTimingEnabled() {
        return timingEnabled;
    }

    public static void setTimingEnabled(boolean timingEnabled) {
        VideoCodecChain.timingEnabled = timingEnabled;
    }

    static {
        // getString throws MissingResourceException for a missing key, which makes class
        // initialization fail.
        ResourceBundle messages = Messages.getBundle();
        COLOR_DEPTH_MESSAGE = messages.getString("colorDepthMessage");
        COLOR_DEPTH_HEADER = messages.getString("colorDepthHeader");

        // The platform is cached once for createRenderer; other methods ask OS each time.
        onWindows = OS.isWindows();
        onSolaris = OS.isSolaris();
        onLinux = OS.isLinux();
        onMacintosh = OS.isMacintosh();

        /* Advanced rendering is not allowed on any platform at the moment */
        boolean allowAdvancedRendering = false;
        PreferenceStore prefs = PreferenceStore.getInstance();
        if (onWindows) {
            allowAdvancedRendering = false;
        }
        // allowAdvancedRendering is always false here, so advancedRendering always ends up false
        // and the preference is never read.
        if (allowAdvancedRendering
                && prefs.hasValue("prineto.video.advanced_rendering")) {
            advancedRendering = prefs.getBoolean("prineto.video.advanced_rendering",
                    false);
        } else {
            advancedRendering = false;
        }
    }
}
