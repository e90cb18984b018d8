package prineto.agent.audio.device;

import prineto.agent.audio.event.AudioEventListener;
import prineto.agent.audio.event.GainControlListener;

/**
 * Selection of the input and output devices and channels, and their gains
 * (0 to 255).
 */
public interface MixerControl
{
    public int getInputDeviceCount();

    public int getOutputDeviceCount();

    public int[] getInputDevices();

    public int[] getOutputDevices();

    public int[] getInputChannels(int device);

    public int[] getOutputChannels(int device);

    public String getInputDeviceName(int device);

    public String getOutputDeviceName(int device);

    public String getInputChannelName(int device, int channel);

    public String getOutputChannelName(int device, int channel);

    public void setInputDevice(int device);

    public void setOutputDevice(int device);

    public void setInputChannel(int channel);

    public void setOutputChannel(int channel);

    public int getCurrentInputDevice();

    public int getCurrentOutputDevice();

    public int getDefaultInputChannel(int device);

    public int getDefaultOutputChannel(int device);

    public int getCurrentInputGain();

    public int getCurrentOutputGain();

    public void setCurrentInputGain(Object source, int gain);

    public void setCurrentOutputGain(Object source, int gain);

    public void addGainControlListener(GainControlListener listener);

    public void removeGainControlListener(GainControlListener listener);

    public void addEventListener(AudioEventListener listener);

    public void removeEventListener(AudioEventListener listener);

    public void appendDebugInfo(StringBuffer buf, String tab);

    public void reset();

    public void dispose();
}
