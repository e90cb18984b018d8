/*
 * Builds and drives a row of call controls in one of two layouts picked at construction: camera,
 * speaker and microphone toggle buttons with level meters, plus either a volume popup button
 * (compact) or a speaker slider and encryption padlock (full). Button clicks and slider moves are
 * forwarded to AvControl and the mixer control, while callers push state back in through the
 * setters for selection, enabled state, levels, encryption and walkie-talkie behaviour. The
 * microphone button swaps between microphone and phone icon sets according to the encrypted flag
 * stored by updateEncryption, and records the current set in phoneState. Its enabled state is
 * sendAllowed combined with private-target availability queried from AvControl. Images are loaded
 * once into static fields when the class loads, and dispose detaches the listeners added to the
 * widgets.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prineto.agent.audio.event.GainControlListener;
import prineto.agent.audio.event.VolumeListener;
import prineto.gfx.PrinetoMainFrame;
import prineto.util.OS;

/**
 * Not a Swing component itself: it creates the widgets, listens to them and their gain sources,
 * and hands the root panel to callers through getPanel.
 */
public class AudioControlPanel implements ActionListener, VolumeListener, ChangeListener, GainControlListener, ComponentListener
{	
    /**
     * Layout selectors for the constructor; buildUi treats 0 as the compact layout and every other
     * value as the full one.
     */
    public static int MODE_COMPACT = 0;
    public static int MODE_FULL = 1;
    
    private static final int MODE_LEGACY = 0;
    private static final int MODE_ALT = 1;
    
	/**
	 * Mono images serve the full layout and include rollover-while-selected states; all are filled
	 * by loadImages.
	 */
	static private Image MIC_UP_MONO_ICON;
	static private Image MIC_DOWN_MONO_ICON;
	static private Image MIC_SELECTED_MONO_ICON;
	static private Image MIC_ROLLOVER_MONO_ICON;
	static private Image PHONE_UP_MONO_ICON;
	static private Image PHONE_DOWN_MONO_ICON;
	static private Image PHONE_SELECTED_MONO_ICON;
	static private Image PHONE_ROLLOVER_MONO_ICON;
	static private Image SPEAKER_UP_MONO_ICON;
	static private Image SPEAKER_DOWN_MONO_ICON;
	static private Image SPEAKER_SELECTED_MONO_ICON;
	static private Image SPEAKER_ROLLOVER_MONO_ICON;
	static private Image SPEAKER_MUTED_MONO_ICON;
	static private Image CAMERA_UP_MONO_ICON;
	static private Image CAMERA_DOWN_MONO_ICON;
	static private Image CAMERA_SELECTED_MONO_ICON;
	static private Image CAMERA_ROLLOVER_MONO_ICON;
	
	/**
	 * Small images serve the compact layout, which sets no rollover-selected icons.
	 */
	static private Image MIC_UP_SMALL_ICON;
	static private Image MIC_DOWN_SMALL_ICON;
	static private Image MIC_SELECTED_SMALL_ICON;
	static private Image PHONE_UP_SMALL_ICON;
	static private Image PHONE_DOWN_SMALL_ICON;
	static private Image PHONE_SELECTED_SMALL_ICON;
	static private Image SPEAKER_UP_SMALL_ICON;
	static private Image SPEAKER_DOWN_SMALL_ICON;
	static private Image SPEAKER_SELECTED_SMALL_ICON;
	static private Image SPEAKER_MUTED_SMALL_ICON;
	static private Image CAMERA_UP_SMALL_ICON;
	static private Image CAMERA_DOWN_SMALL_ICON;
	static private Image CAMERA_SELECTED_SMALL_ICON;
		
	static private Image VOLUME_CONTROL_ICON;
	static private Image VOLUME_CONTROL_DOWN_ICON;
	static private Image VOLUME_CONTROL_SELECTED_ICON;
	
	static private Image SPEAKER_VOLUME_ICON;
	
	/**
	 * Shown beside the speaker slider in the full layout.
	 */
	private ImageIcon speakerIcon;
	
	private ImageToggleButton speakerButton;
	private ImageToggleButton microphoneButton;
	private ImageToggleButton cameraButton;
	/**
	 * Created only in compact mode and null in the full layout, which is why its users check for
	 * null.
	 */
	private ImageToggleButton volumeButton;
		
