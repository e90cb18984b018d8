package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.device.MixerControl;

/**
 * List of available audio devices.
 * Provides convenience functions.
 */

public final class AudioDeviceList
{
  /**
   * Stays null when the agent or its mixer is null. The lists then stay empty, and the refresh and
   * apply methods return early.
   */
  private MixerControl mixer = null;
  
  private AudioAgent agent = null;

  /**
   * Holds only devices whose channels loaded without error.
   */
  private Vector inputChannels = new Vector();
  private AudioDeviceInfo selectedInput = null;

  private Vector outputChannels = new Vector();
  private AudioDeviceInfo selectedOutput = null;

  /** a scratch temporary list for refresh */
  
  private Vector scratchList = new Vector();
  
  /**
   * Constructs a new list of audio devices as supported
   * by the operating system.
   */
  
  public AudioDeviceList(AudioAgent agent)
  {
    this.agent = agent;

    if (agent != null)
      mixer = agent.getMixerControl();
    
    int idx = 0;
  
    if (mixer != null)
    {
      int[] indices = mixer.getInputDevices();
      for (idx = 0; idx < indices.length; idx++)
      {
  	    AudioDeviceInfo inputDevice = new AudioDeviceInfo(mixer, indices[idx], AudioDeviceInfo.DIRECTION_IN);
  
        try {
          // Channels are loaded before the device is added, so a device whose loading throws is
          // reported and left out. setSelectedInput requires list membership, which is why adding
          // comes before selecting.
          inputDevice.loadChannels();
          inputChannels.add(inputDevice);
          
          // The first device that loads successfully becomes the default selection.
          if (selectedInput == null)
            setSelectedInput(inputDevice);
    	  } catch (Throwable t) {
   	      t.printStackTrace();
          System.err.println("*** ERROR: update of input channel list of audio device '"+inputDevice.getName()+"' failed");
   	    }
      } // *** end for all input devices
 
      indices = mixer.getOutputDevices();
      for (idx = 0; idx < indices.length; idx++)
      {
  	    AudioDeviceInfo outputDevice = new AudioDeviceInfo(mixer, indices[idx], AudioDeviceInfo.DIRECTION_OUT);
        
        try {
          outputDevice.loadChannels();
          outputChannels.add(outputDevice);
        
          if (selectedOutput == null)
            setSelectedOutput(outputDevice);
  	    } catch (Throwable t) {
   	      t.printStackTrace();
          System.err.println("*** ERROR: update of output channel list of audio device '"+outputDevice.getName()+"' failed");
   	    }
      } // *** end for all output devices
    } // *** mixer != null

  } // end AudioDeviceList
  
  /**
   * Reloads the list of input devices from the mixer.
   *
   * @return true, if the list of input devices changed.
   */

  public final boolean
  refreshInputs()
  {
    if (mixer == null)
      return false;
    
    boolean updated = false;
    scratchList.clear();
    
    // *** load actual available input devices from mixer
    int[] indices = mixer.getInputDevices();
    for (int idx = 0; idx < indices.length; idx++)
      scratchList.add(new AudioDeviceInfo(mixer, indices[idx], AudioDeviceInfo.DIRECTION_IN));

    // A list difference based on equals. Example: the list holds [A, B] and the mixer reports [B,
    // C]. retainAll drops A, scratchList is reduced to [C], addAll appends it, and updated is
    // true. Kept devices remain the old objects, and each takes the index of the reported device
    // it matches (on Windows, where equals compares names only, a device may have moved).
    updated = inputChannels.retainAll(scratchList); // remove not'in scratchList'
    for (int idx = 0; idx < inputChannels.size(); idx++)
    {
      AudioDeviceInfo device = (AudioDeviceInfo)inputChannels.elementAt(idx);
      int found = scratchList.indexOf(device);
      if (found >= 0)
        device.setIndex(((AudioDeviceInfo)scratchList.remove(found)).getIndex());
    }
    scratchList.removeAll(inputChannels);   // keep only not'in inputChannels'
    updated |= inputChannels.addAll(scratchList); // add missing

    if (updated)
    {
      // *** audio devices have changed -> read channels and adapt selection
      
      for (int idx = inputChannels.size() - 1; idx >= 0; idx--)
      {
        AudioDeviceInfo device = (AudioDeviceInfo)inputChannels.elementAt(idx);
        try {
          // loadChannels returns at once for devices already loaded, so only newly added devices
          // query the mixer.
          device.loadChannels();
        } catch (Throwable t) {
          inputChannels.remove(device);
        } // end catch
      }

      // If the selected device vanished, the first remaining device is chosen. An empty list
      // clears the selection.
      if (inputChannels.size() <= 0)
        selectedInput = null;
      else if (!inputChannels.contains(selectedInput))
        selectedInput = (AudioDeviceInfo)inputChannels.elementAt(0); 
    } // end if updated
    
    return updated;
  }
  
