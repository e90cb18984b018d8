package unnamed;

import java.util.Hashtable;

/**
 * This class represents a supported encoding type.
 */
public class EncodingType {

    public static final String ENCODING_RAW = "Raw";
    public static final String ENCODING_RRE = "RRE";
    public static final String ENCODING_CORRE = "CoRRE";
    public static final String ENCODING_HEXTILE = "Hextile";

    // Table of the supported encodings, keyed by code.
    private static Hashtable encodingsByCode = new Hashtable();
    static {
        // Codes 0, 2, 4 and 5 are the only ones registered; forCode returns null for any other
        // code.
        encodingsByCode.put(new Integer(0),
            new EncodingType(ENCODING_RAW, 0));
        encodingsByCode.put(new Integer(2),
            new EncodingType(ENCODING_RRE, 2));
        encodingsByCode.put(new Integer(4),
            new EncodingType(ENCODING_CORRE, 4));
        encodingsByCode.put(new Integer(5),
            new EncodingType(ENCODING_HEXTILE, 5));
    }

    // Instance properties.
    private String name;
    private int code;

    /**
     * Create an encoding type for the specified name and code.
     * @param name The <code>name</code> of the encoding.
     * @param code The <code>code</code> that identifies the encoding type.
     */
    public EncodingType(String name, int code) {

        this.name = name;
        this.code = code;
    }

    /**
     * Return the list of encoding types by code.
     * @return The <code>Hashtable</code> with all encoding types keyed by
     * code.
     */
    public static Hashtable getEncodings() {

        // Returns the shared table itself, not a copy, so changes made through it also change the
        // results of forCode.
        return encodingsByCode;
    }

    /**
     * Getter for the <code>code</code> property.
     * @return The <code>code</code> that identifies the encoding type.
     */
    public int getCode() {

        return code;
    }

    /**
     * Getter for the <code>name</code> property.
     * @return The <code>name</code> of the encoding.
     */
    public String getName() {

        return name;
    }

    /**
     * Render a string representation for this encoding type.
     * @return The <code>name</code> of the encoding.
     */
    public String toString() {

        // The encoding combo displays this name.
        return this.name;
    }

    /**
     * Returns an encoding type object for the specified <code>code</code>.
     * @param code The <code>code</code> that identifies the encoding type.
     * @return The encoding type.
     */
    public static EncodingType forCode(int code) {

        return (EncodingType)encodingsByCode.get(new Integer(code));
    }
}
