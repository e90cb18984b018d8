/*
 * Builds and drives one participant's tile in a corridor view. The tile is a padded panel holding
 * level meters, a name label, status and mute icons and a private-media button, plus an optional
 * private chat window that shows the participant's video. Incoming RTP packets enter through
 * handlePacket, which picks a video format from the payload type, builds a VideoCodecChain on
 * first use and feeds frames to it; applySize attaches a sized renderer from that chain to the
 * private window. Menu items, the private button and window and mouse events all route back into
 * this object, which toggles mute, info and private-media state and rebuilds the icon row. Private
 * chat windows live in the static sessions table keyed by name, and the prefetch flag and corridor
 * detach calls are guarded together by lock.
 */
package unnamed;

import com.sun.media.format.AviVideoFormat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;

import prineto.comp.video.render.PrinetoRenderer;
import prineto.gfx.PrinetoMainFrame;
import prineto.util.OS;

public class ParticipantTile implements ActionListener, WindowListener, MouseListener, KeyListener, PrefsChangeListener, HierarchyListener {

	/**
	 * actionPerformed dispatches on these exact strings. The mute and unmute items of one medium
	 * share a command, and the handler toggles, so either item flips the current state.
	 */
	public static final String INFO_COMMAND = "infoButton";
	public static final String MUTE_AUDIO_COMMAND = "muteAudioButton";
    public static final String SEND_PRIVATE_AUDIO_COMMAND = "sendPrivateAudio";
    public static final String MUTE_VIDEO_COMMAND = "muteVideoButton";
	public static final String LAUNCH_PRIVATE_COMMAND = "launchPrivateMedia";
	public static final String CLOSE_PRIVATE_COMMAND = "closePrivateMedia";
	public static final String MODERATE_PRESENTER_COMMAND = "moderatePresenter";
	public static final String MODERATE_ATTENDEE_COMMAND = "moderateAttendee";
	public static final String MODERATE_LISTENER_COMMAND = "moderateListener";

	/**
	 * Resource paths read once by the static initializer below. Every tile then shares the loaded
	 * images.
	 */
	private static final String audioButtonDownPath = "prineto/img/abuttondown.jbm";
	private static final String videoButtonDownPath = "prineto/img/vbuttondown.jbm";
	private static final String pushButtonUpPath = "prineto/img/pbuttonup.jbm";
	private static final String pushButtonDisabledPath = "prineto/img/pbuttondisabled.jbm";
	
	private static final String anonymousPath = "prineto/img/anonymous.jbm";
	private static final String awayMessagePath = "prineto/img/away_message.jbm";

    /**
     * Renderer sizes for the private window; small is exactly half of large in each dimension
     * (88x72 against 176x144). smallMode picks between them wherever applySize is called.
     */
    public static final Dimension smallSize = new Dimension(88, 72);
    public static final Dimension largeSize = new Dimension(176, 144);
    
    /**
     * Shared by every tile. An image stays null if loading fails before its turn, because the
     * catch below only logs.
     */
    private static Image videoButtonDownImage;
	private static Image audioButtonDownImage;
	private static Image pushButtonUpImage;
	private static Image anonymousImage;
	private static Image awayMessageImage;

    /**
     * Display texts read from the resource bundle when the class initialises. They are final, so a
     * locale change after loading does not affect them.
     */
    public static final String muteAudioLabel;
    public static final String unmuteAudioLabel;
    public static final String muteVideoLabel;
    public static final String unmuteVideoLabel;
    public static final String infoLabel;
    public static final String privateLabel;
    public static final String remoteMeterTip;
    public static final String localMeterTip;

    public static final String muteVideoMenuName;
    public static final String muteAudioMenuName;
    public static final String unmuteVideoMenuName;
    public static final String unmuteAudioMenuName;
    public static final String openPrivateMenuName;
    public static final String closePrivateMenuName;
    public static final String moderateMenuName;
    public static final String moderatePresenterMenuName;
    public static final String moderateAttendeeMenuName;
    public static final String moderateListenerMenuName;
    public static final String infoMenuName;

    /**
     * Patterns passed to Messages.format by updateToolTips, with the role tag and display name as
     * the argument. One pattern is chosen per mute combination.
     */
    public static final String mutedVideoAudioPattern;
    public static final String mutedVideoPattern;
    public static final String mutedAudioPattern;

	public static final String noInfoMessage;
	public static final String noInfoHeader;

	public static final String yesButtonLabel;
	public static final String noButtonLabel;
	
    static {
        // All three variables come from the same Messages.getBundle() call, so every key below is
        // looked up in one bundle. ResourceBundle.getString throws MissingResourceException for an
        // absent key, and that makes class initialisation fail.
        ResourceBundle participants = Messages.getBundle();
        ResourceBundle buttons = Messages.getBundle();
        ResourceBundle menus = Messages.getBundle();
        
        muteAudioLabel = participants.getString("muteAudioText");
        unmuteAudioLabel = participants.getString("unmuteAudioText");
        muteVideoLabel = participants.getString("muteVideoText");
        unmuteVideoLabel = participants.getString("unmuteVideoText");
        infoLabel = participants.getString("infoText");
        privateLabel = participants.getString("privateText");
        remoteMeterTip = participants.getString("remoteMeterToolTip");
        localMeterTip = participants.getString("localMeterToolTip");

        muteVideoMenuName = menus.getString("popupMuteVideoName");
        muteAudioMenuName = menus.getString("popupMuteAudioName");
        unmuteVideoMenuName = menus.getString("popupUnmuteVideoItemName");
        unmuteAudioMenuName = menus.getString("popupUnmuteAudioItemName");
        openPrivateMenuName = menus.getString("popupOpenPrivateName");
        closePrivateMenuName = menus.getString("popupClosePrivateName");
        moderateMenuName = menus.getString("popupModerateName");
        moderatePresenterMenuName = menus.getString("popupModeratePresenterName");
        moderateAttendeeMenuName = menus.getString("popupModerateAttendeeName");
        moderateListenerMenuName = menus.getString("popupModerateListenerName");
        infoMenuName = menus.getString("popupInfoName");

        mutedVideoAudioPattern = participants.getString("tooltipPatternMutedVideoAudio");
        mutedVideoPattern = participants.getString("tooltipPatternMutedVideo");
        mutedAudioPattern = participants.getString("tooltipPatternMutedAudio");

		noInfoMessage = participants.getString("noInformationAvailableMessage");
		noInfoHeader = participants.getString("noInformationAvailableHeader");

		yesButtonLabel = buttons.getString("yesButtonName");
		noButtonLabel = buttons.getString("noButtonName");
		
        // Loads happen in sequence inside one try. If, for example, the third load throws,
        // pushButtonUpImage, anonymousImage and awayMessageImage all remain null while the first
        // two are set.
        try {
            videoButtonDownImage = ImageLoader.getResourceImage(videoButtonDownPath);
			audioButtonDownImage = ImageLoader.getResourceImage(audioButtonDownPath);
			pushButtonUpImage = ImageLoader.getResourceImage(pushButtonUpPath);
			anonymousImage = ImageLoader.getResourceImage(anonymousPath);
			awayMessageImage = ImageLoader.getResourceImage(awayMessagePath);
        } catch (Exception e) {
            System.out.println("Error loading image: " + e.toString());
        }
    }


	/**
	 * Taken by handlePacket, applyVideoMute, requestRelayout and relayoutIfVisible. It keeps the
	 * changes to prefetched paired with the corridor detach calls.
	 */
	private final Object lock = new Object();
	/**
	 * Static, yet assigned by each constructor, so every tile refers to the corridor passed to the
	 * most recent constructor.
	 */
	private static CorridorFrame corridor; 
	public DirectColorModel colorModel;
	public MemoryImageSource imageSource;
	private PrivateMediaSettings manager;
	private PrivateChatFrame window;
	private Component windowComponent;
	private Component videoComponent;
    /**
     * Selects the small or large renderer size. It is read from the private-media preferences when
     * a window is created or reshown, and it is changed by setSmallMode.
     */
    private boolean smallMode = false;

