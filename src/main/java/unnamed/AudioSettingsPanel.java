/*
 * Builds the audio section of a preferences dialog. It holds output and input device/channel
 * selectors, four option checkboxes, four advanced combos, and test and defaults buttons.
 * loadPreferences reads stored values from PreferenceStore into deviceModel, the widgets and the
 * agent's AudioControl. apply writes the widget state back to the store and the control, and
 * notifies registered PrefsChangeListeners of each value that changed. Every registered selector
 * panel mirrors the one selection held in deviceModel, and suppressEvents keeps their repopulation
 * from feeding back through actionPerformed. The test button opens a modal dialog around
 * VolumeControlPanel, pausing sending and loopback until windowClosing restores them.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.device.AudioControl;
import prineto.util.OS;

/**
 * Acts as the listener for its own checkboxes, combos, buttons and selector panels, and for the
 * window events of the test dialog.
 */
public class AudioSettingsPanel
    extends JPanel
    implements AudioPanelConfig, ActionListener,
               ItemListener, WindowListener {
    /**
     * Source of the AudioControl and connection whose properties, sending state and loopback this
     * panel reads and changes.
     */
    private AudioAgent audioAgent;
    /**
     * Holds the current input and output device and channel selection that every selector panel
     * mirrors; apply may replace it with a freshly built list.
     */
    private AudioDeviceList deviceModel;

    /**
     * Stays null until setListener is first called, and apply sends change notifications only once
     * it exists.
     */
    private Vector prefsListeners;
    /**
     * Every key this panel reads or writes is PREFIX followed by one of the suffix constants
     * below.
     */
    private PreferenceStore prefs = PreferenceStore.getInstance();
    /**
     * Set through handleEvent; while it is null, changes do not enable the owner's Apply button
     * and the test dialog is built with a null owner.
     */
    private PreferencesDialog ownerWindow;

    public static final String PREFIX = "prineto.audio";
    public static final String AUTO_GAIN_CONTROL_SUFFIX = ".auto_gain_control";
    public static final String INPUT_DEVICE_NAME_SUFFIX = ".input_device_name";
    public static final String OUTPUT_DEVICE_NAME_SUFFIX = ".output_device_name";
    public static final String INPUT_CHANNEL_SUFFIX = ".input_channel";
    public static final String OUTPUT_CHANNEL_SUFFIX = ".output_channel";
    public static final String AUDIO_LOOPBACK_SUFFIX = ".audio_loopback";
    public static final String PUSH_TO_TALK_SUFFIX = ".push_to_talk";
    public static final String WALKIE_TALKIE_SUFFIX = ".walkie_talkie";

    public static final String VAD_SUFFIX = ".vad";
    public static final String NR_SUFFIX = ".nr";
    public static final String EC_MODE_SUFFIX = ".ec_mode";
    public static final String EC_TYPE_SUFFIX = ".ec_type";

    /**
     * All input selector panels handed out by getInputPanel and not yet detached; each device or
     * channel update is applied to every one of them.
     */
    private Vector inputSelectors;
    private DeviceSelectorPanel inputDeviceSelector;

    /**
     * Output counterpart of inputSelectors, filled by getOutputPanel and emptied by
     * setOutputPanel.
     */
    private Vector outputSelectors;
    private DeviceSelectorPanel outputDeviceSelector;

    private JPanel devicePanel;
    private JCheckBox pushToTalkBox;
    /**
     * The four booleans hold the last loaded or applied values, not the live checkbox state, so
     * apply can compare old against new before notifying listeners.
     */
    private boolean pushToTalk;
    private JCheckBox audioLoopboxBox;
    private boolean audioLoopback;
    private JCheckBox walkieTalkieBox;
    private boolean walkieTalkie;
    private JCheckBox autoGainBox;
    private boolean autoGain;

    private JPanel advancedPanel;
    private JComboBox vadCombo;
    /**
     * VAD, NR and EC mode values are stored as combo index minus one, so a value of 0 is the
     * second entry; ecTypeIndex below uses the combo index without an offset.
     */
    private int vadIndex;
    private JComboBox nrCombo;
    private int nrIndex;
    private JComboBox ecModeCombo;
    private int ecModeIndex;
    private JComboBox ecTypeCombo;
    private int ecTypeIndex;

    private VolumeControlPanel testPanel;
    private JButton testButton;
    private JDialog testDialog;
    private JButton defaultsButton;
    private JButton closeButton;

    /**
     * Set while this code repopulates or reselects the selector panels, so actionPerformed ignores
     * the action events those changes raise.
     */
    private boolean suppressEvents;
    /**
     * Sending state, send destinations and loopback captured when the test dialog opens;
     * windowClosing uses them to put the agent back as it was.
     */
    private boolean savedPushToTalk;
    private boolean savedLoopback;
    private int[] savedChannels;

    /**
     * Resolved once when the class loads; ResourceBundle.getString throws MissingResourceException
     * for an absent key, which makes class initialization fail.
     */
    private static final String testButtonLabel;
    private static final String defaultSettingsButtonLabel;
    private static final String outputVolumeBorderTitle;
    private static final String outputChannelLabel;
    private static final String outputDeviceLabel;
    private static final String inputVolumeBorderTitle;
    private static final String inputChannelLabel;
    private static final String inputDeviceLabel;
    private static final String pushTalkButtonLabel;
    private static final String walkieTalkieButtonLabel;
    private static final String audioLoopbackButtonLabel;
    private static final String gainControlButtonLabel;
    private static final String optionsBorderTitle;

    private static final String testDialogTitle;
    private static final String advancedBorderTitle;

    private static final String vadLabel;
    private static final String nrLabel;
    private static final String ecModeLabel;
    private static final String ecTypeLabel;

    private static final String choiceOnText;
    private static final String choiceOffText;
    private static final String choiceAutoText;
    private static final String choiceModerateText;
    private static final String choiceBalancedText;
    private static final String choiceAggressiveText;
    private static final String choiceSuppressText;
    private static final String choiceCancelText;

    /**
     * -1 serves twice: as the "no selection" index for the EC type combo, and as the stored EC
     * mode value for Off (combo index 0 minus one).
     */
    private static final int UNSET_INDEX = -1;
    private static final int CHOICE_OFF_INDEX = 0;
    private static final int CHOICE_ON_INDEX = 1;

    private static final int CHOICE_AUTO_INDEX = 0;
    private static final int CHOICE_MODERATE_INDEX = 1;
    private static final int CHOICE_BALANCED_INDEX = 2;

    private static final int CANCEL_INDEX = 0;
    private static final int SUPPRESS_INDEX = 1;

    /**
     * The three offset combos take their default plus one when selected, e.g.
     * DEFAULT_EC_MODE_INDEX 1 selects combo index 2, the third entry; the EC type default is used
     * as a raw index.
     */
    private static final boolean DEFAULT_PUSH_TO_TALK = false;
    private static final boolean DEFAULT_WALKIE_TALKIE = true;
    private static final boolean DEFAULT_AUTO_GAIN = true;
    private static final boolean DEFAULT_LOOPBACK = false;
    private static final int DEFAULT_VAD_INDEX = 0;
    private static final int DEFAULT_NR_INDEX = 0;
    private static final int DEFAULT_EC_MODE_INDEX = 1;
    private static final int DEFAULT_EC_TYPE_INDEX = 0;

    static {
	// Both bundle references come from the same Messages.getBundle call.
	ResourceBundle b = Messages.getBundle();
        ResourceBundle privacy = Messages.getBundle();

	testButtonLabel = b.getString("testButtonName");
        defaultSettingsButtonLabel = privacy.getString("defaultSettingsButtonName");
	outputVolumeBorderTitle = b.getString("outputVolumeBorderHeader");
	outputChannelLabel = b.getString("outputChannelLabel");
	outputDeviceLabel = b.getString("outputDeviceLabel");
	inputVolumeBorderTitle = b.getString("inputVolumeBorderHeader");
	inputChannelLabel = b.getString("inputChannelLabel");
	inputDeviceLabel = b.getString("inputDeviceLabel");
	pushTalkButtonLabel = b.getString("pushTalkButtonName");
	walkieTalkieButtonLabel = b.getString("walkieTalkieButtonName");
	audioLoopbackButtonLabel = b.getString("audioLoopbackButtonName");
	gainControlButtonLabel = b.getString("gainControlButtonName");
	optionsBorderTitle = b.getString("optionsBorderHeader");

	testDialogTitle = b.getString("testDialogTitle");
	advancedBorderTitle = b.getString("advancedBorderHeader");
	vadLabel = b.getString("vadLabel");
	nrLabel = b.getString("nrLabel");
	ecModeLabel = b.getString("ecModeLabel");
	ecTypeLabel = b.getString("ecTypeLabel");
	choiceOnText = b.getString("choiceTextOn");
	choiceOffText = b.getString("choiceTextOff");
	choiceAutoText = b.getString("choiceTextAuto");
	choiceModerateText = b.getString("choiceTextModerate");
	choiceBalancedText = b.getString("choiceTextBalanced");
	choiceAggressiveText = b.getString("choiceTextAggressive");
	choiceSuppressText = b.getString("choiceTextSuppress");
	choiceCancelText = b.getString("choiceTextCancel");
    }


    /**
     * Builds every widget and lays it out, then calls reloadValues last, because loadPreferences
     * reads and sets the state of all of these widgets.
     */
    public AudioSettingsPanel(AudioAgent audioAgent) {


	super();

	this.audioAgent = audioAgent;
	// The selector vectors and deviceModel must exist before getOutputPanel and getInputPanel run,
	// since both register into a vector and fill the new panel from deviceModel.
	inputSelectors = new java.util.Vector();
	outputSelectors = new java.util.Vector();

	deviceModel = new AudioDeviceList(audioAgent);

	outputDeviceSelector = getOutputPanel();
	outputDeviceSelector.addActionListener(this);
	inputDeviceSelector = getInputPanel();
	inputDeviceSelector.addActionListener(this);

	devicePanel = new JPanel();
	devicePanel.setBorder(BorderFactory
			      .createTitledBorder(
					  new EtchedBorder(
					                    EtchedBorder.RAISED),
					                            optionsBorderTitle));

	pushToTalkBox = new JCheckBox(pushTalkButtonLabel);
	// Enabled only when the agent has an AudioControl; loadPreferences later resets the enabled
	// state of each box from prefs.isUnset for its key.
	pushToTalkBox.setEnabled(audioAgent.getAudioControl() != null);
	pushToTalkBox.addItemListener(this);

	walkieTalkieBox = new JCheckBox(walkieTalkieButtonLabel);
	walkieTalkieBox.setEnabled(audioAgent.getAudioControl() != null);
	walkieTalkieBox.addItemListener(this);

	audioLoopboxBox = new JCheckBox(audioLoopbackButtonLabel);
	audioLoopboxBox.setEnabled(audioAgent.getAudioControl() != null);
	audioLoopboxBox.addItemListener(this);

	autoGainBox = new JCheckBox(gainControlButtonLabel);
	autoGainBox.setEnabled(audioAgent.getAudioControl() != null);
	autoGainBox.addItemListener(this);

	// Places the checkboxes in two columns: push-to-talk and walkie-talkie use gridx 0, loopback
	// and auto gain use gridx 1.
	GridBagLayout audioGridBagLayout = new GridBagLayout();
	devicePanel.setLayout(audioGridBagLayout);
	GridBagConstraints audioGridBagConstraints = new GridBagConstraints();
	audioGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	audioGridBagConstraints.weightx = 1.0D;
	audioGridBagLayout.setConstraints(pushToTalkBox, audioGridBagConstraints);
	devicePanel.add(pushToTalkBox);
	audioGridBagConstraints.gridx = 1;
	audioGridBagLayout.setConstraints(audioLoopboxBox, audioGridBagConstraints);
	devicePanel.add(audioLoopboxBox);
	audioGridBagConstraints.gridx = 0;
	audioGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	audioGridBagLayout.setConstraints(walkieTalkieBox, audioGridBagConstraints);
	devicePanel.add(walkieTalkieBox);
	audioGridBagConstraints.gridx = 1;
	audioGridBagLayout.setConstraints(autoGainBox, audioGridBagConstraints);
	devicePanel.add(autoGainBox);

	// Advanced
	advancedPanel = new JPanel();
	advancedPanel.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(EtchedBorder.RAISED), advancedBorderTitle));

	// The stored level is the combo index minus one, so "off" is stored as -1
	JLabel  vadLabelForCombo = new JLabel(vadLabel);
	vadCombo = new JComboBox();
	vadCombo.addItemListener(this);
	vadCombo.addItem(choiceOffText);
	vadCombo.addItem(choiceModerateText);
	vadCombo.addItem(choiceBalancedText);
	vadCombo.addItem(choiceAggressiveText);
	// DEFAULT_VAD_INDEX 0 plus one selects combo index 1, the Moderate entry; a stored level of -1
	// would select Off at index 0.
	vadIndex = DEFAULT_VAD_INDEX;
	vadCombo.setSelectedIndex(vadIndex + 1);
	vadCombo.addItemListener(this);

	JLabel  nrLabelForCombo = new JLabel(nrLabel);
	nrCombo = new JComboBox();
	nrCombo.addItemListener(this);
	nrCombo.addItem(choiceOffText);
	nrCombo.addItem(choiceModerateText);
	nrCombo.addItem(choiceBalancedText);
	nrCombo.addItem(choiceAggressiveText);
	nrIndex = DEFAULT_NR_INDEX;
	nrCombo.setSelectedIndex(nrIndex + 1);
	nrCombo.addItemListener(this);

	JLabel  ecTypeLabelForCombo = new JLabel(ecTypeLabel);
	ecTypeCombo = new JComboBox();
	ecTypeCombo.addItemListener(this);
	ecTypeCombo.addItem(choiceCancelText);
	ecTypeCombo.addItem(choiceSuppressText);
	// EC type entries map one to one onto stored values: 0 is Cancel, 1 is Suppress.
	ecTypeIndex = DEFAULT_EC_TYPE_INDEX;
	ecTypeCombo.setSelectedIndex(ecTypeIndex);
	ecTypeCombo.addItemListener(this);

	JLabel  ecModeLabelForCombo = new JLabel(ecModeLabel);
	ecModeCombo = new JComboBox();
	ecModeCombo.addItemListener(this);
	ecModeCombo.addItem(choiceOffText);
	ecModeCombo.addItem(choiceOnText);
	ecModeCombo.addItem(choiceAutoText);
	ecModeIndex = DEFAULT_EC_MODE_INDEX;
	// The default EC mode 1 plus one selects index 2, the Auto entry.
	ecModeCombo.setSelectedIndex(ecModeIndex + 1);
	ecModeCombo.addItemListener(this);

	// Four label/combo rows in the order VAD, NR, EC mode, EC type; labels sit in column 0 with
	// zero weight, so the combos in column 1 receive all the horizontal weight.
	GridBagLayout gridBag = new GridBagLayout();
	advancedPanel.setLayout(gridBag);
	GridBagConstraints c = new GridBagConstraints();
	c.insets = new java.awt.Insets(2, 4, 4, 4);
	// The combos stretch across the free width.
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weighty = 0.0D;
	c.gridheight = 1;
	c.weightx = 0.0D;
	c.gridwidth = 1;
	c.gridy = 0;
	c.gridx = 0;
	gridBag.setConstraints(vadLabelForCombo, c);
	advancedPanel.add(vadLabelForCombo);
	c.weightx = 1.0D;
	c.gridx = 1;
	gridBag.setConstraints(vadCombo, c);
	advancedPanel.add(vadCombo);
	c.weightx = 0.0D;
	c.gridx = 0;
	c.gridy = 2;
	gridBag.setConstraints(nrLabelForCombo, c);
	advancedPanel.add(nrLabelForCombo);
	c.weightx = 1.0D;
	c.gridx = 1;
	gridBag.setConstraints(nrCombo, c);
	advancedPanel.add(nrCombo);
	c.weightx = 0.0D;
	c.gridx = 0;
	c.gridy = 3;
	gridBag.setConstraints(ecModeLabelForCombo, c);
	advancedPanel.add(ecModeLabelForCombo);
	c.weightx = 1.0D;
	c.gridx = 1;
	gridBag.setConstraints(ecModeCombo, c);
	advancedPanel.add(ecModeCombo);
	c.weightx = 0.0D;
	c.gridx = 0;
	c.gridy = 4;
	gridBag.setConstraints(ecTypeLabelForCombo, c);
	advancedPanel.add(ecTypeLabelForCombo);
	c.weightx = 1.0D;
	c.gridx = 1;
	gridBag.setConstraints(ecTypeCombo, c);
	advancedPanel.add(ecTypeCombo);

	testButton = new JButton(testButtonLabel);
	testButton.addActionListener(this);
	testButton.setEnabled(audioAgent != null);
        defaultsButton = new JButton(defaultSettingsButtonLabel);
        defaultsButton.addActionListener(this);
	defaultsButton.setEnabled(audioAgent != null);

	GridBagLayout a_oGBL = new GridBagLayout();
	setLayout(a_oGBL);
	GridBagConstraints a_oGBC = new GridBagConstraints();
	a_oGBC.insets = new java.awt.Insets(5, 10, 5, 10);
	a_oGBC.anchor = GridBagConstraints.NORTHWEST;
	a_oGBC.fill = GridBagConstraints.HORIZONTAL;
	// Each section takes a full row of its own.
	a_oGBC.gridwidth = GridBagConstraints.REMAINDER;
	a_oGBL.setConstraints(outputDeviceSelector, a_oGBC);
	add(outputDeviceSelector);
	a_oGBL.setConstraints(inputDeviceSelector, a_oGBC);
	add(inputDeviceSelector);
	a_oGBL.setConstraints(devicePanel, a_oGBC);
	add(devicePanel);

	// Advanced
	a_oGBL.setConstraints(advancedPanel, a_oGBC);
	add(advancedPanel);

	// With fill NONE the two buttons keep their preferred size instead of stretching across the
	// row.
	a_oGBC.fill = GridBagConstraints.NONE;
	// The test button shares the last row with the defaults button, which takes the spare weight.
	a_oGBC.gridwidth = GridBagConstraints.RELATIVE;
	a_oGBL.setConstraints(testButton, a_oGBC);
	add(testButton);

	// The last row takes all vertical weight, so extra height collects below the buttons and the
	// sections stay packed at the top.
	a_oGBC.weighty = 1.0D;
	a_oGBC.weightx = 1.0D;
	a_oGBC.gridwidth = GridBagConstraints.REMAINDER;
	a_oGBL.setConstraints(defaultsButton, a_oGBC);
	add(defaultsButton);

	// The volume panel is built once and reused by every test dialog.
	testPanel = new VolumeControlPanel(audioAgent);
	reloadValues();
    }


    /**
     * No initialization is needed here; all setup happens in the constructor.
     */
    public final void onInit() {
    }


    /**
     * Creates another input selector that stays in step with the others. It registers the selector
     * so later updates reach it, then fills it with the current devices and channels under
     * suppressEvents, so the fill does not come back as a selection event.
     */
    public DeviceSelectorPanel getInputPanel() {
      DeviceSelectorPanel selectorPanel = new DeviceSelectorPanel(1,
          OS.isWindows(), inputVolumeBorderTitle,
          inputDeviceLabel, inputChannelLabel);

      inputSelectors.add(selectorPanel);
      selectorPanel.addActionListener(this);

      suppressEvents = true;
      updateInputDevices();
      updateInputChannels();
      suppressEvents = false;
      return selectorPanel;
    }


    /**
     * Despite its name, this detaches the given selector: it stops listening to it and removes it
     * from inputSelectors, so later device updates no longer reach it.
     */
    public void setInputPanel(DeviceSelectorPanel inputPanel) {
      DeviceSelectorPanel panel = inputPanel;
      panel.removeActionListener(this);
      inputSelectors.remove(inputPanel);
    }


    /**
     * Output counterpart of getInputPanel: registers a new selector in outputSelectors and fills
     * it with the current output devices and channels while events are suppressed.
     */
    public DeviceSelectorPanel getOutputPanel() {
      DeviceSelectorPanel selectorPanel = new DeviceSelectorPanel(0,
          OS.isWindows(),
          outputVolumeBorderTitle,
          outputDeviceLabel, outputChannelLabel);


      outputSelectors.add(selectorPanel);
      selectorPanel.addActionListener(this);

      suppressEvents = true;
      updateOutputDevices();
      updateOutputChannels();
      suppressEvents = false;
      return selectorPanel;
    }


    /**
     * Detaches the given output selector from this listener and from outputSelectors.
     */
    public void setOutputPanel(DeviceSelectorPanel outputPanel) {

      DeviceSelectorPanel panel = outputPanel;
      panel.removeActionListener(this);
      outputSelectors.remove(panel);
    }


    /**
     * Runs when an input device box is opened: it asks deviceModel to rescan its inputs and
     * rebuilds the selectors only when the rescan reports a change.
     */
    private void onInputDevicesChanged() {

      AudioDeviceInfo selectedInputDevice = deviceModel.getSelectedInput();

      if (deviceModel.refreshInputs()) {
        suppressEvents = true;
        updateInputDevices();
        updateInputChannels();
        suppressEvents = false;
      }

      // The selection is compared by reference before and after the rescan; a different object,
      // for example after the selected device disappeared, enables the owner's Apply button.
      if (selectedInputDevice != deviceModel.getSelectedInput() &&
          ownerWindow != null) {

        ownerWindow.setApplyEnabled(true);
      }
    }


    /**
     * Rebuilds every input selector's device list from deviceModel and reselects the model's
     * current input. When the model has no inputs, the existing entries are left in place and each
     * panel is disabled.
     */
    private void updateInputDevices() {
      DeviceSelectorPanel panel = null;

      AudioDeviceInfo selectedInputDevice = deviceModel.getSelectedInput();

      AudioDeviceInfo[] inputDevs = null;
      inputDevs = deviceModel.getInputs();

      if (inputDevs.length > 0) {
        Enumeration e = inputSelectors.elements();
        // Each panel is revalidated in the loop's update step, after its entries have been
        // replaced, so the layout reflects the new list; with no selectors the body never runs.
        for (; e.hasMoreElements(); panel.revalidate()) {
          panel = (DeviceSelectorPanel) e.nextElement();
          panel.clearDevices();
          for (int i = 0; i < inputDevs.length; i++) {
            panel.addDevice(inputDevs[i]);
          }
          if (selectedInputDevice != null) {
            panel.selectDevice(selectedInputDevice);
          }
        }
        // The boolean passed here records whether any input device exists.
        AudioAgentWrapper.getInstance().refreshPanelsOff(true);
      } else {
        Enumeration e = inputSelectors.elements();
        for (; e.hasMoreElements(); panel.revalidate()) {
          panel = (DeviceSelectorPanel) e.nextElement();
          panel.setEnabled(false);
        }
        AudioAgentWrapper.getInstance().refreshPanelsOff(false);
      }
    }


    /**
     * Refills every input selector's channel list from the selected input device and reselects its
     * current channel. When no input device is selected, nothing is changed and the old channel
     * entries remain.
     */
    private void updateInputChannels() {
      DeviceSelectorPanel panel = null;

      AudioDeviceInfo selectedInputDevice = deviceModel.getSelectedInput();
      if (selectedInputDevice != null) {
        AudioChannel selectedInputChannel = selectedInputDevice
            .getSelectedChannel();

        AudioChannel[] channels = selectedInputDevice.getChannels();
        Enumeration e = inputSelectors.elements();
        for (; e.hasMoreElements(); panel.revalidate()) {
          panel = (DeviceSelectorPanel) e.nextElement();
          panel.clearChannels();
          for (int i = 0; i < channels.length; i++) {
            panel.addChannel(channels[i]);
          }
          if (selectedInputChannel != null) {
            panel.selectChannel(selectedInputChannel);
          }
        }
      }
    }


    /**
     * Output counterpart of onInputDevicesChanged: rescans outputs, rebuilds the selectors only on
     * a reported change, and enables Apply when the selected output object differs afterwards.
     */
    private void onOutputDevicesChanged() {
      AudioDeviceInfo selectedOutputDevice = deviceModel.getSelectedOutput();

      if (deviceModel.refreshOutputs()) {
        suppressEvents = true;
        updateOutputDevices();
        updateOutputChannels();
        suppressEvents = false;
      }

      if (selectedOutputDevice != deviceModel.getSelectedOutput() &&
          ownerWindow != null) {
        ownerWindow.setApplyEnabled(true);
      }
    }


    /**
     * Same rebuild as updateInputDevices for the output selectors; an empty output list disables
     * each output panel and keeps its old entries.
     */
    private void updateOutputDevices() {
      DeviceSelectorPanel panel = null;

      AudioDeviceInfo selectedOutputDevice = deviceModel.getSelectedOutput();

      AudioDeviceInfo[] outputDevs = null;
      outputDevs = deviceModel.getOutputs();

      if (outputDevs.length > 0) {
        Enumeration e = outputSelectors.elements();
        for (; e.hasMoreElements(); panel.revalidate()) {
          panel = (DeviceSelectorPanel) e.nextElement();
          panel.clearDevices();
          for (int i = 0; i < outputDevs.length; i++) {
            panel.addDevice(outputDevs[i]);
          }
          if (selectedOutputDevice != null) {
            panel.selectDevice(selectedOutputDevice);
          }
        }
        // Passes whether any output device exists, mirroring the input side.
        AudioAgentWrapper.getInstance().refreshPanelsOn(true);
      } else {
        Enumeration e = outputSelectors.elements();
        for (; e.hasMoreElements(); panel.revalidate()) {
          panel = (DeviceSelectorPanel) e.nextElement();
          panel.setEnabled(false);
        }
        AudioAgentWrapper.getInstance().refreshPanelsOn(false);
      }
    }


    /**
     * Refills the output selectors' channel lists from the selected output device; with no
     * selected device it leaves them untouched.
     */
    private void updateOutputChannels() {
      DeviceSelectorPanel panel = null;

      AudioDeviceInfo selectedOutputDevice = deviceModel.getSelectedOutput();
      if (selectedOutputDevice != null) {
        AudioChannel selectedOutputChannel = selectedOutputDevice
            .getSelectedChannel();

        AudioChannel[] channels = selectedOutputDevice.getChannels();
        Enumeration e = outputSelectors.elements();
        for (; e.hasMoreElements(); panel.revalidate()) {
          panel = (DeviceSelectorPanel) e.nextElement();
          panel.clearChannels();
          for (int i = 0; i < channels.length; i++) {
            panel.addChannel(channels[i]);
          }

          if (selectedOutputChannel != null) {
            panel.selectChannel(selectedOutputChannel);
          }
        }
      }
    }


    /**
     * Handles changes from the checkboxes and advanced combos. It does not consult suppressEvents,
     * so selections made by code in the constructor, loadPreferences or the defaults button also
     * pass through here.
     */
    public void itemStateChanged(ItemEvent e) {
      Object obj = e.getSource();
      // The echo cancellation type only applies while echo cancellation is not off
      if (obj == ecModeCombo) {
        // Off is recognized by comparing the selected item's text with the Off label, not by its
        // index.
        boolean off = choiceOffText.equals(((JComboBox) obj).getSelectedItem());
	if (off) {
	    // Clearing the selection to -1 makes apply skip storing the EC type, so the last stored EC
	    // type survives while EC is off.
	    ecTypeCombo.setSelectedIndex(UNSET_INDEX);
	    ecTypeCombo.setEnabled(false);
	}
	else {
	    // Re-enabled only while prefs.isUnset reports the EC type key, and the last loaded or
	    // applied ecTypeIndex is shown again.
	    ecTypeCombo.setEnabled(prefs.isUnset(PREFIX + EC_TYPE_SUFFIX));
	    ecTypeCombo.setSelectedIndex(ecTypeIndex);
	}
      }

      // Any item change, including one made by code, marks the preferences as having pending
      // changes.
      if (ownerWindow != null) {
        ownerWindow.setApplyEnabled(true);
      }
    }


    /**
     * Dispatches button clicks and selector commands. suppressEvents is set for the whole
     * handling, so selection changes made here do not re-enter this method.
     */
    synchronized public void actionPerformed(ActionEvent ae) {
      if (suppressEvents) {
        return;
      }
      Object obj = ae.getSource();
      suppressEvents = true;

      if (obj == testButton) {
        if (testPanel == null) {
          // This early return leaves suppressEvents set to true.
          return;
        }
        // The dialog is built once and reused; dispose drops it, so the next click builds a fresh
        // one.
        if (testDialog == null) {
          testDialog = new JDialog(ownerWindow, testDialogTitle);
          testDialog.addWindowListener(this);
          testDialog.setModal(true);
          testDialog.getContentPane().setLayout(new BorderLayout());
          testDialog.getContentPane().add(testPanel, "Center");
        }
        testDialog.pack();
        // Captures the send state and destinations, then stops sending and turns off loopback, so
        // the test runs without them; windowClosing puts them back.
        savedPushToTalk = audioAgent.getAudioControl().isSending();
        savedChannels = audioAgent.getAudioControl().getDestinations();
        if (savedPushToTalk) {
          audioAgent.getAudioControl().setSending(false);
        }
        savedLoopback = audioAgent.getConnection().isLoopback();
        if (savedLoopback) {
          audioAgent.getConnection().setLoopback(false);
        }
        testPanel.refreshControls();

        Point location = testButton.getLocationOnScreen();
        Rectangle size = testButton.getBounds();

        // Anchors the dialog at the button's lower-left corner on screen (its top edge plus
        // height) and asks for placement below that point.
        Point placement = DialogPositioner.placeAtAnchor(testDialog
            .getPreferredSize(),
            location.x, location.y + size.height, DialogPositioner.POSITION_BELOW, 0);

        testDialog.setLocation(placement.x, placement.y);
        // setVisible on a modal dialog blocks until the dialog closes, and suppressEvents stays
        // true for that whole time.
        testDialog.setVisible(true);
      } else if (obj == defaultsButton) {
        // Resets only the controls that are enabled; the values reach the store and the audio
        // control only on the next apply.
        if (pushToTalkBox.isEnabled()) {
          pushToTalkBox.setSelected(DEFAULT_PUSH_TO_TALK);
        }

        if (walkieTalkieBox.isEnabled()) {
          walkieTalkieBox.setSelected(DEFAULT_WALKIE_TALKIE);
        }

        if (audioLoopboxBox.isEnabled()) {
          audioLoopboxBox.setSelected(DEFAULT_LOOPBACK);
        }

        if (autoGainBox.isEnabled()) {
          autoGainBox.setSelected(DEFAULT_AUTO_GAIN);
        }

        if (vadCombo.isEnabled()) {
          // Combo defaults again take the plus-one offset, e.g. DEFAULT_NR_INDEX 0 selects index
          // 1; the EC type default below is a raw index.
          vadCombo.setSelectedIndex(DEFAULT_VAD_INDEX + 1);
        }

        if (nrCombo.isEnabled()) {
          nrCombo.setSelectedIndex(DEFAULT_NR_INDEX + 1);
        }

        if (ecModeCombo.isEnabled()) {
          ecModeCombo.setSelectedIndex(DEFAULT_EC_MODE_INDEX + 1);
        }

        if (ecTypeCombo.isEnabled()) {
          ecTypeCombo.setSelectedIndex(DEFAULT_EC_TYPE_INDEX);
        }
      } else if ("InputDeviceSelected".equals(ae.getActionCommand())) {
        setInputDevice( ( (DeviceSelectorPanel) ae.getSource())
                       .getSelectedDevice());
        if (ownerWindow != null) {
          ownerWindow.setApplyEnabled(true);
        }
      } else if ("InputChannelSelected".equals(ae.getActionCommand())) {
        setInputChannel( ( (DeviceSelectorPanel) ae.getSource())
                        .getSelectedChannel());
        if (ownerWindow != null) {
          ownerWindow.setApplyEnabled(true);
        }
      } else if ("OutputDeviceSelected".equals(ae.getActionCommand())) {
        setOutputDevice( ( (DeviceSelectorPanel) ae.getSource())
                        .getSelectedDevice());
        if (ownerWindow != null) {
          ownerWindow.setApplyEnabled(true);
        }
      } else if ("OutputChannelSelected".equals(ae.getActionCommand())) {
        setOutputChannel( ( (DeviceSelectorPanel) ae.getSource())
                         .getSelectedChannel());
        if (ownerWindow != null) {
          ownerWindow.setApplyEnabled(true);
        }
      } else if ("InputDeviceBoxOpened".equals(ae.getActionCommand())) {
        // Opening a device box triggers a rescan of the devices; opening a channel box does
        // nothing.
        onInputDevicesChanged();
      } else if ("InputChannelBoxOpened".equals(ae.getActionCommand())) {
      } else if ("OutputDeviceBoxOpened".equals(ae.getActionCommand())) {
        onOutputDevicesChanged();
      } else if ("OutputChannelBoxOpened".equals(ae.getActionCommand())) {
      }

      // Cleared after every branch so the next event is handled again.
      suppressEvents = false;
    }


    public void windowActivated(WindowEvent e) {
    }


    public void windowClosed(WindowEvent e) {
    }


    /**
     * Runs when the user closes the test dialog: it releases the volume panel, then restores
     * sending to the saved destinations and loopback if they were active when the test began.
     */
    public void windowClosing(WindowEvent e) {
      testPanel.release();
      if (savedPushToTalk) {
        audioAgent.getAudioControl().setSendingTo(true, savedChannels);
      }
      if (savedLoopback) {
        audioAgent.getConnection().setLoopback(true);
      }
    }


    public void windowDeactivated(WindowEvent e) {
    }


    public void windowDeiconified(WindowEvent e) {
    }


    public void windowIconified(WindowEvent e) {
    }


    public void windowOpened(WindowEvent e) {
    }


    /**
     * Commits the panel state. It applies the device selection to the agent, then stores the
     * chosen devices, channels, options and advanced levels, notifies listeners of changed values,
     * and finally pushes everything to the AudioControl.
     */
    public final void apply() {
      try {
        deviceModel.applySelection();
      }
      catch (Throwable t) {
        // If applying the selection fails for any reason, the device list is rebuilt from the
        // agent, both sides are rescanned, all selectors are refilled, and the selection is
        // applied once more. A second failure propagates to the caller.
        deviceModel = new AudioDeviceList(audioAgent);
        onOutputDevicesChanged();
        onInputDevicesChanged();
        suppressEvents = true;
        updateOutputDevices();
        updateOutputChannels();
        updateInputDevices();
        updateInputChannels();
        suppressEvents = false;
        deviceModel.applySelection();
      }


      AudioDeviceInfo selectedInputDevice = deviceModel.getSelectedInput();
      if (selectedInputDevice != null) {
        AudioChannel selectedInputChannel = selectedInputDevice
            .getSelectedChannel();
        // Devices are stored by name and channels by numeric id as decimal text; loadPreferences
        // looks them up again with findInput and findChannelById.
        prefs.setUserValue(PREFIX + INPUT_DEVICE_NAME_SUFFIX, selectedInputDevice.getName());
        if (selectedInputChannel != null) {
            prefs.setUserValue(PREFIX + INPUT_CHANNEL_SUFFIX,
                               Integer.toString(selectedInputChannel.getId()));
        }
      }

      AudioDeviceInfo selectedOutputDevice = deviceModel.getSelectedOutput();
      if (selectedOutputDevice != null) {
        AudioChannel selectedOutputChannel = selectedOutputDevice
            .getSelectedChannel();
        prefs.setUserValue(PREFIX + OUTPUT_DEVICE_NAME_SUFFIX,
                           selectedOutputDevice.getName());
        if (selectedOutputChannel != null) {
          prefs.setUserValue(PREFIX + OUTPUT_CHANNEL_SUFFIX, Integer
                             .toString(selectedOutputChannel.getId()));
        }
      }

      // Each option is stored first, and its previous field value is kept so the notifications
      // below can tell whether it changed.
      prefs.setUserValue(PREFIX + PUSH_TO_TALK_SUFFIX, Boolean.toString(pushToTalkBox.isSelected()));
      boolean oldPushToTalk = pushToTalk;
      pushToTalk = pushToTalkBox.isSelected();

      prefs.setUserValue(PREFIX + WALKIE_TALKIE_SUFFIX,
                         Boolean.toString(walkieTalkieBox.isSelected()));
      boolean oldWalkieTalkie = walkieTalkie;
      walkieTalkie = walkieTalkieBox.isSelected();

      prefs.setUserValue(PREFIX + AUDIO_LOOPBACK_SUFFIX,
                         Boolean.toString(audioLoopboxBox.isSelected()));
      boolean oldAudioLoopback = audioLoopback;
      audioLoopback = audioLoopboxBox.isSelected();

      prefs.setUserValue(PREFIX + AUTO_GAIN_CONTROL_SUFFIX,
                         Boolean.toString(autoGainBox.isSelected()));
      boolean oldAutoGain = autoGain;
      autoGain = autoGainBox.isSelected();

      int oldVadIndex = vadIndex;
      // Converts the combo index back to the stored level, e.g. Balanced at index 2 is stored as 1
      // and Off at index 0 as -1.
      vadIndex = vadCombo.getSelectedIndex() - 1;
      prefs.setUserValue(PREFIX + VAD_SUFFIX, Integer.toString(vadIndex));

      int oldNrIndex = nrIndex;
      nrIndex = nrCombo.getSelectedIndex() - 1;
      prefs.setUserValue(PREFIX + NR_SUFFIX, Integer.toString(nrIndex));


      int oldEcModeIndex = ecModeIndex;
      ecModeIndex = ecModeCombo.getSelectedIndex() - 1;
      prefs.setUserValue(PREFIX + EC_MODE_SUFFIX, Integer.toString(ecModeIndex));

      int oldEcTypeIndex = ecTypeIndex;
      // When EC mode is Off the EC type combo has no selection (-1), so the stored EC type and
      // ecTypeIndex keep their earlier values.
      if (ecTypeCombo.getSelectedIndex() >= 0) {
          ecTypeIndex = ecTypeCombo.getSelectedIndex();
          prefs.setUserValue(PREFIX + EC_TYPE_SUFFIX, Integer.toString(ecTypeIndex));
      }


      // Listeners exist only after setListener; each notifier fires just for a value that differs
      // from before.
      if (prefsListeners != null) {
          notifyBooleanPrefChanged(pushToTalk, oldPushToTalk, PUSH_TO_TALK_SUFFIX);
	  notifyBooleanPrefChanged(walkieTalkie, oldWalkieTalkie,WALKIE_TALKIE_SUFFIX);
	  notifyBooleanPrefChanged(audioLoopback, oldAudioLoopback, AUDIO_LOOPBACK_SUFFIX);
	  notifyBooleanPrefChanged(autoGain, oldAutoGain, AUTO_GAIN_CONTROL_SUFFIX);

	  notifyIntPrefChanged(vadIndex, oldVadIndex, VAD_SUFFIX);
	  notifyIntPrefChanged(nrIndex, oldNrIndex, NR_SUFFIX);
	  notifyIntPrefChanged(ecModeIndex, oldEcModeIndex, EC_MODE_SUFFIX);
	  notifyIntPrefChanged(ecTypeIndex, oldEcTypeIndex, EC_TYPE_SUFFIX);
      }

      // The preferences have already been stored at this point, so they persist even when the
      // agent has no AudioControl.
      AudioControl audioControl = audioAgent.getAudioControl();
      if (audioControl == null) return;
      audioControl.setProperty("mstar.audio.pushtotalk", new Boolean(pushToTalk));
      audioControl.setProperty("mstar.audio.walkietalkie", new Boolean(walkieTalkie));
      audioControl.setProperty("mstar.audio.loopback", new Boolean(audioLoopback));
      audioControl.setProperty("mstar.audio.agc", new Boolean(autoGain));

      audioControl.setProperty("mstar.audio.vad", new Integer(vadIndex));
      audioControl.setProperty("mstar.audio.nr", new Integer(nrIndex));
      audioControl.setProperty("mstar.audio.ecmode", new Integer(ecModeIndex));
      audioControl.setProperty("mstar.audio.ectype", new Integer(ecTypeIndex));
    }


    /**
     * Sends one PrefsChangeEvent, with this panel as source, to every registered listener in
     * registration order, but only when the value actually changed; the key passed in is the bare
     * suffix, without PREFIX.
     */
    private final void notifyIntPrefChanged(int newValue, int oldValue, String key) {
      if (oldValue != newValue) {
        PrefsChangeEvent pce = new PrefsChangeEvent(this, newValue, oldValue, key);

        for (int i = 0; i < prefsListeners.size(); i++) {
          PrefsChangeListener listener = (PrefsChangeListener) (prefsListeners.elementAt(i));
          listener.prefsChanged(pce);
        }
      }
    }


    /**
     * Boolean version of notifyIntPrefChanged, with the same rule of notifying only on change.
     */
    private final void notifyBooleanPrefChanged(boolean newValue, boolean oldValue, String key) {
      if (oldValue != newValue) {
        PrefsChangeEvent pce = new PrefsChangeEvent(this, newValue, oldValue, key);
        for (int i = 0; i < prefsListeners.size(); i++) {
          PrefsChangeListener listener = (PrefsChangeListener) (prefsListeners.elementAt(i));
          listener.prefsChanged(pce);
        }
      }
    }


    /**
     * Loads every stored audio setting into deviceModel, the widgets and the AudioControl, with
     * events suppressed. A missing, unparsable or out-of-range value falls back to the default and
     * is reported on standard error or as a stack trace.
     */
    public final void loadPreferences() {
      String audioValue = null;

      suppressEvents = true;

      audioValue = prefs.getValue(PREFIX + INPUT_DEVICE_NAME_SUFFIX);
      if (audioValue != null) {
        try {
          // An unknown device name throws before the channel is looked up, so a stored channel is
          // applied only to a stored device that was found.
          selectInputDevice(audioValue);
          audioValue = prefs.getValue(PREFIX + INPUT_CHANNEL_SUFFIX);
          if (audioValue != null) {
            selectInputChannel(Integer.parseInt(audioValue));
          }
        }
        catch (ApplicationException x) {
          x.printStackTrace();
        }
        catch (NumberFormatException x) {
          x.printStackTrace();
        }
      }

      // Each input selector's device and channel boxes are enabled only while prefs.isUnset
      // reports the matching key.
      Enumeration e = inputSelectors.elements();
      for (; e.hasMoreElements(); ) {
        DeviceSelectorPanel panel = null;
        panel = (DeviceSelectorPanel) e.nextElement();
	panel.setSelectorsEnabled(prefs.isUnset(PREFIX + INPUT_DEVICE_NAME_SUFFIX),
			          prefs.isUnset(PREFIX + INPUT_CHANNEL_SUFFIX));
      }


      audioValue = prefs.getValue(PREFIX + OUTPUT_DEVICE_NAME_SUFFIX);
      if (audioValue != null) {
        try {
          selectOutputDevice(audioValue);
          audioValue = prefs.getValue(PREFIX + OUTPUT_CHANNEL_SUFFIX);
          if (audioValue != null) {
            selectOutputChannel(Integer.parseInt(audioValue));
          }
        } catch (ApplicationException x) {
          x.printStackTrace();
        } catch (NumberFormatException x) {
          x.printStackTrace();
        }
      }

      e = outputSelectors.elements();
      for (; e.hasMoreElements(); ) {
        DeviceSelectorPanel panel = null;
        panel = (DeviceSelectorPanel) e.nextElement();
	panel.setSelectorsEnabled(prefs.isUnset(PREFIX + OUTPUT_DEVICE_NAME_SUFFIX),
			          prefs.isUnset(PREFIX + OUTPUT_CHANNEL_SUFFIX));
      }


      // The restored selection is applied to the agent before the selectors are refilled from
      // deviceModel.
      deviceModel.applySelection();

      updateInputDevices();
      updateInputChannels();

      updateOutputDevices();
      updateOutputChannels();
      AudioControl audioControl = audioAgent.getAudioControl();

      try {
        audioValue = prefs.getValue(PREFIX + PUSH_TO_TALK_SUFFIX);
        // Boolean.valueOf reads any text other than "true" in any letter case as false, so an odd
        // stored value gives false rather than the default; a missing value gives the default.
        pushToTalk = (audioValue != null) ? Boolean.valueOf(audioValue).booleanValue()
            : DEFAULT_PUSH_TO_TALK;

        pushToTalkBox.setSelected(pushToTalk);
        if (audioControl != null) audioControl.setProperty("mstar.audio.pushtotalk", new Boolean(pushToTalk));

      }
      catch (Exception ee) {
          System.err.println("Incorrect format of value for property "
                             + PREFIX + PUSH_TO_TALK_SUFFIX
		             + ". Reverting to default setting.");
        pushToTalkBox.setSelected(DEFAULT_PUSH_TO_TALK);
        pushToTalk = DEFAULT_PUSH_TO_TALK;
        if (audioControl != null) audioControl.setProperty("mstar.audio.pushtotalk", new Boolean(pushToTalk));
      }
      // Each option's widget is enabled only while prefs.isUnset reports its key; the same rule
      // holds for the three checkboxes and combos below.
      pushToTalkBox.setEnabled(prefs.isUnset(PREFIX + PUSH_TO_TALK_SUFFIX));

      try {
        audioValue = prefs.getValue(PREFIX + WALKIE_TALKIE_SUFFIX);
        walkieTalkie = (audioValue != null) ? Boolean.valueOf(audioValue).booleanValue()
            : DEFAULT_WALKIE_TALKIE;

        walkieTalkieBox.setSelected(walkieTalkie);
        if (audioControl != null) audioControl.setProperty("mstar.audio.walkietalkie", new Boolean(walkieTalkie));
      }
      catch (Exception ee) {
          System.err.println("Incorrect format of value for property "
                             + PREFIX + WALKIE_TALKIE_SUFFIX
		             + ". Reverting to default setting.");
        walkieTalkieBox.setSelected(DEFAULT_WALKIE_TALKIE);
        walkieTalkie = DEFAULT_WALKIE_TALKIE;
        if (audioControl != null) audioControl.setProperty("mstar.audio.walkietalkie", new Boolean(walkieTalkie));
      }
      walkieTalkieBox.setEnabled(prefs.isUnset(PREFIX + WALKIE_TALKIE_SUFFIX));

      try {
        audioValue = prefs.getValue(PREFIX + AUDIO_LOOPBACK_SUFFIX);
        audioLoopback = (audioValue != null) ? Boolean.valueOf(audioValue).booleanValue()
            : DEFAULT_LOOPBACK;

        audioLoopboxBox.setSelected(audioLoopback);
        if (audioControl != null) audioControl.setProperty("mstar.audio.loopback", new Boolean(audioLoopback));
      }
      catch (Exception ee) {
          System.err.println("Incorrect format of value for property "
                             + PREFIX + AUDIO_LOOPBACK_SUFFIX
		             + ". Reverting to default setting.");
        audioLoopboxBox.setSelected(DEFAULT_LOOPBACK);
        audioLoopback = DEFAULT_LOOPBACK;
        if (audioControl != null) audioControl.setProperty("mstar.audio.loopback", new Boolean(audioLoopback));
      }
      audioLoopboxBox.setEnabled(prefs.isUnset(PREFIX + AUDIO_LOOPBACK_SUFFIX));

      try {
        audioValue = prefs.getValue(PREFIX + AUTO_GAIN_CONTROL_SUFFIX);
        autoGain = (audioValue != null) ? Boolean.valueOf(audioValue).booleanValue()
            : DEFAULT_AUTO_GAIN;

        autoGainBox.setSelected(autoGain);
        if (audioControl != null) audioControl.setProperty("mstar.audio.agc", new Boolean(autoGain));
      }
      catch (Exception ee) {
          System.err.println("Incorrect format of value for property "
                             + PREFIX + AUTO_GAIN_CONTROL_SUFFIX
		             + ". Reverting to default setting.");
        autoGainBox.setSelected(DEFAULT_AUTO_GAIN);
        autoGain = DEFAULT_AUTO_GAIN;
        if (audioControl != null) audioControl.setProperty("mstar.audio.agc", new Boolean(autoGain));
      }
      autoGainBox.setEnabled(prefs.isUnset(PREFIX + AUTO_GAIN_CONTROL_SUFFIX));

      try {
        audioValue = prefs.getValue(PREFIX + VAD_SUFFIX);
        // A stored level is shifted by one for the combo, e.g. "2" selects index 3, the Aggressive
        // entry.
        vadIndex = (audioValue != null) ? Integer.parseInt(audioValue)
	    		                    : DEFAULT_VAD_INDEX;

        // An out-of-range level such as "5" asks for index 6; JComboBox rejects that with
        // IllegalArgumentException, and the catch resets both combo and field to the default.
        vadCombo.setSelectedIndex(vadIndex + 1);
        if (audioControl != null) audioControl.setProperty("mstar.audio.vad", new Integer(vadIndex));
      }
      catch (Exception ee) {
          System.err.println("Incorrect format of value for property "
                             + PREFIX + VAD_SUFFIX + ". Reverting to default setting.");
        vadCombo.setSelectedIndex(DEFAULT_VAD_INDEX + 1);
        vadIndex = DEFAULT_VAD_INDEX;
        if (audioControl != null) audioControl.setProperty("mstar.audio.vad", new Integer(vadIndex));
      }
      vadCombo.setEnabled(prefs.isUnset(PREFIX + VAD_SUFFIX));

      try {
        audioValue = prefs.getValue(PREFIX + NR_SUFFIX);
        nrIndex = (audioValue != null) ? Integer.parseInt(audioValue)
	    		               : DEFAULT_NR_INDEX;

        nrCombo.setSelectedIndex(nrIndex + 1);
        if (audioControl != null) audioControl.setProperty("mstar.audio.nr", new Integer(nrIndex));
      }
      catch (Exception ee) {
          System.err.println("Incorrect format of value for property "
                             + PREFIX + NR_SUFFIX + ". Reverting to default setting.");
        nrCombo.setSelectedIndex(DEFAULT_NR_INDEX + 1);
        nrIndex = DEFAULT_NR_INDEX;
        if (audioControl != null) audioControl.setProperty("mstar.audio.nr", new Integer(nrIndex));
      }
      nrCombo.setEnabled(prefs.isUnset(PREFIX + NR_SUFFIX));

      try {
        audioValue = prefs.getValue(PREFIX + EC_MODE_SUFFIX);
        ecModeIndex = (audioValue != null) ? Integer.parseInt(audioValue)
	    		                   : DEFAULT_EC_MODE_INDEX;

        ecModeCombo.setSelectedIndex(ecModeIndex + 1);
        if (audioControl != null) audioControl.setProperty("mstar.audio.ecmode", new Integer(ecModeIndex));
      }
      catch (Exception ee) {
          System.err.println("Incorrect format of value for property "
                             + PREFIX + EC_MODE_SUFFIX + ". Reverting to default setting.");
        ecModeCombo.setSelectedIndex(DEFAULT_EC_MODE_INDEX + 1);
        ecModeIndex = DEFAULT_EC_MODE_INDEX;
        if (audioControl != null) audioControl.setProperty("mstar.audio.ecmode", new Integer(ecModeIndex));
      }
      ecModeCombo.setEnabled(prefs.isUnset(PREFIX + EC_MODE_SUFFIX));

      try {
        audioValue = prefs.getValue(PREFIX + EC_TYPE_SUFFIX);
        ecTypeIndex = (audioValue != null) ? Integer.parseInt(audioValue)
	    		                   : DEFAULT_EC_TYPE_INDEX;

        // Needs ecModeIndex already loaded: with EC mode Off (-1) the type combo shows no
        // selection, yet the stored type is still sent to the audio control.
        ecTypeCombo.setSelectedIndex(ecModeIndex == UNSET_INDEX ? UNSET_INDEX : ecTypeIndex);
        if (audioControl != null) audioControl.setProperty("mstar.audio.ectype", new Integer(ecTypeIndex));
      }
      catch (Exception ee) {
          System.err.println("Incorrect format of value for property "
                             + PREFIX + EC_TYPE_SUFFIX + ". Reverting to default setting.");
        ecTypeCombo.setSelectedIndex(ecModeIndex == UNSET_INDEX ? UNSET_INDEX : DEFAULT_EC_TYPE_INDEX);
        ecTypeIndex = DEFAULT_EC_TYPE_INDEX;
        if (audioControl != null) audioControl.setProperty("mstar.audio.ectype", new Integer(ecTypeIndex));
      }
      // The EC type stays disabled while EC mode is Off, matching the rule in itemStateChanged.
      ecTypeCombo.setEnabled(ecModeIndex != UNSET_INDEX &&
                             prefs.isUnset(PREFIX + EC_TYPE_SUFFIX));

      suppressEvents = false;
    }


    /**
     * Looks up a stored input device by name and selects it everywhere; throws
     * ApplicationException when deviceModel has no input with that name.
     */
    private void selectInputDevice(String deviceName) throws
        ApplicationException {
      AudioDeviceInfo inputDevice = deviceModel.findInput(deviceName);

      if (inputDevice != null) {
        setInputDevice(inputDevice);
      } else {
        throw new ApplicationException("Input device not found: " + deviceName);
      }
    }


    /**
     * Sets the model's input, reselects it in every input selector, then refills the channel
     * lists, because the channels belong to the newly chosen device. A null device is ignored.
     */
    private void setInputDevice(AudioDeviceInfo dev) {
      if (dev != null) {
        deviceModel.setSelectedInput(dev);
        Enumeration e = inputSelectors.elements();
        for (; e.hasMoreElements(); ) {
          ( (DeviceSelectorPanel) e.nextElement()).selectDevice(dev);
        }
        updateInputChannels();
      }
    }


    /**
     * Selects a stored input channel by id on the current input device. It does nothing when no
     * device is selected or the device reports no channels, and throws only when channels exist
     * but none has this id.
     */
    private void selectInputChannel(int selectOn) throws ApplicationException {
      AudioDeviceInfo inputDevice = deviceModel.getSelectedInput();

      if (inputDevice != null) {
        AudioChannel[] channels = inputDevice.getChannels();
        if (channels != null && channels.length > 0) {
          AudioChannel c = null;

          c = inputDevice.findChannelById(selectOn);
          if (c != null) {
            setInputChannel(c);
          }
          else {
            throw new ApplicationException("Input channel not found: " +
                                           selectOn);
          }
        }
      }
    }


    /**
     * Records the channel on the selected input device and reselects it in every input selector;
     * it does nothing when either the device or the channel is null.
     */
    private void setInputChannel(AudioChannel c) {
      AudioDeviceInfo inputDevice = deviceModel.getSelectedInput();

      if (inputDevice != null && c != null) {
        inputDevice.setSelectedChannel(c);
        Enumeration e = inputSelectors.elements();
        for (; e.hasMoreElements(); ) {
          ( (DeviceSelectorPanel) e.nextElement()).selectChannel(c);
        }
      }
    }


    /**
     * Output counterpart of selectInputDevice; throws ApplicationException for an unknown output
     * name.
     */
    private void selectOutputDevice(String deviceName) throws
        ApplicationException {
      AudioDeviceInfo outputDevice = deviceModel.findOutput(deviceName);

      if (outputDevice != null) {
        setOutputDevice(outputDevice);
      } else {
        throw new ApplicationException("Output device not found: " + deviceName);
      }
    }


    /**
     * Output counterpart of setInputDevice: updates the model and every output selector, then
     * refills the output channel lists.
     */
    private void setOutputDevice(AudioDeviceInfo dev) {
      if (dev != null) {
        deviceModel.setSelectedOutput(dev);
        Enumeration e = outputSelectors.elements();
        for (; e.hasMoreElements(); ) {
          ( (DeviceSelectorPanel) e.nextElement()).selectDevice(dev);
        }

        updateOutputChannels();
      }
    }


    /**
     * Output counterpart of selectInputChannel, with the same silent cases and the same exception
     * for an unknown id.
     */
    private void selectOutputChannel(int selectOn) throws ApplicationException {
      AudioDeviceInfo outputDevice = deviceModel.getSelectedOutput();

      if (outputDevice != null) {
        AudioChannel[] channels = outputDevice.getChannels();
        if (channels != null && channels.length > 0) {
          AudioChannel c = null;

          c = outputDevice.findChannelById(selectOn);
          if (c != null) {
            setOutputChannel(c);
          }
          else {
            throw new ApplicationException("Output channel not found: " +
                                           selectOn);
          }
        }
      }
    }


    /**
     * Output counterpart of setInputChannel.
     */
    private void setOutputChannel(AudioChannel c) {
      AudioDeviceInfo outputDevice = deviceModel.getSelectedOutput();

      if (outputDevice != null && c != null) {
        outputDevice.setSelectedChannel(c);
        Enumeration e = outputSelectors.elements();
        for (; e.hasMoreElements(); ) {
          ( (DeviceSelectorPanel) e.nextElement()).selectChannel(c);
        }
      }
    }


    /**
     * These accessors return the last loaded or applied values, not the current checkbox state.
     */
    public boolean isPushToTalk() {
      return pushToTalk;
    }


    public boolean isWalkieTalkie() {
      return walkieTalkie;
    }


    public boolean isAudioLoopback() {
      return audioLoopback;
    }


    /**
     * Creates the listener vector on first use and skips a listener that contains already reports
     * as present.
     */
    public final synchronized void setListener(PrefsChangeListener prefsListener){
      if (prefsListeners == null) {
        prefsListeners = new Vector();
      }

      if (!prefsListeners.contains(prefsListener)) {
        prefsListeners.add(prefsListener);
      }
    }


    /**
     * Messages are not displayed by this panel.
     */
    public final void showMessage(String message) {
      return ;
    }


    /**
     * Only stores the owner window, which is later used to enable its Apply button and as the test
     * dialog's owner.
     */
    public final void handleEvent( PreferencesDialog ownerWindow ) {
      this.ownerWindow = ownerWindow;
    }


    /**
     * Always reports success; a failure inside apply reaches the caller as an exception instead.
     */
    public final boolean applyChanges() {
      apply();
      return true;
    }


    /**
     * Always reports success after reloading every value from the store.
     */
    public final boolean reloadValues() {
      loadPreferences();
      return true;
    }


    /**
     * Releases the test dialog, if it was built.
     */
    public final void dispose() {
      if (testDialog != null) {
        testDialog.dispose();
        // Clearing the reference makes the next test click build a new dialog around the same
        // volume panel.
        testDialog = null;
      }
    }


    /**
     * Returns the same fixed text on every call.
     */
    public final String getErrorMessage() {
      return ("...et la Suede, douze points.");
    }
}
