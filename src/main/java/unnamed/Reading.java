package unnamed;

/**
 * Mutable value and label pair. The label may be null.
 */
public class Reading
{

    /**
     * Creates a new <code>Reading</code> object with value = 0.0 and no label.
     */
    public Reading()
    {
        // Value 0.0 and a null label.
        this(0.0, null);
    }

    /**
     * Creates a new <code>Reading</code> object.
     */
    public Reading(final double aValue)
    {
        this(aValue, null);
    }

    /**
     * Creates a new <code>Reading</code> object with value = 0.0 and the given label.
     */
    public Reading(final String aLabel)
    {
        this(0.0, aLabel);
    }

    /**
     * Creates a new <code>Reading</code> object.
     */
    public Reading(final double aValue, final String aLabel)
    {
        value = aValue;
        label = aLabel;
    }

    public double getValue()
    {
        return (value);
    }

    public void setValue(final double aValue)
    {
        value = aValue;
    }

    public String getLabel()
    {
        return (label);
    }

    public void setLabel(final String aLabel)
    {
        label = aLabel;
    }

    // INSTANCE VARIABLES
    private double value; // Value of this reading.

    private String label; // Label of this reading.
}
