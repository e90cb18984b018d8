/*
 * Builds a Swing settings panel for the video capture source: device, codec, quality, requested
 * bandwidth, grabbing and rendering checkboxes, full-screen display and, on Linux, colour sliders.
 * Each option has a chain setX, setXEnabled, setXOptions. The chain updates its control, passes
 * the value to the VideoDeviceHandler or to PrefsChangeListeners, and writes the preference only
 * when its flags ask. reloadValues fills the controls without writing anything. User edits set
 * dirty and enable the preferences dialog's Apply button, and applyChanges writes the controls
 * back. A control is usable only when the enabled flag and inactiveMode allow it and its key is
 * unset.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prineto.gfx.PrinetoMainFrame;
import prineto.nativeinterface.DeviceHandlerNative;
import prineto.nativeinterface.DeviceHandlerNative.CodecInfo;
import prineto.nativeinterface.DeviceHandlerNative.GrabberInfo;
import prineto.nativeinterface.NoPreviewException;
import prineto.nativeinterface.VideoDeviceException;
import prineto.util.ErrorMessage;
import prineto.util.OS;

/**
 * Acts as ChangeListener for its own sliders and as ItemListener for its checkboxes and combos.
 * Both paths only mark the panel dirty. The VideoPreferences getters and setters below carry the
 * actual values between the controls, the handler and the store.
 */
