/*
 * Handles a PreferencesDialog event, applies or reloads values, and reports errors.
 */
package unnamed;

public interface MediaControl {
    public void handleEvent(PreferencesDialog event);

    public boolean applyChanges();

    public boolean reloadValues();

    public String getErrorMessage();
}
