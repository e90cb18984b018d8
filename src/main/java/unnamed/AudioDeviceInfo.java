package unnamed;

import java.util.Vector;

import prineto.agent.audio.device.MixerControl;
import prineto.util.OS;

/**
 * Wrapper representing native audio devices.
 */

public final class AudioDeviceInfo
{
  public static final int DIRECTION_IN = 0;
  public static final int DIRECTION_OUT = 1;
  
  /** operating system mixer */
  private final MixerControl mixer;
  
  private final String name;
  /**
   * Changed only by setIndex, when a refreshed list finds the device at another index (on Windows,
   * where equals ignores it). equals compares it on systems other than Windows only.
   */
  private int index;
  private final int direction;
  
  /**
   * Null until loadChannels runs. Afterwards an empty list means the mixer reported no channels.
   */
  private Vector channels;
  private AudioChannel selectedChannel = null;

  /**
   * Constructs a new audio device info instance.
   */
  
  public
  AudioDeviceInfo(MixerControl mixer, int index, int direction)
  {
    this.mixer = mixer;
    this.index = index;
    this.direction = direction;    

    if (direction == DIRECTION_IN)
      this.name = mixer.getInputDeviceName(index);
    else /* if direction == DIRECTION_OUT */
      this.name = mixer.getOutputDeviceName(index);
  } // end AudioDeviceInfo
  
  public final void
  loadChannels()
  {
    // channels are only loaded once
    if (this.channels != null) return; 
        
    // Assigned before the mixer is queried. If a query throws, the device counts as loaded and
    // keeps a partial list.
    this.channels = new Vector();
    if (direction == DIRECTION_IN)
    {
      int[] channelIndices = mixer.getInputChannels(index);
      
      if (channelIndices != null && channelIndices.length > 0)
      {
        for (int idx = 0; idx < channelIndices.length; idx++)
        {
          // Each channel gets its position in channelIndices as id, not the value stored at that
          // position.
          channels.add(new AudioChannel(AudioChannel.TYPE_INPUT, mixer.getInputChannelName(index, channelIndices[idx]), idx));
        }
        
        // If no channel has the reported id, findChannelById returns null. setSelectedChannel then
        // throws, because null is never in the list.
        if (selectedChannel == null)
          setSelectedChannel(findChannelById(mixer.getDefaultInputChannel(index)));
      } // end if > 0 channelIndices
        
    } // end if DIRECTION_IN
    else if (direction == DIRECTION_OUT)
    {
      int[] channelIndices = mixer.getOutputChannels(index);
      
      if (channelIndices != null && channelIndices.length > 0)
      {
        for (int idx = 0; idx < channelIndices.length; idx++)
        {
          channels.add(new AudioChannel(AudioChannel.TYPE_OUTPUT, mixer.getOutputChannelName(index, channelIndices[idx]), idx));
        }
        
        if (selectedChannel == null)
          setSelectedChannel(findChannelById(mixer.getDefaultOutputChannel(index)));
      } // end if > 0 channelIndices
    } // end if DIRECTION_OUT
  } // end loadChannels()
  
  public final AudioChannel
  findChannelById(int id)
  {
    AudioChannel channel = null;
    
    if (this.channels != null)
    {
      int idx = 0;
      int size = this.channels.size();
      for (; idx < size; idx++)
      {
        channel = (AudioChannel)channels.elementAt(idx);
        if (channel.getId() == id)
          return channel;
      } // end for all channels
    }
    
    return null;
  }
  
  public final AudioChannel
  getSelectedChannel()
  {
    return this.selectedChannel;
  }

  public final void
  setSelectedChannel(AudioChannel selected)
  {
    // Throws NullPointerException if called before loadChannels, since channels is still null.
    if (!channels.contains(selected))
      throw new IllegalArgumentException("Channel not available for this device.");
    this.selectedChannel = selected;
  }

  public final AudioChannel
  getChannels()[]
  {
    if (this.channels != null)
      return (AudioChannel[])this.channels.toArray(new AudioChannel[channels.size()]);
    else
      return null;
  }
  
  /**
   * Returns the name of this device.
   * 
   * @return
   * 	A name of this device.
   */

  public final String
  getName()
  {
    return this.name;
  }

  /**
   * Returns the current device index.
   *
   * @return
   *  The index of this device.
   * 
   */
  
	public final int
	getIndex()
  {
    return this.index;
  }

  /**
   * Sets the index the mixer now reports for this device.
   */

  public final void
  setIndex(int index)
  {
    this.index = index;
  }
  
  public final String toString() { return(name); }
  /**
   * The hash uses only the name. This agrees with both branches of equals, because equal devices
   * always share a name.
   */
  public final int hashCode() { return(name.hashCode()); }

  /**
   * Tests if the specified object is equal to this one.
   * On Windows only the device names are compared.
   */

  public final boolean
  equals(Object obj)
  {
	  if (obj == null || !(obj instanceof AudioDeviceInfo))
		  return(false);

	  // On Windows, devices with the same name are equal even when their indices differ.
	  if (OS.isWindows())
		  return name.equals(((AudioDeviceInfo) obj).name);

	  return getIndex() == ((AudioDeviceInfo) obj).getIndex() && name.equals(((AudioDeviceInfo) obj).name);
  }
  
  /**
   * Describes this audio device.
   */
  
  public final String
  describe()
  {
    StringBuffer buffy = new StringBuffer();
    
    buffy.append(getName());
    buffy.append('[');
    buffy.append(direction == DIRECTION_IN ? "IN, " : "OUT, ");
    buffy.append(index);
    buffy.append("][");
    
    if (channels != null)
    {
      AudioChannel channel = null;
      for (int idx = 0; idx < channels.size(); idx++)
      {
        channel = (AudioChannel)channels.elementAt(idx);
        if (selectedChannel == channel)
          buffy.append('*');
        buffy.append(channel.getName());
        if (idx < channels.size() - 1)
          buffy.append(", ");
      }
    }
    buffy.append(']');
    
    return buffy.toString();
  }
  
}
