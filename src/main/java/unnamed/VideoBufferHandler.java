/*
 * Producers take buffers from getFreeBuffer, fill a VideoBuffer and pass it with its RTP timestamp
 * to enqueueFrame. enqueueFrame turns that timestamp into milliseconds on the reference that
 * updateClock reads, then appends the frame to frameQueue. The render thread waits on lock until
 * isNextFrameDue finds the head frame's time reached by mediaTime plus the wall time elapsed since
 * wallClockStart. It then dequeues the frame, hands each renderer the buffer for its decimate and
 * format, and recycles the frame's buffers. Two monitors are in use: lock for waiting and rebasing
 * the clock, frameQueue for queue access.
 */
package unnamed;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import prineto.comp.video.render.PrinetoRenderer;
import prineto.util.OS;

/**
 * Paces decoded video frames against a media clock built from the RTCP timestamps in
 * ChannelRegistry and hands each one to every renderer. Frame buffers go back into free lists
 * kept per decimation (1, 2 and 4). The render thread starts on the first enqueueFrame call.
 */
public class VideoBufferHandler implements Runnable {
    /**
     * Pending frames in arrival order, written by enqueueFrame and read by the render thread under
     * the frameQueue monitor.
     */
    public Vector frameQueue;
    /**
     * These three lists hold buffers for decimate 1, 2 and 4, matching bufferCounts slots 0, 1 and
     * 2.
     */
    public Vector freeFullBuffers;
    public Vector freeHalfBuffers;
    public Vector freeQuarterBuffers;
    private Class dataType;
    private int width;
    private int height;
    private VideoFormat format;
    private Vector renderers;
    private Object lock;
    private boolean running;
    private volatile Thread renderThread;
    /**
     * Media time at the instant wallClockStart was taken; mediaTime + (now - wallClockStart) is
     * the current media position.
     */
    private long mediaTime;
    /**
     * Sleep length for the render thread; isNextFrameDue sets it to the head frame's remaining
     * time, or to 100 ms when the queue is empty.
     */
    private long waitTimeout;
    private long wallClockStart;
    /**
     * Playout delay in ms subtracted from a frame's time when the clock is rebased; starts at 120
     * and is changed by adjustSyncOffset.
     */
    private long syncOffset;
    private int dropCount;
    /**
     * RTP timestamp read from ChannelRegistry.getTimestampOffset together with nextFrameTime;
     * enqueueFrame measures each frame's RTP distance from it.
     */
    private int decimateCode;
    /**
     * Time in ms, converted from the NTP timestamp, that pairs with decimateCode. 0 means no
     * reference yet, so enqueueFrame stamps frames with 0 and updateMediaTime does nothing.
     */
    private long nextFrameTime;
    /**
     * True once updateMediaTime has rebased the clock; pacing in isNextFrameDue, the overflow
     * check and the 100-buffer allowance apply only then.
     */
    private boolean syncing;
    private boolean ownsClock;
    public Integer mode;
    private boolean isYuv;
    private int pendingCount;
    private boolean flushing;
    /**
     * Buffers made so far per decimation; only getFreeBuffer increments them, so they cap total
     * allocations rather than free ones.
     */
    private int[] bufferCounts;
    private static final int DEFAULT_FRAME_RATE = 25;
    private static final int ZERO_OFFSET = 0;
    private static final int MAX_QUEUED_FRAMES = 100;
    private static final int MAX_IDLE_BUFFERS = 4;
    private static final int MIN_SYNC_ERROR = 10;
    private static final int MAX_SYNC_ERROR = 1000;
    private static final int DEFAULT_OFFSET = 120;
    private static final int DEFAULT_DELAY = 120;
    private static final int SYNC_THRESHOLD = 20;
    private static final int FULL_INDEX = 0;
    private static final int HALF_INDEX = 1;
    private static final int QUARTER_INDEX = 2;
    
