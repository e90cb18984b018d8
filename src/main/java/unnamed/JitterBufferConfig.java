/*
 * Holds jitter buffer settings, seven integer values and five boolean switches, with no logic
 * beyond storing and returning them. Each constructor fills every integer setting through the
 * setters, from the DEFAULT_ constants or from its arguments.
 */
package unnamed;

/**
 * <p>Title: JitterBufferConfig</p>
 * <p>Description: Sets the jitter buffer configuration</p>
 *
 */
public class JitterBufferConfig
{
    /**
     *  Default queue size.
     */
    public static final int DEFAULT_QUEUE_SIZE = 256;

    /**
     * The minimum delay default is defined as this same value, so a default config has minDelay
     * equal to maxDelay, both 300.
     */
    public static final int DEFAULT_MAX_DELAY = 300;

    public static final int DEFAULT_MIN_DELAY = DEFAULT_MAX_DELAY;

    public static final int DEFAULT_PACKET_COUNT = 100;

    public static final int DEFAULT_SILENCE_LIMIT = 100;

    /**
     * Interval length.
     */
    public static final int DEFAULT_INTERVAL = 100;

    public static final int DEFAULT_PREFETCH = 100;

    /**
     * Setters store values as given; no range or ordering check ties minDelay to maxDelay or
     * rejects zero or negative sizes.
     */
    private int queueSize;
    private int maxDelay;
    private int minDelay;
    private int packetCount;
    private int silenceLimit;
    private int interval;
    private int prefetch;

    /**
     * Switches read back through the is-getters; each stays false unless its setter is called,
     * since no constructor touches them.
     */
    private boolean smoothing;
    private boolean dropping;
    private boolean resync;
    private boolean stats;
    private boolean logging;

    /**
     * All integer settings from the DEFAULT_ constants: queue size 256, both delays 300, and 100
     * for prefetch, packet count, silence limit and interval.
     */
    public JitterBufferConfig()
    {
        setQueueSize( DEFAULT_QUEUE_SIZE );
        setMinDelay( DEFAULT_MIN_DELAY );
        setMaxDelay( DEFAULT_MAX_DELAY );
        setPrefetch( DEFAULT_PREFETCH );
        setPacketCount( DEFAULT_PACKET_COUNT );
        setSilenceLimit( DEFAULT_SILENCE_LIMIT );
        setInterval( DEFAULT_INTERVAL );
    }

    /**
     * Only the queue size differs from the no-argument constructor.
     */
    public JitterBufferConfig( final int queueSize )
    {
        setQueueSize( queueSize );
        setMinDelay( DEFAULT_MIN_DELAY );
        setMaxDelay( DEFAULT_MAX_DELAY );
        setPrefetch( DEFAULT_PREFETCH );
        setPacketCount( DEFAULT_PACKET_COUNT );
        setSilenceLimit( DEFAULT_SILENCE_LIMIT );
        setInterval( DEFAULT_INTERVAL );
    }

    /**
     * Queue size stays at 256 while the six timing values come from the arguments in this order:
     * min delay, max delay, prefetch, packet count, silence limit, interval.
     */
    public JitterBufferConfig( final int minDelay, final int maxDelay, final
        int prefetch, final int packetCount, final int silenceLimit, final int
        interval )
    {
        setQueueSize( DEFAULT_QUEUE_SIZE );
        setMinDelay( minDelay );
        setMaxDelay( maxDelay );
        setPrefetch( prefetch );
        setPacketCount( packetCount );
        setSilenceLimit( silenceLimit );
        setInterval( interval );
    }

    public int getQueueSize()
    {
        return queueSize;
    }

    public void setQueueSize( int queueSize )
    {
        this.queueSize = queueSize;
    }

    public int getMaxDelay()
    {
        return maxDelay;
    }

    public void setMaxDelay( int maxDelay )
    {
        this.maxDelay = maxDelay;
    }

    public int getMinDelay()
    {
        return minDelay;
    }

    public void setMinDelay( int minDelay )
    {
        this.minDelay = minDelay;
    }

    public int getPacketCount()
    {
        return packetCount;
    }

    public void setPacketCount( int packetCount )
    {
        this.packetCount = packetCount;
    }

    public int getSilenceLimit()
    {
        return silenceLimit;
    }

    public void setSilenceLimit( int silenceLimit )
    {
        this.silenceLimit = silenceLimit;
    }

    public int getInterval()
    {
        return interval;
    }

    public void setInterval( int interval )
    {
        this.interval = interval;
    }

    public int getPrefetch()
    {
        return prefetch;
    }

    public void setPrefetch( int prefetch )
    {
        this.prefetch = prefetch;
    }

    public void setSmoothing( boolean smoothing )
    {
        this.smoothing = smoothing;
    }

    public boolean isSmoothing()
    {
        return smoothing;
    }

    public void setDropping( boolean dropping )
    {
        this.dropping = dropping;
    }

    public boolean isDropping()
    {
        return dropping;
    }

    public void setResync( boolean resync )
    {
        this.resync = resync;
    }

    public boolean isResync()
    {
        return resync;
    }

    public void setStats( boolean stats )
    {
        this.stats = stats;
    }

    public boolean isStats()
    {
        return stats;
    }

    public void setLogging( boolean logging )
    {
        this.logging = logging;
    }

    public boolean isLogging()
    {
        return logging;
    }
}