	private JPanel mainPanel;
	/**
	 * Created only in full mode; componentResized hides it when the root panel is narrower than it
	 * wants.
	 */
	private JPanel volumePanel;
	
	private LevelMeter3 micLevelMeter;
	private LevelMeter3 speakerLevelMeter;
	
	private JSlider microphoneSlider;
	private JSlider speakerSlider;

	/**
	 * Set by updateEncryption; picks the microphone icon set and whether microphone clicks go
	 * through AvControl.transmitTo.
	 */
	private boolean encrypted;
	
	// 0 while the microphone icons are shown, 1 while the phone icons are shown
	private int phoneState;
	
	/**
	 * Target handed to transmitTo and to AvControl.hasPrivateTargets.
	 */
	private String peerName;
	
	/**
	 * Gate ANDed with private-target availability whenever the microphone's enabled state is
	 * recomputed.
	 */
	private boolean sendAllowed = true;
	
	static private Image PADLOCK_OPEN_ICON;
	static private Image PADLOCK_ICON;
	
	/**
	 * Created only in the full layout; stays null in compact mode.
	 */
	private JLabel encryptionIndicator;
	
	/**
	 * Read after construction by setPhoneMode and setSpeakerActive to choose small or mono icons.
	 */
	public int mode;

    /**
     * Runs once when the class loads, so the static images are set before any constructor builds
     * icons from them.
     */
    static
    {
        loadImages();
    }
    
	public AudioControlPanel(int mode)
	{
		// Stored before buildUi so later icon swaps use the same icon family as the initial build.
		this.mode = mode;	
		
		speakerIcon = new ImageIcon(SPEAKER_VOLUME_ICON);
		
		buildUi(mode);
	}
	
