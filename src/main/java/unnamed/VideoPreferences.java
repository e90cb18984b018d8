package unnamed;

/**
 * Video capture and display settings. Most settings come in three setter forms: a plain setter, an
 * Enabled form that also takes an enabled flag, and an Options form that adds a notify flag.
 */
public interface VideoPreferences extends StatusControl {
    /**
     * Preference keys, one per setting, all sharing the "prineto.video." prefix. The key strings
     * must stay distinct from each other.
     */
    String videoFollowsAudioKey = "prineto.video.video_follows_audio";
    String resizeVideoWindowKey = "prineto.video.resize_video_window";
    String advancedRenderingKey = "prineto.video.advanced_rendering";
    String frameLimitKey = "prineto.video.frame_limit";
    String frameLimitGrabbingKey = "prineto.video.frame_limit_grabbing";
    String frameGrabbingScalingKey = "prineto.video.frame_grabbing_scaling";
    String lipsyncKey = "prineto.video.lipsync";
    String videoDeviceIndexKey = "prineto.video.video_device_index";
    String fullScreenIndexKey = "prineto.video.full_screen_index";

    void setVideoDeviceName(String value);

    /**
     * Same value as setVideoDeviceName, plus the enabled flag. The Options form below adds the
     * notify flag.
     */
    void setVideoDeviceNameEnabled(String value, boolean enabled);

    void setVideoDeviceNameOptions(String value, boolean enabled, boolean notify);

    String getVideoDeviceName();

    boolean isVideoDeviceAvailable();

    void setFrameLimit(int value);

    void setFrameLimitEnabled(int value, boolean enabled);

    void setFrameLimitOptions(int value, boolean enabled, boolean notify);

    /**
     * Two accessors per setting: one returns the stored value, and the paired flag says whether
     * that value applies.
     */
    int getFrameLimitValue();

    boolean isFrameLimitActive();

    void setFrameGrabbingScale(int value);

    void setFrameGrabbingScaleEnabled(int value, boolean enabled);

    void setFrameGrabbingScaleOptions(int value, boolean enabled, boolean notify);

    int getFrameGrabbingScaleValue();

    boolean isFrameGrabbingActive();

    void setLipsync(boolean value);

    void setLipsyncEnabled(boolean value, boolean enabled);

    void setLipsyncOptions(boolean value, boolean enabled, boolean notify);

    boolean isLipsync();

    boolean isVideoFollowsAudio();

    void setAdvancedRendering(boolean value);

    void setResizeVideoWindow(boolean value);

    void setAdvancedRenderingEnabled(boolean value, boolean enabled);

    void setAdvancedRenderingOptions(boolean value, boolean enabled, boolean notify);

    boolean isAdvancedRendering();

    boolean isResizeVideoWindow();

    void setVideoDeviceIndex(int value);

    void setVideoDeviceIndexEnabled(int value, boolean enabled);

    void setVideoDeviceIndexOptions(int value, boolean enabled, boolean notify);

    int getVideoDeviceIndex();

    void setFullScreenIndex(int value);

    void setFullScreenIndexEnabled(int value, boolean enabled);

    void setFullScreenIndexOptions(int value, boolean enabled, boolean notify);

    int getFullScreenIndex();

    boolean isFullScreen();

    void setVideoFollowsAudio(boolean value);

    void setVideoFollowsAudioEnabled(boolean value, boolean enabled);

    void setVideoFollowsAudioOptions(boolean value, boolean enabled, boolean notify);

    /**
     * Frame-rate limiting and grabbing scale each carry a separate boolean flag besides their int
     * value.
     */
    boolean isFrameGrabbingEnabled();

    boolean isFrameLimitEnabled();

    void setFrameLimitFlag(boolean value);

    void setFrameLimitFlagEnabled(boolean value, boolean enabled);

    void setFrameLimitFlagOptions(boolean value, boolean enabled, boolean notify);


    boolean isGrabbingScaled();

    void setGrabbingScaled(boolean value);

    void setGrabbingScaledEnabled(boolean value, boolean enabled);

    void setGrabbingScaledOptions(boolean value, boolean enabled, boolean notify);

    boolean isDeviceSelected();

    boolean isDeviceReady();

    void setDeviceReady(boolean value);

    void setDeviceReadyEnabled(boolean value, boolean enabled);

    void setDeviceReadyOptions(boolean value, boolean enabled, boolean notify);

    boolean isDeviceActive();

    boolean isDeviceStarted();

    void setDeviceStarted(boolean value);

    void setDeviceStartedEnabled(boolean value, boolean enabled);

    void setDeviceStartedOptions(boolean value, boolean enabled, boolean notify);

    boolean isWindowResized();

    boolean isWindowFitted();

    /**
     * Change listeners for the video settings. Unregister with the same instance that was added.
     */
    void addVideoListener(PrefsChangeListener listener);

    void removeVideoListener(PrefsChangeListener listener);
}
