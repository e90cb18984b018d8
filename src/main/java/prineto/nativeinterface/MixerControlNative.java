package prineto.nativeinterface;

/**
 * Uses JNI to provide mixer access for gain control
 * on mixer channels. Mixers are the physical representation
 * on the computer. Mixer channels represents the physical jacks
 * on the sound card.
 * 
 * Devices are identified with arbitrary number ID to access
 * from a java context. Channels also use this type of id
 * lookups.
 */
public final class MixerControlNative{

	/** The singleton object */
	private static MixerControlNative mixerControl= null;
	
	/** Load the native library */
	static{
		// No catch here. If mMixer cannot be loaded, class initialization fails with
		// UnsatisfiedLinkError, and later uses of the class get NoClassDefFoundError.
		System.loadLibrary("mMixer");
	}
	
	/** Constructor */
	private MixerControlNative(){
	}
	
	/**
	 * Get the singleton of the mixer control. */
	public final static synchronized MixerControlNative getMixer(){
		// The method is static synchronized, so concurrent first calls still create exactly one
		// instance.
		if(mixerControl==null)
			mixerControl= new MixerControlNative();
		return mixerControl;
	}

	/**
	 * Get the number of known input devices.
	 * 
	 * @return Number of devices */
	public final native int getNrOfInputDevices();

	/**
	 * Get the number of known input channels on specific
	 * device.
	 * 
	 * @param device Which device-id to check on
	 * @return Number of devices */
	public final native int getNrOfInputChannels(int device);

	/**
	 * Get the number of known output devices.
	 * 
	 * @return Number of devices */
	public final native int getNrOfOutputDevices();

	/**
	 * Get the number of known output channels on specific
	 * device.
	 * 
	 * @param device Which device-id to check on
	 * @return Number of devices */
	public final native int getNrOfOutputChannels(int device);

	/**
	 * Get name for specific input device. It is the caller
	 * responsibility to know that the name actually exists
	 * before doing the call.
	 * 
	 * @param device Which device-id to get name of
	 * @return The name of the device */
	public final native String getInputDeviceName(int device);

	/**
	 * Get name for specific input channel in specific
	 * input device. It is the caller
	 * responsibility to know that the name actually exists
	 * before doing the call. 
	 * 
	 * @param device Which device-id to check on
	 * @param channel Which channel-id to get name of
	 * @return The name of the channel */
	public final native String getInputChannelName(int device,int channel);

	/**
	 * Get name for specific output device. It is the caller
	 * responsibility to know that the name actually exists
	 * before doing the call.
	 * 
	 * @param device Which device-id to get name of
	 * @return The name of the device */
	public final native String getOutputDeviceName(int device);

	/**
	 * Get name for specific output channel in specific
	 * output device. It is the caller
	 * responsibility to know that the name actually exists
	 * before doing the call. 
	 * 
	 * @param device Which device-id to check on
	 * @param channel Which channel-id to get name of
	 * @return The name of the channel */
	public final native String getOutputChannelName(int device,int channel);

	/**
	 * Get the list of input devices present on the system.
	 * 
	 * @return The devices present */
	public final native int[] getInputDevices();

	/**
	 * Get the list of input channels present the selected
	 * input device.
	 * 
	 * @param device Which device to check on
	 * @return The input channels present */
	public final native int[] getInputChannels(int device);
	
	/**
	 * Get the list of output devices present on the system.
	 * 
	 * @return The devices present */
	public final native int[] getOutputDevices();

	/**
	 * Get the list of output channels present the selected
	 * input device.
	 * 
	 * @param device Which device to check on
	 * @return The output channels present */
	public final native int[] getOutputChannels(int device);

	/**
	 * Assign the input device to mix on. Note that you
	 * might want to check with other java-applications
	 * what they are doing before doing such a draconian
	 * move!
	 * 
	 * @param device The device-id to be set for input
	 */
	public final native void setInputDevice(int device);

	/**
	 * Assign input channel on the currently select input-device.
	 * 
	 * @param channel The channel-id to be set for
	 * 	the input on current input device. */
	public final native void setInputChannel(int channel);

	/**
	 * Assign the output device to mix on. Note that you
	 * might want to check with other java-applications
	 * what they are doing before doing such a draconian
	 * move!
	 * 
	 * @param device The device-id to be set for output
	 */
	public final native void setOutputDevice(int device);

	/**
	 * Assign output channel on the currently select output-device.
	 * 
	 * @param channel The channel-id to be set for
	 * 	the output on current output device. */
	public final native void setOutputChannel(int channel);

	/**
	 * Get the default input device at startup or reset.
	 * 
	 * @return	The default input device to use */
	public final native int getDefaultInputDevice();