	/**
	 * Returns the main panel.
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getPanel() {
		return mainPanel;
	}

	private void buildUi(int mode)
	{		
		// Tooltip texts come from the shared message bundle; a missing key makes getString throw
		// and aborts the build.
		final ResourceBundle bundle = Messages.getBundle();

		// Button class depends on the platform; both kinds get their borders turned off so only
		// the icons show.
		if (OS.isMacintosh()) 
		{
			microphoneButton = new MacButton();
			cameraButton = new MacButton();
			speakerButton = new MacButton();
			
			cameraButton.setBorderPainted(false);
			microphoneButton.setBorderPainted(false);
			speakerButton.setBorderPainted(false);
		}
		else
		{
			microphoneButton = new XpButton();
			cameraButton = new XpButton();
			speakerButton = new XpButton();
			
			cameraButton.setBorderPainted(false);
			microphoneButton.setBorderPainted(false);
			speakerButton.setBorderPainted(false);

		}
		
		cameraButton.setToolTipText(bundle.getString("toggleToSendVideoToolTip"));
		microphoneButton.setToolTipText(bundle.getString("toggleToSendAudioToolTip"));
		speakerButton.setToolTipText(bundle.getString("toggleToReceiveAudioToolTip"));
		
		// Not focusable, so clicking a button does not take keyboard focus away from the rest of
		// the window.
		cameraButton.setFocusable(false);
		microphoneButton.setFocusable(false);
		speakerButton.setFocusable(false);
		
		// All buttons share this listener; actionPerformed tells them apart by event source.
		speakerButton.addActionListener(this);
		microphoneButton.addActionListener(this);
		cameraButton.addActionListener(this);
		
		micLevelMeter = new LevelMeter3();
		speakerLevelMeter = new LevelMeter3();		
		
		// A negative volume reading is clamped, e.g. -1 starts the 0 to 255 slider at 0.
		int volume = AvControl.getVolume();
		speakerSlider = UiStyles.createSlider(JSlider.HORIZONTAL, 0, 255, volume < 0 ? 0 : volume);
		speakerSlider.addChangeListener(this);
		
		// Outside Jaguar the slider is transparent over its parent; on Jaguar it gets a light gray
		// bevelled background instead.
		if(!OS.isJaguar())
		{
			speakerSlider.setOpaque(false);
			
		} else {
			
			speakerSlider.setBackground(Color.lightGray);
			speakerSlider.setBorder(UiStyles.createBevelBorder());
		}
		
		speakerSlider.setFocusable(false);
		
		// Compact layout puts everything in one toolbar; volume is reached through the popup
		// button, and the slider is created but not placed.
		if (mode == MODE_COMPACT) {
						
			if (OS.isMacintosh()) {
				volumeButton = new MacButton();
			}
			else {
				volumeButton = new XpButton();
			}
			
			volumeButton.setToolTipText(bundle.getString("volumeControlToolTip"));
			
			cameraButton.setIcon(CAMERA_UP_SMALL_ICON);
			cameraButton.setRolloverIcon(CAMERA_DOWN_SMALL_ICON); 
			cameraButton.setSelectedIcon(CAMERA_SELECTED_SMALL_ICON);
			
			microphoneButton.setIcon(MIC_UP_SMALL_ICON);
			microphoneButton.setRolloverIcon(MIC_DOWN_SMALL_ICON); 
			microphoneButton.setSelectedIcon(MIC_SELECTED_SMALL_ICON);
			
			speakerButton.setIcon(SPEAKER_UP_SMALL_ICON);
			speakerButton.setRolloverIcon(SPEAKER_DOWN_SMALL_ICON); 
			speakerButton.setSelectedIcon(SPEAKER_SELECTED_SMALL_ICON);
			
			volumeButton.setIcon(VOLUME_CONTROL_ICON);
			volumeButton.setRolloverIcon(VOLUME_CONTROL_DOWN_ICON); 
			volumeButton.setSelectedIcon(VOLUME_CONTROL_SELECTED_ICON);
			
			volumeButton.setFocusable(false);
			volumeButton.addActionListener(this);
			volumeButton.setBorderPainted(false);
	
			// Meters take the microphone button's preferred height so the row lines up.
			micLevelMeter.setPreferredSize(new Dimension(micLevelMeter.getPreferredSize().width, microphoneButton.getPreferredSize().height));
			speakerLevelMeter.setPreferredSize(new Dimension(speakerLevelMeter.getPreferredSize().width, microphoneButton.getPreferredSize().height));
						
			// Toolbar is made transparent so the parent's background shows through.
			JToolBar bar = UiStyles.createToolBar();
			
			bar.setOpaque(false);
			
			bar.add(cameraButton);
			bar.add(speakerButton);
			bar.add(speakerLevelMeter);
			bar.add(microphoneButton);
			bar.add(micLevelMeter);
			bar.add(volumeButton);
			
			// Pinning the minimum to the preferred size keeps the parent layout from squeezing the
			// toolbar.
			bar.setMinimumSize(bar.getPreferredSize());			
			
			// Compact root is a transparent panel centring the toolbar with no gaps.
			mainPanel = new JPanel();
			mainPanel.setOpaque(false);
			mainPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			mainPanel.add(bar);
		}

		else 
		{		
			// Full layout uses mono icons with rollover-selected states, grouped sub-panels and a
			// visible slider.
			cameraButton.setIcon(CAMERA_UP_MONO_ICON);
			cameraButton.setRolloverIcon(CAMERA_DOWN_MONO_ICON); 
			cameraButton.setSelectedIcon(CAMERA_SELECTED_MONO_ICON);
			cameraButton.setRolloverSelectedIcon(CAMERA_ROLLOVER_MONO_ICON);
			
			microphoneButton.setIcon(MIC_UP_MONO_ICON);
			microphoneButton.setRolloverIcon(MIC_DOWN_MONO_ICON); 
			microphoneButton.setSelectedIcon(MIC_SELECTED_MONO_ICON);
			microphoneButton.setRolloverSelectedIcon(MIC_ROLLOVER_MONO_ICON);
			
			speakerButton.setIcon(SPEAKER_UP_MONO_ICON);
			speakerButton.setRolloverIcon(SPEAKER_DOWN_MONO_ICON); 
			speakerButton.setSelectedIcon(SPEAKER_SELECTED_MONO_ICON);
			speakerButton.setRolloverSelectedIcon(SPEAKER_ROLLOVER_MONO_ICON);
			
			// Slider is 150 pixels wide and as tall as the microphone button.
			speakerSlider.setPreferredSize(new Dimension(150, (microphoneButton.getPreferredSize().height)));	
			micLevelMeter.setPreferredSize(new Dimension(micLevelMeter.getPreferredSize().width, microphoneButton.getPreferredSize().height));
			speakerLevelMeter.setPreferredSize(new Dimension(speakerLevelMeter.getPreferredSize().width, microphoneButton.getPreferredSize().height));
			
			// The speaker icon and slider share volumePanel so componentResized can hide them
			// together.
			volumePanel = new JPanel();
			volumePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			volumePanel.setOpaque(false);
			
			JLabel lab = new JLabel("");
			lab.setIcon(speakerIcon);
			
			volumePanel.add(lab);
			volumePanel.add(speakerSlider);
				
			JPanel spk = new JPanel();
			
			spk.setOpaque(false);
			spk.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			spk.add(speakerButton);
			spk.add(speakerLevelMeter);
				
			JPanel mic = new JPanel();	
				
			mic.setOpaque(false);			
			mic.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));			
			mic.add(microphoneButton);
			mic.add(micLevelMeter);
			
			// Flow gaps of 4 pixels horizontally and 2 vertically separate camera, speaker group,
			// microphone group and volume group.
			JPanel container = new JPanel();
			
			container.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 2));
			container.setOpaque(false);
			
			container.add(cameraButton);
			container.add(spk);
			container.add(mic);
			container.add(volumePanel);
	
			// Same minimum-size pinning as the compact toolbar.
			container.setMinimumSize(container.getPreferredSize());
			
			// Non-Mac platforms root the layout in an XpThemePanel.
			if(OS.isMacintosh())
			{
				mainPanel = new JPanel();
			} else {
				mainPanel = new XpThemePanel();
			}
					
			mainPanel.setOpaque(false);
		
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			
			// First cell gets all extra width (weightx 1) and stretches horizontally, pushing the
			// padlock to the right edge.
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			
			gbc.weighty = 0.0;
			gbc.weightx = 1.0;

			gbc.gridy = 0;
			gbc.gridx = 0;
			
			mainPanel.setLayout(gbl);
			
			gbl.setConstraints(container, gbc);
			mainPanel.add(container);
			
			// The same constraints object is reused, so the padlock cell differs only in the next
			// column, weight 0 and east anchor.
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.weightx = 0.0;
			
			encryptionIndicator = new JLabel();
			
			// Initial padlock follows the main frame's secure-session setting;
			// setEncryptionIndicator later updates icon and tooltip.
			if( PrinetoMainFrame.isSecureSessionEnabled()) {
				encryptionIndicator.setIcon(new ImageIcon(PADLOCK_ICON));			
			}
			else {
				encryptionIndicator.setIcon(new ImageIcon(PADLOCK_OPEN_ICON));
			}
			
			gbl.setConstraints(encryptionIndicator, gbc);			
			mainPanel.add(encryptionIndicator);

			
			// Brushed-metal look adds a resize grip in a third column, pinned bottom-right without
			// stretching.
			if(OS.isBrushedMetal()) {
				
				gbc.fill=GridBagConstraints.NONE;
				gbc.anchor = GridBagConstraints.SOUTHEAST;
				gbc.gridx++;
				gbc.weightx = 0.0;
				gbc.weighty = 0.0;
				
				ResizeGrip grip=new ResizeGrip();
				
				gbl.setConstraints(grip, gbc);
				mainPanel.add(grip);
				
			}
			
			// Resize listener is registered only in full mode, where volumePanel exists.
			mainPanel.addComponentListener(this);
		}
	}
	
	/**
	 * Does nothing in compact mode; otherwise shows the closed padlock and its tooltip for true,
	 * the open one for false. It changes only the indicator, not the encrypted field used by the
	 * microphone logic.
	 */
	public void setEncryptionIndicator(boolean encrypted) {
		
		final ResourceBundle bundle = Messages.getBundle();
		
		if(encryptionIndicator != null) {
			
			if (encrypted) {
				encryptionIndicator.setToolTipText(bundle.getString("encryptionUsedToolTip"));
				encryptionIndicator.setIcon(new ImageIcon(PADLOCK_ICON));
			}
			else {

				encryptionIndicator.setToolTipText(bundle.getString("noEncryptionUsedToolTip"));
				encryptionIndicator.setIcon(new ImageIcon(PADLOCK_OPEN_ICON));
			}
		}
	}
	