public class VideoSourcePanel extends JPanel implements ChangeListener,
		ItemListener, VideoPreferences {

	/**
	 * Localized texts, each read once from the Messages bundle in the static block below and
	 * shared by every instance.
	 */
	private static final String usedBandwidthLabel;
	private static final String noDeviceFoundLabel;
	private static final String defaultSettingsButtonName;
	private static final String defaultSettingsButtonTooltip;
	private static final String advancedButtonName;
	private static final String advancedButtonTooltip;
	private static final String resizeButtonName;
	private static final String resizeButtonTooltip;
	private static final String followButtonName;
	private static final String followButtonTooltip;
	private static final String lipsyncButtonName;
	private static final String lipsyncButtonTooltip;
	private static final String fpsLimitButtonName;
	private static final String fpsLimitButtonTooltip;
	private static final String fpsLimitGrabbingButtonName;
	private static final String fpsLimitGrabbingButtonTooltip;
	private static final String grabbingScalingButtonName;
	private static final String grabbingScalingButtonTooltip;
	private static final String renderingBorderHeader;
	private static final String qualityLabel;
	private static final String qualitySliderTooltip;
	private static final String lowFramerateButtonName;
	private static final String mediumFramerateButtonName;
	private static final String highFramerateButtonName;
	private static final String requestedBandwidthLabel;
	private static final String defaultBandwidthValue;
	private static final String bandwidthSliderTooltip;
	private static final String compressionLabel;
	private static final String captureDeviceLabel;
	private static final String deviceSettingsButtonName;
	private static final String deviceSettingsButtonTooltip;
	private static final String captureBorderHeader;

	private static final String dismissButtonName;
	private static final String bandwidthValueLabel;
	private static final String qualityValueLabel;
	private static final String inactiveBandwidthLabel;
	private static final String advancedRenderingHeader;
	private static final String advancedRenderingMessage;
	private static final String cameraErrorMessage;
	private static final String cameraErrorHeader;
	private static final String previewErrorMessage;
	private static final String previewErrorHeader;
	private static final String multiSenderServerLabel;
	private static final String multiSenderClientLabel;
	private static final String fullScreenLabel;
	private static final String colourSettingsButtonName;
	private static final String colourSettingsTitle;
	private static final String contrastLabel;
	private static final String contrastTooltip;
	private static final String brightnessLabel;
	private static final String brightnessTooltip;
	private static final String hueLabel;
	private static final String hueTooltip;
	private static final String saturationLabel;
	private static final String saturationTooltip;
	/**
	 * Owning preferences dialog, set through handleEvent. While it is null, edits still mark the
	 * panel dirty but no Apply button is enabled. It is also the owner and anchor of the colour
	 * dialog and the anchor of the preview dialog.
	 */
	private PreferencesDialog settingsListener;
	/**
	 * Shared preference store: every getter here reads from it and every setter chain can write to
	 * it.
	 */
	private PreferenceStore prefs = PreferenceStore.getInstance();
	private boolean advancedWarningShown = false;

	static {
		// getString throws MissingResourceException for any absent key, which aborts class
		// initialization, so every key read here must exist in the bundle.
		ResourceBundle bundle = Messages.getBundle();
		ResourceBundle frameRateBundle = Messages.getBundle();
		usedBandwidthLabel = bundle.getString("usedBandwidthLabel");
		noDeviceFoundLabel = bundle.getString("noDeviceFoundLabel");
		defaultSettingsButtonName = bundle
				.getString("defaultSettingsButtonName");
		defaultSettingsButtonTooltip = bundle
				.getString("defaultSettingsButtonTooltip");
		advancedButtonName = bundle.getString("advancedButtonName");
		advancedButtonTooltip = bundle.getString("advancedButtonTooltip");
		resizeButtonName = bundle.getString("resizeButtonName");
		resizeButtonTooltip = bundle.getString("resizeButtonTooltip");
		followButtonName = bundle.getString("followButtonName");
		followButtonTooltip = bundle.getString("followButtonTooltip");
		lipsyncButtonName = bundle.getString("lipsynchButtonName");
		lipsyncButtonTooltip = bundle.getString("lipsynchButtonTooltip");
		fpsLimitButtonName = bundle.getString("fpsLimitButtonName");
		fpsLimitButtonTooltip = bundle.getString("fpsLimitButtonTooltip");
		fpsLimitGrabbingButtonName = bundle.getString("fpsLimitGrabbingButtonName");
		fpsLimitGrabbingButtonTooltip = bundle.getString("fpsLimitGrabbingButtonTooltip");
		grabbingScalingButtonName = bundle.getString("useGrabbingScalingButtonName");
		grabbingScalingButtonTooltip = bundle.getString("useGrabbingScalingButtonTooltip");
		renderingBorderHeader = bundle.getString("renderingBorderHeader");
		qualityLabel = bundle.getString("qualityLabel");
		qualitySliderTooltip = bundle.getString("qualitySliderTooltip");
		lowFramerateButtonName = frameRateBundle
				.getString("lowFramerateButtonName");
		mediumFramerateButtonName = frameRateBundle
				.getString("mediumFramerateButtonName");
		highFramerateButtonName = frameRateBundle
				.getString("highFramerateButtonName");
		requestedBandwidthLabel = bundle.getString("requestedBandwidthLabel");
		defaultBandwidthValue = bundle.getString("defaultBandwidthValue");
		bandwidthSliderTooltip = bundle.getString("bandwidthSliderTooltip");
		compressionLabel = bundle.getString("compressionLabel");
		captureDeviceLabel = bundle.getString("captureDeviceLabel");
		deviceSettingsButtonName = bundle
				.getString("deviceSettingsButtonName");
		deviceSettingsButtonTooltip = bundle
				.getString("deviceSettingsButtonTooltip");
		captureBorderHeader = bundle.getString("captureBorderHeader");

		dismissButtonName = bundle.getString("dismissButtonName");
		bandwidthValueLabel = bundle.getString("bandwidthValueLabel");
		qualityValueLabel = bundle.getString("qualityValueLAbel");
		inactiveBandwidthLabel = bundle.getString("inactiveBandwidthLabel");
		advancedRenderingHeader = bundle.getString("advancedRenderingHeader");
		advancedRenderingMessage = bundle.getString("advancedRenderingMessage");
		cameraErrorMessage = bundle.getString("cameraErrorMessage");
		cameraErrorHeader = bundle.getString("cameraErrorHeader");
		previewErrorMessage = bundle.getString("previewErrorMessage");
		previewErrorHeader = bundle.getString("previewErrorHeader");
		multiSenderServerLabel = bundle.getString("multiSenderServerLabel");
		multiSenderClientLabel = bundle.getString("multiSenderClientLabel");
		fullScreenLabel = bundle.getString("fullScreenLabel");
		colourSettingsButtonName = bundle.getString("colourSettingsButtonName");
		colourSettingsTitle = bundle.getString("colourSettingsTitle");
		contrastLabel = bundle.getString("contrastLabel");
		contrastTooltip = bundle.getString("contrastTooltip");
		brightnessLabel = bundle.getString("brightnessLabel");
		brightnessTooltip = bundle.getString("brightnessTooltip");
		hueLabel = bundle.getString("hueLabel");
		hueTooltip = bundle.getString("hueTooltip");
		saturationLabel = bundle.getString("saturationLabel");
		saturationTooltip = bundle.getString("saturationTooltip");
	}

	/**
	 * Device item chosen by the last setVideoDeviceIndexOptions call; its index is the one handed
	 * to the handler.
	 */
	public DeviceItem selectedDevice;
	public JLabel captureLabel = new JLabel();
	public JComboBox deviceCombo = new JComboBox();
	public JComboBox fullScreenCombo;
	public JButton deviceSettingsButton = new JButton();  // Windows only
	public JLabel usedBandwidthTitle;
	public JLabel bandwidthStatusLabel = new JLabel();
	public JPanel bandwidthPanel = new JPanel();
	public JPanel spareRowPanel = new JPanel();  // unused
	public JPanel innerPanel = new JPanel();  // unused
	public JButton defaultSettingsButton = new JButton();
	public JButton advancedButton = new JButton();
	public JLabel statusLabel = new JLabel();
	public JSlider bandwidthSlider = new JSlider();
	public JLabel requestedBandwidthTitle;
	public JSlider contrastSlider; // Linux only
	public JSlider hueSlider; // Linux only
	public JSlider brightnessSlider; // Linux only
	public JSlider saturationSlider; // Linux only
	public JDialog colourDialog; // Linux only
	public JPanel colourPanel; // Linux only
	public JLabel bandwidthValueText = new JLabel();
	public JPanel compressionPanel = new JPanel();
	public JLabel compressionTitle = new JLabel();
	public JComboBox codecCombo = new JComboBox();
	public JComboBox qualityCombo = new JComboBox();
	public JPanel qualityPanel = new JPanel();
	public JLabel qualityTitle;
	public JSlider qualitySlider = new JSlider();
	public JPanel spareColumnPanel = new JPanel(); // unused
	public boolean spareFlag3 = false;	// unused
	public JLabel qualityValueText = new JLabel();
	public JButton spareButton = new JButton(); // unused
	public String selectedInput;
	/**
	 * Set by setClientMode; while it is true, most capture controls stay disabled whatever the
	 * enabled flag says.
	 */
	public boolean inactiveMode = false;
	/**
	 * Only isCodecEditable consults this flag, so read-only mode locks just the codec combo.
	 */
	public boolean readOnly = false;
	
	// UNUSED

	private int spareCounter1;
	private int spareCounter2;
	private int spareCounter3;
	private int spareCounter4;
	
	
	// PARAMETER CACHE

	private boolean frameLimitGrabbing;
	/**
	 * These cached flags hold the value last passed to the matching setXOptions. The notifying
	 * setters send the cached value with their PrefsChangeEvent before overwriting it.
	 */
	private boolean grabbingScaling;
	private boolean followAudio;
	private boolean spareFlag1;	// not used
	private boolean frameLimit;
	private boolean resizeWindow;
	private boolean lipsync;
	private boolean spareFlag2;	// not used
	
	// MISC

	private String sessionId;
	/**
	 * Overall on/off state from setEnabledMode, starting true. The editability checks for device,
	 * codec, quality, bandwidth and the two grabbing options all require it.
	 */
	private boolean enabled = true;
	/**
	 * Name of the first codec listed by populateDevices; getCodec returns it when no codec is
	 * stored for the session.
	 */
	private String defaultCodec;
	/**
	 * dirty is set by the listeners and cleared by applyChanges and reloadValues. applyChanges writes
	 * nothing while it is false.
	 */
	private boolean dirty;
	/**
	 * Registered PrefsChangeListeners, notified by notifyPrefsChanged in the order they were
	 * added.
	 */
	private Vector listeners = new Vector();
	
	// ADVANCED OPTIONS (rendering panel)

	private JCheckBox followCheck;			// video follows audio
	/**
	 * Created in buildLayout. addListeners and removeListeners must cover each of them, or
	 * reloadValues and applyChanges would mark the panel dirty while setting them.
	 */
	private JCheckBox advancedCheck;		// advanced rendering
	private JCheckBox resizeCheck;			// resize video window
	private JCheckBox lipsyncCheck;			// lip sync
	private JCheckBox frameLimitCheck;		// frame limit
	private JCheckBox grabbingFrameLimitCheck;	// frame limit grabbing
	private JCheckBox grabbingScalingCheck;	// frame grabbing scaling

	/**
	 * Null after the no-argument constructor; reloadValues and applyChanges skip their
	 * handler-dependent steps in that case.
	 */
	public VideoDeviceHandler settings;
	/**
	 * Passed with every setPriority call, so the bandwidth manager receives the same object each
	 * time.
	 */
	private final Object lock = new Object();
	/**
	 * Video bandwidth manager obtained in the constructor; configureBandwidthSlider sends it the
	 * slider value times 1000.
	 */
	private MediaBandwidthManager bitrateController;
	/**
	 * Upper bound for the bandwidth slider, in slider units. With the factor of 1000 applied
	 * before setPriority, the highest priority ever sent is 5,000,000.
	 */
	private static final int MAX_BANDWIDTH = 5000;

	/**
	 * Frame hidden by onDismiss and hideOwnerFrame; nothing happens while it is null.
	 */
	public JFrame ownerFrame;

	/**
	 * Builds the panel with no handler and then disables it, so all mode-dependent controls start
	 * greyed out.
	 */
	public VideoSourcePanel() {
		this(null);
		setEnabledMode(false);
	}

	/**
	 * The order matters. buildLayout creates the checkboxes and fullScreenCombo that the later
	 * steps use. Combos are filled before addListeners, so filling them fires no dirty events.
	 * reloadValues runs last to load stored values into the finished controls.
	 */
	public VideoSourcePanel(VideoDeviceHandler settings) {
		this.settings = settings;
		// The controller must exist before initControls, because configureBandwidthSlider calls
		// setPriority on it.
		this.bitrateController = BandwidthManager2.getInstance()
				.getOrCreateManager(RtpConstants.MEDIA_VIDEO);
		buildLayout();
		initControls();
		addListeners();
		reloadValues();
	}

	/**
	 * Sets slider ranges and fills the combos. It runs before addListeners, so none of this marks
	 * the panel dirty.
	 */
	private void initControls() {
		// Without a handler the quality slider keeps its default maximum; applyCodec sets it again
		// once a codec is applied.
		if (settings != null)
			qualitySlider.setMaximum(settings.getQualityScale());

		// The maximum SDP bandwidth is divided by 1000 to get slider units, and the slider starts
		// at that maximum. Example: 2,000,000 gives a maximum of 2000, while 8,000,000 gives 8000,
		// which configureBandwidthSlider caps at 5000.
		int max = BandwidthManager2.getInstance().getMaxSdpBandwidth(
				RtpConstants.MEDIA_VIDEO) / 1000;
		configureBandwidthSlider(1, max, max);

		populateDevices();
		populateScreens();
	}

	/**
	 * Fills the codec combo from a grabber's codec list and the device combo from the native
	 * device list. Null codec entries are skipped, and each device gets its loop position as its
	 * index argument.
	 */
	private void populateDevices() {
		DeviceItem device = null;
		DeviceHandlerNative dhn = new DeviceHandlerNative();
		// The codec list comes from grabber 0, whichever device is selected later.
		GrabberInfo grabberInfo = dhn.getGrabberInfo(0);
		codecCombo.removeAllItems();
		for (int i = 0; i < grabberInfo.codecs.length; i++)
			if (grabberInfo.codecs[i] != null)
				codecCombo.addItem(grabberInfo.codecs[i]);
		// JComboBox selects the first item added, so defaultCodec is the first non-null codec of
		// the list.
		defaultCodec = ((CodecInfo) codecCombo.getSelectedItem()).toString();

		int nrOfDevices = dhn.getNrOfDevices();
		// With no device, a single placeholder item with index 0 is added and the panel is
		// disabled, so the combo is never empty.
		if (nrOfDevices == 0) {
			deviceCombo.addItem(new DeviceItem(noDeviceFoundLabel, 0));
			setEnabledMode(false);
		} else
			for (int i = 0; i < nrOfDevices; i++) {
				device = new DeviceItem(dhn.getDeviceAt(i), i);
				deviceCombo.addItem(device);
			}
	}

	/**
	 * Adds one ScreenItem per screen, passing its position. The bounds and insets arrays are read
	 * pairwise by that position.
	 */
	private void populateScreens() {
		Rectangle[] r = ScreenUtils.getScreenBounds();
		Insets[] ins = ScreenUtils.getScreenInsets();
		for (int i = 0; i < r.length; i++)
			fullScreenCombo.addItem(new ScreenItem(r[i], ins[i], i));
	}

	// UI layout

	public void buildLayout() {

		// Builds the nested GridBag layout. The capture box holds the device row, the codec and
		// quality combos, the bandwidth row and the grabbing checkboxes. Below it come the
		// rendering box, the default-settings button and the status line. This step also creates
		// the checkboxes, fullScreenCombo and, on Linux, the colour panel that later steps rely
		// on. In the constraints, -1 is GridBagConstraints.RELATIVE, which places a component
		// right after the previous one. A gridwidth of 0 is REMAINDER, which ends the row.
		JPanel displayPanel = new JPanel();					// capture box
		JPanel controlsPanel = new JPanel();				// display panel
		JPanel optionsPanel = new JPanel();					// rendering panel
		JPanel checkPanel = new JPanel();					// checkbox panel
		JPanel buttonPanel = new JPanel();					// default settings
		JPanel statusPanel = new JPanel();					// multisession status

		GridBagLayout mainLayout = new GridBagLayout();		// main panel
		GridBagLayout displayLayout = new GridBagLayout();
		GridBagLayout controlsLayout = new GridBagLayout();
		GridBagLayout codecLayout = new GridBagLayout();
		GridBagLayout bandwidthLayout = new GridBagLayout();
		GridBagLayout qualityLayout = new GridBagLayout();
		GridBagLayout optionsLayout = new GridBagLayout();
		GridBagLayout checkLayout = new GridBagLayout();
		GridBagLayout buttonLayout = new GridBagLayout();
		GridBagLayout statusLayout = new GridBagLayout();

		GridBagConstraints mainConstraints = new GridBagConstraints();
		GridBagConstraints displayConstraints = new GridBagConstraints();
		GridBagConstraints controlsConstraints = new GridBagConstraints();
		GridBagConstraints codecConstraints = new GridBagConstraints();
		GridBagConstraints bandwidthConstraints = new GridBagConstraints();
		GridBagConstraints qualityConstraints = new GridBagConstraints();
		GridBagConstraints optionsConstraints = new GridBagConstraints();
		GridBagConstraints checkConstraints = new GridBagConstraints();
		GridBagConstraints buttonConstraints = new GridBagConstraints();
		GridBagConstraints statusConstraints = new GridBagConstraints();

		// status panel

		statusPanel.setLayout(statusLayout);
		statusConstraints.anchor = GridBagConstraints.CENTER;
		statusConstraints.gridx = 0;
		statusConstraints.gridy = 0;
		statusConstraints.weightx = 1.0;
		statusConstraints.weighty = 1.0;
		// A single space rather than empty text keeps the status label's height, so the layout
		// does not shift when setServerMode or setClientMode shows a message.
		statusLabel.setText(" ");
		statusLayout.setConstraints(statusLabel, statusConstraints);
		statusPanel.add(statusLabel);

		// default settings panel

		buttonPanel.setLayout(buttonLayout);
		defaultSettingsButton.setText(defaultSettingsButtonName);
		defaultSettingsButton.setToolTipText(defaultSettingsButtonTooltip);
		// Routes clicks to onDefaultSettings, which resets bandwidth, frame rate and quality.
		defaultSettingsButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				onDefaultSettings(e);
			}
		});
		buttonConstraints.anchor = GridBagConstraints.CENTER;
		buttonConstraints.gridx = 0;
		buttonConstraints.gridy = 0;
		buttonConstraints.weightx = 1.0;
		buttonConstraints.weighty = 0.0;	
		buttonLayout.setConstraints(defaultSettingsButton, buttonConstraints);
		buttonPanel.add(defaultSettingsButton);

		// rendering panel checkboxes

		advancedCheck = new JCheckBox(advancedButtonName);
		resizeCheck = new JCheckBox(resizeButtonName);
		followCheck = new JCheckBox(followButtonName);
		lipsyncCheck = new JCheckBox(lipsyncButtonName);
		frameLimitCheck = new JCheckBox(fpsLimitButtonName);
		fullScreenCombo = new JComboBox();
		grabbingFrameLimitCheck = new JCheckBox(fpsLimitGrabbingButtonName);
		grabbingScalingCheck = new JCheckBox(grabbingScalingButtonName);
		advancedCheck.setToolTipText(advancedButtonTooltip);
		resizeCheck.setToolTipText(resizeButtonTooltip);
		followCheck.setToolTipText(followButtonTooltip);
		lipsyncCheck.setToolTipText(lipsyncButtonTooltip);
		frameLimitCheck.setToolTipText(fpsLimitButtonTooltip);
		grabbingFrameLimitCheck.setToolTipText(fpsLimitGrabbingButtonTooltip);
		grabbingScalingCheck.setToolTipText(grabbingScalingButtonTooltip);

		// checkbox panel

		checkPanel.setLayout(checkLayout);
		// Rows in this panel: the follow and resize checkboxes side by side, then the lip-sync
		// checkbox on the next row.
		checkConstraints.anchor = GridBagConstraints.NORTHWEST;
		checkConstraints.gridx = 0;
		checkConstraints.gridy = 0;
		checkConstraints.insets = new Insets(0, 5, 0, 0);
		checkLayout.setConstraints(followCheck, checkConstraints);
		checkPanel.add(followCheck);
		// gridx -1 (RELATIVE) with gridy still 0 puts resizeCheck to the right of followCheck on
		// the same row.
		checkConstraints.gridx = -1;
		checkConstraints.weightx = 1.0;
		checkLayout.setConstraints(resizeCheck, checkConstraints);
		checkPanel.add(resizeCheck);
		// gridy -1 with gridx 0 places the next component directly below the last one added in
		// column 0.
		checkConstraints.gridy = -1;
		checkConstraints.gridx = 0;
		checkConstraints.weightx = 1.0;
		checkConstraints.insets = new Insets(0, 5, 0, 0);
		checkLayout.setConstraints(lipsyncCheck, checkConstraints);
		checkPanel.add(lipsyncCheck);
		checkConstraints.gridx = 1;
		checkConstraints.gridy = -1;
		checkConstraints.insets = new Insets(0, 5, 0, 0);
		checkConstraints.weightx = 1.0;
		checkConstraints.weighty = 1.0;
		// Full-screen chooser: the label and fullScreenCombo share one small BorderLayout panel,
		// which goes under the checkboxes in the rendering box.
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout(5, 5));
		p.add(new JLabel(fullScreenLabel), BorderLayout.WEST);
		p.add(fullScreenCombo, BorderLayout.CENTER);

		// rendering panel

		optionsPanel.setLayout(optionsLayout);
		optionsPanel.setBorder(new TitledBorder(new EtchedBorder(
				EtchedBorder.RAISED), renderingBorderHeader));
		optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
		optionsConstraints.gridx = 0;
		// With gridx 0 and gridy RELATIVE, checkPanel and then the full-screen panel stack
		// vertically in the rendering box.
		optionsConstraints.gridy = -1;
		optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
		optionsConstraints.weightx = 1.0;
		optionsLayout.setConstraints(checkPanel, optionsConstraints);
		optionsPanel.add(checkPanel);
		optionsConstraints.anchor = GridBagConstraints.SOUTH;
		optionsConstraints.insets = new Insets(5, 5, 5, 5);
		optionsLayout.setConstraints(p, optionsConstraints);
		optionsPanel.add(p);

		// quality panel

		qualityPanel.setLayout(qualityLayout);

		// qualityTitle is built here but is added to compressionPanel, on the row under the codec
		// label.
		qualityTitle = new JLabel(qualityLabel);
		qualityValueText.setText("10 ");
		// The quality slider's minimum is 1; its maximum comes from the handler's quality scale,
		// through initControls and applyCodec.
		qualitySlider.setMinimum(1);
		qualitySlider.setToolTipText(qualitySliderTooltip);

		// The combo's three entries map to quality indices 0, 1 and 2, the range setQualityOptions
		// clamps to and stores.
		qualityCombo.addItem(lowFramerateButtonName);
		qualityCombo.addItem(mediumFramerateButtonName);
		qualityCombo.addItem(highFramerateButtonName);

		qualityConstraints.anchor = GridBagConstraints.NORTHWEST;
		qualityConstraints.gridx = 0;
		qualityConstraints.gridy = 0;
		qualityConstraints.insets = new Insets(0, 0, 6, 0);
		qualityLayout.setConstraints(qualityTitle, qualityConstraints);
		qualityConstraints.anchor = GridBagConstraints.NORTHWEST;
		qualityConstraints.gridx = -1;
		qualityConstraints.gridwidth = 0;
		qualityConstraints.weightx = 1.0;
		qualityConstraints.insets = new Insets(0, 3, 6, 0);
		qualityLayout.setConstraints(qualityValueText, qualityConstraints);
		qualityConstraints.anchor = GridBagConstraints.NORTHWEST;
		qualityConstraints.gridx = 0;
		qualityConstraints.gridy = -1;
		qualityConstraints.weightx = 1.0;
		qualityConstraints.weighty = 1.0;
		qualityConstraints.insets = new Insets(0, 0, 6, 0);
		qualityConstraints.fill = GridBagConstraints.HORIZONTAL;
		qualityLayout.setConstraints(qualitySlider, qualityConstraints);

		// bandwidth panel

		bandwidthPanel.setLayout(bandwidthLayout);
		// Starts the used-bandwidth status in its inactive text: -1 selects inactiveBandwidthLabel
		// in setBandwidthLabel.
		setBandwidthLabel(-1);

		requestedBandwidthTitle = new JLabel(requestedBandwidthLabel);
		usedBandwidthTitle = new JLabel(usedBandwidthLabel);

		bandwidthValueText.setText(defaultBandwidthValue);

		bandwidthSlider.setToolTipText(bandwidthSliderTooltip);

		// The first bandwidth row holds the requested title, requested value, used title and used
		// value. gridwidth 0 on the last one ends the row, and the slider then takes the full next
		// row.
		bandwidthConstraints.anchor = GridBagConstraints.NORTHWEST;
		bandwidthConstraints.gridx = 0;
		bandwidthConstraints.gridy = 0;
		bandwidthConstraints.insets = new Insets(0, 0, 6, 0);
		bandwidthConstraints.weightx = 0.0;
		bandwidthLayout.setConstraints(requestedBandwidthTitle,
				bandwidthConstraints);
		bandwidthPanel.add(requestedBandwidthTitle);

		bandwidthConstraints.gridx = -1;
		bandwidthConstraints.insets = new Insets(0, 3, 6, 30);
		bandwidthConstraints.weightx = 1.0;
		bandwidthLayout.setConstraints(bandwidthValueText, bandwidthConstraints);
		bandwidthPanel.add(bandwidthValueText);

		bandwidthConstraints.insets = new Insets(0, 3, 6, 0);
		bandwidthConstraints.weightx = 0.0;
		bandwidthLayout.setConstraints(usedBandwidthTitle, bandwidthConstraints);
		bandwidthPanel.add(usedBandwidthTitle);

		bandwidthConstraints.gridwidth = 0;
		bandwidthLayout.setConstraints(bandwidthStatusLabel,
				bandwidthConstraints);
		bandwidthPanel.add(bandwidthStatusLabel);

		bandwidthConstraints.anchor = GridBagConstraints.NORTHWEST;
		bandwidthConstraints.gridx = 0;
		bandwidthConstraints.gridy = -1;
		bandwidthConstraints.weightx = 1.0;
		bandwidthConstraints.weighty = 1.0;
		bandwidthConstraints.fill = GridBagConstraints.HORIZONTAL;
		bandwidthConstraints.insets = new Insets(0, 0, 6, 0);
		bandwidthLayout.setConstraints(bandwidthSlider, bandwidthConstraints);
		bandwidthPanel.add(bandwidthSlider);

		// compression panel

		compressionPanel.setLayout(codecLayout);

		// Two rows of label plus combo: compression with codecCombo, then qualityTitle with
		// qualityCombo. The combos fill the spare width.
		compressionTitle.setText(compressionLabel);

		codecConstraints.anchor = GridBagConstraints.NORTHWEST;
		codecConstraints.gridx = 0;
		codecConstraints.gridy = 0;
		codecLayout.setConstraints(compressionTitle, codecConstraints);
		compressionPanel.add(compressionTitle);

		codecConstraints.anchor = GridBagConstraints.NORTHWEST;
		codecConstraints.gridx = -1;
		codecConstraints.weightx = 1.0;
		codecConstraints.insets = new Insets(0, 18, 6, 0);
		codecConstraints.fill = GridBagConstraints.HORIZONTAL;
		codecLayout.setConstraints(codecCombo, codecConstraints);
		compressionPanel.add(codecCombo);

		codecConstraints.anchor = GridBagConstraints.NORTHWEST;
		codecConstraints.gridx = 0;
		codecConstraints.gridy = 1;
		codecConstraints.insets = new Insets(0, 0, 0, 0);
		codecLayout.setConstraints(qualityTitle, codecConstraints);
		compressionPanel.add(qualityTitle);

		codecConstraints.anchor = GridBagConstraints.NORTHWEST;
		codecConstraints.gridx = -1;
		codecConstraints.weightx = 1.0;
		codecConstraints.insets = new Insets(0, 18, 6, 0);
		codecConstraints.fill = GridBagConstraints.HORIZONTAL;
		codecLayout.setConstraints(qualityCombo, codecConstraints);
		compressionPanel.add(qualityCombo);

		// control panel (top half of capture box)

		controlsPanel.setLayout(controlsLayout);
		captureLabel.setText(captureDeviceLabel);
		deviceSettingsButton.setText(deviceSettingsButtonName);
		deviceSettingsButton.setToolTipText(deviceSettingsButtonTooltip);
		deviceSettingsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDeviceSettings(e);
			}
		});

		// On Linux the advanced button is replaced by a colour settings button, which opens a
		// non-modal dialog around colourPanel that is built on first use.
		if (VideoDeviceHandler.isLinux()) {
			advancedButton = new JButton(colourSettingsButtonName);
			advancedButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Show colour settings dialog
					if (colourDialog == null) {
						// The dialog is built once and kept. HIDE_ON_CLOSE and the dismiss button
						// only hide it, so later clicks reuse the same sliders and their values.
						colourDialog = new JDialog(getSettingsListener(VideoSourcePanel.this),
								getColourTitle(), false);
						colourDialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
						colourDialog.getContentPane().add(colourPanel);
						colourDialog.pack();
						colourDialog.setResizable(false);
					}
					// The dialog is re-centred on the preferences dialog each time it opens, so it
					// follows that dialog if it has moved.
					Point location = DialogPositioner
							.centerOnComponent(getSettingsListener(VideoSourcePanel.this),
									colourDialog.getSize());
					colourDialog.setLocation(location);
					colourDialog.setVisible(true);
				}
			});

			// The colour panel must exist before the dialog is first opened and before reloadValues
			// or applyChanges read the colour sliders.
			buildColourPanel();
		}

		// Row 0 holds the capture device label and the device combo, which takes the extra width.
		// Row 1 holds the device buttons, anchored to the right.
		controlsConstraints.anchor = GridBagConstraints.NORTHWEST;
		controlsConstraints.gridwidth = 1;
		controlsConstraints.gridx = 0;
		controlsConstraints.gridy = 0;
		controlsConstraints.insets = new Insets(0, 0, 6, 0);
		controlsLayout.setConstraints(captureLabel, controlsConstraints);
		controlsPanel.add(captureLabel);
		controlsConstraints.gridx++;

		controlsConstraints.fill = GridBagConstraints.HORIZONTAL;
		controlsConstraints.insets = new Insets(0, 10, 6, 0);
		controlsConstraints.weightx = 1.0;
		controlsLayout.setConstraints(deviceCombo, controlsConstraints);
		controlsPanel.add(deviceCombo);

		controlsConstraints.gridwidth = 2;
		controlsConstraints.gridx = 0;
		controlsConstraints.gridy++;
		controlsConstraints.insets = new Insets(0, 0, 0, 0);
		controlsConstraints.anchor = GridBagConstraints.NORTHEAST;
		controlsConstraints.fill = GridBagConstraints.NONE;
		controlsConstraints.weightx = 1.0;
		controlsConstraints.weighty = 1.0;
		// The device settings button is placed only on Windows.
		if (OS.isWindows()) {
			if (VideoDeviceHandler.isLinux()) {
				// leave space for colour settings button
				controlsConstraints.gridwidth = 1;
			}
			controlsLayout.setConstraints(deviceSettingsButton,
					controlsConstraints);
			controlsPanel.add(deviceSettingsButton);

			if (VideoDeviceHandler.isLinux()) {
				// leave space for colour settings button
				controlsConstraints.gridx++;
			}
		}

		if (VideoDeviceHandler.isLinux()) {
			controlsLayout.setConstraints(advancedButton, controlsConstraints);
			controlsPanel.add(advancedButton);
		}

		// display panel (capture box)

		displayPanel.setLayout(displayLayout);
		// The capture box stacks the device controls, compression rows, bandwidth rows, quality
		// panel and the two grabbing checkboxes vertically, each filling the width.
		displayPanel.setBorder(new TitledBorder(new EtchedBorder(
				EtchedBorder.RAISED), captureBorderHeader));
		displayConstraints.anchor = GridBagConstraints.NORTHWEST;
		displayConstraints.gridx = 0;
		displayConstraints.gridy = 0;
		displayConstraints.weightx = 1.0;
		displayConstraints.insets = new Insets(10, 5, 15, 5);
		displayConstraints.fill = GridBagConstraints.HORIZONTAL;
		displayLayout.setConstraints(controlsPanel, displayConstraints);
		displayPanel.add(controlsPanel);
		displayConstraints.gridy = -1;
		displayConstraints.fill = GridBagConstraints.HORIZONTAL;
		displayConstraints.insets = new Insets(0, 5, 15, 5);
		displayLayout.setConstraints(compressionPanel, displayConstraints);
		displayPanel.add(compressionPanel);
		displayConstraints.gridy = -1;
		displayConstraints.insets = new Insets(0, 5, 15, 5);
		displayLayout.setConstraints(bandwidthPanel, displayConstraints);
		displayPanel.add(bandwidthPanel);
		displayConstraints.gridy = -1;
		displayConstraints.insets = new Insets(0, 5, 10, 5);
		displayLayout.setConstraints(qualityPanel, displayConstraints);
		displayPanel.add(qualityPanel);

		// The grabbing checkboxes get weighty 1.0, so extra vertical space in the capture box goes
		// to their rows.
		displayConstraints.insets = new Insets(0, 5, 0, 5);
		displayConstraints.weighty = 1.0;
		displayConstraints.gridy = -1;
		displayLayout.setConstraints(grabbingFrameLimitCheck, displayConstraints);
		displayPanel.add(grabbingFrameLimitCheck);

		displayConstraints.weighty = 1.0;
		displayConstraints.gridy = -1;
		displayLayout.setConstraints(grabbingScalingCheck, displayConstraints);
		displayPanel.add(grabbingScalingCheck);
		
		
		// main panel

		setLayout(mainLayout);
		// The main panel stacks the capture box, rendering box, default button and status line.
		// The last two take weighty 1.0 and fill both directions, absorbing leftover height.
		mainConstraints.anchor = GridBagConstraints.NORTHWEST;
		mainConstraints.gridx = 0;
		mainConstraints.gridy = 0;
		mainConstraints.weightx = 1.0;
		mainConstraints.insets = new Insets(0, 10, 0, 10);
		mainConstraints.fill = GridBagConstraints.HORIZONTAL;
		mainLayout.setConstraints(displayPanel, mainConstraints);
		add(displayPanel);
		mainConstraints.gridy = -1;
		mainLayout.setConstraints(optionsPanel, mainConstraints);
		add(optionsPanel);
		mainConstraints.anchor = GridBagConstraints.NORTHWEST;
		mainConstraints.gridy = -1;
		mainConstraints.weighty = 1.0;
		mainConstraints.fill = GridBagConstraints.BOTH;
		mainLayout.setConstraints(buttonPanel, mainConstraints);
		add(buttonPanel);
		mainLayout.setConstraints(statusPanel, mainConstraints);
		add(statusPanel);

	}

	/**
	 * Builds the four Linux colour sliders plus the dismiss and default buttons, once only: later
	 * calls, or calls on another platform, do nothing. Each slider change goes to the handler at
	 * once rather than waiting for applyChanges, so the handler sees every move immediately.
	 */
	public void buildColourPanel() {

		if (VideoDeviceHandler.isLinux()) {
			if (colourPanel == null) {
				colourPanel = new JPanel();

				// Contrast
				TitledBorder contrastBorder = new TitledBorder(new EtchedBorder(
						EtchedBorder.RAISED), contrastLabel);
				JPanel contrastPanel = new JPanel();
				contrastPanel.setBorder(contrastBorder);
				// Range 0 to 255 with 128 as the starting value, the same value the default button
				// restores. All four sliders share this range.
				contrastSlider = new JSlider();
				contrastSlider.setMaximum(255);
				contrastSlider.setMinimum(0);
				contrastSlider.setValue(128);
				contrastSlider.setToolTipText(contrastTooltip);
				// The listener reads the settings field when it fires, so a handler passed to
				// setSettings later is the one that receives the value.
				contrastSlider.addChangeListener(new ChangeListener() {

					public void stateChanged(ChangeEvent e) {
						settings.setContrast(contrastSlider.getValue());
					}
				});
				contrastPanel.add(contrastSlider);

				// Brightness
				TitledBorder brightnessBorder = new TitledBorder(
						new EtchedBorder(EtchedBorder.RAISED), brightnessLabel);
				JPanel brightnessPanel = new JPanel();
				brightnessPanel.setBorder(brightnessBorder);
				brightnessSlider = new JSlider();
				brightnessSlider.setMaximum(255);
				brightnessSlider.setMinimum(0);
				brightnessSlider.setValue(128);
				brightnessSlider.setToolTipText(brightnessTooltip);
				brightnessSlider.addChangeListener(new ChangeListener() {

					public void stateChanged(ChangeEvent e) {
						settings.setBrightness(brightnessSlider.getValue());
					}
				});
				brightnessPanel.add(brightnessSlider);

				// Hue
				TitledBorder hueBorder = new TitledBorder(new EtchedBorder(
						EtchedBorder.RAISED), hueLabel);
				JPanel huePanel = new JPanel();
				huePanel.setBorder(hueBorder);
				hueSlider = new JSlider();
				hueSlider.setMaximum(255);
				hueSlider.setMinimum(0);
				hueSlider.setValue(128);
				hueSlider.setToolTipText(hueTooltip);
				hueSlider.addChangeListener(new ChangeListener() {

					public void stateChanged(ChangeEvent e) {
						settings.setHue(hueSlider.getValue());
					}
				});
				huePanel.add(hueSlider);

				// Saturation
				TitledBorder saturationBorder = new TitledBorder(
						new EtchedBorder(EtchedBorder.RAISED), saturationLabel);
				JPanel saturationPanel = new JPanel();
				saturationPanel.setBorder(saturationBorder);
				saturationSlider = new JSlider();
				saturationSlider.setMaximum(255);
				saturationSlider.setMinimum(0);
				saturationSlider.setValue(128);
				saturationSlider.setToolTipText(saturationTooltip);
				// The panel itself also listens here. stateChanged matches neither the bandwidth
				// nor the quality slider for this source, so moving saturation leaves dirty
				// unchanged.
				saturationSlider.addChangeListener(this);
				saturationSlider.addChangeListener(new ChangeListener() {

					public void stateChanged(ChangeEvent e) {
						settings.setSaturation(saturationSlider.getValue());
					}
				});
				saturationPanel.add(saturationSlider);

				// Buttons
				final JButton closeButton = new JButton(dismissButtonName);
				closeButton.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						colourDialog.setVisible(false);
					}
				});
				final JButton defaultButton = new JButton(
						defaultSettingsButtonName);
				defaultButton.setToolTipText(defaultSettingsButtonTooltip);
				// Setting each slider to 128 fires its listener, so the default values reach the
				// handler too. JSlider fires no change event for a slider already at 128.
				defaultButton.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						saturationSlider.setValue(128);
						contrastSlider.setValue(128);
						hueSlider.setValue(128);
						brightnessSlider.setValue(128);
					}
				});

				// Layout components on the dialog
				colourPanel.setLayout(new GridBagLayout());
				// The four slider panels each span two columns in rows 0 to 3. Row 4 splits into
				// the dismiss button on the left and the default button on the right.
				GridBagConstraints layoutConstraints = new GridBagConstraints();

				layoutConstraints.gridx = 0;
				layoutConstraints.gridy = 0;
				layoutConstraints.gridwidth = 2;
				layoutConstraints.gridheight = 1;
				layoutConstraints.anchor = GridBagConstraints.NORTHWEST;
				layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
				layoutConstraints.weightx = 1.0;
				layoutConstraints.weighty = 0.0;
				layoutConstraints.insets = new Insets(5, 5, 5, 5);

				colourPanel.add(contrastPanel, layoutConstraints);
				layoutConstraints.gridy++;
				colourPanel.add(brightnessPanel, layoutConstraints);
				layoutConstraints.gridy++;
				colourPanel.add(huePanel, layoutConstraints);
				layoutConstraints.gridy++;
				colourPanel.add(saturationPanel, layoutConstraints);
				layoutConstraints.gridy++;

				layoutConstraints.weightx = 0.5;
				layoutConstraints.gridwidth = 1;
				colourPanel.add(closeButton, layoutConstraints);
				layoutConstraints.gridx++;
				layoutConstraints.anchor = GridBagConstraints.NORTHEAST;
				colourPanel.add(defaultButton, layoutConstraints);
			}
		}
	}

	/**
	 * True only when the grabbing frame-limit checkbox is both enabled and ticked. A ticked box
	 * that client mode or disabled mode has greyed out counts as false.
	 */
	public boolean isGrabbingLimitSelected() {
		return this.grabbingFrameLimitCheck.isEnabled() && this.grabbingFrameLimitCheck.isSelected();
	}
	
	/**
	 * Pushes the current colour slider values to the handler on Linux. The sliders must already
	 * exist, which buildLayout ensures on that platform.
	 */
	public void saveColourSettings() {
		if (VideoDeviceHandler.isLinux()) {
			this.settings.setSaturation(this.saturationSlider.getValue());
			this.settings.setBrightness(this.brightnessSlider.getValue());
			this.settings.setContrast(this.contrastSlider.getValue());
			this.settings.setHue(this.hueSlider.getValue());
		}
	}

	/**
	 * Swaps in a new handler if one is given, resets the bandwidth slider to the current SDP
	 * maximum capped at 5000, shows the inactive bandwidth text and clears both modes. A null
	 * argument keeps the old handler but still performs every reset.
	 */
	public void setSettings(VideoDeviceHandler settings) {
		if (settings != null) {
			this.settings = settings;
		}
		int max = BandwidthManager2.getInstance().getMaxSdpBandwidth(
				RtpConstants.MEDIA_VIDEO) / 1000;
		configureBandwidthSlider(1, max, max);
		setBandwidthLabel(-1);
		// setClientMode(false) also clears inactiveMode and recomputes which controls are enabled;
		// setServerMode(false) then just blanks the status text again.
		setClientMode(false);
		setServerMode(false);
	}

	/**
	 * Registers the panel on every control whose user edits should mark it dirty. removeListeners
	 * mirrors this list, and the two must stay in step.
	 */
	private void addListeners() {
		advancedCheck.addItemListener(this);
		resizeCheck.addItemListener(this);
		followCheck.addItemListener(this);
		lipsyncCheck.addItemListener(this);
		frameLimitCheck.addItemListener(this);
		grabbingFrameLimitCheck.addItemListener(this);
		grabbingScalingCheck.addItemListener(this);
		qualitySlider.addChangeListener(this);
		qualityCombo.addItemListener(this);
		bandwidthSlider.addChangeListener(this);
		codecCombo.addItemListener(this);
		deviceCombo.addItemListener(this);
		fullScreenCombo.addItemListener(this);
	}

	/**
	 * Used by reloadValues and applyChanges to set controls from code without marking the panel
	 * dirty.
	 */
	private void removeListeners() {
		advancedCheck.removeItemListener(this);
		resizeCheck.removeItemListener(this);
		followCheck.removeItemListener(this);
		lipsyncCheck.removeItemListener(this);
		frameLimitCheck.removeItemListener(this);
		grabbingFrameLimitCheck.removeItemListener(this);
		grabbingScalingCheck.removeItemListener(this);
		qualitySlider.removeChangeListener(this);
		qualityCombo.removeItemListener(this);
		bandwidthSlider.removeChangeListener(this);
		codecCombo.removeItemListener(this);
		deviceCombo.removeItemListener(this);
		fullScreenCombo.removeItemListener(this);
	}

	/**
	 * Reached by the bandwidth and quality sliders through addListeners, and by the saturation
	 * slider. For the two known sliders it refreshes the value text, sets dirty and enables Apply.
	 */
	public void stateChanged(ChangeEvent e) {
		JSlider slider = (JSlider) e.getSource();
		slider.getValue();
		// Example: dragging the bandwidth slider to 750 shows bandwidthValueLabel formatted with
		// 750. This does not reach the bandwidth manager, which only configureBandwidthSlider
		// updates.
		if (slider == bandwidthSlider) {
			String newValue = Messages.format(
					bandwidthValueLabel, bandwidthSlider.getValue());
			bandwidthValueText.setText(newValue);
			dirty = true;
			if (settingsListener != null)
				settingsListener.setApplyEnabled(true);
		} else if (slider == qualitySlider) {
			String newValue = Messages.format(
					qualityValueLabel, qualitySlider.getValue());
			qualityValueText.setText(newValue);
			dirty = true;
			if (settingsListener != null)
				settingsListener.setApplyEnabled(true);
		}
	}

	public void onDismiss(ActionEvent actionevent) {
		hideOwnerFrame();
	}

	/**
	 * Marks the panel dirty for checkbox changes in either direction and for any fullScreenCombo
	 * event. On each change, the other three combos fire DESELECTED for the old item and SELECTED
	 * for the new one, so ignoring DESELECTED counts the change once. Checkboxes cannot be
	 * filtered that way, since unticking fires only DESELECTED.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() != ItemEvent.SELECTED) {
			if (e.getSource() == deviceCombo) {
				return;
			} else if (e.getSource() == codecCombo) {
				return;
			} else if (e.getSource() == qualityCombo) {
				return;
			}
		} 

		dirty = true;
		if (settingsListener != null)
			settingsListener.setApplyEnabled(true);
	}

	public void hideOwnerFrame() {
		if (ownerFrame != null)
			ownerFrame.setVisible(false);
	}

	public void setFps(int fps) {
		settings.setFrameRate(fps);
	}

	public void setInputPort(int port) {
		settings.setInputPort(port);
	}

	/**
	 * Shows the used bandwidth, or inactiveBandwidthLabel for negative values. Example: -1 gives
	 * the inactive text, 0 is shown as 1, and 480 is shown as 480.
	 */
	public void setBandwidthLabel(int bandwidth) {
		String textMessage = Messages.format(
				bandwidthValueLabel, bandwidth > 0 ? bandwidth : 1);
		bandwidthStatusLabel.setText(bandwidth > -1 ? textMessage
				: inactiveBandwidthLabel);
	}

	/**
	 * Moves the slider to a new value while keeping its current range, through the same muted path
	 * as configureBandwidthSlider.
	 */
	private void resetBandwidthSlider(int value) {
		configureBandwidthSlider(bandwidthSlider.getMinimum(),
				bandwidthSlider.getMaximum(), value);
	}

	/**
	 * Changes range and value with the change listeners detached, so stateChanged does not run and
	 * dirty stays as it was. The value text is refreshed here instead, and the bandwidth manager
	 * gets the new priority. The listeners are reattached in finally, so an exception from
	 * formatting or setPriority still leaves the slider listening.
	 */
	private void configureBandwidthSlider(int min, int max, int value) {
		// Every change listener is detached, not only this panel, so any other listener on the
		// slider also misses these changes.
		ChangeListener[] listeners = bandwidthSlider.getChangeListeners();
		for (int i = 0; listeners != null && i < listeners.length; i++)
			bandwidthSlider.removeChangeListener(listeners[i]);
		try {
			// The cap is applied before setMaximum so the slider never exceeds MAX_BANDWIDTH.
			// Example: a maximum of 8000 becomes 5000.
			max = Math.min(max, MAX_BANDWIDTH);
			bandwidthSlider.setMinimum(min);
			bandwidthSlider.setMaximum(max);
			// JSlider clamps the value into its range, so the value read back can differ from the
			// one passed. With a range of 1 to 5000, 6000 becomes 5000 and 0 becomes 1.
			bandwidthSlider.setValue(value);
			int bw = bandwidthSlider.getValue();
			String newValue = Messages.format(
					bandwidthValueLabel, bw);
			bandwidthValueText.setText(newValue);
			// The manager is sent the clamped value times 1000, so 5000 yields a priority of
			// 5,000,000.
			bitrateController.setPriority(lock, bw * 1000);
		} finally {
			for (int i = 0; listeners != null && i < listeners.length; i++)
				bandwidthSlider.addChangeListener(listeners[i]);
		}
	}

	/**
	 * Current slider value in slider units, not multiplied by 1000.
	 */
	public int getBandwidth() {
		return bandwidthSlider.getValue();
	}

	private void warnAdvancedRendering() { // unused
		if (advancedWarningShown)
			return;
		if (advancedCheck.isSelected() != VideoCodecChain.isAdvancedRendering()) {
			VideoCodecChain.setDebugMode(advancedCheck.isSelected());
			advancedWarningShown = true;
			JOptionPane.showOptionDialog(this, advancedRenderingMessage,
					advancedRenderingHeader, JOptionPane.DEFAULT_OPTION,
					JOptionPane.INFORMATION_MESSAGE, null,
					DialogButtons.OK_BUTTON_NAMES,
					DialogButtons.OK_BUTTON_NAMES[0]);
		}
	}

	private void clearAdvanced() { // unused
	}

	/**
	 * Passes the selected codec's id and type to the handler, then reads getQualityScale for the
	 * quality slider maximum after the codec is set. With no selection it does nothing.
	 */
	private void applyCodec() {
		if (codecCombo.getSelectedItem() != null) {
			CodecInfo ci = (CodecInfo) codecCombo.getSelectedItem();
			settings.setCodec(ci.codecId, ci.codecType);
			qualitySlider.setMaximum(settings.getQualityScale());
		}
	}

	/**
	 * Opens the capture device's own settings. On macOS the handler's source dialog runs on a
	 * separate thread, so this event handler returns at once. Elsewhere, transmission is paused
	 * while a preview dialog for the selected device is shown, then resumed. A NoPreviewException
	 * or VideoDeviceException shows the camera error and closes the handler.
	 */
	public void onDeviceSettings(ActionEvent actionEvent) {
		try {
			if (OS.isMacintosh()) {
				ThreadUtil.createThread(new Runnable() {

					public void run() {
						settings.showSourceDialog();
					}
				}, "mStar - VideoSourceDialog").start();
			} else {
				// need to disable device while dialog is open
				boolean wasTransmitting = settings.transmitting;
				if (wasTransmitting) {
					settings.setTransmitting(false);
					settings.waitUnlocked();
				}
				// The preview is given the index carried by the selected DeviceItem, not its
				// position in the combo.
				VideoPreviewDialog prev = new VideoPreviewDialog(
						((DeviceItem) deviceCombo.getSelectedItem()).index,
						settingsListener);
				if (prev != null) {
					if (settingsListener != null)
						prev.setLocation(settingsListener.getLocationOnScreen());
					prev.setVisible(true);
					prev.dispose();
				}
				// Transmission is resumed only when it was running before, so an idle handler
				// stays idle.
				if (wasTransmitting) {
					settings.setTransmitting(true);
				}
			}
		} catch (NoPreviewException e) {
			// Both exception types get the same error dialog, with no parent component, followed
			// by closing the handler.
			ErrorMessage.showErrorMessage(null, cameraErrorHeader,
					cameraErrorMessage, "");
			settings.close();
		} catch (VideoDeviceException e) {
			ErrorMessage.showErrorMessage(null, cameraErrorHeader,
					cameraErrorMessage, "");
			settings.close();
		}
	}

	/**
	 * Resets bandwidth to the slider maximum, frame rate to 25 and quality to index 1. The
	 * bandwidth reset runs with listeners detached and leaves dirty alone. The quality combo keeps
	 * its listener, so a real change of quality marks the panel dirty and enables Apply. No
	 * preference is written here.
	 */
	public void onDefaultSettings(ActionEvent actionevent) {
		resetBandwidthSlider(bandwidthSlider.getMaximum());
		setFps(25);
		setQualityEnabled(1, false);
	}

	/**
	 * Registers the owning preferences dialog; later edits enable its Apply button through
	 * setApplyEnabled.
	 */
	public void handleEvent(PreferencesDialog settingsHandler) {
		settingsListener = settingsHandler;
	}

	/**
	 * This is the apply step, and it does nothing unless a control changed. Listeners are muted
	 * while it writes, so its own writes cannot set dirty again. Each control goes to a
	 * setter named for its key: followCheck to the video_follows_audio key, lipsyncCheck to the
	 * lipsync key, frameLimitCheck to frame_limit, grabbingFrameLimitCheck to
	 * frame_limit_grabbing, grabbingScalingCheck to frame_grabbing_scaling, fullScreenCombo to
	 * full_screen_index and deviceCombo to video_device_index.
	 */
	public boolean applyChanges() {
		// Returns true on every path, whether or not anything was written.
		if (!dirty)
			return true;
		removeListeners();

		setVideoFollowsAudio(followCheck.isSelected());
		// The resize checkbox is not written while resize is disabled by TimeBomb, so its stored
		// value stays as it was.
		if (!TimeBomb.resizeDisabled)
			setResizeVideoWindow(resizeCheck.isSelected());
		setLipsync(lipsyncCheck.isSelected());
		setFrameLimit(frameLimitCheck.isSelected());
		// The full-screen index is written even without a handler, since it does not touch
		// settings. The setters in the block below pass values to the handler and so run only when
		// one exists.
		setFullScreenIndex(((ScreenItem) fullScreenCombo.getSelectedItem()).index);

		if (settings != null) {
			setCodec(
					((CodecInfo) codecCombo.getSelectedItem()).toString());
			setQuality(qualityCombo.getSelectedIndex());
			setBandwidth(bandwidthSlider.getValue());
			setFrameLimitGrabbing(grabbingFrameLimitCheck.isSelected());
			setFrameGrabbingScaling(grabbingScalingCheck.isSelected());
			setVideoDeviceIndex(((DeviceItem) deviceCombo.getSelectedItem()).index);
			// Per-device values are stored under keys ending in the handler's current device name,
			// so each capture device keeps its own input port, colour values and colour standard.
			String deviceName = settings.getDeviceName();
			if (deviceName != null) {
				// The input port is read back from the handler rather than from a control on this
				// panel.
				if (VideoDeviceHandler.isDriverPlatform()) {
					prefs.setUserValue(
							"prineto.video.inputport." + deviceName, Integer
									.toString(settings.getInputPort()));
				}
				// The colour sliders already act on the handler live. Storing their values here
				// lets reloadValues restore them for this device later.
				if (VideoDeviceHandler.isLinux()) {
					prefs.setUserValue("prineto.video.hue." + deviceName,
							Integer.toString(hueSlider.getValue()));
					prefs.setUserValue("prineto.video.contrast." + deviceName,
							Integer.toString(contrastSlider.getValue()));
					prefs.setUserValue("prineto.video.brightness."
							+ deviceName, Integer.toString(brightnessSlider
							.getValue()));
					prefs.setUserValue("prineto.video.saturation." + deviceName,
							Integer.toString(saturationSlider.getValue()));
				}
				// The colour standard is always written as "0" here. reloadValues reads it back into
				// the grabber.
				if (VideoDeviceHandler.isSupportedOs()) {
					prefs.setUserValue("prineto.video.colorstandard."
							+ deviceName, "0");
				}
			}
		}

		dirty = false;
		addListeners();
		return true;
	}

	/**
	 * Loads stored preferences into the controls and returns true. Each option goes through
	 * setXEnabled(value, false), which updates the control and the handler but writes no key. The
	 * matching isXEditable then decides whether the user may change the control. Per-session keys
	 * use the session id fetched first, and per-device values use the handler's device name.
	 */
	public boolean reloadValues() {
		// The session id, fetched from the main frame, must be current before the codec, quality
		// and bandwidth keys are built, since each of them ends in it.
		sessionId = PrinetoMainFrame.getSessionId();
		removeListeners();
		dirty = false;

		// followCheck gets the video_follows_audio value, and its enabled state comes from
		// isVideoFollowsAudioEditable, which checks the same key.
		setVideoFollowsAudioEnabled(isVideoFollowsAudio(), false);
		followCheck.setEnabled(isVideoFollowsAudioEditable());
		// The resize checkbox's enabled state comes from isFrameGrabbingEnabled, which checks the
		// resize key. While TimeBomb.resizeDisabled is set, the checkbox is both unticked and
		// disabled.
		setResizeVideoWindowEnabled(isResizeVideoWindow(), false);
		resizeCheck.setEnabled(isFrameGrabbingEnabled());
		// isAdvancedRenderingEditable returns false, so the advanced checkbox is disabled after
		// every reload.
		advancedCheck.setEnabled(isAdvancedRenderingEditable());
		setLipsyncEnabled(isLipsync(), false);
		lipsyncCheck.setEnabled(isLipsyncEditable());
		setFrameLimitEnabled(isFrameLimit(), false);
		frameLimitCheck.setEnabled(isFrameLimitEditable());

		// These options pass their values to the handler, so they are loaded only when one is
		// present.
		if (settings != null) {
			setFrameLimitGrabbingEnabled(isFrameLimitGrabbing(), false);
			grabbingFrameLimitCheck.setEnabled(isFrameLimitGrabbingEditable());
			setFrameGrabbingScalingEnabled(isFrameGrabbingScaling(), false);
			grabbingScalingCheck.setEnabled(isFrameGrabbingScalingEditable());
			setFullScreenIndexEnabled(getFullScreenIndex(), false);
			setVideoDeviceIndexEnabled(getVideoDeviceIndex(), false);
			deviceCombo.setEnabled(isVideoDeviceEditable());
			// getCodec falls back to defaultCodec. A stored name that matches no combo entry
			// leaves the current codec selected and unapplied, and applying a matching one also
			// resets the quality slider maximum.
			setCodecEnabled(getCodec(), false);
			codecCombo.setEnabled(isCodecEditable());
			setQualityEnabled(getQualityValue(), false);
			qualityCombo.setEnabled(isQualityEditable());
			// getBandwidthValue falls back to the slider maximum. A stored value outside the range
			// is clamped by the slider, and nothing is written back.
			setBandwidthEnabled(getBandwidthValue(), false);
			bandwidthSlider.setEnabled(isBandwidthEditable());

			// Any exception here, including NumberFormatException from a stored value that is not
			// an integer, ends the remaining per-device reads and is ignored. Controls already set
			// keep their new values.
			try {
				String deviceName = settings.getDeviceName();
				if (deviceName != null) {
					String value;
					if (VideoDeviceHandler.isDriverPlatform()) {
						if ((value = prefs
								.getValue("prineto.video.inputport."
										+ deviceName)) != null)
							setInputPort(Integer.parseInt(value));
					}

					// Setting a colour slider fires its own listener, which removeListeners does
					// not detach, so reloaded colour values reach the handler at once.
					if (VideoDeviceHandler.isLinux()) {
						if ((value = prefs.getValue("prineto.video.hue."
								+ deviceName)) != null)
							hueSlider.setValue(Integer.parseInt(value));
						if ((value = prefs
								.getValue("prineto.video.brightness."
										+ deviceName)) != null)
							brightnessSlider.setValue(Integer.parseInt(value));
						if ((value = prefs
								.getValue("prineto.video.contrast."
										+ deviceName)) != null)
							contrastSlider.setValue(Integer.parseInt(value));
						if ((value = prefs.getValue(
								"prineto.video.saturation." + deviceName)) != null)
							saturationSlider.setValue(Integer.parseInt(value));
					}

					// The colour standard is only passed to the handler; this panel has no control
					// for it.
					if (VideoDeviceHandler.isSupportedOs()) {
						if ((value = prefs
								.getValue("prineto.video.colorstandard."
										+ deviceName)) != null) {
							settings.setColorStandard(Integer.parseInt(value));
						}
					}
				}
			} catch (Exception e) {
			}
		}

		addListeners();
		return true;
	}

	/**
	 * When true, shows the server status text, after first calling setClientMode(false). That call
	 * leaves inactive mode and re-enables controls, so the two modes never hold together. When
	 * false, it only blanks the status text.
	 */
	public void setServerMode(boolean currentlyPlaying) {
		if (currentlyPlaying) {
			setClientMode(false);
			statusLabel.setText(multiSenderServerLabel);
		} else {
			statusLabel.setText(" ");
		}
	}

	/**
	 * Client mode sets inactiveMode and recomputes the enabling of the bandwidth, grabbing,
	 * compression, quality and device controls from inactiveMode, enabled and the matching
	 * isXEditable. Turning it on first calls setServerMode(false), which only blanks the status
	 * text, so the two methods do not call each other further.
	 */
	public void setClientMode(boolean currentlyPlaying) {
		if (currentlyPlaying) {
			setServerMode(false);
			statusLabel.setText(multiSenderClientLabel);
		} else {
			statusLabel.setText(" ");
		}
		inactiveMode = currentlyPlaying;
		bandwidthPanel.setEnabled(!inactiveMode && enabled);
		bandwidthSlider.setEnabled(!inactiveMode && isBandwidthEditable());
		requestedBandwidthTitle.setEnabled(!inactiveMode && enabled);
		bandwidthValueText.setEnabled(!inactiveMode && enabled);
		usedBandwidthTitle.setEnabled(!inactiveMode && enabled);
		bandwidthStatusLabel.setEnabled(!inactiveMode && enabled);
		grabbingFrameLimitCheck.setEnabled(!inactiveMode && isFrameLimitGrabbingEditable());
		grabbingScalingCheck.setEnabled(!inactiveMode && isFrameGrabbingScalingEditable());

		compressionPanel.setEnabled(!inactiveMode && enabled);
		compressionTitle.setEnabled(!inactiveMode && enabled);
		codecCombo.setEnabled(!inactiveMode && isCodecEditable());
		qualityTitle.setEnabled(!inactiveMode && enabled);
		qualityValueText.setEnabled(!inactiveMode && enabled);
		qualityPanel.setEnabled(!inactiveMode && enabled);
		qualitySlider.setEnabled(!inactiveMode && isQualityEditable());
		qualityCombo.setEnabled(!inactiveMode && isQualityEditable());
		defaultSettingsButton.setEnabled(!inactiveMode && enabled);

		deviceSettingsButton.setEnabled(!inactiveMode && enabled);
		// The device label and combo ignore inactiveMode, so the capture device can still be
		// changed in client mode if its key is editable.
		captureLabel.setEnabled(isVideoDeviceEditable());
		deviceCombo.setEnabled(isVideoDeviceEditable());

		// The colour controls exist only on Linux, where buildLayout created them; the handler
		// check matches the one in setEnabledMode.
		if (settings != null) {
			if (VideoDeviceHandler.isLinux()) {
				advancedButton.setEnabled(!inactiveMode && enabled);

				contrastSlider.setEnabled(!inactiveMode && enabled);
				hueSlider.setEnabled(!inactiveMode && enabled);
				brightnessSlider.setEnabled(!inactiveMode && enabled);
				saturationSlider.setEnabled(!inactiveMode && enabled);
			}
		}
	}

	public String getErrorMessage() {
		return selectedInput;
	}

	/**
	 * Selects and applies the named codec and records it as a user value for the current session.
	 */
	public void setCodec(String name) {
		setCodecEnabled(name, true);
	}

	public void setCodecEnabled(String name, boolean enabled) {
		setCodecOptions(name, enabled, false);
	}

	/**
	 * Selects the codec whose toString equals name, applies it to the handler, then writes the
	 * session's codec key. It uses setAndSave when save is true, otherwise setUserValue when
	 * enabled is true, otherwise nothing. An unknown name changes nothing and writes nothing. The
	 * same save-before-enabled rule holds in every setXOptions below.
	 */
	public void setCodecOptions(String name, boolean enabled, boolean save) {
		int idx = 0;
		// The search runs from the last item down, and idx holds the 1-based position, so 0 means
		// no match. Example: with items A, B, C and name B, C is tried at i = 3 and B matches at i
		// = 2. Position 1 is selected and idx becomes 2.
		for (int i = codecCombo.getItemCount(); i > 0; i--)
			if (name.equals(((CodecInfo) codecCombo.getItemAt(i - 1))
					.toString())) {
				codecCombo.setSelectedIndex(i - 1);
				idx = i;
				break;
			}
		if (idx == 0)
			return;
		applyCodec();

		if (save) {
			prefs.setAndSave("prineto.video.codec." + sessionId, name);
		} else if (enabled) {
			prefs.setUserValue("prineto.video.codec." + sessionId, name);
		}
	}

	public String getCodec() {
		return prefs.getString(("prineto.video.codec." + sessionId),
				defaultCodec);
	}

	/**
	 * The codec combo is editable only when the panel is not read-only, is enabled, and the
	 * session's codec key is unset.
	 */
	public boolean isCodecEditable() {
		return !isReadOnly()
				&& enabled
				&& prefs.isUnset("prineto.video.codec." + sessionId);
	}

	public void setQuality(int value) {
		setQualityEnabled(value, true);
	}

	public void setQualityEnabled(int value, boolean enabled) {
		setQualityOptions(value, enabled, false);
	}

	/**
	 * Clamps the index into the combo's range, selects it, passes it to the handler and stores the
	 * clamped value. Example with three items: 5 becomes 2 and -1 becomes 0. A handler must be
	 * set, as it is used here without a null check.
	 */
	public void setQualityOptions(int value, boolean enabled, boolean save) {
		value = Math.max(Math.min(value, qualityCombo.getItemCount() - 1), 0);
		qualityCombo.setSelectedIndex(value);
		settings.setQuality(value);

		if (save) {
			prefs.setAndSave("prineto.video.quality." + sessionId, Integer
					.toString(value));
		} else if (enabled) {
			prefs.setUserValue("prineto.video.quality." + sessionId, Integer
					.toString(value));
		}
	}

	/**
	 * Defaults to 1, the middle of the three quality entries.
	 */
	public int getQualityValue() {
		return prefs
				.getInt("prineto.video.quality." + sessionId, 1);
	}

	public boolean isQualityEditable() {
		return enabled
				&& prefs.isUnset("prineto.video.quality." + sessionId);
	}

	public void setBandwidth(int value) {
		setBandwidthEnabled(value, true);
	}

	public void setBandwidthEnabled(int value, boolean enabled) {
		setBandwidthOptions(value, enabled, false);
	}

	/**
	 * Moves the slider within its current range, then stores the value as given rather than as
	 * clamped. Example with a maximum of 5000: 9000 shows as 5000 on the slider, while 9000 is
	 * stored.
	 */
	public void setBandwidthOptions(int value, boolean enabled, boolean save) {
		resetBandwidthSlider(value);

		if (save) {
			prefs.setAndSave("prineto.video.bps." + sessionId, Integer
					.toString(value));
		} else if (enabled) {
			prefs.setUserValue("prineto.video.bps." + sessionId, Integer
					.toString(value));
		}
	}

	/**
	 * Without a stored value the default is the slider's current maximum, so the result depends on
	 * the range set before the call.
	 */
	public int getBandwidthValue() {
		int def = bandwidthSlider.getMaximum();
		return prefs.getInt("prineto.video.bps." + sessionId, def);
	}

	public boolean isBandwidthEditable() {
		return enabled
				&& prefs.isUnset("prineto.video.bps." + sessionId);
	}

	public void setFrameLimitGrabbing(boolean enabled) {
		setFrameLimitGrabbingEnabled(enabled, true);
	}

	public void setFrameGrabbingScalingEnabled(boolean enabled, boolean external) {
		setFrameGrabbingScalingOptions(enabled, external, false);
	}

	/**
	 * Ticks the scaling checkbox, caches the value and passes it to the handler. The key is
	 * global, not per session, and external takes the place of the enabled flag used by the other
	 * setters.
	 */
	public void setFrameGrabbingScalingOptions(boolean enabled, boolean external, boolean save) {
		grabbingScalingCheck.setSelected(enabled);
		grabbingScaling = enabled;
		settings.setUseScaling(grabbingScaling);

		if (save) {
			prefs.setAndSave("prineto.video.frame_grabbing_scaling",
					Boolean.toString(enabled));
		} else if (external) {
			prefs.setUserValue("prineto.video.frame_grabbing_scaling",
					Boolean.toString(enabled));
		}
	}

	public void showMessage(String title) {
	}

	public void setFrameGrabbingScaling(boolean value) {
		setFrameGrabbingScalingEnabled(value, true);
	}

	/**
	 * Scaling can be edited only on macOS, and there only when the panel is enabled and the key is
	 * unset.
	 */
	public boolean isFrameGrabbingScalingEditable() {
		if (!OS.isMacintosh())
			return false;
		return enabled
				&& prefs.isUnset("prineto.video.frame_grabbing_scaling");
	}

	public void setFrameLimit(boolean value) {
		setFrameLimitEnabled(value, true);
	}

	public void setFrameLimitEnabled(boolean enabled, boolean external) {
		setFrameLimitOptions(enabled, external, false);
	}

	/**
	 * The event is built before frameLimit is updated, so it carries both the new argument and the
	 * previously cached value. The follow, resize and lip-sync setters use the same order.
	 */
	public void setFrameLimitOptions(boolean enabled, boolean external, boolean save) {
		frameLimitCheck.setSelected(enabled);
		notifyPrefsChanged(new PrefsChangeEvent(this, enabled, frameLimit,
				"prineto.video.frame_limit"));
		frameLimit = enabled;

		if (save) {
			prefs.setAndSave("prineto.video.frame_limit", Boolean
					.toString(enabled));
		} else if (external) {
			prefs.setUserValue("prineto.video.frame_limit", Boolean
					.toString(enabled));
		}
	}

	public boolean isFrameGrabbingScaling() {
		return prefs.getBoolean("prineto.video.frame_grabbing_scaling", false);
	}

	public boolean isFrameLimitGrabbingEditable() {
		return enabled
				&& prefs.isUnset("prineto.video.frame_limit_grabbing");
	}

	/**
	 * Never editable on macOS. Elsewhere it depends only on the key being unset, not on the
	 * enabled flag.
	 */
	public boolean isFrameLimitEditable() {
		if (OS.isMacintosh())
			return false;
		return prefs.isUnset("prineto.video.frame_limit");
	}

	public void setFrameLimitGrabbingEnabled(boolean enabled, boolean external) {
		setFrameLimitGrabbingOptions(enabled, external, false);
	}

	/**
	 * Ticks the grabbing frame-limit checkbox, caches the value and switches the handler's
	 * low-frame-rate setting; like scaling, it needs a handler.
	 */
	public void setFrameLimitGrabbingOptions(boolean enabled, boolean external, boolean save) {
		grabbingFrameLimitCheck.setSelected(enabled);
		frameLimitGrabbing = enabled;
		settings.setLowFrameRate(frameLimitGrabbing);

		if (save) {
			prefs.setAndSave("prineto.video.frame_limit_grabbing", Boolean
					.toString(enabled));
		} else if (external) {
			prefs.setUserValue("prineto.video.frame_limit_grabbing", Boolean
					.toString(enabled));
		}
	}

	/**
	 * When the key is unset, the default is true on macOS and false elsewhere.
	 */
	public boolean isFrameLimitGrabbing() {
		return prefs.getBoolean("prineto.video.frame_limit_grabbing", OS.isMacintosh());
	}

	public boolean isFrameLimit() {
		return false;
	}

	public void setVideoFollowsAudio(boolean value) {
		setVideoFollowsAudioEnabled(value, true);
	}

	public void setVideoFollowsAudioEnabled(boolean enabled, boolean external) {
		setVideoFollowsAudioOptions(enabled, external, false);
	}

	public void setVideoFollowsAudioOptions(boolean enabled, boolean external, boolean save) {
		followCheck.setSelected(enabled);
		notifyPrefsChanged(new PrefsChangeEvent(this, enabled, followAudio,
				"prineto.video.video_follows_audio"));
		followAudio = enabled;

		if (save) {
			prefs.setAndSave("prineto.video.video_follows_audio", Boolean
					.toString(enabled));
		} else if (external) {
			prefs.setUserValue("prineto.video.video_follows_audio", Boolean
					.toString(enabled));
		}
	}

	/**
	 * Video-follows-audio and lip sync both default to true when their keys are unset.
	 */
	public boolean isVideoFollowsAudio() {
		return prefs.getBoolean("prineto.video.video_follows_audio", true);
	}

	/**
	 * Ignores the enabled flag, as the lip-sync and frame-limit checks do.
	 */
	public boolean isVideoFollowsAudioEditable() {
		return prefs.isUnset("prineto.video.video_follows_audio");
	}

	/**
	 * Changes only whether the resize checkbox can be used; its selection and stored value stay as
	 * they are.
	 */
	public void setAdvancedRendering(boolean enabled) {
		resizeCheck.setEnabled(enabled && isFrameGrabbingEnabled());
	}

	public void setResizeVideoWindow(boolean value) {
		setResizeVideoWindowEnabled(value, true);
	}

	public void setResizeVideoWindowEnabled(boolean enabled, boolean external) {
		setResizeVideoWindowOptions(enabled, external, false);
	}

	public void setResizeVideoWindowOptions(boolean enabled, boolean external, boolean save) {
		resizeCheck.setSelected(enabled);
		notifyPrefsChanged(new PrefsChangeEvent(this, enabled, resizeWindow,
				"prineto.video.resize_video_window"));
		resizeWindow = enabled;
		if (save) {
			prefs.setAndSave("prineto.video.resize_video_window", Boolean
					.toString(enabled));
		} else if (external) {
			prefs.setUserValue("prineto.video.resize_video_window", Boolean
					.toString(enabled));
		}
	}

	/**
	 * While TimeBomb.resizeDisabled is set, this reports false whatever is stored.
	 */
	public boolean isResizeVideoWindow() {
		if (TimeBomb.resizeDisabled) {
			return false;
		}
		return prefs.getBoolean("prineto.video.resize_video_window", false);
	}

	/**
	 * Decides whether the resize checkbox is usable: false while TimeBomb.resizeDisabled is set,
	 * otherwise whether the resize key is unset.
	 */
	public boolean isFrameGrabbingEnabled() {
		if (TimeBomb.resizeDisabled) {
			return false;
		}
		return prefs.isUnset("prineto.video.resize_video_window");
	}

	public void setFullScreenIndex(int value) {
		setFullScreenIndexEnabled(value, true);
	}

	public void setFullScreenIndexEnabled(int value, boolean enabled) {
		setFullScreenIndexOptions(value, enabled, false);
	}

	/**
	 * Selects the screen whose ScreenItem index equals value, or position 0 if none does, and
	 * stores the selected position rather than value. When several items match, the last one wins.
	 * Example with two screens and value 5: position 0 is selected and 0 is stored.
	 */
	public void setFullScreenIndexOptions(int value, boolean enabled, boolean save) {
		int itemCount = fullScreenCombo.getItemCount();
		int selected = 0;
		for (int i = 0; i < itemCount; i++)
			if (((ScreenItem) fullScreenCombo.getItemAt(i)).index == value)
				selected = i;
		fullScreenCombo.setSelectedIndex(selected);

		if (save) {
			prefs.setAndSave("prineto.video.full_screen_index", Integer
					.toString(selected));
		} else if (enabled) {
			prefs.setUserValue("prineto.video.full_screen_index", Integer
					.toString(selected));
		}
	}

	public int getFullScreenIndex() {
		return prefs.getInt("prineto.video.full_screen_index", 0);
	}

	public void setVideoDeviceIndex(int value) {
		setVideoDeviceIndexEnabled(value, true);
	}

	public void setVideoDeviceIndexEnabled(int value, boolean enabled) {
		setVideoDeviceIndexOptions(value, enabled, false);
	}

	/**
	 * Unlike setFullScreenIndexOptions, this stores the requested value itself, even when no
	 * device matches and position 0 is selected instead.
	 */
	public void setVideoDeviceIndexOptions(int value, boolean enabled, boolean save) {
		// Example with two devices and value 3: position 0 is selected, 3 is stored, and the
		// handler gets the index of the item at position 0.
		int itemCount = deviceCombo.getItemCount();
		int selected = 0;
		for (int i = 0; i < itemCount; i++)
			if (((DeviceItem) deviceCombo.getItemAt(i)).index == value)
				selected = i;
		// only touch the combo when the device actually changes
		if (deviceCombo.getSelectedIndex() != selected)
			deviceCombo.setSelectedIndex(selected);

		if (save) {
			prefs.setAndSave("prineto.video.video_device_index", Integer
					.toString(value));
		} else if (enabled) {
			prefs.setUserValue("prineto.video.video_device_index", Integer
					.toString(value));
		}
		// selectedDevice and the handler follow the combo's current item, so they agree with the
		// combo even when the requested index had no match.
		selectedDevice = (DeviceItem) deviceCombo.getSelectedItem();
		if (settings != null)
			settings.setDeviceIndex(selectedDevice.index);
	}

	public int getVideoDeviceIndex() {
		return prefs.getInt("prineto.video.video_device_index", 0);
	}

	public boolean isVideoDeviceEditable() {
		return enabled
				&& prefs.isUnset("prineto.video.video_device_index");
	}

	public void setLipsyncEnabled(boolean enabled, boolean external) {
		setLipsyncOptions(enabled, external, false);
	}

	public void setLipsyncOptions(boolean enabled, boolean external, boolean save) {
		lipsyncCheck.setSelected(enabled);
		notifyPrefsChanged(new PrefsChangeEvent(this, enabled, lipsync,
				"prineto.video.lipsync"));
		lipsync = enabled;
		if (save) {
			prefs.setAndSave("prineto.video.lipsync", Boolean.toString(enabled));
		} else if (external) {
			prefs
					.setUserValue("prineto.video.lipsync", Boolean
							.toString(enabled));
		}
	}

	public boolean isLipsync() {
		return prefs.getBoolean("prineto.video.lipsync", true);
	}

	public boolean isLipsyncEditable() {
		return prefs.isUnset("prineto.video.lipsync");
	}

	public void setFrameLimitFlag(boolean enabled) {
		setFrameLimitFlagEnabled(enabled, true);
	}

	public void setFrameLimitFlagEnabled(boolean enabled, boolean external) {
		setFrameLimitFlagOptions(enabled, external, false);
	}

	public void setFrameLimitFlagOptions(boolean enabled, boolean external, boolean save) {
	}

	public boolean isAdvancedRendering() {
		return prefs.getBoolean("prineto.video.advanced_rendering", false);
	}

	public boolean isAdvancedRenderingEditable() {
		return false;
	}

	public void setLipsync(boolean followsAudio) {
		setLipsyncEnabled(followsAudio, true);
	}

	// PrefsListener Stuff --------------------------------------------------------

	public void addVideoListener(PrefsChangeListener pl) {
		// Ignores null and listeners already registered, so each listener is notified once per
		// event however often it is added.
		if (listeners == null)
			return;
		if (pl != null)
			if (!listeners.contains(pl))
				listeners.add(pl);
	}

	/**
	 * Removing a listener that was never added does nothing.
	 */
	public void removeVideoListener(PrefsChangeListener pl) {
		if (listeners == null)
			return;
		if (pl != null) {
			if (listeners.contains(pl))
				listeners.remove(pl);
		}
	}

	/**
	 * Calls each listener in turn on the calling thread. An exception from one listener stops the
	 * rest and propagates to the setter that fired the event.
	 */
	private void notifyPrefsChanged(PrefsChangeEvent pe) {
		if (listeners == null)
			return;
		if (listeners.isEmpty())
			return;
		if (pe == null)
			return;

		Enumeration ldrs = listeners.elements();
		while (ldrs.hasMoreElements()) {
			PrefsChangeListener ml = (PrefsChangeListener) ldrs.nextElement();
			ml.prefsChanged(pe);
		}
	}

	/**
	 * Copies the argument into enabled and recomputes control enabling from it, inactiveMode and
	 * each editability check. False greys out the device, bandwidth, codec, quality and grabbing
	 * controls and, on Linux, the colour controls. Unlike setClientMode, it leaves
	 * defaultSettingsButton and the compression, quality and bandwidth panels themselves
	 * untouched.
	 */
	public void setEnabledMode(boolean currentlyPlaying) {
		enabled = currentlyPlaying;
		captureLabel.setEnabled(currentlyPlaying && isVideoDeviceEditable());
		deviceCombo.setEnabled(currentlyPlaying && isVideoDeviceEditable());
		usedBandwidthTitle.setEnabled(!inactiveMode && currentlyPlaying);
		bandwidthStatusLabel.setEnabled(!inactiveMode && currentlyPlaying);
		bandwidthSlider.setEnabled(!inactiveMode && currentlyPlaying && isBandwidthEditable());
		requestedBandwidthTitle.setEnabled(!inactiveMode && currentlyPlaying);
		bandwidthValueText.setEnabled(!inactiveMode && currentlyPlaying);
		compressionTitle.setEnabled(!inactiveMode && currentlyPlaying);
		codecCombo.setEnabled(!inactiveMode && currentlyPlaying && isCodecEditable());
		qualitySlider.setEnabled(!inactiveMode && currentlyPlaying && isQualityEditable());
		qualityValueText.setEnabled(!inactiveMode && currentlyPlaying);
		qualityTitle.setEnabled(!inactiveMode && currentlyPlaying);
		qualityCombo.setEnabled(!inactiveMode && currentlyPlaying && isQualityEditable());
		deviceSettingsButton.setEnabled(!inactiveMode && currentlyPlaying);
		grabbingFrameLimitCheck.setEnabled(!inactiveMode && currentlyPlaying && isFrameLimitGrabbingEditable());
		grabbingScalingCheck.setEnabled(!inactiveMode && currentlyPlaying && isFrameGrabbingScalingEditable());

		if (settings != null) {
			if (VideoDeviceHandler.isLinux()) {
				advancedButton.setEnabled(!inactiveMode && currentlyPlaying);
				brightnessSlider.setEnabled(!inactiveMode && currentlyPlaying);
				contrastSlider.setEnabled(!inactiveMode && currentlyPlaying);
				hueSlider.setEnabled(!inactiveMode && currentlyPlaying);
				saturationSlider.setEnabled(!inactiveMode && currentlyPlaying);
			}
		}
	}

	/**
	 * Setting the flag refreshes no control by itself; isCodecEditable reads it on the next
	 * enabling pass.
	 */
	public void setReadOnly(boolean readOnlyMode) {
		this.readOnly = readOnlyMode;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	/**
	 * Static accessor that the colour button's anonymous listener uses to reach the owning dialog;
	 * it returns null until handleEvent has run.
	 */
	public static PreferencesDialog getSettingsListener(
			VideoSourcePanel videoSourcePanel) {
		return videoSourcePanel.settingsListener;
	}
	
	/**
	 * Title for the colour dialog, read from the bundle when the class loads.
	 */
	public static String getColourTitle() {
		return colourSettingsTitle;
	}
}
