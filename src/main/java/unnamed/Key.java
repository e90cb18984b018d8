/*
 * Holds a pair of ints used as a value. Equality, hashing and ordering all depend on both fields,
 * and clone gives an independent copy because both fields are primitive.
 */
package unnamed;

public class Key implements Cloneable {
    public int major;
    public int minor;

    public Key(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public Object clone() {
        Key key = null;
        try {
            key = (Key) super.clone();
        } catch (CloneNotSupportedException e) {
            System.err.println("Cloning error: " + e);
        }
        return key;
    }

    public boolean equals(Object object) {
        if (object instanceof Key) {
            final Key key = (Key) object;
            return key.major == this.major && key.minor == this.minor;
        }
        return false;
    }

    /**
     * Orders by major first and then by minor. A null argument ranks below this key (the result is
     * 1), and any non-Key ranks above it (the result is -1).
     */
    public int compareTo(Object object) {
        if (object == null)
            return 1;
        if (object instanceof Key) {
            final Key key = (Key) object;
            if (this.major == key.major)
                return this.minor - key.minor;
            return this.major - key.major;
        }
        return -1;
    }

    public int hashCode() {
        // The hash is consistent with equals because it uses only the same two fields.
        return major ^ minor;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("KEY=[");
        buffer.append(major);
        buffer.append(':');
        buffer.append(minor);
        buffer.append(']');
        return buffer.toString();
    }
}