	/**
	 * Always stores the flag and peer, but changes icons and enabled state only while the
	 * microphone is not selected, so an active transmission keeps its look. Encrypted shows phone
	 * icons and needs private targets for the peer; unencrypted shows microphone icons and needs
	 * private availability, each ANDed with sendAllowed.
	 */
	public void updateEncryption(boolean encrypted, String peerName) {
		
		this.encrypted = encrypted;
		this.peerName = peerName;		
				
		if(!microphoneButton.isSelected()) {
			
			setPhoneMode(!encrypted);

			if (encrypted) {
				setMicEnabled(sendAllowed 
								&& AvControl.hasPrivateTargets(peerName));
			}
			else {
				setMicEnabled(sendAllowed 
								&& AvControl.isPrivateAvailable());
			}			
		}
	}
	
	public boolean isEncrypted() {
		return encrypted;
	}
	
	public String getPeerName() {
		return(peerName);
	}
	
	/**
	 * No-op in full mode, where volumeButton is null.
	 */
	public void setVolumeSelected(boolean b) {
		if (volumeButton != null) {
			volumeButton.setSelected(b);
		}
	}
	
	/**
	 * The slider is disabled together with the button, also in compact mode where the slider is
	 * not shown.
	 */
	public void setSpeakerEnabled(boolean b) {
		speakerButton.setEnabled(b);
		speakerSlider.setEnabled(b);
	}	
	
