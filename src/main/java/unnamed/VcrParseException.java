/*
 * A VcrException subtype that also carries only a message.
 */
package unnamed;

public class VcrParseException extends VcrException {
  public VcrParseException(String error) {
    super(error);
  }
}
