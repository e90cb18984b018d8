/*
 * Lets the user pick a network connection speed from a fixed list of six options in a combo box,
 * and keeps that choice in a ConnectionPrefsAccessor. The constructor builds the options, lays out
 * optional help text plus a label and the combo, and only then registers this panel as the combo's
 * item listener. loadSettings selects the option whose label, downlink and uplink all match the
 * stored values. saveSettings writes the selection back only after a combo change has set the
 * dirty flag, and both detach the listener while they run. Both also pass the chosen upstream rate
 * times 1000 to BandwidthManager2.
 */
package unnamed;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This panel is used to select the network connection speed.
 */
public class ConnectionTypePanel extends JPanel implements ItemListener,
		WizardStep {
	/**
	 * Dialog whose Apply button is enabled by a combo change; may stay null, which
	 * itemStateChanged checks.
	 */
	private PreferencesDialog owner;
	private JComboBox typeCombo;

	private JPanel wrapperPanel;
	private Vector listeners;
	private ConnectionPrefsAccessor settings;
	/**
	 * Index 0 is the unset entry with zero speeds; loadSettings falls back to it when nothing
	 * matches.
	 */
	private ConnectionSpeedOption[] speedOptions;
	private boolean showHelp;

	/**
	 * Set by itemStateChanged and cleared by loadSettings and saveSettings; saveSettings writes
	 * nothing while it is false.
	 */
	private boolean dirty;

	/**
	 * Creates a new, empty <code>ConnectionTypePanel</code> object.
	 * 
	 * @param settings
	 *            the <code>ConnectionPrefsAccessor</code> storing information
	 *            about the user's selected connection speed
	 */
	public ConnectionTypePanel(ConnectionPrefsAccessor settings) {
		this(settings, false);
	}

	/**
	 * Creates a new, empty <code>ConnectionTypePanel</code> object.
	 * 
	 * @param settings
	 *            the <code>ConnectionPrefsAccessor</code> storing information
	 *            about the user's selected connection speed
	 */
	public ConnectionTypePanel(ConnectionPrefsAccessor settings,
			boolean showHelp) {
		this.settings = settings;
		this.showHelp = showHelp;

		listeners = new Vector();

		// Order matters: the options must exist before buildLayout hands them to the combo, and
		// the combo must exist before listenToCombo.
		speedOptions = createSpeedOptions();
		buildLayout();
		listenToCombo();
	}

	private void buildLayout() {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(layout);

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.anchor = GridBagConstraints.WEST;
		// The help text takes row 0 across both columns; the constraints are then reset so the
		// label and combo share the next row.
		if (showHelp) {
			JTextArea helpArea = ClipboardTextArea.create();
			helpArea.setFont(StartupWizard.PLAIN_FONT);
			helpArea.setBackground(getBackground());
			helpArea.setLineWrap(true);
			helpArea.setEditable(false);
			helpArea.setWrapStyleWord(true);
			helpArea.append(networkHelpText);
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridwidth = 2;
			constraints.weightx = 1.0;
			constraints.insets = new Insets(0, 0, 20, 0);
			layout.setConstraints(helpArea, constraints);
			add(helpArea);

			constraints.gridy++;
			constraints.gridwidth = 1;
			constraints.weightx = 0.0;
			constraints.fill = GridBagConstraints.NONE;
			constraints.insets = new Insets(0, 0, 0, 0);
		}

		// create gui pieces
		JLabel connectLabel = new JLabel(connectionLabel);
		// The combo shows each option through toString, which returns its description.
		typeCombo = new JComboBox(speedOptions);

		// lay out connectLabel
		layout.setConstraints(connectLabel, constraints);
		add(connectLabel);

		// add typeCombo
		constraints.gridx++;
		// Horizontal weight on the combo's column gives it any extra width.
		constraints.weightx = 1.0;
		constraints.insets = new Insets(0, 5, 0, 0);
		layout.setConstraints(typeCombo, constraints);
		add(typeCombo);
	}

	private void listenToCombo() {
		typeCombo.addItemListener(this);
	}

	private void stopListeningToCombo() {
		typeCombo.removeItemListener(this);
	}

	private ConnectionSpeedOption[] createSpeedOptions() {
		// The three arrays are parallel and must stay the same length, because index i of each
		// builds option i. For example, "Basic DSL/cable" gets 250 down and 125 up and shows as
		// "Basic DSL/cable (250k/125k)".
		String[] labels = { connectionTypeUnset, "Basic DSL/cable",
				"Premium DSL/cable", "Quality DSL/cable", "Dedicated T1",
				"Intranet LAN" };
		int[] downlinks = { 0, 250, 500, 1800, 1300, 10000 };
		int[] uplinks = { 0, 125, 250, 380, 1300, 10000 };
		ConnectionSpeedOption[] out = new ConnectionSpeedOption[labels.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = new ConnectionSpeedOption(labels[i], downlinks[i],
					uplinks[i]);
		}
		// A preset description makes the unset entry show only its text instead of "(0k/0k)".
		out[0].setDescription(labels[0]);
		return out;
	}

	public void setOwner(PreferencesDialog owner) {
		this.owner = owner;
	}

	/**
	 * Retrieves stored settings
	 */
	public void loadSettings() {
		// Detaching first keeps setSelectedItem from firing itemStateChanged, which would mark the
		// panel dirty and notify listeners.
		stopListeningToCombo();
		dirty = false;

		ConnectionSpeedOption selected = speedOptions[0];
		String label = settings.getNetworkConnection();
		// Negative stored speeds are clamped to 0.
		int down = Math.max(0, settings.getNetworkDownlink());
		int up = Math.max(0, settings.getNetworkUplink());
		// The loop starts at 1, so the unset entry is never matched by value and is only the
		// fallback.
		for (int i = 1; i < speedOptions.length; i++) {
			if (speedOptions[i].getDownstreamKbps() == down
					&& speedOptions[i].getUpstreamKbps() == up
					&& speedOptions[i].getLabel().equals(label)) {
				selected = speedOptions[i];
				break;
			}
		}
		typeCombo.setSelectedItem(selected);
		// The combo is editable only when all three stored values are present.
		typeCombo.setEnabled(settings.hasNetworkConnection()
				&& settings.hasNetworkDownlink()
				&& settings.hasNetworkUplink());

		// For example, "Premium DSL/cable" passes 250 * 1000 = 250000, and the unset entry passes
		// 0.
		BandwidthManager2.getInstance().setUsableBandwidth(
				selected.getUpstreamKbps() * 1000);

		listenToCombo();
	}

	/**
	 * Stores settings
	 */
	public void saveSettings() {
		if (!dirty) {
			return;
		}
		// Same detach as in loadSettings; the writes below should not count as a user change.
		stopListeningToCombo();
		dirty = false;

		// The cast relies on the combo holding only the options built in createSpeedOptions.
		ConnectionSpeedOption selected = (ConnectionSpeedOption) typeCombo
				.getSelectedItem();
		settings.setNetworkConnection(selected.getLabel());
		settings.setNetworkDownlink(selected.getDownstreamKbps());
		settings.setNetworkUplink(selected.getUpstreamKbps());

		BandwidthManager2.getInstance().setUsableBandwidth(
				selected.getUpstreamKbps() * 1000);

		listenToCombo();
	}

	private void notifyListeners() {
		if (listeners == null || listeners.isEmpty()) {
			return;
		}
		for (int i = 0; i < listeners.size(); i++) {
			WizardListener l = (WizardListener) listeners.elementAt(i);
			// Each listener gets its own event carrying the selected option and isComplete, which
			// is always true.
			l.onStepChanged(new ValueEvent(this, 0, typeCombo.getSelectedItem(),
					isComplete()));
		}
	}

	/**
	 * Returns the visible component
	 */
	public Component getComponent() {
		// Built once on first call; later calls return the same wrapper, which pins this panel to
		// the top-left with 5-pixel margins.
		if (wrapperPanel == null) {
			wrapperPanel = new JPanel();
			GridBagLayout lay = new GridBagLayout();
			wrapperPanel.setLayout(lay);
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(5, 5, 5, 5);
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTHWEST;
			lay.setConstraints(this, c);
			wrapperPanel.add(this);
		}
		return wrapperPanel;
	}

	/**
	 * This WizardStep is always complete, so this method will always return
	 * true.
	 */
	public boolean isComplete() {
		return true;
	}

	/**
	 * Called when the <code>ConnectionTypePanel</code> becomes the active
	 * step in the wizard dialog. This method only notifies the listeners and
	 * does not modify any data.
	 */
	public void setActive(boolean active) {
		notifyListeners();
	}

	/**
	 * The empty body makes enable calls have no effect on this panel, and isEnabled always reports
	 * true.
	 */
	public void setEnabled(boolean enabled) {

	}

	public boolean isEnabled() {
		return true;
	}

	public void addListener(WizardListener l) {
		// Null and duplicate listeners are ignored.
		if (listeners == null || l == null) {
			return;
		}
		if (listeners.contains(l)) {
			return;
		}
		listeners.add(l);
	}

	public void removeListener(WizardListener l) {
		if (listeners == null || l == null) {
			return;
		}
		if (!listeners.contains(l)) {
			return;
		}
		listeners.remove(l);
	}

	/**
	 * A selection change in a JComboBox fires a deselect and a select event, so listeners may be
	 * notified twice per change.
	 */
	public void itemStateChanged(ItemEvent e) {
		notifyListeners();
		dirty = true;
		if (owner != null) {
			owner.setApplyEnabled(true);
		}
	}

	private static final String connectionLabel;
	private static final String connectionTypeUnset;
	private static final String networkHelpText;
	static {
		// Loaded once at class initialisation; a missing key makes getString throw
		// MissingResourceException, and the class fails to initialise.
		ResourceBundle res = Messages.getBundle();
		connectionLabel = res.getString("networkConnectionLabel");
		connectionTypeUnset = res.getString("connectionTypeUnset");
		networkHelpText = res.getString("networkHelpText");
	}
}