	public void setSpeakerSelected(boolean b) {
		speakerButton.setSelected(b);
	}
	
	private void setMicEnabled(boolean b) {
		microphoneButton.setEnabled(b);
	}
	
	/**
	 * Enables the button straight from b, without the private-target checks; the next
	 * updateEncryption or setMicrophoneSelected(false) recomputes it with both.
	 */
	public void setSendAllowed(boolean b) {
		sendAllowed = b;
		microphoneButton.setEnabled(b);
	}
	
	/**
	 * Example: if updateEncryption(true, peer) arrived while transmitting, phoneState is still 0;
	 * deselecting here sees encrypted with phoneState 0 and switches to phone icons.
	 */
	public void setMicrophoneSelected(boolean b) {
		
		// Only adjust icons and enabled state when the microphone is deselected
		if (!b) { 
			
			// Microphone icons shown while a private target is set: switch to the phone icons
			if (phoneState == 0 && encrypted) {
				setPhoneMode(false);
			}
			else // Phone icons shown without a private target: switch back to the microphone icons
				if (phoneState == 1 && !encrypted) {

					setPhoneMode(true);
			}
			
			// Same enabled rule as updateEncryption, using the stored peer name.
			if (encrypted) {
				setMicEnabled(sendAllowed 
								&& AvControl.hasPrivateTargets(getPeerName()));
			}
			else {
				setMicEnabled(sendAllowed 
								&& AvControl.isPrivateAvailable());
			}
		}
		// Applied in both cases; on deselection it comes after icons and enabled state are
		// settled.
		microphoneButton.setSelected(b);
	}
	
	public void setCameraEnabled(boolean enabled) {
		cameraButton.setEnabled(enabled);
	}
	
	public void setCameraSelected(boolean b) {
		cameraButton.setSelected(b);
	}
	
	/**
	 * True shows the microphone icons and sets phoneState 0; false shows the phone icons and sets
	 * phoneState 1. Compact mode sets no rollover-selected icon because no small one is loaded.
	 */
	public void setPhoneMode(boolean unsecure) {
		if(unsecure) {
			
			if(mode == MODE_COMPACT) {
				microphoneButton.setIcon(MIC_UP_SMALL_ICON);
				microphoneButton.setRolloverIcon(MIC_DOWN_SMALL_ICON);
				microphoneButton.setSelectedIcon(MIC_SELECTED_SMALL_ICON);
			} else {
				microphoneButton.setIcon(MIC_UP_MONO_ICON);
				microphoneButton.setRolloverIcon(MIC_DOWN_MONO_ICON);
				microphoneButton.setSelectedIcon(MIC_SELECTED_MONO_ICON);
				microphoneButton.setRolloverSelectedIcon(MIC_ROLLOVER_MONO_ICON);
			}
			
			phoneState = 0;
			
		} else {
			
			if(mode == MODE_COMPACT) {
				microphoneButton.setIcon(PHONE_UP_SMALL_ICON);
				microphoneButton.setRolloverIcon(PHONE_DOWN_SMALL_ICON);
				microphoneButton.setSelectedIcon(PHONE_SELECTED_SMALL_ICON);
			} else {
				microphoneButton.setIcon(PHONE_UP_MONO_ICON);
				microphoneButton.setRolloverIcon(PHONE_DOWN_MONO_ICON);
				microphoneButton.setSelectedIcon(PHONE_SELECTED_MONO_ICON);
				microphoneButton.setRolloverSelectedIcon(PHONE_ROLLOVER_MONO_ICON);
			}
			
			phoneState = 1;
		}
		
		// Repaint so the swapped icons show without waiting for another state change.
		microphoneButton.repaint();
	}
	