    public VideoBufferHandler(final int width, final int height, final VideoFormat format, final Vector renderers, final Integer mode) {
        this(25, width, height, format, renderers, mode);
    }
    
    public VideoBufferHandler(final int frameRate, final int width, final int height, final VideoFormat format, final Vector renderers, final Integer mode) {
        this.lock = new Object();
        this.running = false;
        this.syncOffset = 120L;
        this.dropCount = 0;
        this.syncing = false;
        this.ownsClock = false;
        this.pendingCount = 0;
        this.flushing = false;
        this.bufferCounts = new int[3];
        this.renderers = renderers;
        if (format instanceof YUVFormat) {
            this.isYuv = true;
        }
        else {
            this.isYuv = false;
        }
        this.freeFullBuffers = new Vector();
        this.freeHalfBuffers = new Vector();
        this.freeQuarterBuffers = new Vector();
        // The data type picks the buffer layout in createBuffer.
        this.dataType = format.getDataType();
        this.width = width;
        this.height = height;
        this.format = format;
        this.mode = mode;
        this.frameQueue = new Vector();
        if (mode.intValue() == ChannelRegistry.getLocalSsrc(RtpConstants.MEDIA_VIDEO)) {
            this.ownsClock = true;
        }
    }
    
    /**
     * Allocates one direct buffer for a decimation factor. Int data uses 4 bytes and short data 2
     * bytes per decimated pixel, RGB byte data uses the pixel stride, and YUV on Macintosh uses 2
     * bytes per decimated pixel. Example: 640x480, decimate 2, int data gives 320 * 240 * 4 =
     * 307200 bytes.
     */
    private Buffer createBuffer(final int decimate) {
        Object arrayData = null;
        ByteBuffer allocateDirect = null;
        final boolean useDirect = true;
        if (this.dataType == Format.intArray) {
            if (useDirect) {
                allocateDirect = ByteBuffer.allocateDirect(this.width / decimate * (this.height / decimate) * 4);
            }
            else {
                arrayData = new int[this.width / decimate * (this.height / decimate)];
            }
        }
        else if (this.dataType == Format.shortArray) {
            if (useDirect) {
                allocateDirect = ByteBuffer.allocateDirect(this.width / decimate * (this.height / decimate) * 2);
            }
            else {
                arrayData = new short[this.width / decimate * (this.height / decimate)];
            }
        }
        else {
            int size = 0;
            if (this.format instanceof RGBFormat) {
                size = this.width * this.height * ((RGBFormat)this.format).getPixelStride() / (decimate * decimate);
            }
            if (this.format instanceof YUVFormat) {
                if (OS.isMacintosh()) {
                    size = this.width / decimate * (this.height / decimate) * 2;
                }
                else {
                    // Outside the Macintosh branch, YUV buffers hold a full-size 4:2:0 frame
                    // whatever the decimate.
                    size = this.width * this.height * 3 / 2;
                }
            }
            // With no size chosen, allocateDirect stays null, so the Buffer receives null data.
            if (size != 0) {
                if (useDirect) {
                    allocateDirect = ByteBuffer.allocateDirect(size);
                }
                else {
                    arrayData = new byte[size];
                }
            }
            else {
                System.out.println("Failed to create video buffer, format: " + this.format);
            }
        }
        final Buffer buffer = new Buffer();
        Format format;
        // YUV buffers always carry the full-size format from VideoCodecChain; RGB formats are
        // built at the decimated size, with a line stride of width / decimate times the pixel
        // stride.
        if (this.format instanceof YUVFormat) {
            format = VideoCodecChain.createYuvFormat(this.width, this.height);
        }
        else {
            format = new RGBFormat(new Dimension(this.width / decimate, this.height / decimate), this.width / decimate * (this.height / decimate) * ((RGBFormat)this.format).getPixelStride(), ((RGBFormat)this.format).getDataType(), -1.0f, ((RGBFormat)this.format).getBitsPerPixel(), ((RGBFormat)this.format).getRedMask(), ((RGBFormat)this.format).getGreenMask(), ((RGBFormat)this.format).getBlueMask(), ((RGBFormat)this.format).getPixelStride(), this.width / decimate * ((RGBFormat)this.format).getPixelStride(), 0, -1);
        }
        buffer.setFormat(format);
        if (allocateDirect != null) {
            buffer.setData(allocateDirect);
        }
        else {
            buffer.setData(arrayData);
        }
        return buffer;
    }
    
