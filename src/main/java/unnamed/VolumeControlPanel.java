/*
 * A Swing panel for testing audio: it shows gain sliders and level meters for microphone and
 * speaker, plus a row of stop, play, record and reference-sound buttons. The constructor builds
 * the layout, opens the agent's audio device if needed, subscribes to volume and gain events and
 * loads the reference clip. refreshControls then enables controls to match the mixer's devices and
 * subscribes to device events, and release undoes this. Toggle-button events go through
 * startState, which calls setState to update buttons before playing or recording a clip; the stop
 * button and device events go through stopPlayback. The int field state is shared by all handlers,
 * and its STATE_* values double as indexes into the buttons array.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.device.MixerControl;
import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventListener;
import prineto.agent.audio.event.GainControlListener;
import prineto.agent.audio.event.VolumeListener;
import prineto.util.OS;

public class VolumeControlPanel extends JPanel
    implements ChangeListener, ItemListener, ActionListener, VolumeListener,
    GainControlListener, WindowListener, AudioEventListener
{
    private final static String MIC_ICON = "prineto/img/microphone_volume_icon.jbm";
    private final static String SPEAKER_ICON = "prineto/img/speaker_volume_icon.jbm";
    /**
     * The sound resource path is chosen once, at class load, from the platform check.
     */
    private final static String PRINETO_SOUND = OS.isPPC() ? "/prineto/sounds/prineto_ppc.ma" :
                                                               "/prineto/sounds/prineto.ma";
    private final static String IMAGE_DIR = "/prineto/img/";

    /**
     * The order must match the STATE_* constants, because createButtons uses the array index both
     * as the state and as the button slot.
     */
    private final static String BUTTON_ICON_FILES[] =
    {
        "vcr_stop.jbm",
        "vcr_play.jbm",
        "vcr_rec.jbm",
        "prineto_logo_18.jbm"
    };
    private final static String INPUT_TOOLTIP;
    private final static String STOP_TOOLTIP;
    private final static String PLAY_TOOLTIP;
    private final static String RECORD_TOOLTIP;
    private final static String REFERENCE_TOOLTIP;

    /**
     * Tooltips are read once; ResourceBundle.getString throws MissingResourceException for a
     * missing key, which fails class initialization.
     */
    static
    {
        ResourceBundle rb = Messages.getBundle();

        INPUT_TOOLTIP = rb.getString("inputSliderTooltip");
        STOP_TOOLTIP = rb.getString("stopButtonTooltip");
        PLAY_TOOLTIP = rb.getString("playButtonTooltip");
        RECORD_TOOLTIP = rb.getString("recordButtonTooltip");
        REFERENCE_TOOLTIP = rb.getString("referenceButtonTooltip");
    }

    private Color background;
    /**
     * Set in buildLayout as a darker copy of background and used to mark the button of the running
     * state.
     */
    private Color pressedBackground;


    // Controls
    private LevelMeter3 micMeter;
    private LevelMeter3 speakerMeter;
    private CompactSlider micSlider;
    private CompactSlider speakerSlider;
    /**
     * Indexed by STATE_*: slot 0 is a push button, and slots 1 to 3 are toggle buttons whose class
     * depends on the platform.
     */
    private JComponent buttons[];
    private ImageIcon micIcon;
    private ImageIcon speakerIcon;
    private Image micImage;
    private Image speakerImage;
    private JLabel micLabel;
    private JLabel speakerLabel;


    //States
    private final static int STATE_STOPPED = 0;
    private final static int STATE_PLAYING = 1;
    private final static int STATE_RECORDING = 2;
    private final static int STATE_REFERENCE = 3;
    /**
     * Changed only through setState; the item handlers use it to decide whether a toggle event
     * starts a state or is undone.
     */
    private int state;
    /**
     * Set once a recording starts successfully and cleared by release; in the stopped state it
     * decides whether Play is enabled.
     */
    private boolean recordStarted;
    private String statusText;

    // Use the file-based clip instead of the built-in clips
    private boolean useReferenceClips;

    private AudioAgent audioAgent;
    private AudioDevice audioDevice;
    private MixerControl mixerControl;
    /**
     * The same buffer is written by recording and read back by Play.
     */
    private AudioDevice.AudioClip recordClip;
    private AudioDevice.AudioClip referenceClip;
    private AudioDevice.AudioClip fileClip;

    public VolumeControlPanel(AudioAgent audioAgent)
    {
        // Must run first: setState at the end of the constructor uses buttons, and the listener
        // callbacks registered below use the sliders and meters.
        buildLayout();

        this.audioAgent = audioAgent;
        this.audioDevice = audioAgent.getAudioDevice();
        // An IOException while opening is only printed, and construction continues with a device
        // that may be closed.
        if (!audioDevice.isOpen())
        {
            try {audioDevice.open();}
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        audioAgent.getVolumeSource().addVolumeListener(this);
        this.mixerControl = audioAgent.getMixerControl();
        // With no mixer control, the sliders and record and reference buttons are never enabled by
        // refreshControls or setState.
        if (mixerControl != null)
        {
            mixerControl.addGainControlListener((GainControlListener) this);	//Listen to gain control events.
        }

        try
        {
            // If loading fails, referenceClip stays null.
            byte prinetoBytes[] = NetUtil.loadResourceBytes(PRINETO_SOUND);
            referenceClip = new ByteBufferAudioClip(prinetoBytes, 0, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        recordClip = new ByteBufferAudioClip(0, true);

        // At this point recordStarted is false, so Play stays disabled; Record and Reference are
        // enabled only if the mixer reports devices.
        setState(STATE_STOPPED);
    }

	/**
	 * Disables everything first, then re-enables each side only when the mixer reports at least
	 * one device for it. Each slider is enabled before setValue, so the resulting change event
	 * passes stateChanged's enabled check and writes the value back to the mixer with this panel
	 * as source. Each call adds this panel as a device event listener; release removes it.
	 */
	public final void refreshControls()
	{
		micSlider.setEnabled(false);
		speakerSlider.setEnabled(false);
		buttons[STATE_PLAYING].setEnabled(false);
		buttons[STATE_RECORDING].setEnabled(false);
		buttons[STATE_REFERENCE].setEnabled(false);

		if (mixerControl != null)
		{
			if (mixerControl.getInputDeviceCount() > 0)
			{
				// While this boolean device property is true, the mic slider stays disabled, and
				// stateChanged ignores it.
				micSlider.setEnabled(!audioAgent.getAudioDevice().getBooleanProperty("mstar.audio.agc"));
				micSlider.setValue(mixerControl.getCurrentInputGain());
				buttons[STATE_RECORDING].setEnabled(true);	//Enable audio recording
			}
			if (mixerControl.getOutputDeviceCount() > 0)
			{
				speakerSlider.setEnabled(true);
				speakerSlider.setValue(mixerControl.getCurrentOutputGain());
				buttons[STATE_REFERENCE].setEnabled(true);	//Enable audio reference play
			}
		}
		audioAgent.getAudioDevice().addEventListener(this);//Listen to audio system events.
	}

	/**
	 * Clearing recordStarted means Play is disabled the next time setState enters the stopped
	 * state.
	 */
	public final void release()
	{
		stopPlayback();
		recordStarted = false;
		audioAgent.getAudioDevice().removeEventListener(this);
		micMeter.setLevel(0);
		speakerMeter.setLevel(0);
	}

	private final void buildLayout()
	{
	    background = getBackground();
	    pressedBackground = background.darker();

        try
        {
            micImage = ImageLoader.getResourceImage(MIC_ICON);
            speakerImage = ImageLoader.getResourceImage(SPEAKER_ICON);
        }
        catch (Exception e)
        {
            System.out.println("Error loading image: " + e.toString());
        }

        micIcon = new ImageIcon(micImage);
        speakerIcon = new ImageIcon(speakerImage);

        // The empty text leaves only the icon visible.
        micLabel = new JLabel(""); // just replace the text with an icon
        micLabel.setIcon(micIcon);

        speakerLabel = new JLabel(""); // just replace the text with an icon
        speakerLabel.setIcon(speakerIcon);

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        JPanel panel = new JPanel();
        panel.setLayout(gbl);
        panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

        // Grid: row 0 holds mic slider, mic meter, speaker slider and speaker meter in columns 0
        // to 3; row 1 holds the two icon labels, each spanning two columns; row 2 holds the button
        // row across all four.
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridy = 0;
        c.gridx = 0;
        // Slider values from 0 to 255 are passed unchanged to the mixer gain setters in
        // stateChanged.
        micSlider = new CompactSlider(SwingConstants.VERTICAL, 0, 255, 0);
        micSlider.setPreferredSize(new Dimension(10, 100));
        micSlider.setFocusable(false);
        micSlider.addChangeListener(this);
        micSlider.setToolTipText(INPUT_TOOLTIP);
        gbl.setConstraints(micSlider, c);
        panel.add(micSlider);

        c.gridx = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        micMeter = new LevelMeter3();
        micMeter.setPreferredSize(new Dimension(10, 100));
        gbl.setConstraints(micMeter, c);
        panel.add(micMeter);

        c.gridx = 0;
        c.gridy = 1;
        c.weighty = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.CENTER;
        gbl.setConstraints(micLabel, c);
        panel.add(micLabel);

        // The constraints object is reused, so gridwidth goes back to 1; otherwise the speaker
        // slider would span two columns.
        c.gridwidth = 1;

        c.gridx = 2;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        speakerSlider = new CompactSlider(SwingConstants.VERTICAL, 0, 255, 0);
        speakerSlider.setPreferredSize(new Dimension(10, 100));
        speakerSlider.addChangeListener(this);
        speakerSlider.setFocusable(false);
        speakerSlider.setToolTipText(INPUT_TOOLTIP);
        gbl.setConstraints(speakerSlider, c);
        panel.add(speakerSlider);
        c.gridx = 3;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        speakerMeter = new LevelMeter3();
        speakerMeter.setPreferredSize(new Dimension(10, 100));
        gbl.setConstraints(speakerMeter, c);
        panel.add(speakerMeter);

        c.weighty = 0;
        c.gridx = 2;
        c.gridy = 1;
        c.gridwidth = 2;
        gbl.setConstraints(speakerLabel, c);
        panel.add(speakerLabel);

        // BUTTONS
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;
        // Leaves a 10-pixel gap between the labels and the button row.
        c.insets = new Insets(10, 0, 0, 0);
        c.gridy = 2;
        c.gridx = 0;
        c.weighty = 0;
        c.weightx = 1;
        c.gridwidth = 4;

        //Add the buttons.
        buttons = createButtons();

        addButtonRow(panel, buttons, gbl, c);
        setLayout(new BorderLayout());
        setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        add(panel, BorderLayout.CENTER);
	}

    /**
     * Lays the buttons out in a nested grid row. Since c2 is reused, the weightx of 1.0 set at the
     * last index applies only to the last button, which receives all spare horizontal width. The
     * buttons array must hold at least BUTTON_ICON_FILES.length entries.
     */
    private final void addButtonRow(JPanel panel, JComponent[] buttons, GridBagLayout gbl, GridBagConstraints c)
    {
        GridBagLayout gbl2 = new GridBagLayout();
        GridBagConstraints c2 = new GridBagConstraints();

        JPanel rowPanel = new JPanel();
        rowPanel.setLayout(gbl2);
        c2.anchor = GridBagConstraints.CENTER;
        c2.insets = new Insets(2,0,0,0);
        c2.fill = GridBagConstraints.VERTICAL;

        for (int i = 0; i < BUTTON_ICON_FILES.length; i++)
        {
            if (i == BUTTON_ICON_FILES.length -1 )
            {
                c2.weightx = 1.0;
            }
            gbl2.setConstraints(buttons[i], c2);
            rowPanel.add(buttons[i]);
        }

        gbl.setConstraints(rowPanel, c);
        panel.add(rowPanel);
    }

    /**
     * Slots 1 to 3 get toggle buttons with item listeners in the first branch. Slot 0 is made in
     * the switch as a push button with an action listener. The tooltip cases for slots 1 to 3 rely
     * on the toggle already created. On any exception the trace is printed and null is returned.
     */
    private final JComponent[] createButtons()
	{
		try
		{
			JComponent[] buttons = new JComponent[BUTTON_ICON_FILES.length];

			for (int i = 0; i < BUTTON_ICON_FILES.length; i++)
			{
			    if (i != STATE_STOPPED)
			    {
			        if (OS.isMacintosh())
			        {
    					buttons[i] = new MacButton();
    					((MacButton)buttons[i]).addItemListener(this);
    					((MacButton)buttons[i]).setIcon(ImageLoader.getResourceImage(IMAGE_DIR + BUTTON_ICON_FILES[i]));
                    }
                    else
                    {
    					buttons[i] = new JToggleButton();
                        ((JToggleButton)buttons[i]).addItemListener(this);
                        ((JToggleButton)buttons[i]).setMargin(new Insets(0, 0, 0, 0));
                        ((JToggleButton)buttons[i]).setIcon(new ImageIcon(ImageLoader.getResourceImage(IMAGE_DIR + BUTTON_ICON_FILES[i])));
                        ((JToggleButton)buttons[i]).setFocusPainted(false);
                    }
			    }

				// Example: for i = 2 the toggle was built above, so only the record tooltip is set
				// here.
				switch (i)
				{
					case STATE_STOPPED:
						if (OS.isMacintosh())
						{
							buttons[i] = new MacButton(false);
							((MacButton)buttons[i]).addActionListener(this);
							((MacButton)buttons[i]).setIcon(ImageLoader.getResourceImage(IMAGE_DIR + BUTTON_ICON_FILES[i]));
						}
						else
						{
							buttons[i] = new JButton();
							((JButton)buttons[i]).addActionListener(this);
							((JButton)buttons[i]).setDefaultCapable(false);
	                        ((JButton)buttons[i]).setFocusPainted(false);
	                        ((JButton)buttons[i]).setMargin(new Insets(0, 0, 0, 0));
	                        ((JButton)buttons[i]).setIcon(new ImageIcon(ImageLoader.getResourceImage(IMAGE_DIR + BUTTON_ICON_FILES[i])));
	                    }
						buttons[i].setToolTipText(STOP_TOOLTIP);
					break;
					case STATE_PLAYING:
						buttons[i].setToolTipText(PLAY_TOOLTIP);
					break;
					case STATE_RECORDING:
						buttons[i].setToolTipText(RECORD_TOOLTIP);
					break;
					case STATE_REFERENCE:
						buttons[i].setToolTipText(REFERENCE_TOOLTIP);
				}
			}
			return buttons;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Deselecting the button of the running state selects it again, so a running toggle can only
	 * be released by setState(STATE_STOPPED). That setSelected(true) fires a SELECTED event, which
	 * is ignored because state is no longer STOPPED. Likewise, the DESELECTED events fired by
	 * setState(STATE_STOPPED) arrive with state already STOPPED and do nothing.
	 */
	public final void itemStateChanged(ItemEvent ie)
	{
		Object o = ie.getSource();

		if (o == buttons[STATE_PLAYING])	//State PLAYING
		{
			if (ie.getStateChange() == ItemEvent.DESELECTED && state == STATE_PLAYING)
			{
		        if (OS.isMacintosh())
		        {
				    ((MacButton)buttons[STATE_PLAYING]).setSelected(true);
				}
				else
				{
				    ((JToggleButton)buttons[STATE_PLAYING]).setSelected(true);
				}
			}
			else if (ie.getStateChange() == ItemEvent.SELECTED && state == STATE_STOPPED)
			{
				startState(STATE_PLAYING);
			}
		}
		else if (o == buttons[STATE_RECORDING])//Recording
		{
			if (ie.getStateChange() == ItemEvent.DESELECTED && state == STATE_RECORDING)
			{
		        if (OS.isMacintosh())
		        {
				    ((MacButton)buttons[STATE_RECORDING]).setSelected(true);
				}
				else
				{
				    ((JToggleButton)buttons[STATE_RECORDING]).setSelected(true);
				}
			}
			else if (ie.getStateChange() == ItemEvent.SELECTED && state == STATE_STOPPED)
			{
				startState(STATE_RECORDING);
			}
		}
		else if (o == buttons[STATE_REFERENCE])//Reference sound.
		{
			if (ie.getStateChange() == ItemEvent.DESELECTED && state == STATE_REFERENCE)
			{
		        if (OS.isMacintosh())
		        {
				    ((MacButton)buttons[STATE_REFERENCE]).setSelected(true);
				}
				else
				{
				    ((JToggleButton)buttons[STATE_REFERENCE]).setSelected(true);
				}
			}
			else if (ie.getStateChange() == ItemEvent.SELECTED && state == STATE_STOPPED)
			{
				startState(STATE_REFERENCE);
			}
		}
	}

	/**
	 * The flag is flipped after stopPlayback, so the stop uses the same clip choice as the run it
	 * ends.
	 */
	public final void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == buttons[STATE_STOPPED])//Stop
		{
			stopPlayback();

			// Check if CTRL is pressed
			if ((ae.getModifiers() & ActionEvent.CTRL_MASK) != 0)
			{
				useReferenceClips = ! useReferenceClips;
			}
		}
	}

	/**
	 * Only enabled sliders forward their value. Passing this as the source lets inputGainChanged
	 * and outputGainChanged skip the echo of the panel's own change.
	 */
	public final void stateChanged(ChangeEvent ce)
	{
		Object o = ce.getSource();

		if (o == micSlider && micSlider.isEnabled())
		{
			if (mixerControl != null)
			{
				mixerControl.setCurrentInputGain(this, micSlider.getValue());
			}
		}
		else if (o == speakerSlider && speakerSlider.isEnabled())
		{
			if (mixerControl != null)
			{
				mixerControl.setCurrentOutputGain(this, speakerSlider.getValue());
			}
		}
	}

	/**
	 * A negative level clears the meter in any state; other levels are shown only while recording.
	 */
	public final void setMicLevel(int level)
	{
		if (micMeter == null) { return; }
		if (level < 0)
		{
			micMeter.setLevel(0);
			return;
		}
		if (state == STATE_RECORDING){ micMeter.setLevel(level); }
	}

	public final void setSpeakerLevel(int level)
	{
		if (speakerMeter == null) { return; }
		if (level < 0)
		{
			speakerMeter.setLevel(0);
			return;
		}
		// The speaker meter moves only while the recorded clip or the reference clip is playing.
		if (state == STATE_PLAYING || state == STATE_REFERENCE){ speakerMeter.setLevel(level); }
	}

	public final void inputGainChanged(Object o, int max, int micLevel, int speakerLevel)
	{
		// Ignores notifications caused by this panel's own slider changes.
		if (o == this) { return; }
		if (micSlider != null)
		{
			micSlider.setValue(speakerLevel);
		}
	}

	public final void outputGainChanged(Object o, int valueMax, int valueMixer, int valueJavaAudioDevice)
	{
		if (o == this) { return; }
		if (speakerSlider != null)
		{
			speakerSlider.setValue(valueJavaAudioDevice);
		}
	}

	/**
	 * setState runs first, so the buttons show the new state before playback or recording starts.
	 * A thrown exception reverts to stopped. If the device is null or the clip is already active,
	 * the new state stays set.
	 */
	private final void startState(int newState)
	{
		setState(newState);
		switch (newState)
		{
			case STATE_PLAYING:
				if (audioDevice != null)
				{
					if (!audioDevice.isClipPlaying(recordClip))
					{
						try
						{
							audioDevice.playClip(recordClip);
						}
						catch (Exception e)
						{
							setState(STATE_STOPPED);
							System.err.println(e);
						}
					}
				}
			break;
			case STATE_RECORDING:
				if (audioDevice != null)
				{
					AudioDevice.AudioClip clip;
					if (useReferenceClips)
					{
						// The file clip is created on the first recording in file mode and then
						// reused.
						if (fileClip == null) { fileClip = new FileAudioClip(); }
						clip = fileClip;
					}
					else
					{
						clip = recordClip;
					}

					if (!audioDevice.isRecording(clip))
					{
						try
						{
							audioDevice.recordClip(clip);
							// Set only after recordClip returns normally, which enables Play at
							// the next stop.
							recordStarted = true;
						}
						catch (Exception e)
						{
							setState(STATE_STOPPED);
							System.err.println(e);
						}
					}
				}
			break;
			case STATE_REFERENCE:
				if (audioDevice != null)
				{
					// fileClip stays null until a recording has been started in file mode.
					AudioDevice.AudioClip clip = (useReferenceClips ? fileClip : referenceClip);
					if (!audioDevice.isClipPlaying(clip))
					{
						try
						{
							audioDevice.playClip(clip);
						}
						catch (Exception e)
						{
							setState(STATE_STOPPED);
							System.err.println(e);
						}
					}
				}
		}
	}

	/**
	 * Stops whatever matches the current state. It moves to stopped only when the device reports
	 * the clip active and the stop call succeeds; otherwise state is left unchanged, which is why
	 * handleEvent calls setState afterwards.
	 */
	private final void stopPlayback()
	{
		switch (state)
		{
			case STATE_PLAYING:	//State PLAYING
				if (audioDevice != null)
				{
					if (audioDevice.isClipPlaying(recordClip))
					{
						try
						{
							audioDevice.stopClip(recordClip);
							setState(STATE_STOPPED);
						}
						catch (Exception e)
						{
							System.err.println(e);
						}
					}
				}
			break;
			case STATE_RECORDING:	//State RECORDING
				if (audioDevice != null)
				{
					// Uses the same clip choice as startState, so the check matches the clip that
					// recording was started on.
					AudioDevice.AudioClip clip = (useReferenceClips ? fileClip : recordClip);
					if (audioDevice.isRecording(clip))
					{
						try
						{
							audioDevice.stopRecording();
							setState(STATE_STOPPED);
						}
						catch (Exception e)
						{
							System.err.println(e);
						}
					}
				}
			break;
			case STATE_REFERENCE:	//State REFERENCE
				if (audioDevice != null)
				{
					AudioDevice.AudioClip clip = (useReferenceClips ? fileClip : referenceClip);
					if (audioDevice.isClipPlaying(clip))
					{
						try
						{
							audioDevice.stopClip(clip);
							setState(STATE_STOPPED);
						}
						catch (Exception e)
						{
							System.err.println(e);
						}
					}
				}
		}
	}

	/**
	 * Entering stopped re-enables buttons according to the mixer's device counts, restores
	 * backgrounds and deselects all toggles. Every other state darkens its own button and disables
	 * the other two toggles, while the stop button stays enabled.
	 */
	private final void setState(int newState)
	{
		switch (newState)
		{
			case STATE_STOPPED:	//State STOPPED
				state = newState;
				if (mixerControl != null && mixerControl.getOutputDeviceCount() > 0)
				{
					// Example: right after construction recordStarted is false, so Play stays
					// disabled until a recording has started.
					buttons[STATE_PLAYING].setEnabled(recordStarted);
					buttons[STATE_PLAYING].setBackground(background);
					buttons[STATE_REFERENCE].setEnabled(true);
					buttons[STATE_REFERENCE].setBackground(background);
				}
				if (mixerControl != null && mixerControl.getInputDeviceCount() > 0)
				{
					buttons[STATE_RECORDING].setEnabled(true);
					buttons[STATE_RECORDING].setBackground(background);
				}
				if (OS.isMacintosh())
				{
				    ((MacButton)buttons[STATE_PLAYING]).setSelected(false);
				    ((MacButton)buttons[STATE_RECORDING]).setSelected(false);
				    ((MacButton)buttons[STATE_REFERENCE]).setSelected(false);
				}
				else
				{
				    ((JToggleButton)buttons[STATE_PLAYING]).setSelected(false);
				    ((JToggleButton)buttons[STATE_RECORDING]).setSelected(false);
				    ((JToggleButton)buttons[STATE_REFERENCE]).setSelected(false);
                }
			break;
			case STATE_PLAYING:	//State PLAYING
				state = newState;
				buttons[STATE_PLAYING].setBackground(pressedBackground);
				buttons[STATE_RECORDING].setEnabled(false);
				buttons[STATE_REFERENCE].setEnabled(false);
				state = newState;
			break;
			case STATE_RECORDING:	//State RECORDING
				state = newState;
				buttons[STATE_RECORDING].setBackground(pressedBackground);
				buttons[STATE_PLAYING].setEnabled(false);
				buttons[STATE_REFERENCE].setEnabled(false);
			break;
			case STATE_REFERENCE:	//State REFERENCE
				state = newState;
				buttons[STATE_REFERENCE].setBackground(pressedBackground);
				buttons[STATE_PLAYING].setEnabled(false);
				buttons[STATE_RECORDING].setEnabled(false);
			break;
		}
	}

	/**
	 * For these two device event types, playback is stopped and the stopped state is forced, even
	 * when stopPlayback found nothing active.
	 */
	public void handleEvent(AudioEvent audioEvent)
	{
		switch (audioEvent.getType())
		{
			case 524290:
				stopPlayback();
				setState(STATE_STOPPED);
			break;
			case 524296:
				stopPlayback();
				setState(STATE_STOPPED);
		}
	}

	public final void windowActivated(WindowEvent we){}
	public final void windowDeactivated(WindowEvent we){}
	public final void windowDeiconified(WindowEvent we){}
	public final void windowIconified(WindowEvent we){}
	public final void windowOpened(WindowEvent we){}
	public final void windowClosed(WindowEvent we){}
	//Close by pushing 'x' in window corner, clean up actions.
	public final void windowClosing(WindowEvent we){ release(); }

	/**
	 * Clip backed by one file in the working directory. Reading and writing each open their stream
	 * lazily on first use. close drops both streams, so the next read starts from the beginning of
	 * the file, and the next write reopens the file and truncates it. rewind and clear both work
	 * through close.
	 */
	final class FileAudioClip implements AudioDevice.AudioClip
	{
		private InputStream inputStream = null;
		private OutputStream outputStream = null;

		public FileAudioClip(){}

		public int read(byte[] buffer, int off, int len)
		{
			if (inputStream == null)
			{
				try
				{
					inputStream = new FileInputStream("prineto.ma");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			int needsMore = 0;
			try
			{
				needsMore = inputStream.read(buffer, off, len);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// A count of zero or less, including -1 at end of file, closes the stream, so the next
			// read reopens the file.
			if (needsMore <= 0)
			{
				close();
			}
			return needsMore;
		}

		public boolean write(byte[] buffer, int off, int len)
		{
			if (outputStream == null)
			{
				try
				{
					outputStream = new BufferedOutputStream(new FileOutputStream("prineto.ma"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				outputStream.write(buffer, off, len);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}

		public void clear()
		{
			close();
		}

		public void rewind()
		{
			close();
		}

		public void close()
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e){}
				inputStream = null;
			}
			if (outputStream != null)
			{
				try
				{
					// Flushing before close pushes buffered bytes into the file.
					outputStream.flush();
					outputStream.close();
				}
				catch (Exception e){}
				outputStream = null;
			}
		}

		/**
		 * The file is played once.
		 */
		public boolean isLooping()
		{
			return false;
		}

		public boolean isAvailable()
		{
			return true;
		}

		public int getLength()
		{
			return 0;
		}
	}
}
