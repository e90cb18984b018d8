/*
 * Checked exception PacketCodec throws for a null array, bad magic number, undefined type or
 * version.
 */
package unnamed;

public class PacketException extends Exception {
	public PacketException() {
		super();
	}

	public PacketException(String message) {
		super(message);
	}
}
