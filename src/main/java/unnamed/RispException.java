/*
 * IOException subtype carrying either a fixed default message or a caller-supplied one.
 */
package unnamed;

import java.io.IOException;

public class RispException extends IOException {

  public RispException() {
    super("Risp Exception");
  }

  public RispException(String message) {
    super(message);
  }

}
