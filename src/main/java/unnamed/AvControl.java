/*
 * Keeps one process-wide set of audio and video state and copies it onto every registered UI
 * control: volume panels, push-to-talk buttons, public-audio buttons and menu items. The static
 * initializer fetches the audio and video agents, builds the single listener instance, and loads
 * images and strings. The create and remove methods keep the controls in static collections, and
 * each setter walks those collections to push its state out. Private transmission starts from
 * button actions or mouse events and runs into transmit(), which drives the audio control and
 * records sendingPrivate and privateTarget. Audio events and preference changes come back through
 * the instance's listener methods and update the same static fields.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventListener;
import prineto.agent.audio.event.VolumeListener;
import prineto.app.basic.BasicFrame;
import prineto.util.ErrorMessage;
import prineto.util.OS;

/**
 * All state is static. The private instance exists only so it can be registered as the preference,
 * mouse, audio-event and action listener.
 */
public class AvControl implements PrefsChangeListener, MouseListener, AudioEventListener, ActionListener {

    /**
     * Created in the static initializer only when fetching the audio agent does not throw;
     * otherwise it stays null, which is why the mouse-listener helpers check it.
     */
    private static AvControl instance;
    /**
     * Null if the lookup failed or after shutdown(). Methods that use it check for null first.
     */
    private static AudioAgentWrapper audioAgent;
    private static VideoManager videoAgent;
    
    /**
     * Mirrors the last phone-active or phone-inactive audio event and is copied to each new panel
     * as its speaker-selected state.
     */
    private static boolean phoneActive = false;
    /**
     * Set by audio events and by error paths. While it is true, updatePrivateButton does not
     * report channel state to the frame.
     */
    private static boolean privateMuted = false;
    /**
     * True between a transmit start and the matching stop. A new start first stops the running
     * transmission.
     */
    private static boolean sendingPrivate = false;
    
    /**
     * When true, mousePressed ignores every press.
     */
    private static boolean pttDisabled = false;
    /**
     * Set by a mouse push-to-talk press or by handlePrivateButton. mouseReleased acts only while
     * it is true.
     */
    private static boolean pttActive = false;
    /**
     * Channel name of the current or last private transmission, compared in isTransmittingTo. The
     * nested stop inside transmit resets it to null.
     */
    private static String privateTarget;
    /**
     * The button images are loaded once in the static initializer. If one load throws, it and
     * every image after it stay null.
     */
    private static Image phoneUpImage;
    private static Image phoneDownImage;
    private static Image phoneSelectedImage;
    private static Image phoneRolloverImage;
    private static Image publicAudioUpImage;
    private static Image publicAudioDownImage;
    private static Image publicAudioSelectedImage;
    private static Image publicAudioRolloverImage;
    
    /**
     * Result of canReceiveAudio at the last updateAvailability call. It enables public buttons,
     * menu items and panel speakers.
     */
    private static boolean audioAvailable = false;
    /**
     * Result of canSendAudio at the last updatePrivateAvailability call, and the panels' send
     * permission.
     */
    private static boolean privateAvailable = false;
    /**
     * Written last in setPublicMuted, after every control has been updated. Selected public
     * controls mean muted.
     */
    private static boolean publicMuted = false;
    /**
     * Shown on new panels as their camera-selected state.
     */
    private static boolean keyboardEnabled = false;
    
    /**
     * Non-null only while the volume popup is showing. showVolumePopup never builds a second one
     * while it is set.
     */
    private static JWindow popupWindow;
    /**
     * Component that holds popupAncestorListener, kept so hideVolumePopup can detach the listener
     * again.
     */
    private static JComponent popupParent;
    private static AncestorListener popupAncestorListener;
    /**
     * Copied to panels as their camera-enabled state.
     */
    private static boolean publicEnabled = false;
    private static int sequence;
    /** All volume control panels. */
    private static Vector volumeControllers=new Vector();
    /**
     * Read from the audio control property at construction, falling back to true if that fails,
     * then updated through the preference key. It chooses the release mode of private buttons.
     */
    private static boolean walkieTalkie;
    /**
     * Settings panel whose listener the constructor sets to the instance.
     */
    private static AudioPanelConfig audioSettings;
    
    /** The last private button that was pressed. */
    private static ImageToggleButton activePrivateButton;
    /**
     * Every public-audio button created and not yet removed; setPublicMuted and updateAvailability
     * iterate it.
     */
    private static Vector publicAudioButtons = new Vector();
    /**
     * Every public mute menu item created and not yet removed, kept in step with the buttons.
     */
    private static Vector publicAudioMenuItems = new Vector();
    /**
     * Maps each push-to-talk button to its channel name. Because the button is the key, a lookup
     * by channel scans every entry.
     */
    private static Hashtable privateButtonNames = new Hashtable();

    /**
     * Filled from the message bundle. A missing key makes getString throw, which fails class
     * initialization.
     */
    private static final String audioErrorMessage;
    private static final String audioErrorHeader;
    private static final String popupMutePublicAudioName;

    /**
     * Action commands that route clicks on the created controls back to actionPerformed.
     */
    private static final String privateAudioCommand = "sendPrivateAudio";
    private static final String publicAudioCommand = "mutePublicAudio";
    
    private static final String talkButtonToolTip;
    private static final String mutePublicAudioToolTip;

    /**
     * Custom cursor images. The _16 variants are used when the toolkit's best size for a 32x32
     * cursor is not exactly 32x32.
     */
    private static final String unavailableCursorPath = "prineto/img/unavailable.jbm";
    private static final String micCursorPath = "prineto/img/mic_cursor.jbm";
    private static final String micCursor16Path = "prineto/img/mic_cursor_16.jbm";
    private static final String phoneCursorPath = "prineto/img/phone_cursor.jbm";
    private static final String phoneCursor16Path = "prineto/img/phone_cursor_16.jbm";
    