    /**
     * Refreshes the reference from ChannelRegistry first. Rebases only once a reference time
     * exists, then wakes the render thread so it recomputes its wait.
     */
    public void updateMediaTime(final long mediaTime) {
        this.updateClock();
        if (this.nextFrameTime != 0L) {
            synchronized (this.lock) {
                this.mediaTime = mediaTime;
                this.wallClockStart = System.currentTimeMillis();
                this.lock.notifyAll();
                this.syncing = true;
            }
        }
    }
    
    /**
     * Applies 120 + delay only when it differs from the current offset by 20 ms or more, and then
     * drops syncing so the next enqueueFrame rebases. Example: current 120, delay 15 gives 135, a
     * difference of 15, so nothing changes; delay 30 gives 150, which is applied.
     */
    public void adjustSyncOffset(final long delay) {
        final long offset = 120L + delay;
        if (Math.abs(this.syncOffset - offset) >= 20L) {
            this.syncOffset = offset;
            this.syncing = false;
        }
    }
    
    /**
     * Any change of the flag, on or off, goes through reset, so queued frames return to the free
     * lists and synchronization restarts.
     */
    public void setFlushing(final boolean flushing) {
        this.flushing = flushing;
        this.reset();
    }
    
    public boolean canSync() {
        return true;
    }
    
    /**
     * Same 120 ms base that adjustSyncOffset adds its delay to and that reset restores.
     */
    public int getDefaultDelay() {
        return 120;
    }
    
    @Override
    public void run() {
        // Loops while running and while this thread is still renderThread, so a stopped or
        // replaced thread leaves at its next check.
        while (this.running && this.renderThread == Thread.currentThread()) {
            synchronized (this.lock) {
                while (this.running && this.renderThread == Thread.currentThread() && !this.isNextFrameDue()) {
                    try {
                        // Every false return from isNextFrameDue first sets waitTimeout to more
                        // than 10 or to 100, so wait is never called with 0, which would mean no
                        // timeout. Interrupts are swallowed and the condition rechecked.
                        this.lock.wait(this.waitTimeout);
                    }
                    catch (InterruptedException ex) {}
                }
            }
            // Leaves without rendering if another thread became renderThread during the wait.
            if (this.renderThread != Thread.currentThread()) {
                break;
            }
            final VideoBuffer dequeueFrame = this.dequeueFrame();
            if (dequeueFrame != null) {
                if (this.renderers != null && !this.renderers.isEmpty()) {
                    final Enumeration elements = this.renderers.elements();
                    while (elements.hasMoreElements()) {
                        final PrinetoRenderer prinetoRenderer = (PrinetoRenderer)elements.nextElement();
                        // Holding the renderer's rendering lock keeps getBuffer, render and
                        // setLastRendered for that renderer in one block.
                        synchronized (prinetoRenderer.getRenderingLock()) {
                            // A null buffer means no copy exists for this renderer's decimate and
                            // format, and the renderer is skipped for this frame.
                            final Buffer buffer = dequeueFrame.getBuffer(prinetoRenderer.getDecimate(), prinetoRenderer.getRenderFormat());
                            if (buffer != null && prinetoRenderer.readyToRender()) {
                                // A nonzero render result resets the renderer; setLastRendered is
                                // updated even when the renderer is not showing.
                                if (prinetoRenderer.isShowing() && prinetoRenderer.render(buffer, true) != 0) {
                                    prinetoRenderer.reset();
                                }
                                prinetoRenderer.setLastRendered(System.currentTimeMillis());
                            }
                        }
                    }
                }
                // Buffers return to the free lists only after every renderer has been served for
                // this frame.
                this.recycleFrame(dequeueFrame);
            }
            // With pacing on, the queue is checked after each pass and reset once it holds more
            // than 100 frames.
            if (this.syncing && this.canSync()) {
                this.checkQueueOverflow();
            }
        }
    }
    
