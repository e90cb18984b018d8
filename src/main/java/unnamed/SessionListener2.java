/*
 * Callback that receives one incoming message split into string fields, from a listener that names
 * itself through getId.
 */
package unnamed;

public interface SessionListener2 {

  void handleMessage(String address, String fromName, String origin,
                            String line, String color, String type, String mode, String reserved) throws Exception;
  String getId();
}
