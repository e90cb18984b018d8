package unnamed;

import java.util.EventObject;

public class ValueEvent extends EventObject
{

    public final static int TYPE_DEFAULT = 0;

    public int type;

    public Object value;

    public boolean enabled;

    /**
     * value stays null and enabled stays false.
     */
    public ValueEvent(final Object source, final int type)
    {
        super(source);
        this.type = type;
    }

    /**
     * Event constructor
     * @param source Event source object
     * @param type The type of event
     * @param value The value carried by the event
     * @param enabled a boolean indicating if the value is enabled
     */
    public ValueEvent(final Object source, final int type, final Object value,
                      final boolean enabled)
    {
        this(source, type);
        this.value = value;
        this.enabled = enabled;
    }

    public int getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
