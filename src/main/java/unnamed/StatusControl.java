/*
 * Adds one showMessage call to the MediaControl contract.
 */
package unnamed;

public interface StatusControl extends MediaControl {
    public void showMessage(String message);
}