	/**
	 * Only the selected icon changes: active shows the muted speaker image, inactive the normal
	 * selected image; full mode uses mono images, any other mode small ones.
	 */
	public void setSpeakerActive(boolean active) {
		
		if(active) {
			if(mode == MODE_FULL) {
				speakerButton.setSelectedIcon(SPEAKER_MUTED_MONO_ICON);	
			} else {
				speakerButton.setSelectedIcon(SPEAKER_MUTED_SMALL_ICON);
			}

			
		} else {
			if(mode == MODE_FULL) {
				speakerButton.setSelectedIcon(SPEAKER_SELECTED_MONO_ICON);
			} else {
				speakerButton.setSelectedIcon(SPEAKER_SELECTED_SMALL_ICON);
			}

		}
		
		speakerButton.repaint();
	}

	/**
	 * Both settings use press mode 1 and differ in release mode and tooltip, with walkie-talkie
	 * passing two values to setReleaseMode.
	 */
	public void setWalkieTalkieMode(boolean walkieTalkie) {
		
		final ResourceBundle bundle = Messages.getBundle();

		if (walkieTalkie) {
			microphoneButton.setPressMode(1);
			microphoneButton.setReleaseMode(0, 2);
			microphoneButton.setToolTipText(bundle.getString("walkieTalkieAudioToolTip"));
		}
		else {
			microphoneButton.setPressMode(1);
			microphoneButton.setReleaseMode(1);		
			microphoneButton.setToolTipText(bundle.getString("toggleToSendAudioToolTip"));
		}						
	}
	
	public void actionPerformed(ActionEvent event) {			
		
		// Selecting the volume toggle opens the popup at the button's on-screen top-left corner,
		// deselecting hides it; getLocationOnScreen throws if the button is not showing.
		if (event.getSource() == volumeButton)
		{
			if (volumeButton.isSelected())
			{
				Point p = volumeButton.getLocationOnScreen();
				AvControl.showVolumePopup(volumeButton, p.x, p.y);
			}
			else
				AvControl.hideVolumePopup();
				
		}
		else
		if (event.getSource() == speakerButton)
		{
			AvControl.setMicMuted(speakerButton.isSelected());
		}
		else
		if (event.getSource() == microphoneButton)
		{
			
			// Private routing applies if this panel is encrypted or AvControl already reports
			// private sending; transmitTo gets the new state, the peer and the button itself.
			if (encrypted || AvControl.isSendingPrivate()) {
				AvControl.transmitTo(microphoneButton.isSelected(), peerName, microphoneButton);
			}
			else {
				
				AvControl.setMicEnabled(microphoneButton.isSelected());				
			}
		}
		else
		if (event.getSource() == cameraButton)
		{
			// The video agent may be absent, so audio sync is forwarded only when one exists.
			AvControl.setKeyboardEnabled(cameraButton.isSelected());
			if (AvControl.getVideoAgent() != null)
				AvControl.getVideoAgent().setAudioSync(cameraButton.isSelected());
		}
	}
	
	/**
	 * Each slider is passed as the change source so the gain-changed callbacks below can recognise
	 * changes it started.
	 */
	public void stateChanged(ChangeEvent p1) 
	{
		if (p1.getSource() == microphoneSlider)
		{
			AudioAgentWrapper.getInstance().getMixerControl().setCurrentInputGain(microphoneSlider, microphoneSlider.getValue());
		}
		else
		if (p1.getSource() == speakerSlider)
		{
			AudioAgentWrapper.getInstance().getMixerControl().setCurrentOutputGain(speakerSlider, speakerSlider.getValue());
		}
		
	}