  /**
   * Reloads the list of output devices from the mixer.
   *
   * @return true, if the list of output devices changed.
   */

  public final boolean
  refreshOutputs()
  {
    if (mixer == null)
      return false;
    
    boolean updated = false;
    scratchList.clear();
    
    // *** load actual available output devices from mixer
    int[] indices = mixer.getOutputDevices();
    for (int idx = 0; idx < indices.length; idx++)
      scratchList.add(new AudioDeviceInfo(mixer, indices[idx], AudioDeviceInfo.DIRECTION_OUT));

    updated = outputChannels.retainAll(scratchList); // remove not'in scratchList'
    for (int idx = 0; idx < outputChannels.size(); idx++)
    {
      AudioDeviceInfo device = (AudioDeviceInfo)outputChannels.elementAt(idx);
      int found = scratchList.indexOf(device);
      if (found >= 0)
        device.setIndex(((AudioDeviceInfo)scratchList.remove(found)).getIndex());
    }
    scratchList.removeAll(outputChannels);   // keep only not'in outputChannels'
    updated |= outputChannels.addAll(scratchList); // add missing

    if (updated)
    {
      for (int idx = outputChannels.size() - 1; idx >= 0; idx--)
      {
        AudioDeviceInfo device = (AudioDeviceInfo)outputChannels.elementAt(idx);
        // A device whose channels fail to load is removed from the list.
        try {
          device.loadChannels();
        } catch (Throwable t) {
          outputChannels.remove(device);
        } // end catch
      } // for all output devices

      int size = outputChannels.size();
      if (size <= 0)
        selectedOutput = null;
      else if (!outputChannels.contains(selectedOutput))
        selectedOutput = (AudioDeviceInfo)outputChannels.elementAt(0); 
    } // end if updated
    
    return updated;
  }

  /**
   * Get currently selected audio input device.
   *
   * @return Currently selected audio input device (may be null).
   */

  public final AudioDeviceInfo
  getSelectedInput()
  {
    return this.selectedInput;
  }
  
  /**
   * Get all available audio output devices.
   */

  public final AudioDeviceInfo
  getOutputs()[]
  {
    return (AudioDeviceInfo[])outputChannels.toArray(new AudioDeviceInfo[outputChannels.size()]);
  }
  
  /**
   * Get all available audio input devices.
   */

  public final AudioDeviceInfo
  getInputs()[]
  {
    return (AudioDeviceInfo[])inputChannels.toArray(new AudioDeviceInfo[inputChannels.size()]);
  }

  /**
   * Sets the specified audio device as selected input device.
   */
 
  public final void 
  setSelectedInput(AudioDeviceInfo device)
  {
    // Membership uses equals, and null is never in the list, so passing null throws.
    if (!inputChannels.contains(device))
      throw new IllegalArgumentException("Specified audio device not available.");
    this.selectedInput = device;
  }
  
  /**
   * Get currently selected audio output device.
   *
   * @return Currently selected audio output device (may be null).
   */

  public final AudioDeviceInfo
  getSelectedOutput()
  {
    return this.selectedOutput;
  }
  