	/**
	 * highlighted means the name is drawn in an alert colour. flashing separates the blue activity
	 * state set by markActive from the red failure state set by markFailed. unhighlight and muting
	 * audio clear both.
	 */
	private boolean highlighted = false;
	private boolean flashing = false;
	/**
	 * prefetched is true once a format and codec chain exist for the current encoding.
	 * pendingPrefetch marks a failed decode so the next prefetch detaches from the corridor first.
	 * retryCountdown is set to 100 on failure and lowered by every packet call that is skipped.
	 */
	private boolean prefetched = false;
	private boolean pendingPrefetch = false;
	private int retryCountdown = 0;
	public int activityCount = 0;
	public Color defaultForeground;

	public LevelMeter2 rightMeter, leftMeter;
	private int widthHint, heightHint;

	public NetMeter meterBar;
	private boolean privateOnly = false;
    /**
     * Parsed from the user agent by setUserAgent. Levels 0 to 3 map to the role tags [M], [P], [A]
     * and [L] in updateToolTips, and level 2 or more blocks private media throughout this class.
     */
    private int moderationLevel = 0;
	private boolean videoMuted = false;
    private boolean audioMuted = false;

	/**
	 * infoShown mirrors whether the info frame is open. privateMediaOpen tracks whether the
	 * private window is considered open. buttonsShowing records whether the away icon is in the
	 * icon row, so every rebuild of the row keeps it.
	 */
	private boolean infoShown = false;
	private boolean privateMediaOpen = false;
	private boolean buttonsShowing = false;
	private MemberInfoFrame infoWindow;
	public JMenuItem muteVideoItem, muteAudioItem,unmuteVideoItem, unmuteAudioItem;
	public JMenuItem openPrivateItem, closePrivateItem;
	public JCheckBoxMenuItem infoItem;
    public JMenu moderateMenu;
    public ButtonGroup moderateGroup;
    public JRadioButtonMenuItem presenterItem, attendeeItem, listenerItem;
	private JLabel nameLabel = new JLabel();
	/**
	 * Accepted only while null; see setParticipantId and clearParticipantId.
	 */
	public Integer participantId = null;
	private JPanel rightPanel = new JPanel();
    private JPanel topPanel = new JPanel();
	public String name = null;
	private String userAgent = null;

	private GridBagLayout gridLayout;
	private GridBagConstraints constraints;

	/**
	 * True until markActive or markFailed runs, and set back by markIdle. markActive uses it to
	 * decide whether to pop up the private window.
	 */
	private boolean idle = true;
	private ImageToggleButton privateButton;
	private VideoFormat format;
	private Component mediaComponent;
	private VideoCodecChain codecChain;
	public PrinetoRenderer renderer;
	private long lastTime;
	/**
	 * Ids of watchers, kept free of duplicates by addWatcher.
	 */
	private Vector watchers;
	/**
	 * Payload type that last chose the format. It is -1 until the first prefetch, so the first
	 * packet never counts as an encoding change.
	 */
	public int codec = -1;
	private PaddedPanel container;
	public ImagePanel anonymousIcon, videoIcon, audioIcon, awayIcon;
	public String windowName;
	public KeyListener keyListener;
    public String statusText;

