/*
 * A SocketException subtype that carries only a message string.
 */
package unnamed;

import java.net.SocketException;

public class ConnectionException extends SocketException {

    public ConnectionException(String msg) {
        super(msg);
    }

}
