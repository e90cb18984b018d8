package unnamed;

/**
 * State queries and event handling shared by all media controls.
 */
public interface MediaControl {
    public void handleEvent(PreferencesDialog event);

    public boolean isPlaying();

    public boolean isStopped();

    public String getState();
}