    private boolean isNextFrameDue() {
        synchronized (this.frameQueue) {
            if (this.frameQueue.size() > 0) {
                final VideoBuffer frame = (VideoBuffer)this.frameQueue.elementAt(0);
                final long elapsed = System.currentTimeMillis() - this.wallClockStart;
                if (this.syncing && this.canSync()) {
                    // Example: mediaTime 5000, 30 ms elapsed and timestamp 5100 give 70, so the
                    // thread waits 70 ms; timestamp 5035 gives 5, within 10 ms, so the frame is
                    // rendered now.
                    final long timeUntilDue = frame.getTimestamp() - (this.mediaTime + elapsed);
                    // Too far off the clock: drop the queue and resynchronize
                    if (Math.abs(timeUntilDue) > 1000L) {
                        ++this.dropCount;
                        // reset empties the queue here, so returning true lets run call
                        // dequeueFrame, which gets null and renders nothing.
                        this.reset();
                        return true;
                    }
                    if (timeUntilDue > 10L) {
                        this.waitTimeout = timeUntilDue;
                        return false;
                    }
                    return true;
                }
                else {
                    return true;
                }
            }
        }
        // Empty queue: check again in 100 ms unless notified sooner.
        this.waitTimeout = 100L;
        return false;
    }
    
    private void checkQueueOverflow() {
        synchronized (this.frameQueue) {
            if (this.frameQueue.size() > 100) {
                System.out.println("Video buffer to large, restarting.");
                this.reset();
            }
        }
    }
    
    /**
     * Reuses a free buffer for decimate 1, 2 or 4, creating one only when the list is empty and
     * fewer than the limit have been made. Returns null when the list is empty and the limit has
     * been reached.
     */
    public Buffer getFreeBuffer(final int decimate) {
        Vector<Buffer> list = null;
        int index = 0;
        switch (decimate) {
            case 1: {
                list = this.freeFullBuffers;
                index = 0;
                break;
            }
            case 2: {
                list = this.freeHalfBuffers;
                index = 1;
                break;
            }
            case 4: {
                list = this.freeQuarterBuffers;
                index = 2;
                break;
            }
            default: {
                System.out.println("VideoBuferHandler.getFree, bad decimate value: " + decimate);
                break;
            }
        }
        // Example: not syncing, with 4 full-size buffers made and none free, gives null; while
        // syncing, up to 100 may exist.
        final int limit = this.syncing ? 100 : 4;
        if (list.size() == 0 && this.bufferCounts[index] < limit) {
            final Buffer buffer = this.createBuffer(decimate);
            final int[] bufferCounts = this.bufferCounts;
            final int slot = index;
            ++bufferCounts[slot];
            return buffer;
        }
        if (list.size() > 0) {
            return list.remove(0);
        }
        return null;
    }
    
    /**
     * Any other decimate is ignored, leaving the buffer in no free list.
     */
    public void returnBuffer(final Buffer buffer, final int decimate) {
        switch (decimate) {
            case 1: {
                this.freeFullBuffers.add(buffer);
                break;
            }
            case 2: {
                this.freeHalfBuffers.add(buffer);
                break;
            }
            case 4: {
                this.freeQuarterBuffers.add(buffer);
                break;
            }
        }
    }
    
