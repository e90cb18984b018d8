package prineto.agent.audio.event;

import java.util.EventObject;
import java.util.Hashtable;

/**
 * An event of the audio system. The type is one of the numeric codes the
 * parts of the audio system send; further values travel as attributes.
 */
public class AudioEvent extends EventObject
{
    public static final String AUDIO_CLIP = "audioClip";
    public static final String BIT_RATE = "bitRate";
    public static final String DESTINATIONS = "destinations";
    public static final String INDEX = "index";
    public static final String NAME = "name";
    public static final String NEW_VALUE = "newValue";
    public static final String OLD_VALUE = "oldValue";
    public static final String PROPERTY_NAME = "propertyName";
    public static final String SOURCE = "source";
    public static final String SOURCE_ID = "sourceId";

    private final int type;
    private final Hashtable attributes = new Hashtable();
    private boolean consumed = false;
    private boolean queued = false;

    public AudioEvent(Object source, int type)
    {
        super(source);
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Sets an attribute; a null value removes it.
     */
    public void setAttribute(String key, Object value)
    {
        if (value == null)
            attributes.remove(key);
        else
            attributes.put(key, value);
    }

    public Object getAttribute(String key)
    {
        return attributes.get(key);
    }

    public boolean isConsumed()
    {
        return consumed;
    }

    /**
     * Marks the event as waiting in a dispatcher queue.
     */
    public void markQueued()
    {
        queued = true;
    }

    public String toString()
    {
        return getClass().getName() + "[type=" + type + ", queued=" + queued + ", " + attributes + "]";
    }
}