    /**
     * Built once by initCursors and null if loading failed.
     */
    private static Cursor unavailableCursor;
    private static Cursor micCursor;
    private static Cursor phoneCursor;

    /**
     * Only one cursor is saved at a time: setCursorFor overwrites both fields, and restoreCursor
     * puts the saved cursor back and clears the component.
     */
    private static Cursor previousCursor;
    private static Component cursorComponent;
    
    static {
        // Audio failure is caught on its own so that video, images and strings still load. The
        // settings panel is fetched before the instance is built so the constructor can register
        // on it.
        try {
            audioAgent = AudioAgentWrapper.getInstance();
            if(audioAgent != null) audioSettings = audioAgent.getSettingsPanel();
            instance = new AvControl();
            
        } catch(Exception e) {
            System.err.println("AVControl, failed to initialize audio agent.");
            e.printStackTrace();
        }
        // Only RuntimeException is caught here; videoAgent stays null on failure.
        try {
            videoAgent = VideoManager.getInstance();
        } catch(RuntimeException e) {
            System.err.println("AVControl, failed to initialize video agent.");
            e.printStackTrace();
        }
        
        // phoneDownImage reuses the selected image rather than loading a separate one.
        try {
            phoneUpImage = ImageLoader.getResourceImage("prineto/img/phone_up_medium_mono.jbm");
            phoneSelectedImage = ImageLoader.getResourceImage("prineto/img/phone_selected_medium_mono.jbm");
            phoneDownImage = phoneSelectedImage;
            phoneRolloverImage = ImageLoader.getResourceImage("prineto/img/phone_rollover_medium_mono.jbm");
            publicAudioUpImage = ImageLoader.getResourceImage("prineto/img/public_audio_up_mono.jbm");
            publicAudioDownImage = ImageLoader.getResourceImage("prineto/img/public_audio_down_mono.jbm");
            publicAudioSelectedImage = ImageLoader.getResourceImage("prineto/img/public_audio_selected_mono.jbm");
            publicAudioRolloverImage = ImageLoader.getResourceImage("prineto/img/public_audio_rollover_mono.jbm");
        }
        catch(Exception x) {
            System.err.println("Could not load image, AvPAnel");
        }
        
        // The strings are read outside any try, so a missing bundle key aborts class
        // initialization.
        ResourceBundle resources = Messages.getBundle();
        audioErrorMessage = resources.getString("audioDeviceErrorMessage");
        audioErrorHeader = resources.getString("audioDeviceErrorHeader");
        
        popupMutePublicAudioName = Messages.getBundle().getString("popupMutePublicAudioName");
        
        talkButtonToolTip = Messages.getBundle().getString("talkButtonToolTip");
        mutePublicAudioToolTip = Messages.getBundle().getString("mutePublicAudioToolTip");
    }
    
    /**
     * Reads the walkie-talkie property and subscribes to audio-control events. Any exception,
     * including a missing property (a null Boolean that throws when unboxed), falls back to
     * walkie-talkie mode.
     */
    private AvControl() {
    	if(audioSettings != null) audioSettings.setListener(this);
    	try {
        	if(audioAgent != null) {
        		walkieTalkie = ((Boolean) audioAgent.getAudioControl().getProperty("mstar.audio.walkietalkie")).booleanValue();
        		audioAgent.getAudioControl().addEventListener(this);
        	}
    	} catch(Exception x) {
    		x.printStackTrace();
    		walkieTalkie = true;
    	}
    	// Runs after the static image fields exist but is independent of them, because cursors are
    	// loaded from their own paths.
    	initCursors();
    }
    