	/**
	 * Get the default input channel at startup or reset
	 * for the device selected as input device.
	 * 
	 * @param device The device to check defaults on
	 * @return	The default input channel to use for
	 * 	given input device */
	public final native int getDefaultInputChannel(int device);

	/**
	 * Get the default output device at startup or reset.
	 * 
	 * @return	The default output device to use */
	public final native int getDefaultOutputDevice();

	/**
	 * Get the default output channel at startup or reset
	 * for the device selected as output device.
	 * 
	 * @param device The device to check defaults on
	 * @return	The default output channel to use for
	 * 	given output device */
	public final native int getDefaultOutputChannel(int device);

	/**
	 * Get the current device in use for input.
	 * @return	The input device in use */
	public final native int getCurrentInputDevice();

	/**
	 * Get the current channel in use for input.
	 * @return	The input channel in use */
	public final native int getCurrentInputChannel();

	/**
	 * Get the current device in use for output.
	 * @return	The output device in use */
	public final native int getCurrentOutputDevice();

	/**
	 * Get the current channel in use for output.
	 * @return	The output channel in use */
	public final native int getCurrentOutputChannel();

	/**
	 * Set the gain on a channel of the specified device.
	 * 
	 * @param device Device to set gain on.
	 * @param channel Channel to set gain on.
	 * @param gain The gain to set */
	public final native void setInputGain(int device,int channel,int gain);

	/**
	 * Query the input gain on a channel of a specific device.
	 * 
	 * @param device Device to get gain for
	 * @param channel Channel to get gain for
	 * @return gain on the specified channel */
	public final native int getInputGain(int device,int channel);

	/**
	 * Set the gain on a channel of the specified device.
	 * 
	 * @param device Device to set gain on.
	 * @param channel Channel to set gain on.
	 * @param gain The gain to set */
	public final native void setOutputGain(int device,int channel,int gain);

	/**
	 * Query the output gain on a channel of a specific device.
	 * 
	 * @param device Device to get gain for
	 * @param channel Channel to get gain for
	 * @return gain on the specified channel */
	public final native int getOutputGain(int device,int channel);

	/**
	 * Produces a nice diag of the mixer. For debugging
	 * purposes only. Does not resets values, only safely
	 * reads values back from the mixer. */
	public final void getDebugInfo(StringBuffer sb, String prefix){
		// A null buffer produces no output. A null prefix is appended as the text "null".
		if (sb==null) return;
		int[] idevs, ichnl;
		int[] odevs, ochnl;
		int idefchnl;
		int odefdev,odefchnl;
		int Icurchnl;
		int Ocurchnl;

		sb.append('\n');
		sb.append(prefix);
		sb.append("INPUT DEVICES\n");
		idevs=  getInputDevices();
		// Input device lines are numbered by list position i, not by device id.
		for (int i= 0; i < idevs.length; i++){
			sb.append(prefix);
			sb.append("   ");
			sb.append(i);
			sb.append(". ");
            sb.append(getInputDeviceName(idevs[i]));
            // The current and default device are queried again for every device, each time through
            // a native call.
            if(getCurrentInputDevice()==idevs[i])
            	sb.append(" * ");
            if(getDefaultInputDevice()==idevs[i])
            	sb.append(" [default]");
            sb.append('\n');
    		ichnl=  getInputChannels(idevs[i]);
    		idefchnl= getDefaultInputChannel(idevs[i]);
    		// The current channel is fetched once per device and is only marked under the
    		// current device.
    		Icurchnl= getCurrentInputChannel();
    		// Input channels are numbered by list position j.
    		for(int j= 0; j < ichnl.length; j++){
    			sb.append(prefix);
    			sb.append("      ");
    			sb.append(j);
    			sb.append(". ");
    	        sb.append(getInputChannelName(idevs[i],ichnl[j]));
    	        if(Icurchnl==ichnl[j] && getCurrentInputDevice()==idevs[i])
    	        	sb.append(" * ");
	        	// This is not governed by the if above. The gain is printed for every channel, not
	        	// only the current one.
	        	sb.append(" (");
	        	sb.append(getInputGain(idevs[i],ichnl[j]));
	        	sb.append(')');
    	        if(idefchnl==ichnl[j])
    	        	sb.append(" [default]");
    	        sb.append('\n');
	        }
        }

		sb.append('\n');
		sb.append(prefix);
		sb.append("OUTPUT DEVICES\n");
		odevs=  getOutputDevices();
		// Unlike the input section, the default output device is fetched once before the loop.
		odefdev= getDefaultOutputDevice();
		for (int i= 0; i < odevs.length; i++){
			sb.append(prefix);
			sb.append("   ");
			sb.append(i);
			sb.append(". ");
            sb.append(getOutputDeviceName(odevs[i]));
            if(getCurrentOutputDevice()==odevs[i])
            	sb.append(" * ");
            if(odefdev==odevs[i])
            	sb.append(" [default]");
            sb.append('\n');
    		ochnl=  getOutputChannels(odevs[i]);
    		odefchnl= getDefaultOutputChannel(odevs[i]);
    		// Same rule as for input: the current channel is only marked under the current output
    		// device.
    		Ocurchnl= getCurrentOutputChannel();
    		for(int j= 0; j < ochnl.length; j++){
    			sb.append(prefix);
    			sb.append("      ");
    			// Output channels print the channel id rather than the list position, so the
    			// numbering differs from the input section.
    			sb.append(ochnl[j]);
    			sb.append(". ");
    	        sb.append(getOutputChannelName(odevs[i],ochnl[j]));
    	        if(Ocurchnl==ochnl[j] && getCurrentOutputDevice()==odevs[i])
    	        	sb.append(" * ");
	        	// As with input, the gain is printed for every channel, whether or not the " * "
	        	// mark was added.
	        	sb.append(" (");
	        	sb.append(getOutputGain(odevs[i],ochnl[j]));
	        	sb.append(')');
    	        if(odefchnl==ochnl[j])
    	        	sb.append(" [default]");
    	        sb.append('\n');
	        }
        }
	}