  /**
   * Sets the specified audio device as selected output device.
   */
 
  public final void
  setSelectedOutput(AudioDeviceInfo device)
  {
    if (!outputChannels.contains(device))
      throw new IllegalArgumentException("Specified audio device not available.");
    this.selectedOutput = device;
  }
  
  /**
   * Retrieve specified audio input device by name.
   *
   * @param name Name of audio device.
   * @return Requested audio device infos else null if device not found.
   */
  
  public final AudioDeviceInfo
  findInput(String name)
  {
    AudioDeviceInfo device = null;
    
    for (int inputIdx = 0; inputIdx < inputChannels.size(); inputIdx++)
    {
      device = (AudioDeviceInfo)inputChannels.elementAt(inputIdx);
      
      // The first device with the given name is returned.
      if (device.getName().equals(name))
        return device;
    }

    return null;
  }
  
  /**
   * Retrieve specified audio output device by name.
   *
   * @param name Name of audio device.
   * @return Requested audio device infos else null if device not found.
   */
  
  public final AudioDeviceInfo
  findOutput(String name)
  {
    AudioDeviceInfo device = null;
    
    for (int outputIdx = 0; outputIdx < outputChannels.size(); outputIdx++)
    {
      device = (AudioDeviceInfo)outputChannels.elementAt(outputIdx);
      if (device.getName().equals(name))
        return device;
    }

    return null;
  }

  /**
   * Applies selected audio devices and their selected channels to the mixer.
   */
  
  public final synchronized void
  applySelection()
  {
    if (mixer == null)
      return;
    
    int deviceIndex = -1;
    
    if (selectedInput != null)
    {
      deviceIndex = selectedInput.getIndex();
      // The selection is read back. On a mismatch it throws before any channel or the output
      // device is set.
      mixer.setInputDevice(deviceIndex);
      // check that the device was actually selected
      if (mixer.getCurrentInputDevice() != deviceIndex)
        throw new RuntimeException("Audio input device selection failed for device "+deviceIndex+".");
      
      AudioChannel channel = null;
      // The id passed is the channel's position within its device, as assigned in
      // AudioDeviceInfo.loadChannels.
      if ((channel = selectedInput.getSelectedChannel()) != null)
        mixer.setInputChannel(channel.getId());
    }
    
    if (selectedOutput != null)
    {
      deviceIndex = selectedOutput.getIndex();
      mixer.setOutputDevice(deviceIndex);
      // check that the device was actually selected
      if (mixer.getCurrentOutputDevice() != deviceIndex)
        throw new RuntimeException("Audio output device selection failed for device "+deviceIndex+".");
      
      AudioChannel channel = null;
      if ((channel = selectedOutput.getSelectedChannel()) != null)
        mixer.setOutputChannel(channel.getId());
    }
  } // end applySelection()
  
  /**
   * Describes currently available audio devices.
   */
  
  public final String
  describe()
  {
    // Example output: "[*Mic[IN, 0][*Front, Rear]], [Speakers[OUT, 1][]]". An asterisk marks the
    // selected device and channel, compared by identity.
    StringBuffer buffy = new StringBuffer();
    AudioDeviceInfo device = null;
    
    buffy.append('[');
    for (int inputIdx = 0; inputIdx < inputChannels.size(); inputIdx++)
    {
      device = (AudioDeviceInfo)inputChannels.elementAt(inputIdx);
      if (device == selectedInput)
        buffy.append('*');
      buffy.append(device.describe());
      if (inputIdx < inputChannels.size() - 1)
        buffy.append(", ");
    }
    buffy.append("], [");
    for (int outputIdx = 0; outputIdx < outputChannels.size(); outputIdx++)
    {
      device = (AudioDeviceInfo)outputChannels.elementAt(outputIdx);
      if (device == selectedOutput)
        buffy.append('*');
      buffy.append(device.describe());
      if (outputIdx < outputChannels.size() - 1)
        buffy.append(", ");
    }
    buffy.append(']');
    return buffy.toString();
  }
  
}