	/**
	 * Applies the mixed value to the slider unless the change came from this slider, so a drag is
	 * not written back into the slider that made it; left and right values are not used.
	 */
	public void inputGainChanged(Object source, int left, int right, int mixed)
	{
		if (microphoneSlider != null)
		{
			if (microphoneSlider == source)
				return;
			microphoneSlider.setValue(mixed);
		}
	}
	
	/**
	 * Same echo check as inputGainChanged, for the speaker slider.
	 */
	public void outputGainChanged(Object source, int left, int right, int mixed)
	{
		if (speakerSlider != null)
		{
			if (speakerSlider == source)
				return;
			speakerSlider.setValue(mixed);
		}
	}
	
  	/**
  	 * Non-positive levels clamp to 0, e.g. -3 shows 0 and 42 shows 42; there is no upper clamp
  	 * here.
  	 */
  	public void setMicLevel(int level) {

 	 	if(level <= 0) {
 	 		micLevelMeter.setLevel(0);
 	 	} else {
 	 		micLevelMeter.setLevel(level);
 	 	}
	}
 	 
	/**
	 * Same clamping as setMicLevel, for the speaker meter.
	 */
	public void setSpeakerLevel(int level) {
		
  	 	if(level <= 0) {
  	 		speakerLevelMeter.setLevel(0);
  	 	} else {
  	 		speakerLevelMeter.setLevel(level);
  	 	}
	}      

	/**
	 * Only resizing matters; the other ComponentListener callbacks are empty.
	 */
	public void componentHidden(ComponentEvent arg0) 
  	{
  	}
  	
  	public void componentMoved(ComponentEvent arg0) 
  	{
  	}
  	
  	/**
  	 * Hides the volume group when the root is narrower than it wants, e.g. 300 wide against a
  	 * preferred 420, and shows it again once the width reaches the preferred width. Registered
  	 * only in full mode, so volumePanel is set here.
  	 */
  	public void componentResized(ComponentEvent arg0) 
  	{
  		Dimension size = mainPanel.getSize();
  		Dimension prefSize = mainPanel.getPreferredSize();
  		
  		if(size.width < prefSize.width) {
  			volumePanel.setVisible(false);
  		}
  		else if (size.width >= prefSize.width) {
  			volumePanel.setVisible(true);
  		}
  	}
  	
  	public void componentShown(ComponentEvent arg0) 
  	{
  		
  	}
  	
