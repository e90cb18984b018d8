package unnamed;

import java.util.EventObject;

/**
 * An event that describes a specific change in a preference value.
 */
public class PrefsChangeEvent extends EventObject {

    /**
     * Slot positions in each two-element value array: the old value comes first, the new value
     * second.
     */
    private static final int OLD_INDEX = 0;
    private static final int NEW_INDEX = 1;

    private String key;
    /**
     * Only the array for the constructor used is allocated; the other three stay null.
     */
    private Object[] objectValues;
    private int[] intValues;
    private boolean[] booleanValues;
    private String[] stringValues;

    /**
     * Construct an empty change event.
     */
    public PrefsChangeEvent() {

        super(new Object());
        source = null;
    }

    /**
     * Constructs an event with only a source.
     * @param source The object that originated this event.
     */
    public PrefsChangeEvent(Object source) {

        super(source);
    }

    /**
     * Constructs a generic event.
     * @param source The object that originated this event.
     * @param newValue The new preference value.
     * @param oldValue The old preference value.
     * @param key The <code>key</code> that identifies the preference name.
     */
    public PrefsChangeEvent(Object source, Object newValue, Object oldValue,
        String key) {

        // Overload resolution picks this constructor only when neither the String nor a primitive
        // constructor fits more closely, e.g. for two non-String objects.
        super(source);

        this.objectValues = new Object[2];
        this.key = key;
        this.objectValues[NEW_INDEX] = newValue;
        this.objectValues[OLD_INDEX] = oldValue;
    }

    /**
     * Constructs an event for a <code>String</code> preference.
     * @param source The object that originated this event.
     * @param newValue The new preference value.
     * @param oldValue The old preference value.
     * @param key The <code>key</code> that identifies the preference name.
     */
    public PrefsChangeEvent(Object source, String newValue, String oldValue,
        String key) {

        super(source);

        this.stringValues = new String[2];
        this.key = key;
        this.stringValues[NEW_INDEX] = newValue;
        this.stringValues[OLD_INDEX] = oldValue;
    }

    /**
     * Constructs an event for an <code>int</code> preference.
     * @param source The object that originated this event.
     * @param newValue The new preference value.
     * @param oldValue The old preference value.
     * @param key The <code>key</code> that identifies the preference name.
     */
    public PrefsChangeEvent(Object source, int newValue, int oldValue,
        String key) {

        super(source);

        this.intValues = new int[2];
        this.key = key;
        this.intValues[NEW_INDEX] = newValue;
        this.intValues[OLD_INDEX] = oldValue;
    }

    /**
     * Constructs an event for a <code>boolean</code> preference.
     * @param source The object that originated this event.
     * @param newValue The new preference value.
     * @param oldValue The old preference value.
     * @param key The <code>key</code> that identifies the preference name.
     */
    public PrefsChangeEvent(Object source, boolean newValue, boolean oldValue,
        String key) {

        super(source);

        this.booleanValues = new boolean[2];
        this.key = key;
        this.booleanValues[NEW_INDEX] = newValue;
        this.booleanValues[OLD_INDEX] = oldValue;
    }

    /**
     * Return the preference name.
     * @return The preference name.
     */
    public String getKey() {

        return key;
    }

    /**
     * Return the new preference value which is an <code>Object</code>.
     * @return The new preference value which is an <code>Object</code>.
     */
    public Object getNewObjectValue() {

        // Throws NullPointerException unless the event was built with the Object constructor. Each
        // typed getter works only for events built with its own constructor.
        return objectValues[NEW_INDEX];
    }

    /**
     * Return the old preference value which is an <code>Object</code>.
     * @return The old preference value which is an <code>Object</code>.
     */
    public Object getOldObjectValue() {

        return objectValues[OLD_INDEX];
    }

    /**
     * Return the new preference value which is a <code>String</code>.
     * @return The new preference value which is a <code>String</code>.
     */
    public String getNewStringValue() {

        return stringValues[NEW_INDEX];
    }

    /**
     * Return the old preference value which is a <code>String</code>.
     * @return The old preference value which is a <code>String</code>.
     */
    public String getOldStringValue() {

        return stringValues[OLD_INDEX];
    }

    /**
     * Return the new preference value which is an <code>int</code>.
     * @return The new preference value which is an <code>int</code>.
     */
    public int getNewIntValue() {

        // For example, setPort(5901) with 5900 previously held gives 5901 here and 5900 from
        // getOldIntValue.
        return intValues[NEW_INDEX];
    }

    /**
     * Return the old preference value which is an <code>int</code>.
     * @return The old preference value which is an <code>int</code>.
     */
    public int getOldIntValue() {

        return intValues[OLD_INDEX];
    }

    /**
     * Return the new preference value which is a <code>boolean</code>.
     * @return The new preference value which is a <code>boolean</code>.
     */
    public boolean getNewBooleanValue() {

        return booleanValues[NEW_INDEX];
    }

    /**
     * Return the old preference value which is a <code>boolean</code>.
     * @return The old preference value which is a <code>boolean</code>.
     */
    public boolean getOldBooleanValue() {

        return booleanValues[OLD_INDEX];
    }
}