    /**
     * Sets the encryption indicator on every current panel. No field records the flag.
     */
    public static void setAllActive(boolean active) {
    	for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); )
            ((AudioControlPanel) e.nextElement()).setEncryptionIndicator(active);
    }
    
    /**
     * Only the walkie-talkie key is handled. The new value goes first to every panel and then to
     * every registered private button's press and release modes.
     */
    public void prefsChanged(PrefsChangeEvent evt) {
        if(".walkie_talkie".equals(evt.getKey())) {
        	walkieTalkie = evt.getNewBooleanValue();
        	// Update existing graphical panels
        	for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); )
                ((AudioControlPanel) e.nextElement()).setWalkieTalkieMode(walkieTalkie);
        	// Update private audio buttons
        	Enumeration ee = privateButtonNames.keys();
        	while(ee.hasMoreElements()) {
        	    configureButton((ImageToggleButton) ee.nextElement(), walkieTalkie);
        	}
        }
    }

    /**
     * Both branches use press mode 1 and differ only in release setup: walkie-talkie passes (0,
     * 2), otherwise release mode 1 is used.
     */
    private static void configureButton(ImageToggleButton subj, boolean walkieTalkie) {
         if(walkieTalkie) {
             subj.setPressMode(1);
             subj.setReleaseMode(0, 2);
         }
         else {
             subj.setPressMode(1);
             subj.setReleaseMode(1);
         }
    }
    
    /**
     * Returns the singleton audio agent wrapper instance (if any).
     *
     * @return the wrapper instance this panel controls (if available)
     */
    public static AudioAgentWrapper getAudioAgent() {
        return audioAgent;
    }
    
    /**
     * Returns the singleton video agent instance (if any).
     *
     * @return the instance this panel controls (if available)
     */
    public static VideoManager getVideoAgent() {
        return videoAgent;
    }

    /**
     * Wrapper method to add audio event listeners. This will add
     * the specified listener to the audio agent event source.
     *
     * @param audioListener the listener to add
     */
    public static synchronized void addAudioListener(AudioEventListener audioListener) {
        // Registers on the agent's connection, which is a different source from the audio control
        // the instance listens to. Without an agent the listener is dropped.
        if(audioAgent != null) audioAgent.getConnection().addEventListener(audioListener);
    }

    /**
     * Creates a user interface control panel for audio.
     *
     * @param mode the panel mode, see constants in {@link AudioControlPanel}
     * @return the initialized panel instance
     */
    public static AudioControlPanel createController(int mode) {
    	// Registers the panel so that later setters reach it, then copies the current static state
    	// onto it so a late panel matches the existing ones.
    	AudioControlPanel controller = new AudioControlPanel(mode);
        volumeControllers.add(controller);
        addVolumeListener(controller);
    	// Only full-mode panels listen for mixer gain changes. This fetches the wrapper through
    	// getInstance rather than through the audioAgent field.
    	if(mode == AudioControlPanel.MODE_FULL) {
        	AudioAgentWrapper.getInstance().getMixerControl().addGainControlListener(controller);
        }
    	controller.setCameraEnabled(publicEnabled);
    	controller.setCameraSelected(keyboardEnabled);
    	
    	controller.setSendAllowed(privateAvailable);
    	controller.setMicrophoneSelected(privateMuted);
    	// Phone mode is forced off only when the microphone is muted and a private transmission is
    	// running at the same time.
    	if(privateMuted && sendingPrivate) controller.setPhoneMode(false);
    	controller.setSpeakerEnabled(audioAvailable);
    	controller.setSpeakerSelected(phoneActive);
    	controller.setWalkieTalkieMode(walkieTalkie);
    	controller.setSpeakerActive(publicMuted);
    	
    	return controller;
    }
    
    /**
     * Removes the specified audio control panel.
     *
     * @param controller the panel to remove
     */
    public static void removeController(AudioControlPanel controller) {
    	// Undoes the registrations made by createController. The panel's mode decides whether the
    	// gain listener is removed too.
    	volumeControllers.remove(controller);
    	removeVolumeListener(controller);
    	if(controller.mode == AudioControlPanel.MODE_FULL) {
        	AudioAgentWrapper.getInstance().getMixerControl().removeGainControlListener(controller);
        }
    }

    /**
     * Creates a push-to-talk button for the specified channel.
     * 
     * @param channel the channel identifier
     * @return the initialized button instance
     */
    public static ImageToggleButton createPrivateButton(String channel) {
        // Buttons start disabled. updatePrivateButton at the end enables one only if private audio
        // can be sent and the channel has eligible targets.
        ImageToggleButton audioButton;
    	// Only the non-Mac button gets a rollover-selected icon.
    	if(OS.isMacintosh()) { 	    
    		audioButton = new MacButton(true);
    	}
    	else {
    		audioButton = new XpButton(true);
    		audioButton.setRolloverSelectedIcon(phoneRolloverImage);
    	}
        audioButton.setIcon(phoneUpImage);
        audioButton.setRolloverIcon(phoneDownImage);
        audioButton.setSelectedIcon(phoneSelectedImage);
        audioButton.setActionCommand(privateAudioCommand);
        audioButton.addActionListener(instance);
        audioButton.setToolTipText(talkButtonToolTip);
        audioButton.setEnabled(false);
        audioButton.setBorderPainted(false);
        audioButton.setFocusable(false);
        
        // Release behaviour follows the current walkie-talkie setting, and prefsChanged
        // reconfigures it when the setting changes.
        configureButton(audioButton, walkieTalkie);
        
        // Must be registered before updatePrivateButton, which finds the button through this map.
        // With two buttons on one channel, findPrivateButton returns whichever the table
        // enumerates first.
        privateButtonNames.put(audioButton, channel);
        updatePrivateButton(channel);
        return audioButton;
    }

    /** 
     * Removes an existing push-to-talk button.
     *
     * @param audioButton the button to remove
     */
    public static void removePrivateButton(ImageToggleButton audioButton) {
    	// Detaching the action listener keeps a removed button from starting transmissions through
    	// actionPerformed.
    	audioButton.removeActionListener(instance);
        privateButtonNames.remove(audioButton);
    }
    
    /**
     * Creates a public audio button.
     * 
     * @return the initialized button instance
     */
    public static ImageToggleButton createPublicButton() {
        // Starts enabled and selected from the current availability and mute flags, so it matches
        // the existing public controls.
        ImageToggleButton audioButton;
    	
    	if(OS.isMacintosh()) { 
    		audioButton = new MacButton(true);
    	}
    	else {
    		audioButton = new XpButton(true);
    		audioButton.setRolloverSelectedIcon(publicAudioRolloverImage);
    	}
        audioButton.setIcon(publicAudioUpImage);
        audioButton.setRolloverIcon(publicAudioDownImage);
        audioButton.setSelectedIcon(publicAudioSelectedImage);
        audioButton.setActionCommand(publicAudioCommand);
        audioButton.addActionListener(instance);
        audioButton.setToolTipText(mutePublicAudioToolTip);
        audioButton.setBorderPainted(false);
        audioButton.setEnabled(audioAvailable);
        audioButton.setSelected(publicMuted);
        publicAudioButtons.add(audioButton);
        return audioButton;
    }
    
    /** 
     * Removes an existing public audio button.
     *
     * @param audioButton the button to remove
     */
    public static void removePublicButton(ImageToggleButton audioButton) {
    	audioButton.removeActionListener(instance);
    	publicAudioButtons.remove(audioButton);
    }

    /**
     * Creates a menu item for muting public audio.
     * 
     * @return the initialized menu item instance
     */
    public static JCheckBoxMenuItem createPublicMenuItem() {
    	// Set up like a public button, so actionPerformed reads its selected state as the mute
    	// flag.
    	JCheckBoxMenuItem menuItem = UiStyles.createCheckBoxMenuItem(popupMutePublicAudioName);
    	menuItem.setActionCommand(publicAudioCommand);
    	menuItem.addActionListener(instance);
    	menuItem.setEnabled(audioAvailable);
    	menuItem.setSelected(publicMuted); 
    	publicAudioMenuItems.add(menuItem);
        return menuItem;
    }
    
    /** 
     * Removes an existing public audio menu item.
     *
     * @param menuItem the menu item to remove
     */
    public static void removePublicMenuItem(JCheckBoxMenuItem menuItem) {
    	// Removed from the list first, so later setPublicMuted calls no longer touch it.
    	publicAudioMenuItems.remove(menuItem);
    	menuItem.removeActionListener(instance);
    }
    
    public static void reset() {
    }
    
    /**
     * Registers a listener for volume level changes on the microphone.
     *
     * @param listener the listener to add
     */
    public static void addVolumeListener(VolumeListener listener) {
        // Without an agent the listener is not registered, and removeVolumeListener likewise does
        // nothing.
        if(audioAgent != null) audioAgent.getVolumeSource().addVolumeListener(listener);
    }
    
    /**
     * Unregisters a volume level listener previously registered with
     * {@link #addVolumeListener(VolumeListener)}.
     *
     * @param listener the listener to remove
     */
    public static void removeVolumeListener(VolumeListener listener) {
        if(audioAgent != null) audioAgent.getVolumeSource().removeVolumeListener(listener);
    }
    
    /**
     * Returns the current volume level of the mixer control.
     *
     * @return the volume level, or 0 if no mixer control is available
     */
    public static int getVolume() {
        // Returns 0 when either the agent or its mixer control is null, otherwise the mixer's
        // current output gain.
        return audioAgent != null && audioAgent.getMixerControl() != null ? audioAgent.getMixerControl().getCurrentOutputGain() : 0;
    }
            
    /**
     * Displays the microphone volume level popup.
     *
     * @param parent the parent component
     * @param x the horizontal screen position to show the popup
     * @param y the vertical screen position to show the popup
     */
    public static void showVolumePopup(final JComponent parent, int x, int y) {
        // A second call while the popup is open skips creation but still marks every panel
        // volume-selected. The shared mixer panel is moved into a new window owned by the parent's
        // top-level window.
        if(audioAgent != null && audioAgent.getMixerPanel() != null && popupWindow == null) {
            popupWindow = new DisposableWindow((Window) parent.getTopLevelAncestor());
            popupWindow.getContentPane().setLayout(new BorderLayout());
            popupWindow.getContentPane().add(audioAgent.getMixerPanel(), BorderLayout.CENTER);
            popupWindow.pack();
            // Places the packed window above the given screen point.
            Point pos = DialogPositioner.placeAtAnchor(popupWindow.getSize(), x, y, DialogPositioner.POSITION_ABOVE, 0);
            popupWindow.setLocation(pos.x, pos.y);
            // Any move or removal of the parent's ancestors closes the popup, so it never stays
            // behind when its anchor changes.
            popupAncestorListener = new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {}
                public void ancestorRemoved(AncestorEvent event) { hideVolumePopup(); }
                public void ancestorMoved(AncestorEvent event) { hideVolumePopup(); }
            };
            popupParent = parent;
            parent.addAncestorListener(popupAncestorListener);
            popupWindow.setVisible(true);
        }
        for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); )
            (((AudioControlPanel) e.nextElement())).setVolumeSelected(true);
    }
    
    /**
     * Hides any visible microphone volume popup.
     */
    public static void hideVolumePopup() {
        // The shared mixer panel is detached from the window before dispose. The ancestor listener
        // is removed only if a parent was recorded.
        if(popupWindow != null) {
            popupWindow.setVisible(false);
            if(audioAgent != null) popupWindow.getContentPane().remove(audioAgent.getMixerPanel());
            popupWindow.dispose();
            popupWindow = null;
            if(popupParent != null) {
                popupParent.removeAncestorListener(popupAncestorListener);
                popupParent = null;
                popupAncestorListener = null;
            }
        }
        // Panels are cleared even when no popup was open.
        for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); )
            (((AudioControlPanel) e.nextElement())).setVolumeSelected(false);
    }

    public static void refreshAvailability(boolean flag) {
        updateAvailability();
    }

    /**
     * Without an agent, audio counts as unavailable. The result goes to the panels' speakers, the
     * public menu items and the public buttons.
     */
    public static void updateAvailability() {
        boolean audioEnable = false;
        if(audioAgent != null) audioEnable = audioAgent.canReceiveAudio();
        audioAvailable = audioEnable;
        
        for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); )
            (((AudioControlPanel) e.nextElement())).setSpeakerEnabled(audioAvailable);
        for(Enumeration e = publicAudioMenuItems.elements(); e.hasMoreElements(); )
            (((JCheckBoxMenuItem) e.nextElement())).setEnabled(audioAvailable);
        for(Enumeration e = publicAudioButtons.elements(); e.hasMoreElements(); )
            (((ImageToggleButton) e.nextElement())).setEnabled(audioAvailable);
    }
    
	/**
	 * Returns the selected state of the current controller.
	 *
	 * @return whether the phone receiver is active
	 */
	public static boolean isPhoneActive() {
		return phoneActive;
	}
	
	/**
	 * Sets the selected state of the current controller.
	 *
	 * @param active whether the phone receiver is active
	 */
	public static void setPhoneActive(boolean active) {
		if(phoneActive != active) {
		}
		// The panels get the argument directly, so each call repaints all of them.
		phoneActive = active;
		for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); ) {
			((AudioControlPanel) e.nextElement()).setSpeakerSelected(active);
		}
	}

    /**
     * Mutes or unmutes the microphone.
     * 
     * @param mute whether to turn the microphone on or off
     */
    public static void setMicMuted(boolean mute) {
        // Passes the flag to the audio control's setReceiving and then clears the public mute,
        // whatever the flag is.
        if(audioAgent != null && audioAgent.getAudioControl() != null) 
        	audioAgent.getAudioControl().setReceiving(mute);
        setPublicMuted(false);
    }

	public static void onPrivateAudioChanged(boolean modalMute) {
	    updatePrivateAvailability();
	}

    /**
     * canSendAudio sets the panels' send permission. Each registered channel's button is then
     * re-evaluated by updatePrivateButton, which checks canSendPrivateAudio instead.
     */
    public static void updatePrivateAvailability() {
        boolean audioEnable = false;
        if(audioAgent != null) audioEnable = audioAgent.canSendAudio();
        privateAvailable = audioEnable;
        for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); )
            (((AudioControlPanel) e.nextElement())).setSendAllowed(privateAvailable);
        // Iterates the map's values, so a channel with two buttons is processed twice.
        for(Enumeration e = privateButtonNames.elements(); e.hasMoreElements(); ) {
            updatePrivateButton((String) e.nextElement());
        }
    }

    /**
     * Updates the availability of a push-to-talk button for the specified channel.
     * 
     * @param audioChat the channel name
     */
    public static void updatePrivateButton(String audioChat) {
        // A channel with no registered button is ignored. Otherwise the button is enabled only
        // when the agent can send private audio and getTargetChannels finds at least one target.
        JComponent component = findPrivateButton(audioChat);
        if(component == null) return;
        
        boolean audioEnable = false;
        if(audioAgent != null) audioEnable = audioAgent.canSendPrivateAudio();
        // Example: a channel whose only audio source reports tool version 2.0 yields an empty
        // array, so the button is disabled.
        if(audioEnable) if(getTargetChannels(audioChat, null).length <= 0) audioEnable = false;
        component.setEnabled(audioEnable);
        // The frame is told the state only while the microphone is not muted.
        if(!privateMuted) BasicFrame.getInstance().updatePrivateAudioState(audioChat, audioEnable);
    }
    
	/**
	 * Returns whether there is someone who can receive a private audio transmission.
	 *
	 * @return whether private audio transmissions are allowed
	 */
	public static boolean isPrivateAvailable() {
		return privateAvailable;
	}
	
    /**
     * Uses the same filter as the buttons, so this agrees with a button's enabled state apart from
     * the agent check.
     */
    public static boolean hasPrivateTargets(String audioChat) {
        return getTargetChannels(audioChat, null).length > 0;
    }
	
	/**
	 * Returns whether the microphone is muted.
	 * 
	 * @return whether the microphone is muted
	 */
	public static boolean isPrivateMuted() {
		return privateMuted;
	}

	/**
	 * Sets the microphone state on all volume control panels.
	 *
	 * @param active the new state
	 */
	public static void setPrivateMuted(boolean active) {
		// Only records and mirrors the flag; the audio device is not touched here.
		privateMuted = active;
		for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); ) {
			((AudioControlPanel) e.nextElement()).setMicrophoneSelected(active);
		}
	}

    /**
     * Opens or closes the microphone.
     * 
     * @param open whether to open or close
     */
    public static void setMicEnabled(boolean open) {
    	// Any Throwable, even an Error, is caught. The user sees the device error, the agent is
    	// reset, and the mute flag is cleared.
    	try {
    		if(audioAgent != null && audioAgent.getAudioControl() != null) {
    			// Locks on the wrapper, the same lock transmit uses, so switching sending on or
    			// off does not interleave with a private transmission change.
    			synchronized(audioAgent) {
	    		    audioAgent.getAudioControl().setSending(open);
    			}
    		}
    	} catch(Throwable t) {
            t.printStackTrace();
            ErrorMessage.showErrorMessage(null, audioErrorHeader, audioErrorMessage, "");
            AudioAgentWrapper.getInstance().agentReset(false);
            setPrivateMuted(false);
        }
    }
    
	/**
	 * channelId must be non-null, because it is unboxed whenever an audio control exists.
	 */
	public static void enableChannel(Integer channelId) {
		if(audioAgent != null && audioAgent.getAudioControl() != null) {
			audioAgent.getAudioControl().setSourceEnabled(true, channelId.intValue());
		}
	}
	
	public static void disableChannel(Integer channelId) {
		if(audioAgent != null && audioAgent.getAudioControl() != null) {
			audioAgent.getAudioControl().setSourceEnabled(false, channelId.intValue());
		}
	}

    /**
     * Returns whether the client is set to push-to-talk (vs walkie-talkie).
     * 
     * @return whether the client is set to push-to-talk
     */
    public static boolean isPushToTalk() {
        // False without an agent, when private audio is unavailable, or when reading the property
        // fails, which includes a missing property.
        if(audioAgent != null && isPrivateAvailable()) {
            try {
                return ((Boolean) audioAgent.getAudioControl().getProperty("mstar.audio.pushtotalk")).booleanValue();
            } catch(Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * @param disabled whether push-to-talk by mouse press is disabled
     */
    public static void setPttDisabled(boolean disabled) {
        // Checked only by mousePressed; releases and private-button handling ignore it.
        pttDisabled = disabled;
    }

    /**
     * Adds the push-to-talk mouse listener to the specified component.
     * 
     * @param object the component to add the listener to
     */
    public static void addMouseListenerTo(Component object) {
    	// The recursion covers child components too. Without the instance nothing is registered.
    	if(instance != null) UiStyles.addMouseListenerRecursively(instance, object);
    }
    /**
     * Removes the push-to-talk mouse listener from the specified component.
     * 
     * @param object the component to remove the listener from
     */
    public static void removeMouseListenerFrom(Component object) {
    	if(instance != null) UiStyles.removeMouseListenerRecursively(instance, object);
    }
    
    /**
     * The modifiers must match exactly, so extra keys held with the middle button do not count; on
     * macOS an option plus primary-button press also qualifies. Example: middle press with shift
     * gives BUTTON2_DOWN_MASK | SHIFT_DOWN_MASK, which is not equal, so the result is false.
     */
    public static boolean isPressEvent(MouseEvent evt) {
    	int button2DownMask = InputEvent.BUTTON2_DOWN_MASK;
    	if(evt.getID() != MouseEvent.MOUSE_PRESSED) return false;
    	int modifiers = evt.getModifiersEx();
    	if(OS.isMacintosh()) {
    		return modifiers == button2DownMask || modifiers == (InputEvent.BUTTON1_DOWN_MASK | InputEvent.ALT_DOWN_MASK); 
    	}
    	else {
    		return modifiers == button2DownMask;
    	}
    }
    
    /**
     * Checks getButton rather than the modifiers. On macOS a primary-button release also counts,
     * pairing with the option plus primary press.
     */
    public static boolean isReleaseEvent(MouseEvent evt) {
    	if(evt.getID() != MouseEvent.MOUSE_RELEASED) return false;
    	if(OS.isMacintosh()) {
    		return evt.getButton() == MouseEvent.BUTTON2 || evt.getButton() == 1; 
    	}
    	else {
			return evt.getButton() == MouseEvent.BUTTON2; 
    	}
    }

	public static boolean isPttActive() {
		return pttActive;
	}
	
    /**
     * Push-to-talk for a channel driven by mouse events. It does nothing unless push-to-talk is on
     * and a channel is given.
     */
    public static void handlePrivateButton(boolean press, MouseEvent evt, String audioChat) {
    	if(evt == null) return;
    	if(!isPushToTalk()) {
    		return;
    	}

    	Component component = evt.getComponent();
        // private talk
        if(audioChat == null) {
            return;
        }
        
        // With no eligible targets, or no audio media on the channel, the press only shows the
        // unavailable cursor and the release restores it.
        int[] targetIds = getTargetChannels(audioChat, component);
        if(targetIds == null || targetIds.length <= 0 || !ChannelRegistry.hasMedia(audioChat, RtpConstants.MEDIA_AUDIO)) {
			if(press) {
				setCursorFor(component, unavailableCursor);
			} else {
				restoreCursor();
			}
            return;
        }
        // May be null when the channel has no button; transmit then selects nothing.
        ImageToggleButton privateButton = findPrivateButton(audioChat);
        try {
            if(press) {
            	setCursorFor(component, phoneCursor);
            } else {
            	restoreCursor();
            }
            // pttActive is set before transmitting. A runtime failure resets it and the cursor,
            // then rethrows.
            pttActive = press;
            transmit(press, audioChat, targetIds, privateButton);
        } catch (RuntimeException e) {
        	pttActive = false;
			restoreCursor();
        	throw(e);
        }
    }
    
    /**
     * Starts or stops private audio transmission to the channels specified by the
     * provided identified.
     * 
     * @param start whether to start or stop transmitting
     * @param sourceId the source identifier
     * @param button the button which was pressed
     */
    public static void transmitTo(boolean start, String sourceId, ImageToggleButton button) {
        // Targets are computed afresh on each call, and an empty array is still passed to the
        // audio control.
        transmit(start, sourceId, getTargetChannels(sourceId, null), button);
    }
    
    /**
     * The caller passes the channel list already filtered; sourceId is only recorded as
     * privateTarget.
     */
    private static void transmit(boolean start, String sourceId, int[] channels, ImageToggleButton button) {
	    // A start while already sending first stops the running transmission through a nested stop
	    // with no channel and no button.
	    if(start && sendingPrivate) {
	        transmit(false, null, null, null);
	    }

	    if(audioAgent != null) {
	    	synchronized(audioAgent) {
	    		if(audioAgent != null && audioAgent.getAudioControl() != null) {
	    			try {
	    				// On failure both the passed button and the active button are unchecked
	    				// and the mute flag is cleared. The rethrow skips the state updates below.
	    				audioAgent.getAudioControl().setSendingTo(start, channels);
	    			} catch(RuntimeException e) {
	    	            e.printStackTrace();
	    	            ErrorMessage.showErrorMessage(null, audioErrorHeader, audioErrorMessage, "");
	    	            setPrivateMuted(false);
	    	            if(button != null) button.setSelected(false);
	    	            if(activePrivateButton != null) activePrivateButton.setSelected(false);
	    	            throw(e);
	    	        }
	    		}
		        // Passes the inverse of start: starting clears phone mode on every panel, while
		        // stopping sets it on unencrypted panels only.
		        updateSendingState(start != true);
		        sendingPrivate = start;
		        privateTarget = sourceId;
	    	}
	    	// On start the pressed button is selected; on stop the previously active button is
	    	// unchecked.
	    	if(start) {
	    	    if(button != null) button.setSelected(start);
	    	}
	    	else if(activePrivateButton != null) {
	    		activePrivateButton.setSelected(start);
	    	}
	    	// Remembered so that the next stop unchecks it. A nested stop stores null here.
	    	activePrivateButton = button;
	    }
    }

    /**
     * Filters the registry's audio channels for the source. Sources missing from the registry,
     * with tool version below 2.1, or with moderator role 2 or more are dropped. Never returns
     * null.
     */
    private static int[] getTargetChannels(String sourceId, Component component) {

    	int[] targetIds = null;
    	
        if(sourceId != null) {
        	Vector v = ChannelRegistry.getChannels(sourceId, RtpConstants.MEDIA_AUDIO);
        	if(v != null) {
        		int[] tmp = new int[v.size()];
        		int j = 0;
        		// Example: ids 5, 7, 9 where 7 has version 2.0 give tmp [5, 9, 0] and j = 2, which
        		// is then trimmed to [5, 9].
        		for(int i = 0; i < v.size(); i++) {
        			Integer id = (Integer) v.elementAt(i);
        			RtpSource source = ChannelRegistry.getSource(id, RtpConstants.MEDIA_AUDIO);
        			if(source != null) {
            			if(source.toolVersion < 2.1) {
        				    // sources with a tool version below 2.1 are skipped
        			    }
            			else if(source.moderatorRole < 2) {
        				    tmp[j++] = id.intValue();
        			    }
        			}
        		}
        		if(j > 0) {
        		    // Copies only when some ids were dropped, so the returned array holds no
        		    // unused trailing zeros.
        		    if (j != tmp.length) {
	            		int[] to = new int[j];
	            		System.arraycopy(tmp, 0, to, 0, to.length);
	            		tmp = to;
	        		}
        		    targetIds = tmp;
        		}
        	}
        }
        
        // A null source, an unknown source or a fully filtered list all become an empty array.
        if(targetIds == null) targetIds = new int[0];
        return targetIds;
    }
    
    /**
     * Returns whether the client is sending a private audio transmission.
     * 
     * @return whether private audio is being transmitted
     */
    public static boolean isSendingPrivate() {
    	return sendingPrivate;
    }
    
    /**
     * True only while sending and only for the exact channel name of the current transmission.
     */
    public static boolean isTransmittingTo(String privateChat) {
    	if(sendingPrivate && privateChat != null && privateChat.equals(privateTarget)) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * true sets phone mode only on panels that are not encrypted; false clears it on every panel.
     */
    public static void updateSendingState(boolean sending) {
        for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); ) {
        	AudioControlPanel controller = (AudioControlPanel) e.nextElement();
        	if(sending) {
        	    if(!controller.isEncrypted()) controller.setPhoneMode(sending);
        	}
        	else {
        		controller.setPhoneMode(sending);
        	}
        }
    }

    //----------------------------------------------------
    //				VIDEO OPERATIONS
    //----------------------------------------------------

    /**
     * Enable or disable public camera.
     * 
     * @param flag whether to enable or disable the camera
     */
    synchronized public static void setPublicEnabled(boolean flag) {
        // Stored for panels created later and pushed to the existing ones.
        publicEnabled = flag;
        for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); ) {
            ((AudioControlPanel) e.nextElement()).setCameraEnabled(flag);
        }
    }
    
    /**
     * Returns whether the public camera is enabled.
     * 
     * @return whether the public camera is enabled
     */
    synchronized public static boolean isPublicEnabled() {
        return publicEnabled;
    }
    
    /**
     * Read under the class lock, although setKeyboardEnabled writes without it.
     */
    synchronized public static boolean isKeyboardEnabled() {
        return keyboardEnabled;
    }
    
    //----------------------------------------------------
    //				OPTIONAL OPERATIONS
    //----------------------------------------------------

    public static void setWalkieTalkieMode(boolean enabled) {
        // Switches video on the video agent when one exists and mirrors the flag as the panels'
        // camera-selected state.
        if(videoAgent != null) videoAgent.setVideoEnabled(enabled);
        for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); ) {
        	((AudioControlPanel) e.nextElement()).setCameraSelected(enabled);
        }
    }
    
    /**
     * Panels are updated before the field, so a panel created meanwhile may read the old value.
     */
    public static void setKeyboardEnabled(boolean flag) {
    	for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); ) {
    		((AudioControlPanel) e.nextElement()).setCameraSelected(flag);
    	}
    	keyboardEnabled = flag;
    }

    /**
     * Stop sending public audio to conference.
     * 
     * @param flag whether to stop sending public audio
     */
    public static void setPublicMuted(boolean flag) {
        // Muting installs an empty source-filter array and unmuting passes null.
        if(audioAgent != null) {
            if(flag)
                audioAgent.getConnection().setSourceFilter(new int[0]);
            else
                audioAgent.getConnection().setSourceFilter((int[]) null);
        }
        // Called from actionPerformed, this also brings the other buttons and menu items into line
        // with the one clicked.
        for(Enumeration e = volumeControllers.elements(); e.hasMoreElements(); ) {
        	((AudioControlPanel) e.nextElement()).setSpeakerActive(flag);
        }
        for(Enumeration e = publicAudioButtons.elements(); e.hasMoreElements(); ) {
        	((ImageToggleButton) e.nextElement()).setSelected(flag);
        }
        for(Enumeration e = publicAudioMenuItems.elements(); e.hasMoreElements(); ) {
        	((JCheckBoxMenuItem) e.nextElement()).setSelected(flag);
        }
        publicMuted = flag;
    }
    
    /**
     * Returns whether public audio is muted.
     * 
     * @return whether public audio is muted
     */
    public static boolean isPublicMuted() {
        return publicMuted;
    }

    /**
     * Shuts down all available audio and video devices.
     */
    public static void shutdown() {
        // Afterwards, methods that check the agents do nothing, but createController and
        // removeController still call AudioAgentWrapper.getInstance.
        if(audioAgent != null) {
        	audioAgent.dispose();
            audioAgent = null;
        }
        if(videoAgent != null) {
        	videoAgent.release();
            videoAgent = null;
        }
    }

    /**
     * Linear scan over the buttons; the first one whose channel equals audioChat wins, and null
     * matches nothing.
     */
    private static ImageToggleButton findPrivateButton(String audioChat) {
    	if(audioChat == null) return null;
    	Enumeration e = privateButtonNames.keys();
    	while(e.hasMoreElements()) {
    		ImageToggleButton subj = (ImageToggleButton) e.nextElement();
    		if(audioChat.equals((String) privateButtonNames.get(subj))) return subj;
    	}
    	return null;
    }
    
    // -- action interface
    
    public void actionPerformed(ActionEvent evt) {
        // For the public command, the clicked control's selected state becomes the mute flag for
        // every control. A source of any other type gives mute false.
        if(publicAudioCommand.equals(evt.getActionCommand())) {
        	boolean mute = false;
        	if(evt.getSource() instanceof ImageToggleButton) mute = ((ImageToggleButton) evt.getSource()).isSelected();
        	else if(evt.getSource() instanceof JCheckBoxMenuItem) mute = ((JCheckBoxMenuItem) evt.getSource()).isSelected();
            setPublicMuted(mute);
        }
        else if(privateAudioCommand.equals(evt.getActionCommand())) {
            ImageToggleButton audioButton = (ImageToggleButton) evt.getSource();
            String sourceId = (String) privateButtonNames.get(audioButton);
            if(sourceId != null) transmitTo(audioButton.isSelected(), sourceId, audioButton);
        }
    }
    
    // -- audio event interface
    
    public void handleEvent(AudioEvent evt) {
        // Four event type codes set the microphone-muted or phone-active state; any other type is
        // ignored.
        switch(evt.getType()) {
        case 262145:
            setPrivateMuted(true);
            break;
        case 262146:
            setPrivateMuted(false);
            break;
        case 262148:
        	setPhoneActive(true);
            break;
        case 262152:
            setPhoneActive(false);
            break;
        }
    }
    
    // -- mouse listener interface
    
    public void mouseClicked(MouseEvent evt) {}
    public void mouseEntered(MouseEvent evt) {}
    public void mouseExited(MouseEvent evt) {}
    
    /**
     * Mouse push-to-talk without a channel: it opens the microphone after stopping any private
     * transmission. On failure it shows the error dialog and resets the flag, the mute state and
     * the cursor.
     */
    public void mousePressed(MouseEvent evt) {
        if(evt == null || evt.isConsumed()) return;
        if(pttDisabled) return;
        if(!isPressEvent(evt)) return;
        if(!isPushToTalk()) return;
        
        Component component = evt.getComponent();
        if(component == null) return;
        
    	setCursorFor(component, micCursor);
        
        // Ends a running private transmission first, so the general microphone send does not
        // overlap it.
        if(isSendingPrivate()) {
            transmit(false, null, null, null);
        }
        if(audioAgent != null && audioAgent.getAudioControl() != null) {
            try {
            	pttActive = true;
                audioAgent.getAudioControl().setSending(true);
            } catch(Exception e) {
                e.printStackTrace();
                ErrorMessage.showErrorMessage(null, audioErrorHeader, audioErrorMessage, "");
                setPrivateMuted(false);
                pttActive = false;
                restoreCursor();
            }
        }
    }
    
    /**
     * Acts only after a press has set pttActive; consumed events and other buttons are ignored.
     */
    public void mouseReleased(MouseEvent evt) {
        if(evt == null || evt.isConsumed()) return;
        if(!pttActive) return;
        if(!isReleaseEvent(evt)) return;
        if(!isPushToTalk()) return;
        
    	restoreCursor();
        if(audioAgent != null && audioAgent.getAudioControl() != null) {
        	pttActive = false;
            audioAgent.getAudioControl().setSending(false);
        }
    }

    /**
     * Each cursor is built only while still null. One failure stops the rest, which then stay
     * null.
     */
    private static void initCursors() {
        try {
            Toolkit tk = Toolkit.getDefaultToolkit();
            if(micCursor == null) {
                // getBestCursorSize returns the nearest supported size, and anything other than
                // exactly 32x32 selects the 16-pixel images; a toolkit answering 16x16, for
                // example, gets the _16 files.
                Dimension pseudoSize = tk.getBestCursorSize(32, 32);
                if(pseudoSize.width == 32 && pseudoSize.height == 32) {
                	micCursor = tk.createCustomCursor(ImageLoader.getResourceImage(micCursorPath), 
                			new Point(0, 0), "mic_cursor");
                } else {
                	micCursor = tk.createCustomCursor(ImageLoader.getResourceImage(micCursor16Path), 
                			new Point(0, 0), "mic_cursor");
                }
            }
            if(phoneCursor == null) {
                Dimension pseudoSize = tk.getBestCursorSize(32, 32);
                if(pseudoSize.width == 32 && pseudoSize.height == 32) {
                	phoneCursor = tk.createCustomCursor(ImageLoader.getResourceImage(phoneCursorPath), 
                			new Point(0, 0), "phone_cursor");
                } else {
                	phoneCursor = tk.createCustomCursor(ImageLoader.getResourceImage(phoneCursor16Path), 
                			new Point(0, 0), "phone_cursor");
                }
            }
            if(unavailableCursor == null) {
                unavailableCursor = tk.createCustomCursor(ImageLoader.getResourceImage(unavailableCursorPath), 
                		new Point(0, 0), "unavail_cursor");
            }
        }
        catch(Exception e) {
            System.out.println("Error loading image: " + e.toString());
        }
    }

    /**
     * Overwrites any saved cursor, so two calls without a restore lose the first original cursor.
     */
    private static void setCursorFor(Component component, Cursor cursor) {
    	cursorComponent = component;
        previousCursor = cursorComponent.getCursor();
        cursorComponent.setCursor(cursor);
    }

    /**
     * A second call does nothing, because the component reference is cleared.
     */
    private static void restoreCursor() {
        if(cursorComponent != null) {
        	if(previousCursor != null) cursorComponent.setCursor(previousCursor);
        	cursorComponent = null;
        }
    }

}
