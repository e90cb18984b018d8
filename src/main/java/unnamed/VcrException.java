/*
 * Checked exception that carries only an error message.
 */
package unnamed;

public class VcrException extends Exception {
  public VcrException(String error) {
    super(error);
  }
}
