/*
 * Adjusts per-channel playout delays on one output source so that its channels line up with the
 * same-named channels of other registered streams. start() registers a timer task named SYNC_NAME
 * and subscribes to channel events. Each tick reaches combine(), which runs syncAllStreams(), and
 * join or start events resync a single channel. syncStream() writes the value from computeDelay()
 * into the source, and computeDelay() compares computeLatency() results across the streams list.
 * stop() zeroes every channel's delay, but the list survives until clearAll() or release().
 */
package unnamed;

import java.util.Vector;

public class MediaSync implements Combiner, AudioEventListener2 {

    /**
     * Read once at class load. The property only has to be present; its value is ignored.
     */
    private static final boolean SYNC_DEBUG = System.getProperty("mstar.sync_debug") != null;

    /** Default max allowed delay.
     */
    private static final long DEFAULT_DELAY = 5000;

    private static final String SYNC_NAME = "MediaSync";

    /**
     * Interval handed to TimerService.schedule together with this object in start().
     */
    private static final int SYNC_TIMEOUT = 10000;

    private ExtendedValueProvider source;
    /**
     * Streams whose channels this source is synced against. It is null after release(), so
     * addStream, removeStream and the join and start callbacks must not run after that.
     */
    private Vector streams;
    private Object syncTask;
    /**
     * Exclusive upper bound on a delay candidate in computeDelay(). Differences at or above it are
     * ignored rather than clamped.
     */
    private long maxDelay = DEFAULT_DELAY;

    public MediaSync(ExtendedValueProvider source) {
        this.source = source;
        streams = new Vector();
    }

