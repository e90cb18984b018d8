/*
 * Declares the read and write contract for video settings, on top of StatusControl. Most settings
 * have three setters: a plain one taking the value, an Enabled form that also takes an editable
 * flag, and an Options form that also takes a notify flag. Reads come through a getter and, for
 * many settings, a paired is...Editable query. Changes are observed through PrefsChangeListener
 * objects registered with addVideoListener.
 */
package unnamed;

public interface VideoPreferences extends StatusControl {
    /**
     * Preference keys, one per setting, all sharing the "prineto.video." prefix. The key strings
     * must stay distinct from each other.
     */
    String videoFollowsAudioKey = "prineto.video.video_follows_audio";
    /**
     * As interface fields these are implicitly public static final, so callers and implementers
     * share them as compile-time constants.
     */
    String resizeVideoWindowKey = "prineto.video.resize_video_window";
    String advancedRenderingKey = "prineto.video.advanced_rendering";
    String frameLimitKey = "prineto.video.frame_limit";
    String frameLimitGrabbingKey = "prineto.video.frame_limit_grabbing";
    String frameGrabbingScalingKey = "prineto.video.frame_grabbing_scaling";
    String lipsyncKey = "prineto.video.lipsync";
    /**
     * The device index and full screen index have getters but no is...Editable query in this
     * interface.
     */
    String videoDeviceIndexKey = "prineto.video.video_device_index";
    String fullScreenIndexKey = "prineto.video.full_screen_index";

    /**
     * The plain form takes only the value; the Enabled and Options forms take the editable and
     * notify flags as well.
     */
    void setCodec(String value);

    /**
     * Same value as setCodec, plus the enabled flag. The Options form below adds the
     * notify flag.
     */
    void setCodecEnabled(String value, boolean enabled);

    void setCodecOptions(String value, boolean enabled, boolean notify);

    String getCodec();

    boolean isCodecEditable();

    /**
     * The interface sets no range for quality; any limits belong to the implementation.
     */
    void setQuality(int value);

    void setQualityEnabled(int value, boolean enabled);

    void setQualityOptions(int value, boolean enabled, boolean notify);

    /**
     * Two accessors per setting: one returns the stored value, and the paired flag says whether
     * the setting may be edited.
     */
    int getQualityValue();

    boolean isQualityEditable();

    void setBandwidth(int value);

    void setBandwidthEnabled(int value, boolean enabled);

    void setBandwidthOptions(int value, boolean enabled, boolean notify);

    int getBandwidthValue();

    boolean isBandwidthEditable();

    void setVideoFollowsAudio(boolean value);

    void setVideoFollowsAudioEnabled(boolean value, boolean enabled);

    void setVideoFollowsAudioOptions(boolean value, boolean enabled, boolean notify);

    boolean isVideoFollowsAudio();

    boolean isVideoFollowsAudioEditable();

    /**
     * Advanced rendering has only this plain setter, with no Enabled or Options form, although
     * isAdvancedRenderingEditable is declared below.
     */
    void setAdvancedRendering(boolean value);

    void setResizeVideoWindow(boolean value);

    void setResizeVideoWindowEnabled(boolean value, boolean enabled);

    void setResizeVideoWindowOptions(boolean value, boolean enabled, boolean notify);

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

    boolean isLipsyncEditable();

    void setLipsync(boolean value);

    void setLipsyncEnabled(boolean value, boolean enabled);

    void setLipsyncOptions(boolean value, boolean enabled, boolean notify);

    /**
     * isFrameGrabbingEnabled says whether the resize video window setting may be edited. The
     * setFrameLimitFlag forms store nothing.
     */
    boolean isFrameGrabbingEnabled();

    boolean isLipsync();

    /**
     * Frame limit flag has setters but no getter here, and it is separate from the frameLimit
     * setting declared further down.
     */
    void setFrameLimitFlag(boolean value);

    void setFrameLimitFlagEnabled(boolean value, boolean enabled);

    void setFrameLimitFlagOptions(boolean value, boolean enabled, boolean notify);


    boolean isAdvancedRenderingEditable();

    /**
     * Backed by frameLimitKey; it is a boolean switch, not a numeric limit.
     */
    void setFrameLimit(boolean value);

    void setFrameLimitEnabled(boolean value, boolean enabled);

    void setFrameLimitOptions(boolean value, boolean enabled, boolean notify);

    boolean isFrameLimit();

    boolean isFrameLimitEditable();

    void setFrameLimitGrabbing(boolean value);

    void setFrameLimitGrabbingEnabled(boolean value, boolean enabled);

    void setFrameLimitGrabbingOptions(boolean value, boolean enabled, boolean notify);

    boolean isFrameLimitGrabbing();

    boolean isFrameLimitGrabbingEditable();

    void setFrameGrabbingScaling(boolean value);

    void setFrameGrabbingScalingEnabled(boolean value, boolean enabled);

    void setFrameGrabbingScalingOptions(boolean value, boolean enabled, boolean notify);

    boolean isFrameGrabbingScaling();

    boolean isFrameGrabbingScalingEditable();

    /**
     * Pass the same listener instance to removeVideoListener to unregister it.
     */
    void addVideoListener(PrefsChangeListener listener);

    void removeVideoListener(PrefsChangeListener listener);
}