	/**
	 * Builds the panel tree. topPanel holds the meters, nameLabel sits in the centre, and
	 * rightPanel holds the icons and the private button; all of it is wrapped in a Mac grey panel
	 * or a theme panel inside container. The tile listens for mouse events on nearly every part so
	 * presses reach mousePressed.
	 */
	public ParticipantTile(CorridorFrame corridor, String name, boolean privateOnly, boolean panelVisible) {
		this.corridor = corridor;
		this.name = name;
		this.privateOnly = privateOnly;
	
		container = new PaddedPanel();
		// The width is the corridor frame width plus the container's left and right insets. For
		// example, a frame width of 176 with 2-pixel insets gives 180.
		container.setFixedWidth(corridor.getFrameSize().width + container.getInsets().left + container.getInsets().right);
		container.setLabelText(name);
		container.setOpaque(false);

		JPanel middleContainer = new JPanel();
		watchers = new Vector();

		topPanel.addMouseListener(this);
		rightPanel.addMouseListener(this);

		if (OS.isBrushedMetal()) {
			nameLabel.setBackground(new Color(194, 194, 194));
		} else {
			nameLabel.setOpaque(false);
		}
		nameLabel.addMouseListener(this);

		leftMeter = new LevelMeter2(LevelMeter2.FILL_LEFT_TO_RIGHT);
		rightMeter = new LevelMeter2(LevelMeter2.FILL_RIGHT_TO_LEFT);

		leftMeter.addMouseListener(this);
		rightMeter.addMouseListener(this);

		meterBar = new NetMeter(leftMeter, rightMeter, name);

		leftMeter.setToolTipText( remoteMeterTip);
		rightMeter.setToolTipText(localMeterTip);

		topPanel.setLayout(new GridLayout(1, 2));

		// GridLayout fills its cells in the order components are added. The local meter
		// (rightMeter) therefore sits in the left cell and the remote meter in the right cell.
		topPanel.add(rightMeter);
		topPanel.add(leftMeter);		

		middleContainer.setLayout(new BorderLayout(2, 2));

		container.setLayout(new BorderLayout(0, 1));

		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.PLAIN, 9));
		nameLabel.setHorizontalAlignment(SwingConstants.LEFT);

		// Captured before any highlighting so that unhighlight and the audio-mute branch can
		// restore the original colour.
		defaultForeground = nameLabel.getForeground();

		if (OS.isMacintosh()) {
			privateButton = new MacButton();
		} else {
			privateButton = new XpButton();
		}
		privateButton.setIcon(pushButtonUpImage);
		privateButton.setRolloverIcon(pushButtonUpImage);
		privateButton.setSelectedIcon(pushButtonUpImage);
		privateButton.setActionCommand(LAUNCH_PRIVATE_COMMAND);
		privateButton.addActionListener(this);
		privateButton.setFocusable(false);
		privateButton.setEnabled(!privateOnly);

		// On Mac the label briefly holds sample text so that its preferred height reflects one
		// line of the 9-point font. The button becomes a square 4 pixels taller than that, and the
		// label is then emptied again.
		if (OS.isMacintosh()) {
			nameLabel.setText("Kalle");
			privateButton.setPreferredSize(new Dimension(nameLabel.getPreferredSize().height + 4, nameLabel.getPreferredSize().height + 4));
			nameLabel.setText("");
		}
		rightPanel.setOpaque(false);
		rightPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		rightPanel.add(privateButton);
        // Private media is disabled for private-only tiles, when private media is restricted
        // globally, and for names with any of the listed prefixes. openPrivateItem is still null
        // here, so only the button changes.
        if (privateOnly || PrinetoMainFrame.isPrivateRestricted() ||
                name.startsWith("mvcr_") || name.startsWith("[r]") || name.startsWith("[R]")) {
            updatePrivateButton(false);
        }
		middleContainer.add(topPanel, BorderLayout.NORTH);
        // Hiding the meter row also disables the NetMeter, so the meters neither show nor update
        // while hidden.
        topPanel.setVisible(panelVisible);
        meterBar.setEnabled(panelVisible);
		middleContainer.add(nameLabel, BorderLayout.CENTER);
		middleContainer.add(rightPanel, BorderLayout.EAST);
		
		privateButton.addMouseListener(this);
		container.addMouseListener(this);
		container.setSize(80, 24);

		if (OS.isMacintosh()) {
			middleContainer.setBackground(new Color(216, 216, 216));
			container.add(middleContainer, BorderLayout.CENTER);
			container.setBorder(UiStyles.createLineBorder());
		} else {
			middleContainer.setOpaque(false);
			Container panel = new XpThemePanel();
			panel.setLayout(new BorderLayout());
			panel.add(middleContainer, BorderLayout.CENTER);
			container.add(panel, BorderLayout.CENTER);
			container.setBorder(UiStyles.createLineBorder());
		}
        // The icons are created once here and added to rightPanel only by the row-rebuild methods,
        // each according to the current state.
        audioIcon = new ImagePanel(audioButtonDownImage, true);
        audioIcon.setShowBorder(false);
        videoIcon = new ImagePanel(videoButtonDownImage, true);
        videoIcon.setShowBorder(false);
        awayIcon = new ImagePanel(awayMessageImage, true);
        awayIcon.setShowBorder(false);
        awayIcon.addMouseListener(this);
	}

    /**
     * The tooltip is set from the status text after it passes through
     * AwayMessageDialog.resolveMessage. On Mac the old registration is dropped before the new one
     * is made. The away icon is shown only for a non-null, non-empty resolved text.
     */
    public void setStatus(String status) {
        statusText = AwayMessageDialog.resolveMessage(status);
        if (OS.isMacintosh()) {
            ToolTipWindow.unregister(awayIcon);
            if (statusText != null) {
                ToolTipWindow.register(awayIcon, statusText);
			}
        } else {
        	awayIcon.setToolTipText(statusText);
        }
        updateButtons((statusText != null) && (statusText.length() > 0));        
    }
    
    public String getStatus() {
        return statusText;
    }

    /**
     * Rebuilds rightPanel in a fixed order: away icon, video-muted icon, audio-muted icon, private
     * button. Removing everything and re-adding keeps that order whatever changed, and validate
     * makes the layout take the new children.
     */
    private void updateButtons(boolean showing) {
		rightPanel.removeAll();
		if (showing) {
			rightPanel.add(awayIcon);
		}
        if (videoMuted) {
            rightPanel.add(videoIcon);
        }
        if (audioMuted) {
            rightPanel.add(audioIcon);
        }
        rightPanel.add(privateButton);
		container.validate();
        buttonsShowing = showing;
    }

	/**
	 * Each forwarding method of this kind does nothing before the first prefetch creates
	 * codecChain.
	 */
	public void setLatency(long latency) {
		if (codecChain != null) {
			codecChain.setClockBase(latency);
		}
	}

	/**
	 * Clears the decoder buffers as well, so that stale frames are not decoded when packets
	 * resume.
	 */
	public void markIdle() {
		this.idle = true;
		if (codecChain != null) {
			codecChain.resetBuffers();
		}
	}

	/**
	 * Goes through the menu items' doClick so the same actionPerformed path runs as for a user
	 * click. addMenuItems must have created the items first.
	 */
	public void setVideoMuted(boolean enable) {
		if (enable && !videoMuted) {
			muteVideoItem.doClick();
		} else if (!enable && videoMuted) {
			unmuteVideoItem.doClick();
		}
	}

	/**
	 * Clicks muteAudioItem. Because MUTE_AUDIO_COMMAND toggles, this unmutes when audio is muted.
	 * addMenuItems must have run first.
	 */
	public void unmuteAudio() {
		if (audioMuted) {
			muteAudioItem.doClick();
		}
	}

    /**
     * Same row order as updateButtons, but the audio icon follows the argument and the away icon
     * keeps its current state.
     */
    private void layoutButtons(boolean active) {
		rightPanel.removeAll();
        if (buttonsShowing) {
            rightPanel.add(awayIcon);
        }
        if (videoMuted) {
            rightPanel.add(videoIcon);
        }
        if (active) {
            rightPanel.add(audioIcon);
        }
        rightPanel.add(privateButton);
		container.validate();
    }

	/**
	 * Stores the flag, rebuilds the row and reports the change to the corridor for this tile's
	 * media id. Once media exists, a mute clears prefetched and detaches the tile under lock, so
	 * the first packet after unmuting prefetches again.
	 */
	private void applyVideoMute(boolean enable) {
        videoMuted = enable;
		rightPanel.removeAll();
        if (buttonsShowing) {
            rightPanel.add(awayIcon);
        }
		if (enable) {
            rightPanel.add(videoIcon);
        }
        if (audioMuted) {
            rightPanel.add(audioIcon);
        }
		rightPanel.add(privateButton);
		container.validate();
		corridor.updateVideoMute(ParticipantTile.this, container.badge, enable);
		// Before the first successful prefetch there is no media component, so only the icon row
		// and the corridor notice change.
		if (mediaComponent != null) {
			synchronized (lock) {
				if (videoMuted) {
					prefetched = false;
					corridor.detachParticipant(ParticipantTile.this);
				}
			}
			container.revalidate();
		}
	}

	public boolean isVideoMuted() {
		return videoMuted;
	}

	/**
	 * Tears down in order: the info frame, the listeners, the corridor slot if active, and the
	 * private session for good. The renderer is then removed from the chain before either of them
	 * is closed. Watchers are cleared and the moderation level goes back to 0.
	 */
	public void dispose() {
		hideInfo();

		privateButton.removeMouseListener(this);
		nameLabel.removeMouseListener(this);
		rightPanel.removeMouseListener(this);
		rightMeter.removeMouseListener(this);
		leftMeter.removeMouseListener(this);
		meterBar.dispose();
		container.removeMouseListener(this);
		relayoutIfVisible();
		if (window != null) {
			closePrivate(true);
		}
		// The renderer is unhooked from the chain first so that the chain does not keep feeding it
		// after close.
		if (renderer != null) {
			if (codecChain != null) {
				codecChain.removeRenderer(renderer);
			}
			renderer.close();
			renderer = null;
		}
		if (codecChain != null) {
			codecChain.close();
			codecChain = null;
		}
		if (mediaComponent != null) {
			ToolTipWindow.unregister(mediaComponent);
			mediaComponent.removeMouseListener(this);
		}
		if (anonymousIcon != null) {
			anonymousIcon.removeMouseListener(this);
		}
		if (videoComponent != null) {
			ToolTipWindow.unregister(videoComponent);
			videoComponent.removeMouseListener(this);
		}
		watchers.clear();
        moderationLevel = 0;
	}

	/**
	 * Creates each item once and reuses it later. It then adds to the given popup the item that
	 * matches the current state: unmute or mute for each medium, and close or open for private
	 * media. The moderation submenu exists only for a moderator and is enabled for tiles at level
	 * 1 or above.
	 */
	public void addMenuItems(JPopupMenu menu) {
		if (muteVideoItem == null) {
			muteVideoItem = UiStyles.createMenuItem(muteVideoMenuName);
			muteVideoItem.setActionCommand(MUTE_VIDEO_COMMAND);
			muteVideoItem.addActionListener(this);
		}
	
		if (muteAudioItem == null) {
			muteAudioItem = UiStyles.createMenuItem(muteAudioMenuName);
			muteAudioItem.setActionCommand(MUTE_AUDIO_COMMAND);
			muteAudioItem.addActionListener(this);
		}
			
		if (unmuteVideoItem == null) {
			unmuteVideoItem = UiStyles.createMenuItem(unmuteVideoMenuName);
			unmuteVideoItem.setActionCommand(MUTE_VIDEO_COMMAND);
			unmuteVideoItem.addActionListener(this);
		}

		if (unmuteAudioItem == null) {
			unmuteAudioItem = UiStyles.createMenuItem(unmuteAudioMenuName);
			unmuteAudioItem.setActionCommand(MUTE_AUDIO_COMMAND);
			unmuteAudioItem.addActionListener(this);
		}

		if (openPrivateItem == null) {		
			openPrivateItem = UiStyles.createMenuItem(openPrivateMenuName);
			openPrivateItem.setActionCommand(LAUNCH_PRIVATE_COMMAND);
			openPrivateItem.addActionListener(this);
			openPrivateItem.setEnabled(privateButton.isEnabled()); // mirrors the private button
		}

		if (closePrivateItem == null) {		
			closePrivateItem = UiStyles.createMenuItem(closePrivateMenuName);
			// This uses LAUNCH_PRIVATE_COMMAND as well; that handler closes when privateMediaOpen
			// is set, so the item closes the session.
			closePrivateItem.setActionCommand(LAUNCH_PRIVATE_COMMAND);
			closePrivateItem.addActionListener(this);
		}

        if (moderateMenu == null && PrinetoMainFrame.isModerator()) {
            moderateMenu = UiStyles.createMenu(moderateMenuName);
	        // Heavyweight popups can paint over heavyweight AWT components, which lightweight
	        // Swing popups cannot.
	        moderateMenu.getPopupMenu().setLightWeightPopupEnabled(false);
            moderateMenu.addActionListener(this);

            moderateGroup = new ButtonGroup();

            presenterItem = UiStyles.createRadioButtonMenuItem(moderatePresenterMenuName);
            presenterItem.setActionCommand(MODERATE_PRESENTER_COMMAND);
            presenterItem.addActionListener(this);
            presenterItem.setEnabled(true);
            presenterItem.setSelected(false);
            moderateGroup.add(presenterItem);
            attendeeItem = UiStyles.createRadioButtonMenuItem(moderateAttendeeMenuName);
            attendeeItem.setActionCommand(MODERATE_ATTENDEE_COMMAND);
            attendeeItem.addActionListener(this);
            attendeeItem.setEnabled(true);
            attendeeItem.setSelected(false);
            moderateGroup.add(attendeeItem);
            listenerItem = UiStyles.createRadioButtonMenuItem(moderateListenerMenuName);
            listenerItem.setActionCommand(MODERATE_LISTENER_COMMAND);
            listenerItem.addActionListener(this);
            listenerItem.setEnabled(true);
            listenerItem.setSelected(false);
            moderateGroup.add(listenerItem);

            moderateMenu.add(presenterItem);
            moderateMenu.add(attendeeItem);
            moderateMenu.add(listenerItem);
            // Re-applies the stored agent now that the radio items exist, so the selected role
            // matches the parsed level.
            setUserAgent(userAgent);
        }

        if (infoItem == null) {
			infoItem = UiStyles.createCheckBoxMenuItem(infoMenuName);
			infoItem.setActionCommand(INFO_COMMAND);
			infoItem.addActionListener(this);
			infoItem.setSelected(false);
		}

		menu.add(infoItem);
		if (videoMuted) {
			menu.add(unmuteVideoItem);
		} else {
			menu.add(muteVideoItem);
		}
		if (audioMuted) {
			menu.add(unmuteAudioItem);
		} else {
			menu.add(muteAudioItem);
		}
		if (privateButton.isSelected()) {
			menu.add(closePrivateItem);
		} else {
			menu.add(openPrivateItem);
		}
        // Level 0 tiles get a disabled submenu, so a moderator's own role cannot be changed from
        // here.
        if (PrinetoMainFrame.isModerator()) {
            menu.add(moderateMenu);
            moderateMenu.setEnabled(moderationLevel >= 1);
        }
		menu.pack();
		menu.setLightWeightPopupEnabled(false);
		menu.setInvoker(container);
	}

	/**
	 * Enables private media only for a non-private-only tile below level 2 whose name is non-null
	 * and lacks the listed prefixes. updatePrivateButton may still force it off.
	 */
	public void setName(String name) {
		this.name = name;
		container.setLabelText(name);
        updatePrivateButton(!privateOnly && moderationLevel < 2 && name != null &&
                !name.startsWith("[r]") && !name.startsWith("[R]") && !name.startsWith("mvcr_"));
    }

	/**
	 * A second non-null id is ignored until clearParticipantId resets the field. Names with the
	 * mvcr_ prefix never take an id. The audio items are re-enabled only when they already exist.
	 */
	public void setParticipantId(Integer participantId) {
		if (participantId != null && this.participantId == null && name != null && !name.startsWith("mvcr_")) {
			if (muteAudioItem != null) {
				muteAudioItem.setEnabled(true);
			}

			if (unmuteAudioItem != null) {
				unmuteAudioItem.setEnabled(true);
			}
			this.participantId = participantId;
		}
	}

    public void setPanelVisible(boolean visible) {
        topPanel.setVisible(visible);
        meterBar.setEnabled(visible);
		container.validate();
    }
    
	/**
	 * The media id is stored as the container's badge, which survives rebuildContainer and is used
	 * for corridor selection and renderer registration.
	 */
	public void setMediaId(Integer mediaId) {
		container.badge = mediaId;
	}

    /**
     * Disables private media for agents with the listed prefixes. It then looks for "/mod" after
     * position 0 and reads the character four places later as a decimal digit. For example,
     * "client/mod2" gives index 6; the character at 10 is '2', so the level is 2. A non-digit
     * there yields -1, which matches no branch and leaves the role tag empty.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        if (userAgent != null && (userAgent.startsWith("mvcr_") ||
                userAgent.startsWith("Prineto SIP User Agent") ||
                userAgent.startsWith("Prineto H323 User Agent"))) {
            updatePrivateButton(false);
        }
        int moderationIndex = 0;
        if (userAgent != null && (moderationIndex = userAgent.indexOf("/mod")) > 0) {
            moderationLevel = Character.digit(userAgent.charAt(moderationIndex + 4), 10);
            // Level 0 re-enables private media only when the moderation menu exists; otherwise it
            // changes nothing but the tooltip.
            if (moderationLevel == 0 && moderateMenu != null) {
                moderateMenu.setEnabled(false);
                updatePrivateButton(true);
            } else if (moderationLevel == 1) {
                updatePrivateButton(true);
                if (moderateMenu != null) {
                    moderateMenu.setEnabled(true);
                    presenterItem.setSelected(true);
                }
            } else if (moderationLevel >= 2) {
                updatePrivateButton(false);
                if (name != null && sessions.containsKey(name)) {
                    closePrivate(true);
                }
                if (moderateMenu != null) {
                    moderateMenu.setEnabled(true);
                    if (moderationLevel == 2) {
                        attendeeItem.setSelected(true);
                    } else {
                        listenerItem.setSelected(true);
                    }
                }
            }
            updateToolTips();
        }
    }

    /**
     * Re-enables the audio items, asks AvControl to refresh the private button for this name, then
     * forgets the id so that setParticipantId can accept a new one.
     */
    public void clearParticipantId() {
		if (participantId != null) {
			if (muteAudioItem != null) {
				muteAudioItem.setEnabled(true);
			}

			if (unmuteAudioItem != null) {
				unmuteAudioItem.setEnabled(true);
			}
			
			AvControl.updatePrivateButton(name);
			participantId = null;
        }
	}

	public Integer getMediaId() {
		return container.badge;
	}

	/**
	 * Clearing prefetched and detaching under lock makes the next packet rebuild the format, chain
	 * component and first frame.
	 */
	public void requestRelayout(Dimension preferredSize) {
        synchronized (lock) {
            prefetched = false;
            corridor.detachParticipant(ParticipantTile.this);
        }
        container.revalidate();
	}

	public void setVideoEnabled(boolean enabled) {
        if (codecChain != null) {
            codecChain.setRenderIntervals(enabled);
        }
	}

	public void setVideoLevel(int level) {
		if (codecChain != null) {
		    codecChain.setRenderInterval(level);
		}
	}

	/**
	 * Does anything only for an active tile with a corridor. The effect is the same detach and
	 * reset as in requestRelayout.
	 */
	public void relayoutIfVisible() {
		if (container.active) {
			if (corridor != null) {
				synchronized (lock) {
					prefetched = false;
					corridor.detachParticipant(ParticipantTile.this);
				}
			}
		}
	}

	public String getNameText() {
		return nameLabel.getText();
	}

	/**
	 * Tiles at level 2 or above are never marked. Otherwise it ensures the private window exists,
	 * pops it up when needed, counts the activity and, unless the tile is already flashing, turns
	 * the name italic blue. When the label is hidden inside an active tile, the background turns
	 * blue instead. The window's input is also shown.
	 */
	public void markActive() {
        if (moderationLevel >= 2) {
            return;
        }
        if (manager == null) {
            manager = PreferencesDialog.getInstance().getPrivatePanel();
        }
		// make sure the private chat window exists
		getOrCreateWindow(name, false);

		// windowComponent is set by getOrCreateWindow, so the call above must come first. The
		// local user's own tile never pops a window.
		if (!name.equals(ChannelRegistry.getLocalName()) && (idle || !windowComponent.isShowing() || window.getState() == Frame.ICONIFIED)) {
			window.showWindow(false);
		}

		activityCount++;
		idle = false;
			
		if (!flashing) {
			highlighted = true;
			flashing = true;
			if (nameLabel.isVisible() || !container.active) {
				nameLabel.setFont(nameLabel.getFont().deriveFont(Font.ITALIC, 9));
				nameLabel.setForeground(Color.blue);
			} else {
				container.setBackground(Color.blue);
			}
			if (window != null) {
				window.setInputVisible(true);
			}
			nameLabel.repaint();
		}
	}
	private void placeholder() { }

	/**
	 * Runs only when nothing is highlighted or the tile is in the blue flashing state. Red
	 * therefore replaces blue, while a second failure on a red tile changes nothing visible; the
	 * input is hidden only when leaving the flashing state.
	 */
	public void markFailed() {
		activityCount++;
		idle = false;
		if (!highlighted || flashing) {
			if (flashing && window != null) {
				window.setInputVisible(false);
			}
			highlighted = true;
			flashing = false;
			if (nameLabel.isVisible() || !container.active) {
				nameLabel.setFont(nameLabel.getFont().deriveFont(Font.ITALIC, 9));
				nameLabel.setForeground(Color.red);
			} else {
				container.setBackground(Color.red);
			}
			nameLabel.repaint();
		}
	}

	/**
	 * Requires window to be set; the icon is created once and reused as the window header.
	 */
	private void showAnonymousIcon() {
		if (anonymousIcon == null) {
			anonymousIcon = new ImagePanel(anonymousImage, true);
            anonymousIcon.setShowBorder(false);
		}
		window.setHeader(anonymousIcon);
	}

	/**
	 * Finds the tile by name through the corridor. It returns null for a missing tile, a
	 * private-only tile or one at level 2 or above; otherwise it creates the window if needed.
	 */
	public static PrivateChatFrame findWindow(String name) {

		ParticipantTile tile = CorridorFrame.findParticipant(name);
		if (tile != null && !tile.privateOnly && tile.moderationLevel < 2) {
			tile.getOrCreateWindow(name, false);
		    return tile.window;
		} else {
			return null;
		}
	}

	/**
	 * Maps a name to its PrivateChatFrame. Entries are added by getOrCreateWindow and removed only
	 * by closePrivate(true), so a window hidden with closePrivate(false) is reused.
	 */
	public static Hashtable sessions = new Hashtable();
	
	/**
	 * For a new session it builds the frame, watches its chat pane for showing changes, and puts
	 * either a sized renderer (active tile) or the anonymous icon in its header. Sessions for
	 * private-only or level 2+ tiles are marked closing. For an existing one it rebinds this tile
	 * and, if the pane is hidden on an active tile, re-reads the size preference and re-applies
	 * the renderer.
	 */
	private PrivateChatFrame getOrCreateWindow(String id, boolean external) {

		PrivateChatFrame window = (PrivateChatFrame) sessions.get(id);
		if (window == null) {
			// create new private chat session
            if (manager == null) {
                manager = PreferencesDialog.getInstance().getPrivatePanel();
				smallMode = manager.getCompactVideo();
            }
			// smallMode is read only when manager is first fetched here; if markActive already
			// fetched it, the current smallMode stays.
			this.window = window = new PrivateChatFrame(null, getNameText(), this, id, participantId != null, container.active, this);
			windowComponent = window.getChatPane();
			windowComponent.addHierarchyListener(this);
			this.windowName = id;
			if (container.active) {
				if (smallMode) {
					applySize(smallSize);
				} else {
					applySize(largeSize);
				}
			} else {
				showAnonymousIcon();
			}
			if (privateOnly || moderationLevel >= 2) {
				window.setClosing();
			}
			window.setMenusLightWeighted(false);
			sessions.put(id, window);
			window.addListener((ChatListener) ChatMain.getController());
			window.addDocumentListener((DisplayListener) ChatMain.getController());
			// Copies the current mute state into the new window the same way actionPerformed does
			// when the state is toggled.
			if (audioMuted) {
				window.enableInput();
			}
			if (videoMuted) {
				window.showInputField();
			}
		} else {
			this.window = window;
			this.windowName = id;
			// manager is non-null on this path because the session was created through the branch
			// above or by markActive.
			if (!windowComponent.isShowing() && container.active) {			
				smallMode = this.manager.getCompactVideo();
                if (!TimeBomb.verbose || !OS.isMacintosh()) {
                    if (smallMode) {
                        applySize(smallSize);
                    } else {
                        applySize(largeSize);
                    }
                }
			}
		}
		return window;
	}

	/**
	 * Returns null before the first prefetch.
	 */
	public PrinetoRenderer createRenderer(Dimension size, String encoding) {
		if (codecChain != null) {
			return codecChain.createRenderer(size, encoding);
		}
		return null;
	}

	private void useSmallSize() {
		applySize(smallSize);
	}

	/**
	 * A renderer is created only when none exists; otherwise only its showing flag is updated. A
	 * size change therefore needs detachVideoRenderer first, as setSmallMode does. It needs
	 * codecChain, format and windowComponent, meaning a prefetched tile with a window.
	 */
	private void applySize(Dimension size) {
		if (renderer == null) {
            if (TimeBomb.verbose) {
                return;
            }
			renderer = codecChain.createRenderer(size, format.getEncoding());
			renderer.setShowing(windowComponent.isShowing()); 
			updateRendererComponent();
			updateToolTips();
			window.setHeader(videoComponent);
			codecChain.addRenderer(renderer, container.badge);
		} else {
			renderer.setShowing(windowComponent.isShowing()); 
		}
	}

	/**
	 * Moves the mouse listener and tooltip registration from the old renderer component to the new
	 * one, so presses on the video still reach mousePressed.
	 */
	private void updateRendererComponent() {
		if (videoComponent != null) {
			ToolTipWindow.unregister(videoComponent);
			videoComponent.removeMouseListener(this);
		}
		videoComponent = renderer.getComponent();
		videoComponent.addMouseListener(this);
	}

	public PaddedPanel getContainer() {
		return container;
	}
	
	/**
	 * Replaces container with a fresh panel, moving the shared topPanel, nameLabel and rightPanel
	 * into it and keeping the media id. Callers must fetch the new panel through getContainer,
	 * because the old one is emptied and hidden. Afterwards the private window header switches to
	 * a sized renderer or the anonymous icon.
	 */
	public void rebuildContainer(boolean active) {
		Integer id = container.badge;
		container.removeAll();
		container.setVisible(false);
		container = new PaddedPanel();
		container.setFixedWidth(corridor.getFrameSize().width + container.getInsets().left + container.getInsets().right);
		container.badge = id;
		container.setLabelText(name);
		container.setLayout(new BorderLayout(0, 1));
		container.setOpaque(false);
		JPanel middleContainer = new JPanel();
		middleContainer.setLayout(new BorderLayout(2, 2));
		middleContainer.add(topPanel, BorderLayout.NORTH);
		middleContainer.add(nameLabel, BorderLayout.CENTER);
		middleContainer.add(rightPanel, BorderLayout.EAST);
		if (OS.isMacintosh()) {
			middleContainer.setBackground(new Color(216, 216, 216));
			container.add(middleContainer, BorderLayout.CENTER);
			container.setBorder(UiStyles.createLineBorder());
		} else {
			middleContainer.setOpaque(false);
			Container panel = new XpThemePanel();
			panel.setLayout(new BorderLayout());
			panel.add(middleContainer, BorderLayout.CENTER);
			container.add(panel, BorderLayout.CENTER);
			container.setBorder(UiStyles.createLineBorder());
		}
		if (active) {
			// Going active puts the decoder's component on top and re-enables both video mute
			// items.
			container.add(mediaComponent, BorderLayout.NORTH);
			container.active = true;
			if (muteVideoItem != null) {
				muteVideoItem.setEnabled(true);
			}
			if (unmuteVideoItem != null) {
				unmuteVideoItem.setEnabled(true);
			}
		} else if (mediaComponent != null) {
			if (codecChain != null) {
				codecChain.setShowing(false);
			}
			if (!videoMuted) {
				if (codecChain != null) {
					if (window != null) {
						detachVideoRenderer();
					}
					codecChain.close();
					codecChain = null;
				}
				if (muteVideoItem != null) {
					muteVideoItem.setEnabled(false);
				}
			}
		}
		// The header swap runs after the container change so that applySize and
		// detachVideoRenderer see the new active state.
		if (window != null) {
			if (active) {
				if (anonymousIcon != null) {
					window.removeHeader(anonymousIcon);
				}
				if (smallMode) {
					applySize(smallSize);
				} else {
					applySize(largeSize);
				}
				window.invalidate();
				window.validate();
			} else {
				detachVideoRenderer();
				showAnonymousIcon();
				window.invalidate();
				window.validate();
			}
		}
	}

	public void setPlaybackActive(boolean enabled) {
		if (codecChain != null) {
			codecChain.setShowing(enabled);
		}
	}

	public boolean isStreaming() {
		if (codecChain != null) {
			return codecChain.isShowing();
		}
		return false;
	}

	/**
	 * Reverses markActive and markFailed using the same label-or-background test, and restores the
	 * captured foreground or the corridor background.
	 */
	public void unhighlight() {
        if (highlighted) {
            highlighted = false;
            flashing = false;
            if (nameLabel.isVisible() || !container.active) {
                nameLabel.setFont(nameLabel.getFont().deriveFont(Font.PLAIN, 9));
                nameLabel.setForeground(defaultForeground);
            } else {
                container.setBackground(corridor.getBackground());
            }
            if (window != null) {
                window.setInputVisible(false);
            }
            nameLabel.repaint();
        }
	}

	public String getEncoding() {
		if (format != null) {
			return format.getEncoding();
		}
		return null;
	}

	/**
	 * Each RTP video packet enters here. While retryCountdown is positive, the packet is null or
	 * video is muted, the call only lowers the countdown, so after a failure the next 100 calls
	 * are dropped. Otherwise, under lock, the first packet or a payload-type change prefetches: it
	 * chooses a format, creates the chain if missing, publishes the media component and decodes
	 * the first frame. Later packets are decoded directly.
	 */
	public void handlePacket(RtpPacket packet, boolean retry) {
		if (retryCountdown <= 0 && packet != null && !videoMuted) {
			synchronized (lock) {
				long now = System.currentTimeMillis();
				// This stays false while codec is still -1, so only a real switch between two
				// known payload types forces a new prefetch.
				boolean encodingChanged = packet.payloadType != codec && codec != -1;
				if (!prefetched || encodingChanged) {
					try {
						switch (packet.payloadType) {
							// Reads a header block at the payload's current position and builds an
							// AVI format of that size at 25 fps and 24 bits. The maximum data
							// length is width*height*3, so 320x240 gives 230400.
							case 96:
								PayloadStream payload = packet.payloadStream;
								byte[] buffer = payload.getBuffer();
								int offset = payload.getPosition();
								BlockHeader avihData = new BlockHeader();
								avihData.readFrom(buffer, offset);
								Dimension size = new Dimension(avihData.getWidth(), avihData.getHeight());
								byte[] extra = { 0 };
								format = new AviVideoFormat("DIV3", size, size.width * size.height * 3, Format.byteArray, 25f, 1, 24, size.width * size.height * 3, 0, 0, 0, 0, extra);
								codec = packet.payloadType;
								break;
							// These types get a fixed 352x288 format with the named encoding.
							case 31:
								format = new VideoFormat("h261/rtp", new Dimension(352, 288), -1, Format.byteArray, -1f);
								codec = packet.payloadType;
								break;
							case 26:
								format = new VideoFormat("jpeg/rtp", new Dimension(352, 288), -1, Format.byteArray, -1f);
								codec = packet.payloadType;
								break;
							case 36:
								format = new VideoFormat("h264/rtp", new Dimension(352, 288), -1, Format.byteArray, -1f);
								codec = packet.payloadType;
								break;
							// Any other type gets a null encoding but still counts as prefetched.
							default:
								format = new VideoFormat(null, new Dimension(352, 288), -1, Format.byteArray, -1f);
								codec = packet.payloadType;
								break;
						}
						// A tile that was prefetched, or whose last decode failed, is detached
						// from the corridor before its format is reused.
						if (prefetched || pendingPrefetch) {
							corridor.detachParticipant(ParticipantTile.this);
							pendingPrefetch = false;
						}
						// An existing chain is kept even when the encoding changed; only format
						// and codec are replaced.
						if (codecChain == null) {
							codecChain = new VideoCodecChain(format, corridor.getFrameSize(), new Integer(packet.ssrc));
						}
						// Math.random() is in [0,1), so with totalBandwidth 1000 lastTime lands up
						// to 1000 below the current millisecond time.
						lastTime = now - (long) (Math.random() * corridor.totalBandwidth);
						prefetched = true;
					} catch (Exception e) {
						System.err.println("Could not prefetch codecChain " + e);
                        e.printStackTrace();
						return;
					}
					// The packet's SSRC becomes the media id before mediaComponent is set, so the
					// badge is present whenever a media component exists.
					setMediaId(new Integer(packet.ssrc));
					mediaComponent = codecChain.getComponent();
					// Only on Unix does the media component forward typed keys; keyTyped passes
					// them to the registered keyListener.
					if (OS.isUnix()) {
						mediaComponent.addKeyListener(this);
					}
					updateToolTips();
					mediaComponent.addMouseListener(this);
					// A nonzero result from the first frame discards the chain, marks the prefetch
					// as pending and skips the next 100 calls.
					if (codecChain.processFrame(packet, packet.marker, packet.marker) != 0) {
						codecChain.close();
						codecChain = null;
						pendingPrefetch = true;
						prefetched = false;
						retryCountdown = 100;
						return;
					}
				} else {
					// For a tile not yet active, each frame-ending packet (marker set) asks the
					// corridor to reorder this tile.
					if (!container.active) {
						if (packet.marker) {
							if (videoMuted) {
								return;
							}
							corridor.reorderParticipant(ParticipantTile.this);
						}
						videoMuted = false;
					}
					// Unlike a first-frame failure, this keeps the chain but still clears
					// prefetched and starts the 100-call countdown.
					if (codecChain.processFrame(packet, packet.marker, true) != 0) {
						pendingPrefetch = true;
						prefetched = false;
						retryCountdown = 100;
						return;
					}
				}
			}
		} else {
			// Skipped calls keep decrementing, so the count can go below zero; that still passes
			// the check above.
			retryCountdown--;
		}
	}

	public boolean isPrefetched() {
		return prefetched;
	}

	public boolean hasMedia() {
		return mediaComponent != null;
	}

	public Component getMediaComponent() {
		return mediaComponent;
	}

	public void setDisplayName(String displayName) {
		nameLabel.setText(displayName);
		updateToolTips();
		container.validate();
		if (window != null) {
			window.setDisplayName(displayName);
		}
	}

	/**
	 * Prefixes the display name with the role tag, then wraps it in the pattern for the mute
	 * combination. For example, level 2 with only audio muted formats mutedAudioPattern with "[A]
	 * " plus the name. Levels outside 0 to 3 get no tag. The same text goes to the label, the icon
	 * panel, the media and video components and the window status.
	 */
	private void updateToolTips() {

        String role = "";
        switch (moderationLevel) {
            case 0: role = "[M] "; break;
            case 1: role = "[P] "; break;
            case 2: role = "[A] "; break;
            case 3: role = "[L] "; break;
        }
		String tip = "";
		if (videoMuted) {
            if (audioMuted) {
                tip = Messages.format(mutedVideoAudioPattern, role + nameLabel.getText());
            } else {
			    tip = Messages.format(mutedVideoPattern, role + nameLabel.getText());
            }
		} else if (audioMuted) {
            tip = Messages.format(mutedAudioPattern, role + nameLabel.getText());
        } else {
			tip = role + nameLabel.getText();
		}
		nameLabel.setToolTipText(tip);
		rightPanel.setToolTipText(tip);
		if (mediaComponent != null) {
			ToolTipWindow.unregister(mediaComponent);
			ToolTipWindow.register(mediaComponent, tip);
		}
		if (anonymousIcon != null){
			anonymousIcon.setToolTipText(tip);
		}
		if (videoComponent != null) {
			ToolTipWindow.unregister(videoComponent);
			ToolTipWindow.register(videoComponent, tip);
		}
        if (window != null) {
            window.setStatusText(tip);
        }
    }

	/**
	 * Returns the watcher count after adding. A duplicate id is not stored twice, so adding "a"
	 * twice returns 1.
	 */
	public int addWatcher(String id) {
		if (!watchers.contains(id)) {
			watchers.addElement(id);
		}
		return watchers.size();
	}

	/**
	 * Returns the remaining count; removing an absent id leaves it unchanged.
	 */
	public int removeWatcher(String id) {
		watchers.removeElement(id);
		return watchers.size();
	}

	/**
	 * Extra renderers register under this tile's media id; both calls do nothing before the chain
	 * exists.
	 */
	public void attachRenderer(PrinetoRenderer renderer) {
		if (codecChain != null) {
			codecChain.addRenderer(renderer, container.badge);
		}
	}

	public void detachRenderer(PrinetoRenderer renderer) {
		if (codecChain != null) {
			codecChain.removeRenderer(renderer);
		}
	}

	/**
	 * Reacts only to showing changes that involve the chat pane, and keeps the private button and
	 * privateMediaOpen in step with whether the pane shows. It toggles the renderer, and the first
	 * time the pane shows it registers the window with the main frame; later showings re-add its
	 * view items.
	 */
	public void hierarchyChanged(HierarchyEvent event) {
		if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
			Container parent = event.getChangedParent();
			// A null changed parent means the changed component itself is the hierarchy root to
			// test.
			if (parent == null) {
				parent = (Container) event.getChanged();
			}
			if (parent.isAncestorOf(windowComponent)) {
				boolean showing = windowComponent.isShowing();
				// With TimeBomb.verbose set, the button stays selected. On Mac an active tile
				// switches to the small renderer while the pane shows and drops it when hidden.
				if (TimeBomb.verbose) {
					privateButton.setSelected(true);
					privateMediaOpen = true;
					if (OS.isMacintosh() && container.active) {
						if (showing) {
							useSmallSize();
						} else {
							detachVideoRenderer();
						}
					}
				} else {
					privateButton.setSelected(showing);
					privateMediaOpen = showing;
				}
				if (renderer != null) {
					renderer.setShowing(showing);
				}
                if (showing && !TimeBomb.verbose) {
                    if (!PrinetoMainFrame.containsFrame(windowName)) {
                        PrinetoMainFrame.addFrame(window, null, windowName, null, ' ', false);
                    } else {
                        PrinetoMainFrame.addViewItems(windowName, window);
                    }
                }
			}
		}
	}

	/**
	 * Dispatches on the action command; menu items, the private button and the moderation radio
	 * items all feed this one handler.
	 */
	public void actionPerformed(ActionEvent event) {
		// Muting audio adds participantId to the corridor's requested ids, enables window input
		// and clears any highlight, hiding the input if it was flashing. Unmuting removes the id
		// and disables input. The icon row is then laid out with the new audio state.
		if (event.getActionCommand().equals(MUTE_AUDIO_COMMAND)) {
			if (!audioMuted) {
                audioMuted = true;
				corridor.addRequestedId(participantId);
				if (window != null) {
					window.enableInput();
				}
				if (highlighted) {
					if (!(nameLabel.isVisible() || !container.active)) {
						container.setBackground(corridor.getBackground());
					} else {
						nameLabel.setFont(nameLabel.getFont().deriveFont(Font.PLAIN, 9));
						nameLabel.setForeground(defaultForeground);
					}
					if (flashing && window != null) {
						window.setInputVisible(false);
					}
				}
				highlighted = flashing = false;
			} else {
                audioMuted = false;
				corridor.removeRequestedId(participantId);
				if (window != null) {
					window.disableInput();
				}
			}
            layoutButtons(audioMuted);
            updateToolTips();
		} else if (event.getActionCommand().equals(MUTE_VIDEO_COMMAND)) {
			if (!videoMuted) {
				videoMuted = true;
				if (window != null) {
					window.showInputField();
				}
			} else {
				videoMuted = false;
				if (window != null) {
					window.hideInputField();
				}
			}
			applyVideoMute(videoMuted);
			updateToolTips();
		} else if (event.getActionCommand().equals(INFO_COMMAND)) {
			boolean selected = false;
			if (!infoShown) {
				selected = true;
				infoShown = true;
				showInfo(event);
				if (window != null) {
					window.onActivated();
				}
			} else {
				selected = false;
				infoShown = false;
				hideInfo();
				if (window != null) {
					window.onDeactivated();
				}
			}
			if (infoItem != null) {
				infoItem.setSelected(selected);
			}
		} else if (event.getActionCommand().equals(LAUNCH_PRIVATE_COMMAND) && !privateOnly && moderationLevel < 2) {
			boolean selected = false;
			if (privateMediaOpen) {
				privateMediaOpen = false;
				closePrivate(false);
				if (OS.isMacintosh() && window.getState() == Frame.ICONIFIED) {
					window.setState(Frame.NORMAL);
					window.toFront();
				}
				window.setVisible(false);
			} else {
				selected = true;
				privateMediaOpen = true;
				getOrCreateWindow(name, true);
				window.showWindow(true);
			}
			privateButton.setSelected(selected);
		} else if (event.getActionCommand().equals(CLOSE_PRIVATE_COMMAND)) {
			privateMediaOpen = false;
			closePrivate(false);
			window.setVisible(false);
			privateButton.setSelected(false);
		} else if (event.getActionCommand().equals(MODERATE_PRESENTER_COMMAND)) {
            sendModeration(name, 1);
        } else if (event.getActionCommand().equals(MODERATE_ATTENDEE_COMMAND)) {
            sendModeration(name, 2);
        } else if (event.getActionCommand().equals(MODERATE_LISTENER_COMMAND)) {
            sendModeration(name, 3);
        }
	}

    /**
     * Sent only when the local user is a moderator and the level is positive. The event name is
     * "moderate" plus the level, for example "moderate2", and carries a one-name target list
     * unless target is null.
     */
    private void sendModeration(String target, int level) {
        if (PrinetoMainFrame.isModerator() && level > 0) {
            ChatManager chat = ChatMain.getController();
            if (target != null) {
                Vector targets = new Vector();
                targets.addElement(target);
                chat.announceModeration(new StatusEvent(this, "moderate" + level, true, targets));
            } else {
                chat.announceModeration(new StatusEvent(this, "moderate" + level));
            }
        }
    }

    /**
     * The new mode is always stored. The renderer is rebuilt only when the mode really changed and
     * a window, video component and chain exist. It is detached first because applySize never
     * resizes an existing renderer.
     */
    public void setSmallMode(boolean newSmallMode) {
        boolean oldSmallMode = smallMode;
        smallMode = newSmallMode;
        if (window != null && videoComponent != null && codecChain != null) {
            if (newSmallMode != oldSmallMode) {
                detachVideoRenderer();
                if (smallMode) {
                    applySize(smallSize);
                } else {
                    applySize(largeSize);
                }
                window.invalidate();
                window.validate();
            }
        }
    }
    
	/**
	 * Stops showing, unhooks the renderer from the chain, closes it and removes it from the window
	 * header, in that order. Requires window to be set whenever a renderer exists.
	 */
	public void detachVideoRenderer() {
		if (codecChain != null && renderer != null) {
			renderer.setShowing(false);
			codecChain.removeRenderer(renderer);
			renderer.close();
            renderer = null;
			window.removeHeader(videoComponent);
		}
	}

	/**
	 * With windowClosing true the session is destroyed: it is removed from sessions, disposed and
	 * removed from the main frame, so the next getOrCreateWindow builds a new one. With false the
	 * window and session stay and only the view items are removed.
	 */
	public void closePrivate(boolean windowClosing) {
		privateButton.setSelected(false);
		privateMediaOpen = false;
		if (container.active) {
            detachVideoRenderer();
		}
		if (window != null) {
			window.restoreFocus();
			if (windowClosing) {
				if (videoComponent != null) {
					ToolTipWindow.unregister(videoComponent);
				}
			    sessions.remove(windowName);
			    window.dispose();
				videoComponent = null;
			    window = null;
				PrinetoMainFrame.removeFrame(windowName);
			} else {
                PrinetoMainFrame.removeViewItems(windowName);
            }
		}
	}

	/**
	 * This listener is registered on info frames by showInfo. Closing a private chat frame keeps
	 * its session for reuse.
	 */
	public void windowClosing(WindowEvent event) {
		if (event.getWindow() instanceof MemberInfoFrame) {
			hideInfo();
		}
		if (event.getWindow() instanceof PrivateChatFrame) {
			closePrivate(false);
		}
	}
	public void windowOpened(WindowEvent event){}
	public void windowClosed(WindowEvent event) {
		if (event.getWindow() instanceof MemberInfoFrame) {
			hideInfo();
		}
	}

	/**
	 * An iconified window drops the renderer so that no frames are rendered into it.
	 */
	public void windowIconified(WindowEvent event){
		if (event.getWindow() instanceof PrivateChatFrame && container.active ) {
			detachVideoRenderer();
		}
	}
	
	/**
	 * On restore, an active tile gets a fresh renderer at the current size; an inactive one gets
	 * the anonymous icon if none was made yet.
	 */
	public void windowDeiconified(WindowEvent event){ 
		if (event.getWindow() instanceof PrivateChatFrame) {
			if (container.active) {
				if (smallMode) {
					applySize(smallSize);
				} else {
					applySize(largeSize);
				}
			} else if (anonymousIcon == null) {
				showAnonymousIcon();
			}
		}
	}

	public void windowActivated(WindowEvent event){}
	public void windowDeactivated(WindowEvent event){}
	public void mouseEntered(MouseEvent event){}
	public void mouseExited(MouseEvent event){}
	public void mouseClicked(MouseEvent event){}

	/**
	 * A plain left press on the video selects this member and suspends corridor updates until
	 * release. With push-to-talk, a press on an enabled private button opens the private window
	 * when the source lies inside the tile, then hands the press to AvControl. Everything else
	 * goes to the corridor's own handler.
	 */
	public void mousePressed(MouseEvent event){
		Component component = event.getComponent();
		// The exact equality test fails when any modifier key is held with the left button, so
		// such presses fall through to the other branches.
		if ((component == mediaComponent || component == videoComponent) && event.getModifiers() == InputEvent.BUTTON1_MASK) {
			if (corridor != null) {
				corridor.selectMember(container.badge.intValue());
				corridor.setSuppressUpdates(true);
			}
			event.consume();
		} else if (!privateOnly && privateButton.isEnabled() && AvControl.isPushToTalk() && AvControl.isPressEvent(event)) {
            event.consume();
            if (getContainer().isAncestorOf(component)) {
                getOrCreateWindow(name, true);
                window.showWindow(true);
            }
            AvControl.handlePrivateButton(true, event, name);
		} else {
			if (corridor != null) {
				corridor.mousePressed(event);
			}
		}
	}

	/**
	 * Mirrors mousePressed: a left release on the video resumes corridor updates, and a
	 * push-to-talk release is handed to AvControl.
	 */
	public void mouseReleased(MouseEvent event){
		Component component = event.getComponent();
		if ((component == mediaComponent || component == videoComponent) && event.getModifiers() == InputEvent.BUTTON1_MASK) {
			if (corridor != null) {
				corridor.selectMember(container.badge.intValue());
				corridor.setSuppressUpdates(false);
			}
			event.consume();
		} else if (!privateOnly && AvControl.isReleaseEvent(event) && AvControl.isPushToTalk() && AvControl.isPttActive()) {
            AvControl.handlePrivateButton(false, event, name);
        } else {
			if (corridor != null) {
				corridor.mouseReleased(event);
			}
		}
	}

	/**
	 * Replaces any open info frame. With a name, it opens a MemberInfoFrame placed below the
	 * tile's centre when triggered by an event. Without a name, it asks yes or no and removes the
	 * participant only for the first button. Closing the dialog returns -1, which removes nothing.
	 */
	private void showInfo(ActionEvent event) {
		if (infoWindow != null) {
			hideInfo();
		}

		if (name != null && !name.equals("")) {
			infoWindow = new MemberInfoFrame(name);
			if (event != null) {
				Point p = container.getLocationOnScreen();
				Dimension size = infoWindow.getPreferredSize();
				// For a 180x100 tile the anchor is the top-left corner plus (90, 50), with offsets
				// -90 and 50 passed to the positioner.
				int halfWidth = container.getSize().width / 2;
				int halfHeight = container.getSize().height / 2;

				p.setLocation(DialogPositioner.placeAtAnchor(size, p.x + halfWidth, p.y + halfHeight, DialogPositioner.POSITION_BELOW, -halfWidth, halfHeight));

				infoWindow.setLocation(p.x, p.y);
			}
			infoWindow.setVisible(true);
			infoWindow.addWindowListener(this);
		} else {
			String[] buttons = { yesButtonLabel, noButtonLabel };
            int i = JOptionPane.showOptionDialog(container,
					noInfoMessage,
					noInfoHeader,
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					buttons,
					buttons[1]);
			// Index 0 is yesButtonLabel, the first entry of the buttons array.
			if (i == 0) {
				corridor.removeParticipant(ParticipantTile.this);
			}
		}
	}

	/**
	 * Resets the flag and checkbox whatever state the info frame is in, so it is safe to call from
	 * dispose and from the window events.
	 */
	private void hideInfo() {
		infoShown = false;
		if (infoWindow != null) {
			// The listener is removed before dispose, so the frame's windowClosed event does not
			// call back into hideInfo.
			infoWindow.removeWindowListener(this);
			infoWindow.setVisible(false);
			infoWindow.dispose();
			infoWindow = null;
		}
        if (window != null && window.isMediaActive()) {
            window.onDeactivated();
        }
		if (infoItem != null) {
			infoItem.setSelected(false);
		}
	}

	public void keyPressed(KeyEvent event) {
	}
	
	public void keyReleased(KeyEvent event) {
	}
	
	/**
	 * Only typed keys are forwarded, and only to the single listener set by setKeyListener.
	 */
	public void keyTyped(KeyEvent event) {
		if (keyListener != null) {		
			keyListener.keyTyped(event);
		}
	}

	public void setKeyListener(KeyListener listener) {
		keyListener = listener;
	}

	/**
	 * Clears the delegate only when it is the same listener that was set, so removing a stale
	 * listener leaves a newer one in place.
	 */
	public void removeKeyListener(KeyListener listener) {
		if (keyListener == listener) {
			keyListener = null;
		}
	}

    /**
     * Only the compact-video preference is handled; its new boolean value goes to setSmallMode.
     */
    public void prefsChanged(PrefsChangeEvent event) {
        if (event.getKey() == "prineto.corridor.private_media.compact_video") {
            setSmallMode(event.getNewBooleanValue());
        }
    }

	/**
	 * The clock source and delay are applied only after a chain exists.
	 */
	public void setFrameFilter(RtpSourceTime sourceTime) {
		if (codecChain != null) {
			codecChain.provideClock(sourceTime);
		}
	}

	public void setDelay(long sequenceDelay) {
		if (codecChain != null) {
			codecChain.setClockTime(sequenceDelay);
		}
	}

    /**
     * The requested state is forced off whenever any corridor participant or this tile has level 2
     * or more. For example, enabled=true with a corridor maximum of 2 gives false. The
     * open-private item follows the button, and AvControl is told only when a window exists.
     */
    private void updatePrivateButton(boolean enabled) {
        boolean moderatorPresent = CorridorFrame.getMaxModerationLevel() >= 2;
        enabled = !moderatorPresent && moderationLevel < 2 && enabled;
        privateButton.setEnabled(enabled);
        if (openPrivateItem != null) {
            openPrivateItem.setEnabled(enabled);
        }
		if (window != null) {
			AvControl.updatePrivateButton(name);
		}
    }

    /**
     * Levels 0 and 1 request the private button enabled. Levels 2 and 3 disable it and close any
     * window for good. Other values only refresh tooltips, which read the moderationLevel stored
     * by setUserAgent.
     */
    public void setModerationLevel(int level) {
        switch (level) {
            case 0: case 1:
                updatePrivateButton(true);
                break;
            case 2: case 3:
                updatePrivateButton(false);
                if (window != null) {
                    closePrivate(true);
                }
                break;
        }
        updateToolTips();
    }

    /**
     * Level 0 is the moderator role, matching the [M] tag. The field starts at 0 and dispose
     * resets it to 0.
     */
    public boolean isModerator() {
        return moderationLevel == 0;
    }

}
