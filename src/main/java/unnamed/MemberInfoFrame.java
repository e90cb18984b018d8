/*
 * Shows, per room name, a tabbed window of a participant's details and bandwidth statistics, and
 * keeps every open window current from one shared timer. The constructor adds each frame to the
 * static openFrames list. For the first frame it also creates the shared bandwidthMeter and then
 * an InfoUpdater, whose timer callback calls refreshAll. refreshAll formats the all-rooms rate
 * once into bandwidthText, then calls refresh on each frame. refresh re-reads ChannelRegistry,
 * updates fields, tab enablement, its own session rate and each stats tab. dispose removes the
 * frame, and when the last one closes it cancels the updater and clears the shared statics, so the
 * next frame starts them again.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/* MemberInfoFrame.java
 * Frame with summary statistics for an entire session plus statistics for each
 * medium per participant
 */

public class MemberInfoFrame extends IconFrame
	implements ActionListener {
	/**
	 * Shared by all frames. It is created by the first constructor and set to null when the last
	 * frame is disposed, so it exists only while openFrames is non-null.
	 */
	public static RateSmoother bandwidthMeter;
	/**
	 * Frames currently open, in the order they were opened. Null means none are open: the
	 * constructor tests it to decide whether to create the shared state, and refreshAll tests it
	 * to decide whether to do anything.
	 */
	public static Vector openFrames;
	/**
	 * Timer registration whose callback calls refreshAll. It is started with the first frame and
	 * unregistered in dispose when openFrames becomes empty.
	 */
	public static InfoUpdater infoUpdater;
	/**
	 * Both bundles come from the same Messages.getBundle() call. Every key below is read once when
	 * the class initializes, so a missing key makes getString throw at class load rather than when
	 * the frame is shown.
	 */
	private static final ResourceBundle langMessages = Messages.getBundle();
	private static final ResourceBundle channelMessages = Messages.getBundle();
	/**
	 * Written by refreshAll just before it refreshes each frame, so refresh always reads the value
	 * computed in the same tick.
	 */
	public static String bandwidthText;

	// Names of controls

	private static final String titleText = langMessages.getString("memberInfoTitle");
	private static final String activeMediaText = langMessages.getString("activeMediaLabel");
	private static final String nameText = langMessages.getString("nameLabel");
	private static final String addressText = langMessages.getString("addressLabel");
	private static final String phoneText = langMessages.getString("phoneLabel");
	private static final String nicknameText = langMessages.getString("nicknameLabel");
	private static final String locationText = langMessages.getString("locationLabel");
	private static final String ipAddressText = langMessages.getString("ipAddressLabel");
	private static final String totalBandwidthText = langMessages.getString("totalBandwidthLabel");
	private static final String allUsersBandwidthText = langMessages.getString("bandwidthAllUsersLabel");
	private static final String dismissText = langMessages.getString("dismissButtonName");
	
	private static final String generalTabName = langMessages.getString("tabIndexGeneralName");
	private static final String generalTabTip = langMessages.getString("tabIndexGeneralToolTip");
	private static final String audioTabName = langMessages.getString("tabIndexAudioName");
	private static final String audioTabTip = langMessages.getString("tabIndexAudioToolTip");
	private static final String controlTabName = langMessages.getString("tabIndexControlName");
	private static final String controlTabTip = langMessages.getString("tabIndexControlToolTip");
	private static final String videoTabName = langMessages.getString("tabIndexVideoName");
	private static final String videoTabTip = langMessages.getString("tabIndexVideoToolTip");
	private static final String whiteboardTabName = langMessages.getString("tabIndexWbName");
	private static final String whiteboardTabTip = langMessages.getString("tabIndexWbToolTip");
	private static final String whiteboardBeTabName = langMessages.getString("tabIndexWbbeName");
	private static final String whiteboardBeTabTip = langMessages.getString("tabIndexWbbeToolTip");
	private static final String webTabName = langMessages.getString("tabIndexWebName");
	private static final String webTabTip = langMessages.getString("tabIndexWebToolTip");

	private static final String videoMediaLabel = langMessages.getString("activeMediaVideo");
	private static final String audioMediaLabel = langMessages.getString("activeMediaAudio");
	private static final String webMediaLabel = langMessages.getString("activeMediaWeb");
	private static final String whiteboardMediaLabel = langMessages.getString("activeMediaWhiteboard");
	private static final String whiteboardBeMediaLabel = langMessages.getString("activeMediaWhiteboardBE");
	private static final String controlMediaLabel = langMessages.getString("activeMediaControl");
	private static final String chatMediaLabel = langMessages.getString("activeMediaChat");
	/**
	 * Rate texts: bpsPattern and kbpsPattern receive an Integer argument and mbpsPattern receives
	 * a preformatted decimal string, all through MessageFormat in refresh and refreshAll.
	 */
	private static final String zeroBpsText = langMessages.getString("zeropBpsLabel");
	private static final String bpsPattern = langMessages.getString("bpsPattern");
	private static final String kbpsPattern = langMessages.getString("kbpsPattern");
	private static final String mbpsPattern = langMessages.getString("mbpsPattern");
	private static final String videoMediaName = channelMessages.getString("videoMediaName");
	private static final String audioMediaName = channelMessages.getString("audioMediaName");
	private static final String chatMediaName = channelMessages.getString("chatMediaName");
	private static final String webMediaName = channelMessages.getString("webMediaName");
	private static final String whiteboardMediaName = channelMessages.getString("whiteboardMediaName");
	private static final String whiteboardBeMediaName = channelMessages.getString("whiteboardBeMediaName");
	private static final String controlMediaName = channelMessages.getString("controlMediaName");

	// Controls

	public JTabbedPane tabs = new JTabbedPane();

		public JPanel generalPanel = new JPanel();

			public JLabel nameLabel = new JLabel();
			public JTextField nameField = UnixSafeTextField.createTextField();

			public JLabel activeMediaLabel = new JLabel();
			/**
			 * One indicator per medium, labelled with the channel names. updateTabEnablement
			 * enables each one when the room has that medium. Only video, audio, web, chat and
			 * whiteboard are placed in the media grid.
			 */
			public JLabel videoLabel = new JLabel(videoMediaName);
			public JLabel audioLabel = new JLabel(audioMediaName);
			public JLabel webLabel = new JLabel(webMediaName);
			public JLabel chatLabel = new JLabel(chatMediaName);
			public JLabel controlLabel = new JLabel(controlMediaName);
			public JLabel whiteboardLabel = new JLabel(whiteboardMediaName);
			public JLabel whiteboardBeLabel = new JLabel(whiteboardBeMediaName);

			public JLabel addressLabel = new JLabel();
			public JTextField addressField = UnixSafeTextField.createTextField();

			public JLabel phoneLabel = new JLabel();
			public JTextField phoneField = UnixSafeTextField.createTextField();

			public JLabel nicknameLabel = new JLabel();
			public JTextField nicknameField = UnixSafeTextField.createTextField();

		public JPanel southPanel = new JPanel();
			public JButton dismissButton = new JButton();

			public JLabel locationLabel = new JLabel();
			public JTextField locationField = UnixSafeTextField.createTextField();
			
			public JLabel totalBandwidthLabel = new JLabel();
			/**
			 * A single space rather than empty text gives the label a line of height before the
			 * first refresh sets a real value.
			 */
			public JLabel totalBandwidthValue = new JLabel(" ");
			
			public JLabel allUsersBandwidthLabel = new JLabel();
			public JLabel allUsersBandwidthValue = new JLabel(" ");

	/**
	 * Key passed to every ChannelRegistry and SyncState lookup and to each stats panel's
	 * constructor.
	 */
	public String roomName;
	/**
	 * buildUi overwrites each stats tab's refreshCount with that tab's index in tabs, and
	 * updateTabEnablement passes it to setEnabledAt.
	 */
	public ConnectionStatsPanel audioTab;
	public StreamStatsPanel videoTab;
	public AudioStatsPanel controlTab;
	public VideoStatsPanel webTab;
	public DownloadStatsView whiteboardTab;
	public UploadStatsView whiteboardBeTab;
	/**
	 * Per-frame meter fed this room's bit count in refresh; the static bandwidthMeter is fed the
	 * count for all rooms in refreshAll.
	 */
	public RateSmoother sessionMeter;
	/**
	 * Created only when the mstar.sync_debug system property is set; otherwise it stays null.
	 */
	public InfoGridPanel syncTab;

	/**
	 * The frame joins openFrames before buildUi runs. The InfoUpdater is created only after
	 * buildUi finishes, so the shared timer starts once the first frame's controls exist. Later
	 * frames reuse the existing meter and updater.
	 */
	public MemberInfoFrame(String roomName) {
		super(titleText);
		boolean firstInstance = false;
		if (MemberInfoFrame.openFrames == null) {
			MemberInfoFrame.openFrames = new Vector();
			MemberInfoFrame.bandwidthMeter = new RateSmoother();
			firstInstance = true;
		}
		this.sessionMeter = new RateSmoother();
		MemberInfoFrame.openFrames.addElement(this);
		this.roomName = roomName;
		this.buildUi();
		if (firstInstance) {
			MemberInfoFrame.infoUpdater = new InfoUpdater();
		}
	}

	/**
	 * Creates the stats tabs, fills the general tab from ChannelRegistry with read-only fields,
	 * lays out three nested GridBag panels and the dismiss button, then packs. The order of the
	 * addTab calls fixes the indices stored in refreshCount.
	 */
	private void buildUi() {
		this.audioTab = new ConnectionStatsPanel(this.roomName);
		this.videoTab = new StreamStatsPanel(this.roomName);
		this.controlTab = new AudioStatsPanel(this.roomName);
		this.webTab = new VideoStatsPanel(this.roomName);
		this.whiteboardTab = new DownloadStatsView(this.roomName);
		this.whiteboardBeTab = new UploadStatsView(this.roomName);
		this.activeMediaLabel.setText(MemberInfoFrame.activeMediaText);
		this.nameLabel.setText(MemberInfoFrame.nameText);
		// Initial values are set as returned, even if null or blank; refresh later applies only
		// non-null values, and only a non-blank name.
		this.nameField.setText(ChannelRegistry.getName(this.roomName));
		this.nameField.setEditable(false);
		this.addressLabel.setText(MemberInfoFrame.addressText);
		this.addressField.setText(ChannelRegistry.getAddress(this.roomName));
		this.addressField.setEditable(false);
		this.phoneLabel.setText(MemberInfoFrame.phoneText);
		this.phoneField.setText(ChannelRegistry.getPhone(this.roomName));
		this.phoneField.setEditable(false);
		this.nicknameLabel.setText(MemberInfoFrame.nicknameText);
		this.nicknameField.setText(ChannelRegistry.getNickname(this.roomName));
		this.nicknameField.setEditable(false);
		this.dismissButton.setText(MemberInfoFrame.dismissText);
		this.locationLabel.setText(MemberInfoFrame.locationText);
		this.locationField.setEditable(false);
		this.locationField.setText(ChannelRegistry.getLocation(this.roomName));
		this.totalBandwidthLabel.setText(MemberInfoFrame.totalBandwidthText);
		this.totalBandwidthValue.setForeground(Color.black);
		this.allUsersBandwidthLabel.setText(MemberInfoFrame.allUsersBandwidthText);
		this.allUsersBandwidthValue.setForeground(Color.black);
		// Indicators start disabled; updateTabEnablement, called after the tabs exist, sets their
		// real state.
		this.videoLabel.setEnabled(false);
		this.audioLabel.setEnabled(false);
		this.whiteboardLabel.setEnabled(false);
		this.chatLabel.setEnabled(false);
		this.webLabel.setEnabled(false);
		this.getContentPane().add(this.tabs, java.awt.BorderLayout.CENTER);
		// The general tab is index 0, so counting from 1 gives audioTab 1, controlTab 2, videoTab
		// 3, whiteboardTab 4, whiteboardBeTab 5 and webTab 6. Each refreshCount must match its
		// addTab position, or enabling would act on a different tab.
		this.tabs.addTab(MemberInfoFrame.generalTabName, null, this.generalPanel, MemberInfoFrame.generalTabTip);
		int tabIndex = 1;
		this.tabs.addTab(MemberInfoFrame.audioTabName, null, this.audioTab, MemberInfoFrame.audioTabTip);
		this.audioTab.refreshCount = tabIndex++;
		this.tabs.addTab(MemberInfoFrame.controlTabName, null, this.controlTab, MemberInfoFrame.controlTabTip);
		this.controlTab.refreshCount = tabIndex++;
		this.tabs.addTab(MemberInfoFrame.videoTabName, null, this.videoTab, MemberInfoFrame.videoTabTip);
		this.videoTab.refreshCount = tabIndex++;
		this.tabs.addTab(MemberInfoFrame.whiteboardTabName, null, this.whiteboardTab, MemberInfoFrame.whiteboardTabTip);
		this.whiteboardTab.refreshCount = tabIndex++;
		this.tabs.addTab(MemberInfoFrame.whiteboardBeTabName, null, this.whiteboardBeTab, MemberInfoFrame.whiteboardBeTabTip);
		this.whiteboardBeTab.refreshCount = tabIndex++;
		this.tabs.addTab(MemberInfoFrame.webTabName, null, this.webTab, MemberInfoFrame.webTabTip);
		this.webTab.refreshCount = tabIndex++;
		// Any value of the property, even an empty one, adds the debug tab. Attaching with init
		// true pushes all 14 current sync values to the panel at once, and dispose detaches it.
		if (System.getProperty("mstar.sync_debug") != null) {
			this.syncTab = new InfoGridPanel(this.roomName);
			this.tabs.addTab("Sync", null, this.syncTab, "");
			SyncState.getInstance(this.roomName).attach(this.syncTab, true);
		}
		// Must follow the addTab calls, because it addresses tabs by refreshCount.
		this.updateTabEnablement();
		GridBagConstraints gbc1 = new GridBagConstraints();
		GridBagConstraints gbc2 = new GridBagConstraints();
		GridBagConstraints mainGbc = new GridBagConstraints();
		GridBagConstraints mediaGbc = new GridBagConstraints();
		GridBagLayout gbl1 = new GridBagLayout();
		GridBagLayout gbl2 = new GridBagLayout();
		GridBagLayout mainGbl = new GridBagLayout();
		GridBagLayout mediaGbl = new GridBagLayout();
		JPanel infoPanel = new JPanel();
		JPanel mediaPanel = new JPanel();
		JPanel bandwidthPanel = new JPanel();
		infoPanel.setLayout(gbl1);
		mediaPanel.setLayout(mediaGbl);
		this.generalPanel.setLayout(mainGbl);
		bandwidthPanel.setLayout(gbl2);
		int col = 0;
		int row = 0;
		// colPadding is 12, twice rowPadding's 6. It serves as the gap below most fields and
		// between the side-by-side columns, while rowPadding is used for the smaller gaps.
		int rowPadding = 6;
		int colPadding = 2 * rowPadding;
		// infoPanel rows: the name label and a full-width name field; nickname and location side
		// by side in columns 0 and 1; phone; a full-width address field; the active media heading;
		// then the media grid. The single gbc1 is reused, so each setting carries over to the next
		// control unless it is reset.
		gbc1.gridx = col;
		gbc1.gridy = row;
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbc1.insets = new Insets(0, 0, 0, 0);
		gbc1.weightx = 1.0;
		gbc1.weighty = 0.0;
		gbl1.setConstraints(this.nameLabel, gbc1);
		infoPanel.add(this.nameLabel);
		row++;
		gbc1.gridy = row;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		// REMAINDER stretches the name field to the end of its row.
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gbc1.insets = new Insets(0, 0, colPadding, 0);
		gbl1.setConstraints(this.nameField, gbc1);
		infoPanel.add(this.nameField);
		row++;
		gbc1.gridy = row;
		gbc1.gridwidth = 1;
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.insets = new Insets(0, 0, 0, 0);
		gbl1.setConstraints(this.nicknameLabel, gbc1);
		infoPanel.add(this.nicknameLabel);
		col++;
		gbc1.gridx = col;
		gbl1.setConstraints(this.locationLabel, gbc1);
		infoPanel.add(this.locationLabel);
		row++;
		gbc1.gridy = row;
		col--;
		gbc1.gridx = col;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		// The right inset keeps the nickname field 12 pixels from the location field beside it.
		gbc1.insets = new Insets(0, 0, colPadding, colPadding);
		gbl1.setConstraints(this.nicknameField, gbc1);
		infoPanel.add(this.nicknameField);
		col++;
		gbc1.gridx = col;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.insets = new Insets(0, 0, colPadding, 0);
		gbl1.setConstraints(this.locationField, gbc1);
		infoPanel.add(this.locationField);
		row++;
		gbc1.gridy = row;
		col--;
		gbc1.gridx = col;
		gbc1.insets = new Insets(0, 0, 0, 0);
		gbc1.fill = GridBagConstraints.NONE;
		gbl1.setConstraints(this.phoneLabel, gbc1);
		infoPanel.add(this.phoneLabel);
		row++;
		gbc1.gridy = row;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.insets = new Insets(0, 0, colPadding, colPadding);
		gbl1.setConstraints(this.phoneField, gbc1);
		infoPanel.add(this.phoneField);
		row++;
		gbc1.gridy = row;
		col--;
		gbc1.gridx = col;
		gbc1.insets = new Insets(0, 0, 0, 0);
		gbc1.fill = GridBagConstraints.NONE;
		gbl1.setConstraints(this.addressLabel, gbc1);
		infoPanel.add(this.addressLabel);
		row++;
		gbc1.gridy = row;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gbc1.insets = new Insets(0, 0, rowPadding, 0);
		gbl1.setConstraints(this.addressField, gbc1);
		infoPanel.add(this.addressField);
		row++;
		gbc1.gridy = row;
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.gridwidth = 1;
		gbc1.insets = new Insets(colPadding, 0, rowPadding, 0);
		gbl1.setConstraints(this.activeMediaLabel, gbc1);
		infoPanel.add(this.activeMediaLabel);
		// mediaPanel is a small grid: video and audio in row 0, web and chat in row 1, and
		// whiteboard alone in row 2, spanning the row (a gridwidth of 0 is REMAINDER) and centred.
		// Left cells anchor NORTHEAST and right cells NORTHWEST, so each pair meets in the middle.
		int mediaCol = 0;
		int mediaRow = 0;
		mediaGbc.anchor = GridBagConstraints.NORTHEAST;
		mediaGbc.weightx = 1.0;
		mediaGbc.weighty = 1.0;
		mediaGbc.insets = new Insets(0, 0, rowPadding, colPadding);
		mediaGbl.setConstraints(this.videoLabel, mediaGbc);
		mediaPanel.add(this.videoLabel);
		mediaCol++;
		mediaGbc.gridx = mediaCol;
		mediaGbc.anchor = GridBagConstraints.NORTHWEST;
		mediaGbc.insets = new Insets(0, 0, rowPadding, 0);
		mediaGbl.setConstraints(this.audioLabel, mediaGbc);
		mediaPanel.add(this.audioLabel);
		mediaCol--;
		mediaGbc.gridx = mediaCol;
		mediaRow++;
		mediaGbc.gridy = mediaRow;
		mediaGbc.anchor = GridBagConstraints.NORTHEAST;
		mediaGbc.insets = new Insets(0, 0, rowPadding, colPadding);
		mediaGbl.setConstraints(this.webLabel, mediaGbc);
		mediaPanel.add(this.webLabel);
		mediaCol++;
		mediaGbc.gridx = mediaCol;
		mediaGbc.anchor = GridBagConstraints.NORTHWEST;
		mediaGbc.insets = new Insets(0, 0, rowPadding, 0);
		mediaGbl.setConstraints(this.chatLabel, mediaGbc);
		mediaPanel.add(this.chatLabel);
		mediaCol--;
		mediaGbc.gridx = mediaCol;
		mediaRow++;
		mediaGbc.gridy = mediaRow;
		mediaGbc.gridwidth = 0;
		mediaGbc.anchor = GridBagConstraints.CENTER;
		mediaGbc.insets = new Insets(0, 0, rowPadding, 0);
		mediaGbl.setConstraints(this.whiteboardLabel, mediaGbc);
		mediaPanel.add(this.whiteboardLabel);
		row++;
		gbc1.gridy = row;
		gbc1.anchor = GridBagConstraints.NORTH;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.insets = new Insets(0, 0, 0, 0);
		gbl1.setConstraints(mediaPanel, gbc1);
		infoPanel.add(mediaPanel);
		// bandwidthPanel has two label and value rows: the session total, then all users. The
		// value column carries weightx 1 so it takes the spare width, and the second row has
		// weighty 1 so it absorbs spare height.
		int bCol = 0;
		int bRow = 0;
		gbc2.gridy = bRow;
		gbc2.gridx = bCol;
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbc2.insets = new Insets(0, 0, colPadding, 0);
		gbl2.setConstraints(this.totalBandwidthLabel, gbc2);
		bandwidthPanel.add(this.totalBandwidthLabel);
		bCol++;
		gbc2.gridx = bCol;
		gbc2.weightx = 1.0;
		gbc2.insets = new Insets(0, rowPadding, colPadding, 0);
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbl2.setConstraints(this.totalBandwidthValue, gbc2);
		bandwidthPanel.add(this.totalBandwidthValue);
		bCol--;
		gbc2.gridx = bCol;
		bRow++;
		gbc2.gridy = bRow;
		gbc2.weighty = 1.0;
		gbc2.weightx = 0.0;
		gbc2.insets = new Insets(0, 0, 0, 0);
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbl2.setConstraints(this.allUsersBandwidthLabel, gbc2);
		bandwidthPanel.add(this.allUsersBandwidthLabel);
		bCol++;
		gbc2.gridx = bCol;
		gbc2.weightx = 1.0;
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbc2.insets = new Insets(0, rowPadding, 0, 0);
		gbl2.setConstraints(this.allUsersBandwidthValue, gbc2);
		bandwidthPanel.add(this.allUsersBandwidthValue);
		// generalPanel stacks infoPanel in row 0 with no vertical weight over bandwidthPanel in
		// row 1 with weighty 1. Extra height therefore goes to the bandwidth area and the details
		// stay at the top.
		mainGbc.weightx = 1.0;
		mainGbc.weighty = 0.0;
		mainGbc.anchor = GridBagConstraints.NORTHWEST;
		mainGbc.insets = new Insets(colPadding, colPadding, colPadding, colPadding);
		mainGbc.fill = GridBagConstraints.BOTH;
		mainGbl.setConstraints(infoPanel, mainGbc);
		this.generalPanel.add(infoPanel);
		mainGbc.gridy = 1;
		mainGbc.weighty = 1.0;
		mainGbc.fill = GridBagConstraints.HORIZONTAL;
		mainGbc.insets = new Insets(0, colPadding, colPadding, colPadding);
		mainGbl.setConstraints(bandwidthPanel, mainGbc);
		this.generalPanel.add(bandwidthPanel);
		// The dismiss button sits below the tabs and is handled by actionPerformed.
		this.getContentPane().add(this.southPanel, java.awt.BorderLayout.SOUTH);
		this.southPanel.add(this.dismissButton, null);
		this.dismissButton.addActionListener(this);
		this.pack();
	}

	/* updateTabEnablement
	 * Examines the channels in the room and ensures that all active channels are
	 * enabled in the tabbed pane's tabs
	 */

	private void updateTabEnablement() {
		// Each medium's presence in the room drives its indicator and its tab. Exceptions from
		// setEnabledAt, such as for an index outside the tab count, are discarded so that the
		// remaining media are still processed. The best-effort whiteboard and control media toggle
		// only a tab, and chat toggles only an indicator.
		boolean x = ChannelRegistry.hasMedia(this.roomName, RtpConstants.MEDIA_VIDEO);
		this.videoLabel.setEnabled(x);
		try {
			this.tabs.setEnabledAt(this.videoTab.refreshCount, x);
		}
		catch (Exception e1) {
		}
		x = ChannelRegistry.hasMedia(this.roomName, RtpConstants.MEDIA_AUDIO);
		this.audioLabel.setEnabled(x);
		try {
			this.tabs.setEnabledAt(this.audioTab.refreshCount, x);
		}
		catch (Exception e1) {
		}
		x = ChannelRegistry.hasMedia(this.roomName, RtpConstants.MEDIA_WEB);
		this.webLabel.setEnabled(x);
		try {
			this.tabs.setEnabledAt(this.webTab.refreshCount, x);
		}
		catch (Exception e1) {
		}
		x = ChannelRegistry.hasMedia(this.roomName, RtpConstants.MEDIA_WB_RELIABLE);
		this.whiteboardLabel.setEnabled(x);
		try {
			this.tabs.setEnabledAt(this.whiteboardTab.refreshCount, x);
		}
		catch (Exception e1) {
		}
		x = ChannelRegistry.hasMedia(this.roomName, RtpConstants.MEDIA_WB_BEST_EFFORT);
		try {
			this.tabs.setEnabledAt(this.whiteboardBeTab.refreshCount, x);
		}
		catch (Exception e1) {
		}
		x = ChannelRegistry.hasMedia(this.roomName, RtpConstants.MEDIA_MSTAR_CONTROL);
		try {
			this.tabs.setEnabledAt(this.controlTab.refreshCount, x);
		}
		catch (Exception e1) {
		}
		x = ChannelRegistry.hasMedia(this.roomName, RtpConstants.MEDIA_CHAT);
		this.chatLabel.setEnabled(x);
	}

	/* refresh
	 * Stores the updated version of the latest information and bandwidth data
	 * available
	 */

	private void refresh() {
		// Media can appear or leave during a session, so enablement is rechecked on every tick.
		this.updateTabEnablement();
		// Update all-users bandwidth value
		if (!this.allUsersBandwidthValue.getText().equals(MemberInfoFrame.bandwidthText)) {
			this.allUsersBandwidthValue.setText(MemberInfoFrame.bandwidthText);
		}
		
		// Get Name, Address, Phone and Location data
		String tmp = ChannelRegistry.getName(this.roomName);
		// A null or blank name leaves both the field and the title unchanged. Otherwise the title
		// becomes the base title, a dash and the name: a name N gives titleText + " - N".
		if ((tmp != null) && (tmp.trim().length() > 0)) {
			if (!this.nameField.getText().equals(tmp)) {
				this.nameField.setText(tmp);
			}
			tmp = MemberInfoFrame.titleText + " - " + tmp;
			if (!this.getTitle().equals(tmp)) {
				this.setTitle(tmp);
			}
		}
		// The remaining fields accept any non-null value, including an empty string, and each
		// setText is skipped when the text already matches.
		if (((tmp = ChannelRegistry.getPhone(this.roomName)) != null) &&
			(!this.phoneField.getText().equals(tmp))) {
			this.phoneField.setText(tmp);
		}
		if (((tmp = ChannelRegistry.getLocation(this.roomName)) != null) &&
			(!this.locationField.getText().equals(tmp))) {
			this.locationField.setText(tmp);
		}
		if (((tmp = ChannelRegistry.getNickname(this.roomName)) != null) &&
			(!this.nicknameField.getText().equals(tmp))) {
			this.nicknameField.setText(tmp);
		}
		if ((((tmp = ChannelRegistry.getAddress(this.roomName)) != null) &&
			(!this.addressField.getText().equals(tmp)))) {
			this.addressField.setText(tmp);
		}
		// Update Session bandwidth usage
		int bits = (int) this.sessionMeter.update(ChannelRegistry.getByteCount(this.roomName) * 8);
		String summary;
		// Worked cases: 0 gives zeroBpsText and 750 gives bpsPattern with 750. 45,678 gives
		// kbpsPattern with 45, because integer division truncates. 2,345,678 divided by 100000 is
		// 23, so 2.3 is passed through Messages.formatDecimal into mbpsPattern. Values are
		// truncated rather than rounded, and negatives fall into the zero case.
		if (bits < 1) {
			summary = MemberInfoFrame.zeroBpsText;
		} else if (bits < 1000) {
			Object args[] = new Object[1];
			Integer bitsInt = new Integer(bits);
			args[0] = bitsInt;
			summary = MessageFormat.format(MemberInfoFrame.bpsPattern, args);
		} else if (bits < 1000000) {
			Object args[] = new Object[1];
			Integer bitsInt = new Integer(bits / 1000);
			args[0] = bitsInt;
			summary = MessageFormat.format(MemberInfoFrame.kbpsPattern, args);
		} else {
			Object args[] = new Object[1];
			double bitsDouble = (bits / 100000) / 10.0;
			String bitString = Messages.formatDecimal(bitsDouble);
			args[0] = bitString;
			summary = MessageFormat.format(MemberInfoFrame.mbpsPattern, args);
		}
		if (!this.totalBandwidthValue.getText().equals(summary)) {
			this.totalBandwidthValue.setText(summary);
		}
		// Refresh per media usage stats
		if (this.videoTab != null) {
			this.videoTab.updateStats();
		}
		if (this.audioTab != null) {
			this.audioTab.updateStats();
		}
		if (this.controlTab != null) {
			this.controlTab.updateStats();
		}
		if (this.webTab != null) {
			this.webTab.updateStats();
		}
		if (this.whiteboardTab != null) {
			this.whiteboardTab.refresh();
		}
		if (this.whiteboardBeTab != null) {
			this.whiteboardBeTab.refresh();
		}
	}

	/* refreshAll
	 * Computes the new bandwidth usage and calls refresh on the individual
	 * MemberInfoFrame instances
	 */

	public static void refreshAll() {
		// Returns at once when no frame is open, which also covers a tick that arrives after the
		// last dispose cleared the statics.
		if (MemberInfoFrame.openFrames == null) {
			return;
		}
		// Update total bandwidth meter
		int bits = (int) MemberInfoFrame.bandwidthMeter.update(ChannelRegistry.getTotalByteCount() * 8);
		String summary;
		if (bits < 1) {
			summary = MemberInfoFrame.zeroBpsText;
		} else if (bits < 1000) {
			Object args[] = new Object[1];
			Integer bitsInt = new Integer(bits);
			args[0] = bitsInt;
			summary = MessageFormat.format(MemberInfoFrame.bpsPattern, args);
		} else if (bits < 1000000) {
			Object args[] = new Object[1];
			Integer bitsInt = new Integer(bits / 1000);
			args[0] = bitsInt;
			summary = MessageFormat.format(MemberInfoFrame.kbpsPattern, args);
		} else {
			Object args[] = new Object[1];
			double bitsDouble = (bits / 100000) / 10.0;
			String bitString = Messages.formatDecimal(bitsDouble);
			args[0] = bitString;
			summary = MessageFormat.format(MemberInfoFrame.mbpsPattern, args);
		}
		// Stored before any frame refreshes, so every frame shows the same text for this tick and
		// the shared meter is updated once per tick rather than once per frame.
		MemberInfoFrame.bandwidthText = summary;
		// Refresh each frame
		Enumeration memberFrames = MemberInfoFrame.openFrames.elements();
		// Frames refresh in the order they were opened.
		while (memberFrames.hasMoreElements()) {
			((MemberInfoFrame)memberFrames.nextElement()).refresh();
		}
	}

	/* actionPerformed
	 * Responds to dismissed button presses
	 */

	public void actionPerformed(ActionEvent event) {
		// Only the dismiss button is registered with this listener, so events from other sources
		// do nothing.
		if (event.getSource() == this.dismissButton) {
			this.dispose();
		}
	}

	/* dispose
	 * Removes each instance of itself from the internal open frames Vector
	 */

	@Override
	public void dispose() {
		// openFrames can already be null if dispose runs after the statics were cleared; the check
		// then skips the shared cleanup.
		if (MemberInfoFrame.openFrames != null) {
			MemberInfoFrame.openFrames.removeElement(this);
			// When the last frame closes, the timer stops and every shared static is nulled, so
			// the next constructor finds openFrames null and creates the meter and updater again.
			if (MemberInfoFrame.openFrames.isEmpty()) {
				if (MemberInfoFrame.infoUpdater != null) {
					MemberInfoFrame.infoUpdater.unregister();
				}
				MemberInfoFrame.infoUpdater = null;
				MemberInfoFrame.openFrames = null;
				this.sessionMeter = null;
				MemberInfoFrame.bandwidthMeter = null;
			}
		}
		// Matches the property check in buildUi; syncTab is null when the debug tab was never
		// made.
		if (System.getProperty("mstar.sync_debug") != null) {
			SyncState s = SyncState.getInstance(this.roomName);
			if ((s != null) && (this.syncTab != null)) {
				s.detach(this.syncTab);
			}
		}
		// Superclass disposal runs last, after the shared state has been released.
		super.dispose();
	}

	/* getPreferredSize
	 * Sets the default size of the MemberInfoFrame instances
	 */

	@Override
	public Dimension getPreferredSize() {
		// Fixed at 380 by 530, whatever the content.
		return new Dimension(380, 530);
	}

}
