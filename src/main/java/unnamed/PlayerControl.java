package unnamed;

/**
 * Adds loading, preparing, playback state, visibility and status to StatusControl. Each load,
 * prepare, setProxyBypass and setStatus overload adds one trailing flag to the shorter form.
 */
public interface PlayerControl extends StatusControl {
    public void load(String cmd, int mirror);

    public void load(String cmd, int mirror, boolean restart);

    public void load(String cmd, int mirror, boolean restart, boolean flush);

    public String getSource();

    public int getVolume();

    public boolean isLooping();

    public boolean isPaused();

    public void prepare(String cmd, int mirror);

    public void prepare(String cmd, int mirror, boolean restart);

    public void prepare(String cmd, int mirror, boolean restart, boolean flush);

    public String getTitle();

    public int getRate();

    public boolean isMuted();

    public boolean isFullScreen();

    public void setProxyBypass(boolean bypass);

    public void setProxyBypass(boolean bypass, boolean local);

    public void setProxyBypass(boolean bypass, boolean local, boolean save);

    public boolean isProxyBypass();

    public boolean isActive();

    public void setStatus(String status);

    public void setStatus(String status, boolean stop);

    public void setStatus(String status, boolean stop, boolean remote);

    public String getLabel();

    public boolean isReady();
}