    /** Registers this class as AudioEventListener2
     *  and schedules synchronization every so often.
     */
    public synchronized void start() {
        // The null check keeps repeated start() calls from registering a second task. stop()
        // clears it, so a later start() schedules again.
        if (syncTask == null) {
            syncTask = TimerService.getInstance().schedule(this, SYNC_NAME, SYNC_TIMEOUT, true);
        }

        // Runs on every start(), even when the task already exists.
        ChannelRegistry.getInstance().addListener(this, false);

        if (SYNC_DEBUG) {
            String type = source.getLabel();
            int index;

            // Debug only: the source's media type picks which SyncState global field is marked as
            // running. Any other label skips the marking.
            if (RtpConstants.MEDIA_VIDEO.equals(type)) {
                index = 3;
            } else if (RtpConstants.MEDIA_AUDIO.equals(type)) {
                index = 4;
            } else if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(type)) {
                index = 5;
            } else {
                return;
            }

            SyncState.setGlobalField(index, 1);
        }
    }

    /** Also resets delay on all channels.
     */
    public synchronized void stop() {
        if (syncTask != null) {
            TimerService.getInstance().cancel(syncTask);
            syncTask = null;
        }

        ChannelRegistry.getInstance().removeListener(this);

        // Every channel the source reports is reset to a delay of 0, so a stopped sync leaves no
        // leftover offset.
        int[] channels = source.getValues();
        for (int i=0; i < channels.length; i++) {
            source.setValue(channels[i], 0L);
        }

        if (SYNC_DEBUG) {
            String type = source.getLabel();
            int index;

            if (RtpConstants.MEDIA_VIDEO.equals(type)) {
                index = 3;
            } else if (RtpConstants.MEDIA_AUDIO.equals(type)) {
                index = 4;
            } else if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(type)) {
                index = 5;
            } else {
                return;
            }

            // Clears the same global field that start() set to 1.
            SyncState.setGlobalField(index, 0);
        }
    }

    /** Stops synchronization and removes all streams.
     */
    public synchronized void clearAll() {
        // stop() runs first, so channels return to zero delay before the list is emptied.
        stop();
        // The check is needed because release() sets streams to null and clearAll may run again
        // after that.
        if (streams != null)
            streams.clear();
    }

    /** Stops synchronization, removes all streams and drops the stream list.
     */
    public synchronized void release() {
        clearAll();
        // After this the object is not reusable, because later stream or event calls need the
        // list.
        streams = null;
    }

    /** Adds one stream to the list;
     */
    public void addStream(ValueProvider stream) {
        streams.addElement(stream);
    }

    /** Removes a stream from the list.
     */
    public void removeStream(ValueProvider stream) {
        streams.removeElement(stream);
    }

    public void setMaxDelay(long maxDelay) {
        this.maxDelay = maxDelay;
    }

    public long getMaxDelay(long maxDelay) {
        return this.maxDelay;
    }

    /** Synchronizes all streams in this group.
     */
    public void syncAllStreams() {
        // One timestamp is used for the whole pass, so every channel's latency is measured against
        // the same instant.
        long time = System.currentTimeMillis();
        int[] channels = source.getValues();
        for (int i=0; i < channels.length; i++) {
            syncStream(channels[i], time);
        }

        if (SYNC_DEBUG) {
            String type = source.getLabel();
            int state, group;

            if (RtpConstants.MEDIA_VIDEO.equals(type)) {
                state = 6;
                group = 9;
            } else if (RtpConstants.MEDIA_AUDIO.equals(type)) {
                state = 7;
                group = 10;
            } else if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(type)) {
                state = 8;
                group = 11;
            } else {
                return;
            }

            // Debug only: records how many channels were synced and flags each channel's
            // SyncState.
            SyncState.setGlobalField(group, channels.length);
            for (int i=0; i < channels.length; i++) {
                SyncState.getInstance(
                    ChannelRegistry.lookupChannelName(new Integer(channels[i]), type))
                    .setField(state, 1);
            }
        }
    }

    /** Synchronizes one stream referred to by the unique
     *  index of the channel.
     */
    public void syncStream(int index, long time) {
        // The computed delay is written straight into the source for this channel; 0 means no
        // extra delay.
        long delay = computeDelay(index, time);
        source.setValue(index, delay);

        if (SYNC_DEBUG) {
            String type = source.getLabel();
            SyncState state =
                SyncState.getInstance(ChannelRegistry.lookupChannelName(new Integer(index), type));

            // The lookup may find no state for the channel, and then nothing is recorded.
            if (state != null) {
                int field;
                if (RtpConstants.MEDIA_VIDEO.equals(type)) {
                    field = 0;
                } else if (RtpConstants.MEDIA_AUDIO.equals(type)) {
                    field = 1;
                } else if (RtpConstants.MEDIA_MSTAR_CONTROL.equals(type)) {
                    field = 2;
                } else {
                    return;
                }

                // The delay is stored narrowed to int.
                state.setField(field, (int) delay);
            }
        }
    }

    /** Computes the synchronization delay for one
     *  channel by looking through all other streams.
     *  @param index       the unique index of the channel.
     *  @param local       the timestamp to compute relative to.
     *  @return            the computed delay.
     */
    public long computeDelay(int index, long local) {
        // One RtpSourceTime is reused for this channel and then for each other stream. Each
        // setOption call receives it before computeLatency reads its ssrc and time fields.
        RtpSourceTime timestamp = new RtpSourceTime();
        // The channel's name under this source's label. It is the key for finding the same channel
        // in every other stream.
        String type = ChannelRegistry.lookupChannelName(new Integer(index), source.getLabel());
        long latency, delay;

        source.setOption(index, timestamp);
        latency = computeLatency(index, timestamp, source.getOptionValue(index), source.getLabel(), local);
        delay = 0;

        // The field is read once into a local, so a concurrent release() is seen only at this
        // check. toArray copies the elements, so the loop is unaffected by concurrent addStream or
        // removeStream calls.
        Vector list = streams;
        if (list == null) {
            return 0;
        }
        Object[] all = list.toArray();

        for (int i=0; i < all.length; i++) {
            ValueProvider stream = (ValueProvider) all[i];
            // This is null when the other stream has no channel of that name. Such streams are
            // skipped, as are streams whose hasOption is false.
            Integer boxed = ChannelRegistry.lookupNumber(type, stream.getLabel());

            if (boxed != null) {
                int unbox = boxed.intValue();
                if (stream.hasOption(unbox)) {
                    stream.setOption(unbox, timestamp);
                    long otherLatency = computeLatency(unbox, timestamp, stream.getOptionValue(unbox), stream.getLabel(), local);
                    // The value is positive when this channel lags the other. Example: latency
                    // 1200 against others of 900 and 7000 gives candidates 300 and -5800, so delay
                    // becomes 300. Latency 8000 against 1000 gives 7000, which is not below the
                    // default maxDelay of 5000 and is dropped.
                    long compute = latency - otherLatency;
                    if (compute > delay && compute < maxDelay) {
                        delay = compute;
                    }
                }
            }
        }

        // delay starts at 0 and only grows, so the result is never negative. With no matching
        // streams it is 0.
        return Math.max(0, delay);
    }

    /**
     * Latency estimate for one channel: the channel's registered NTP time after
     * ByteUtils.fromNtpTime, plus (ssrc - offset) divided by the clock rate RtpConstants gives for
     * option, plus the time from timestamp.time to local. For example, a difference of 180000 at a
     * clock rate of 90000 adds 2.
     */
    private long computeLatency(int index, RtpSourceTime timestamp, int option, String type, long local) {
        Integer box = new Integer(index);
        int offset = ChannelRegistry.getTimestampOffset(box, type);
        long ntp = ChannelRegistry.getNtpTimestamp(box, type);
        long base = ByteUtils.fromNtpTime(ntp);

        base += (timestamp.ssrc - offset)/RtpConstants.getClockRate(option);

        // Adds how long before local the timestamp was taken.
        base += local - timestamp.time;

        return base;
    }

    /** Combiner interface method.
     */
    public Object combine(Object a, Object b){
        // A reference comparison, so only the SYNC_NAME string object itself triggers a pass.
        // start() registers this object with TimerService under that name. The method always
        // returns null.
        if (b == SYNC_NAME) {
            syncAllStreams();
        }
        return null;
    }

    public void onEventJoined(MemberEvent event) {
        // Event names are compared with source labels, and event.getType() is used as the channel
        // index. A match with this source's own label resyncs that channel directly.
        if (event.getName().equals(source.getLabel())) {
            syncStream(event.getType(), System.currentTimeMillis());
        } else {
            // Otherwise the event must name one of the registered streams, and the source must
            // have the same channel index, before a resync happens.
            boolean up = false;

            for (int i=0; i < streams.size(); i++) {
                String type = ((ValueProvider) streams.elementAt(i)).getLabel();
                if (event.getName().equals(type)) {
                    up = true;
                    break;
                }
            }

            if (!up)
                return;

            if (source.hasOption(event.getType()))
                syncStream(event.getType(), System.currentTimeMillis());
        }
    }

    /**
     * Leaving members trigger no resync; the remaining callbacks below are also empty.
     */
    public void onEventLeft(MemberEvent event) {}

    public void onEventStarted(MemberEvent event) {
        boolean up = false;

        for (int i=0; i < streams.size(); i++) {
            String type = ((ValueProvider) streams.elementAt(i)).getLabel();
            if (event.getName().equals(type)) {
                up = true;
                break;
            }
        }

        if (!up)
            return;

        if (source.hasOption(event.getType())) {
            syncStream(event.getType(), System.currentTimeMillis());
        }
    }

    public void onAudioStarted(MemberEvent event) {}

    public void onAudioChanged(MemberEvent event) {}

    public void onEventUnmuted(MemberEvent event) {}

    public void onEventMuted(MemberEvent event) {}

    public void onAudioStopped(MemberEvent event) {}

    public void onEventFailed(MemberEvent event) {}

    public void onEventClosed(MemberEvent event) {}

    public void onEventEnded(MemberEvent event) {}

}