	/**
	 * Init images.
	 *
	 */
	private static void loadImages()
	{
			
        // An exception stops loading at that point: images assigned earlier keep their values, the
        // rest stay null, and the error is only printed.
        try
        {
        	// open padlock 
        	PADLOCK_OPEN_ICON = ImageLoader.getResourceImage("prineto/img/padlock2.jbm");        	
        	PADLOCK_ICON = ImageLoader.getResourceImage("prineto/img/padlock.jbm");
            
            // mic
            MIC_UP_MONO_ICON = ImageLoader.getResourceImage("prineto/img/microphone_up_mono.jbm");
            MIC_SELECTED_MONO_ICON = ImageLoader.getResourceImage("prineto/img/microphone_selected_mono.jbm");
            // Pressed state reuses the selected image for microphone and phone, while speaker and
            // camera load separate down images.
            MIC_DOWN_MONO_ICON = MIC_SELECTED_MONO_ICON;
            MIC_ROLLOVER_MONO_ICON = ImageLoader.getResourceImage("prineto/img/microphone_rollover_mono.jbm");
            
            // mic/phone
            PHONE_UP_MONO_ICON = ImageLoader.getResourceImage("prineto/img/phone_up_mono.jbm");
            PHONE_SELECTED_MONO_ICON = ImageLoader.getResourceImage("prineto/img/phone_selected_mono.jbm");
            PHONE_DOWN_MONO_ICON = PHONE_SELECTED_MONO_ICON;
            PHONE_ROLLOVER_MONO_ICON = ImageLoader.getResourceImage("prineto/img/phone_rollover_mono.jbm");
            
            // speaker
            SPEAKER_UP_MONO_ICON = ImageLoader.getResourceImage("prineto/img/speaker_up_mono.jbm");
            SPEAKER_DOWN_MONO_ICON   = ImageLoader.getResourceImage("prineto/img/speaker_down_mono.jbm");
            SPEAKER_SELECTED_MONO_ICON = ImageLoader.getResourceImage("prineto/img/speaker_selected_mono.jbm");            
            SPEAKER_ROLLOVER_MONO_ICON = ImageLoader.getResourceImage("prineto/img/speaker_rollover_mono.jbm"); 
            SPEAKER_MUTED_MONO_ICON = ImageLoader.getResourceImage("prineto/img/speaker_muted_mono.jbm"); 
            
            // camera
            CAMERA_UP_MONO_ICON = ImageLoader.getResourceImage("prineto/img/camera_up_mono.jbm");
            CAMERA_DOWN_MONO_ICON = ImageLoader.getResourceImage("prineto/img/camera_down_mono.jbm");
            CAMERA_SELECTED_MONO_ICON = ImageLoader.getResourceImage("prineto/img/camera_selected_mono.jbm");
            CAMERA_ROLLOVER_MONO_ICON = ImageLoader.getResourceImage("prineto/img/camera_rollover_mono.jbm");

            // volume
            VOLUME_CONTROL_ICON = ImageLoader.getResourceImage("prineto/img/volume_control.jbm");
            VOLUME_CONTROL_DOWN_ICON = ImageLoader.getResourceImage("prineto/img/volume_control_down.jbm");
            VOLUME_CONTROL_SELECTED_ICON = ImageLoader.getResourceImage("prineto/img/volume_control_selected.jbm");

            // speaker volume
            SPEAKER_VOLUME_ICON = ImageLoader.getResourceImage("prineto/img/speaker_volume_icon.jbm");
           
            // mic small
            MIC_UP_SMALL_ICON = ImageLoader.getResourceImage("prineto/img/microphone_up_small.jbm");
            MIC_SELECTED_SMALL_ICON = ImageLoader.getResourceImage("prineto/img/microphone_selected_small.jbm");
            MIC_DOWN_SMALL_ICON = MIC_SELECTED_SMALL_ICON;
            
            // mic/phone small
            PHONE_UP_SMALL_ICON = ImageLoader.getResourceImage("prineto/img/phone_up_small.jbm");
            PHONE_SELECTED_SMALL_ICON = ImageLoader.getResourceImage("prineto/img/phone_selected_small.jbm");
            PHONE_DOWN_SMALL_ICON = PHONE_SELECTED_SMALL_ICON;
            
            // speaker small
            SPEAKER_UP_SMALL_ICON = ImageLoader.getResourceImage("prineto/img/speaker_up_small.jbm");
            SPEAKER_DOWN_SMALL_ICON  = ImageLoader.getResourceImage("prineto/img/speaker_down_small.jbm");            
            SPEAKER_SELECTED_SMALL_ICON = ImageLoader.getResourceImage("prineto/img/speaker_selected_small.jbm");
          
            // camera small
            CAMERA_UP_SMALL_ICON = ImageLoader.getResourceImage("prineto/img/camera_up_small.jbm");
            CAMERA_DOWN_SMALL_ICON = ImageLoader.getResourceImage("prineto/img/camera_down_small.jbm");
            CAMERA_SELECTED_SMALL_ICON = ImageLoader.getResourceImage("prineto/img/camera_selected_small.jbm");
                	
            // muted speaker small 
            SPEAKER_MUTED_SMALL_ICON = ImageLoader.getResourceImage("prineto/img/speaker_muted_small.jbm");

        }
        catch (Exception ex)
        {
            System.out.println("Error loading image: " + ex.toString());
        }	
	} 
	

	/**
	 * Detaches this object from each widget it listens to and from AvControl's volume listeners;
	 * the volume button exists only in compact mode, hence the null check.
	 */
	public void dispose() {
		
		speakerButton.removeActionListener(this);
		microphoneButton.removeActionListener(this);
		cameraButton.removeActionListener(this);
		speakerSlider.removeChangeListener(this);
		if (volumeButton != null) {
			volumeButton.removeActionListener(this);
		}
		mainPanel.removeComponentListener(this);
		
		AvControl.removeVolumeListener(this);
	}
}
