/*
 * Checked exception that BinaryHeader throws when a type code has no known magic.
 */
package unnamed;

public class HeaderException extends Exception {
    public HeaderException() {
    }

    public HeaderException(String msg) {
        super(msg);
    }
}