    /**
     * Collects up to four buffers: the decimate-1 buffer with second argument 0, then decimate 1,
     * 2 and 4 with argument 1; both decimate-1 buffers go to the full-size list.
     */
    private void recycleFrame(final VideoBuffer frame) {
        final Buffer full = frame.getBuffer(1, 0);
        if (full != null) {
            this.freeFullBuffers.add(full);
        }
        final Buffer fullConverted = frame.getBuffer(1, 1);
        if (fullConverted != null) {
            this.freeFullBuffers.add(fullConverted);
        }
        final Buffer half = frame.getBuffer(2, 1);
        if (half != null) {
            this.freeHalfBuffers.add(half);
        }
        final Buffer quarter = frame.getBuffer(4, 1);
        if (quarter != null) {
            this.freeQuarterBuffers.add(quarter);
        }
    }
    
    /**
     * When the NTP value is 0 nothing changes, so nextFrameTime stays 0 and frames keep getting
     * timestamp 0.
     */
    private void updateClock() {
        final int rtpTimestamp = ChannelRegistry.getTimestampOffset(this.mode, RtpConstants.MEDIA_VIDEO);
        final long ntpTimestamp = ChannelRegistry.getNtpTimestamp(this.mode, RtpConstants.MEDIA_VIDEO);
        if (ntpTimestamp != 0L) {
            this.decimateCode = rtpTimestamp;
            this.nextFrameTime = ByteUtils.fromNtpTime(ntpTimestamp);
        }
    }
    
    public void enqueueFrame(final VideoBuffer frame, final int rtpTimestamp) {
        long nextFrameTime;
        if (this.nextFrameTime != 0L) {
            // RTP video ticks run at 90 per millisecond
            nextFrameTime = this.nextFrameTime + NetUtil.unsignedIntDiff(this.decimateCode, rtpTimestamp) / 90L;
            if (!this.syncing) {
                // The first frame after a reset or offset change rebases the clock to this frame's
                // time minus syncOffset, so the frame falls due about syncOffset ms later; it is
                // rendered once fewer than 10 ms remain.
                this.updateMediaTime(nextFrameTime - this.syncOffset);
            }
        }
        else {
            this.updateClock();
            // Without a reference the frame is queued with timestamp 0, and syncing is still false
            // here, so it is rendered as soon as the thread reaches it.
            nextFrameTime = 0L;
        }
        // running is set before the thread starts, so run's loop condition holds on its first
        // check; after stop, the next call starts a fresh thread.
        if (!this.running) {
            this.running = true;
            this.renderThread = ThreadUtil.createThread(this, "mStar - Video renderer");
            this.renderThread.start();
        }
        synchronized (this.frameQueue) {
            frame.setTimestamp(nextFrameTime);
            this.frameQueue.add(frame);
        }
        // While syncing, new frames don't wake the render thread; it wakes from its timed wait
        // instead, which lasts at most 100 ms when the queue was empty.
        if (!this.syncing) {
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }
    }
    
    /**
     * Clears all sync state so the next enqueueFrame reads ChannelRegistry again, and returns queued
     * buffers to the free lists. bufferCounts and the render thread are left unchanged.
     */
    public void reset() {
        this.syncing = false;
        this.nextFrameTime = 0L;
        this.decimateCode = 0;
        this.syncOffset = 120L;
        VideoBuffer frame;
        for (frame = this.dequeueFrame(); frame != null; frame = this.dequeueFrame()) {
            this.recycleFrame(frame);
        }
    }
    
    /**
     * Clears running and wakes the thread, which leaves at its next loop check; the queue and free
     * lists are kept.
     */
    public void stop() {
        synchronized (this.lock) {
            this.running = false;
            this.lock.notifyAll();
        }
    }
    
    public boolean isSyncing() {
        return this.syncing;
    }
    
    /**
     * Removes from the head, so frames leave in enqueue order; returns null when the queue is
     * empty.
     */
    private VideoBuffer dequeueFrame() {
        synchronized (this.frameQueue) {
            if (!this.frameQueue.isEmpty()) {
                return (VideoBuffer)this.frameQueue.remove(0);
            }
            return null;
        }
    }
}
