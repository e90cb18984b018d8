/*
 * Checked exception PacketCodec throws for an oversized payload or an invalid payload size byte.
 */
package unnamed;

public class PayloadException extends Exception {
	public PayloadException() {
		super();
	}

	public PayloadException(String message) {
		super(message);
	}
}
