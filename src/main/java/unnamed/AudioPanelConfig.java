package unnamed;

/**
 * <p>Title: AudioPanelConfig</p>
 * <p>Description: Gives access to the audio input and output device
 * panels and applies their settings.</p>
 */
public interface AudioPanelConfig extends StatusControl {

    /**
     * AudioSetupPanel.applyConfig calls this before every audio test.
     */
    void apply();
    void setListener(PrefsChangeListener listener);
    DeviceSelectorPanel getInputPanel();
    void setInputPanel(DeviceSelectorPanel inputPanel);
    DeviceSelectorPanel getOutputPanel();
    void setOutputPanel(DeviceSelectorPanel outputPanel);
}