	/**
	 * Produces a nice diag of the mixer. For debugging
	 * purposes only. Does not resets values, only safely
	 * reads values back from the mixer. */
	public String toString(){
		StringBuffer sb= new StringBuffer();
		getDebugInfo(sb, "");
		return sb.toString();
	}

	/**
	 * Produces a nice diag of the mixer. For debugging
	 * purposes only. Will reset channels and tune a bit
	 * around. */
	public void diag(){
		// The one try covers the whole sweep. Any exception ends the run, including an
		// InterruptedException from a sleep. If that happens between save and reset, the channel
		// keeps the last gain that was set instead of its saved value.
		try{
	        int[] odevs,ochnl;
	        int[] idevs,ichnl;
			// Outputs are swept before inputs.
			odevs= getOutputDevices();
	        for (int i = 0; i < odevs.length; i++) {
				System.err.println(" OUT: "+
						getOutputDeviceName(odevs[i]));
				ochnl= getOutputChannels(odevs[i]);
				// Each channel is set to 255, then 0, then 127, and finally restored, with four
				// 500 ms pauses. That is about 2 seconds per channel, so 10 channels take about 20
				// seconds.
				for(int j=0;j<ochnl.length;j++){
					System.err.println("\t"+
							getOutputChannelName(odevs[i],ochnl[j]));
					/* Save */
					int old= getOutputGain(odevs[i],ochnl[j]);
					/* Sleep */Thread.sleep(500);
					/* Swipe */setOutputGain(odevs[i],ochnl[j],255);
					/* Sleep */Thread.sleep(500);
					/* Swipe */setOutputGain(odevs[i],ochnl[j],0);
					/* Sleep */Thread.sleep(500);
					/* Swipe */setOutputGain(odevs[i],ochnl[j],127);
					/* Sleep */Thread.sleep(500);
					/* RESET */setOutputGain(odevs[i],ochnl[j],old);
				}
	        }
	        
			// The same sweep as for outputs, applied to every input channel. It writes real gains
			// on the hardware while running.
			idevs= getInputDevices();
	        for (int i = 0; i < idevs.length; i++) {
				System.err.println(" IN: "+
						getInputDeviceName(idevs[i]));
				ichnl= getInputChannels(idevs[i]);
				for(int j=0;j<ichnl.length;j++){
					System.err.println("\t"+
							getInputChannelName(idevs[i],ichnl[j]));
					/* Save */
					int old= getInputGain(idevs[i],ichnl[j]);
					/* Sleep */Thread.sleep(500);
					/* Swipe */setInputGain(idevs[i],ichnl[j],255);
					/* Sleep */Thread.sleep(500);
					/* Swipe */setInputGain(idevs[i],ichnl[j],0);
					/* Sleep */Thread.sleep(500);
					/* Swipe */setInputGain(idevs[i],ichnl[j],127);
					/* Sleep */Thread.sleep(500);
					/* RESET */setInputGain(idevs[i],ichnl[j],old);
				}
	        }
		} catch(Exception xao){
			xao.printStackTrace();
		}
	}

	/**
	 * Does a diag-test on the mixer. For debugging purposes only. */
	public static void main(String args[]){
		try{
			// Standalone entry point that runs the hardware sweep in diag().
			MixerControlNative.getMixer().diag();
		} catch(Exception xao){
			xao.printStackTrace();
		}
	}
}
