/*
 * A Swing panel edits VNC connection options and keeps them in step with the shared
 * PreferenceStore singleton. buildUi lays out the controls once, fills the encoding and depth
 * combos, then calls reloadValues to load stored values into them. Edits to the controls mark the
 * panel dirty and enable the apply button of the PreferencesDialog passed to handleEvent;
 * applyChanges then pushes the control values through the setters. Each setter updates its
 * control, writes the preference as its flags select, fires a PrefsChangeEvent to registered
 * listeners and records the value in a field. It also stores and reads the last window bounds.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import prineto.util.OS;

/**
 * A panel with the VNC connection options: local or remote server,
 * host, port, encoding and depth.
 */
public class VncOptionsPanel extends JPanel implements VncOptions,
        DocumentListener,
        ItemListener,
        StatusControl {

    /**
     * Preference keys; the same key string is stored in each PrefsChangeEvent a setter fires.
     */
    private static final String PROP_ENCODING = "prineto.vnc.encoding";
    private static final String PROP_COPY_RECT = "prineto.vnc.copy_rect";
    private static final String PROP_DEPTH = "prineto.vnc.depth";
    private static final String PROP_PORT = "prineto.vnc.port";
    private static final String PROP_HOST = "prineto.vnc.host";
    private static final String PROP_LOCAL_SERVER = "prineto.vnc.local_server";
    private static final String PROP_LAST_X = "prineto.vnc.lastX";
    private static final String PROP_LAST_Y = "prineto.vnc.lastY";
    private static final String PROP_LAST_WIDTH = "prineto.vnc.lastWidth";
    private static final String PROP_LAST_HEIGHT = "prineto.vnc.lastHeight";
    /**
     * Used as the initial host field text and by getHost whenever a local server is selected.
     */
    private static final String DEFAULT_HOST = "127.0.0.1";
    /**
     * Used as the initial port field text and as the fallback in getPort.
     */
    private static final int DEFAULT_PORT = 5900;
    private static final boolean DEFAULT_ENABLED = false;

    // Controls.
    private JRadioButton localServerButton, remoteServerButton;
    private ButtonGroup serverButtonGroup;
    private JTextField hostField, portField;
    private JLabel hostLabel, portLabel, encodingLabel, depthLabel;
    private JComboBox encodingCombo, depthCombo;
    private JCheckBox copyRectCheck, moveWindowCheck;

    // Values.
    private String host;
    /**
     * Last values passed to the setters; each setter reports its field as the event's old value
     * before overwriting it.
     */
    private int port, encoding, depth;
    /**
     * localServer also drives getHost and the host and port enablement in reloadValues.
     */
    private boolean copyRect, localServer;
    /**
     * Depths offered in the depth combo, in this order; getDepth falls back to the first entry, 8.
     */
    private int [] depthValues = { 8, 16 };
    /**
     * Set by any control change and cleared by applyChanges and reloadValues; applyChanges applies
     * the controls only while it is true.
     */
    private boolean dirty;
    /**
     * Master switch set by setControlsEnabled; every control enablement ANDs it with that
     * setting's has query.
     */
    private boolean enabled = true;

    /**
     * Listeners notified by firePrefsChanged; addPrefsListener keeps out nulls and duplicates.
     */
    private Vector prefsListeners = new Vector();

    /**
     * Shared store that every getter reads and every persisting setter writes.
     */
    private PreferenceStore prefs = PreferenceStore.getInstance();

    /**
     * Dialog whose apply button markDirty enables; null until handleEvent is called, and markDirty
     * checks for that.
     */
    private PreferencesDialog changeListener;

    /**
     * Construct the control panel.
     */
    public VncOptionsPanel() {
        // buildUi ends with reloadValues, so controls show stored values as soon as construction
        // returns.
        super();

        // Build the UI.
        buildUi();
    }

    /**
     * Build the UI.
     */
    private void buildUi() {

        // Supplies every label and title text by key.
        ResourceBundle resource = Messages.getBundle();

        // Buttons.
        localServerButton = new JRadioButton(resource.getString(
            "startLocalServerText"));
        remoteServerButton = new JRadioButton(resource.getString(
            "connectToRemoteServerText"));
        // Grouping lets the two radio buttons be selected only one at a time, so selecting one
        // deselects the other.
        serverButtonGroup = new ButtonGroup();
        serverButtonGroup.add(localServerButton);
        serverButtonGroup.add(remoteServerButton);

        // Fields.
        hostField = UnixSafeTextField.createTextField(DEFAULT_HOST, 15);
        host = DEFAULT_HOST;
        portField = UnixSafeTextField.createTextField(Integer.toString(
            DEFAULT_PORT), 5);
        port = DEFAULT_PORT;

        // Labels.
        hostLabel = new JLabel(resource.getString("hostLabelName"));
        portLabel = new JLabel(resource.getString("portLabelName"));
        encodingLabel = new JLabel(resource.getString("encodingLabelName"));
        depthLabel = new JLabel(resource.getString("depthLabelName"));

        // Combo boxes.
        encodingCombo = new JComboBox();
        depthCombo = new JComboBox();

        moveWindowCheck = new JCheckBox(resource.getString(
            "moveSharedWindowTopLeftName"));
        // Moving the shared window is offered only on Windows; setControlsEnabled applies the same
        // rule.
        moveWindowCheck.setEnabled(OS.isWindows());

        // Check boxes.
        copyRectCheck = new JCheckBox(resource.getString(
            "allowCopyRectName"));
        // Seeded to match getCopyRect's default of true, which becomes the old value in the first
        // copy rect event.
        copyRect = true;

        // Layouts.
        GridBagLayout localServerLayout, encodingLayout,
            mainLayout, serverLayout;
        serverLayout = new GridBagLayout();
        encodingLayout = new GridBagLayout();
        mainLayout = new GridBagLayout();
        // One constraints object is reused for every component; each property keeps its last value
        // until reassigned, so the order of assignments below decides every cell.
        GridBagConstraints c = new GridBagConstraints();

        // Panels.
        JPanel localServerPanel, encodingPanel, serverPanel;
        localServerPanel = new JPanel();
        encodingPanel = new JPanel();
        serverPanel = new JPanel();

        // Define the containers with appropriate labels.
        localServerPanel.setBorder(BorderFactory.createTitledBorder(
            new EtchedBorder(EtchedBorder.LOWERED), resource.getString(
                "serverOptionsName")));
        encodingPanel.setBorder(BorderFactory.createTitledBorder(
            new EtchedBorder(EtchedBorder.LOWERED), resource.getString(
                "clientOptionsName")));

        // Build and add the local server panel.
        serverPanel.setLayout(serverLayout);
        // Host and port sit in a two by two grid of label and field, with 5 pixel gaps between
        // columns and rows.
        c.gridwidth = 1;
        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 0, 0, 0);
        c.anchor = GridBagConstraints.NORTHWEST;
        serverLayout.setConstraints(hostLabel, c);
        serverPanel.add(hostLabel);
        c.gridx = 1;
        c.insets = new Insets(0, 5, 0, 0);
        c.anchor = GridBagConstraints.NORTHWEST;
        serverLayout.setConstraints(hostField, c);
        serverPanel.add(hostField);
        c.gridx = 0;
        c.gridy = 1;
        c.insets = new Insets(5, 0, 0, 0);
        c.anchor = GridBagConstraints.NORTHWEST;
        serverLayout.setConstraints(portLabel, c);
        serverPanel.add(portLabel);
        c.gridx = 1;
        c.insets = new Insets(5, 5, 0, 0);
        c.anchor = GridBagConstraints.NORTHWEST;
        serverLayout.setConstraints(portField, c);
        serverPanel.add(portField);

        // The two radio buttons stack in rows 0 and 1, with the host and port subpanel below,
        // indented 30 pixels.
        localServerLayout = new GridBagLayout();
        localServerPanel.setLayout(localServerLayout);

        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        localServerLayout.setConstraints(localServerButton, c);
        localServerPanel.add(localServerButton);
        c.gridy = 1;
        localServerLayout.setConstraints(remoteServerButton, c);
        localServerPanel.add(remoteServerButton);
        c.gridy = 2;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 30, 5, 0);
        localServerLayout.setConstraints(serverPanel, c);
        localServerPanel.add(serverPanel);

        // Labels and other controls and add to panel.
        encodingPanel.setLayout(encodingLayout);

        // Encoding and depth rows hold a label and a combo; copy rect and move window checks span
        // both columns.
        c.insets = new Insets(5, 5, 5, 0);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.gridheight = 1;
        encodingLayout.setConstraints(encodingLabel, c);
        encodingPanel.add(encodingLabel);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        encodingLayout.setConstraints(encodingCombo, c);
        encodingPanel.add(encodingCombo);
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        encodingLayout.setConstraints(depthLabel, c);
        encodingPanel.add(depthLabel);
        c.gridx = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1.0;
        encodingLayout.setConstraints(depthCombo, c);
        encodingPanel.add(depthCombo);
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        encodingLayout.setConstraints(copyRectCheck, c);
        encodingPanel.add(copyRectCheck);
        c.gridy = 3;
        // Inherits gridwidth 2 and the other settings from the copy rect check; only gridy
        // differs.
        encodingLayout.setConstraints(moveWindowCheck, c);
        encodingPanel.add(moveWindowCheck);


        // The two titled panels stack vertically; weighty 1.0 on the second gives it any extra
        // height.
        this.setLayout(mainLayout);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        mainLayout.setConstraints(localServerPanel, c);
        this.add(localServerPanel);
        c.gridy++;
        c.weighty = 1.0;
        mainLayout.setConstraints(encodingPanel, c);
        this.add(encodingPanel);

        // Add the supported encodings to the encoding combo.
        Enumeration e = EncodingType.getEncodings().elements();
        while(e.hasMoreElements()) {
            encodingCombo.addItem(e.nextElement());
        }

        for (int i = 0; i < depthValues.length; i++) {
            // Items are Integers, so setDepth can select one with an equal new Integer.
            Integer integer = new Integer(depthValues[i]);
            depthCombo.addItem(integer);
        }

        // Load the stored values into the controls.
        reloadValues();
    }


    /**
     * Add listeners to controls.
     */
    private void addListeners() {

        // Add item listeners to the combo boxes and buttons.
        encodingCombo.addItemListener(this);
        // Every control that can change a stored value gets this panel as its listener;
        // moveWindowCheck gets none.
        depthCombo.addItemListener(this);
        localServerButton.addItemListener(this);
        remoteServerButton.addItemListener(this);
        copyRectCheck.addItemListener(this);

        // Add document listeners to the text fields.
        hostField.getDocument().addDocumentListener(this);
        portField.getDocument().addDocumentListener(this);
    }


    /**
     * Remove listeners from controls.
     */
    private void removeListeners() {

        // Remove item listeners from the combo boxes and buttons.
        encodingCombo.removeItemListener(this);
        // Must mirror addListeners exactly so that no callback remains while setters rewrite the
        // controls.
        depthCombo.removeItemListener(this);
        localServerButton.removeItemListener(this);
        remoteServerButton.removeItemListener(this);
        copyRectCheck.removeItemListener(this);

        // Remove document listeners from the text fields.
        hostField.getDocument().removeDocumentListener(this);
        portField.getDocument().removeDocumentListener(this);
    }


    /**
     * Returns the stored width, otherwise half the width of the first screen bounds, e.g. 1920
     * gives 960; a stored value that is not a decimal integer makes parseInt throw.
     */
    public int getLastWidth() {

        String s;
        if ((s = prefs.getValue(PROP_LAST_WIDTH)) != null) {
            return Integer.parseInt(s);
        }

        // Only the first entry of the bounds array is used, whatever the number of screens.
        return ScreenUtils.getScreenBounds()[0].width / 2;
    }

    public int getLastHeight() {

        String s;
        if ((s = prefs.getValue(PROP_LAST_HEIGHT)) != null) {
            return Integer.parseInt(s);
        }

        return ScreenUtils.getScreenBounds()[0].height / 2;
    }

    /**
     * Returns -1 when no X is stored; getLastY does the same for Y.
     */
    public int getLastX() {

        String s;
        if ((s = prefs.getValue(PROP_LAST_X)) != null) {
            return Integer.parseInt(s);
        }

        return -1;
    }

    public int getLastY() {

        String s;
        if ((s = prefs.getValue(PROP_LAST_Y)) != null) {
            return Integer.parseInt(s);
        }

        return -1;
    }

    /**
     * With writeThrough all four values go through setAndSave, otherwise through setUserValue; the
     * four keys are always written together.
     */
    public void saveWindowBounds(int x, int y, int width,
        int height, boolean writeThrough) {

        if (writeThrough) {
        prefs.setAndSave(PROP_LAST_X, Integer.toString(x));
        prefs.setAndSave(PROP_LAST_Y, Integer.toString(y));
        prefs.setAndSave(PROP_LAST_WIDTH, Integer.toString(width));
        prefs.setAndSave(PROP_LAST_HEIGHT, Integer.toString(height));
        }
        else {
            prefs.setUserValue(PROP_LAST_X, Integer.toString(x));
            prefs.setUserValue(PROP_LAST_Y, Integer.toString(y));
            prefs.setUserValue(PROP_LAST_WIDTH, Integer.toString(width));
            prefs.setUserValue(PROP_LAST_HEIGHT, Integer.toString(height));
        }
    }


    /**
     * Stores the master switch and recomputes every control; both radio buttons share the
     * hasLocalServer check.
     */
    public void setControlsEnabled(boolean enabled) {

        this.enabled = enabled;
        localServerButton.setEnabled(this.enabled && hasLocalServer());
        remoteServerButton.setEnabled(this.enabled && hasLocalServer());
        // Host and port also need the remote button selected, so enablement follows the current
        // selection.
        updateHostPortEnabled(remoteServerButton.isSelected());
        encodingCombo.setEnabled(this.enabled && hasEncoding());
        depthCombo.setEnabled(this.enabled && hasDepth());
        copyRectCheck.setEnabled(this.enabled && hasCopyRect());
        moveWindowCheck.setEnabled(this.enabled && OS.isWindows());
    }


    /**
     * Update the enabled state of host fields.
     * @param remoteServer <code>true</code> if a remote host:port should be
     * connected, <code>false</code> if a local server is to be started.
     */
    private void updateHostPortEnabled(boolean remoteServer) {

        // Each field needs the master switch, remote mode and its own has query all true.
        hostField.setEnabled(enabled && remoteServer && hasHost());
        portField.setEnabled(enabled && remoteServer && hasPort());
    }

    /**
     * Messages passed here have no effect on this panel.
     */
    public void showMessage(String msg) {}

    /**
     * The dialog is kept for markDirty, which enables its apply button.
     */
    public void handleEvent(PreferencesDialog handler) {

        changeListener = handler;
    }

    /**
     * Defaults to writeThrough true and overwriteJava false, so the value goes to setUserValue.
     */
    public void setCopyRect(boolean copyRect) {

        setCopyRect(copyRect, true);
    }

    public void setCopyRect(boolean copyRect, boolean writeThrough) {

        setCopyRect(copyRect, writeThrough, false);
    }

    /**
     * overwriteJava wins over writeThrough and selects setAndSave; with both false nothing is
     * stored, as reloadValues needs when it reads values back into the controls.
     */
    public void setCopyRect(boolean copyRect, boolean writeThrough,
        boolean overwriteJava) {

        copyRectCheck.setSelected(copyRect);
        if (overwriteJava) {
            prefs.setAndSave(PROP_COPY_RECT, Boolean.toString(copyRect));
        }
        else if (writeThrough) {
            prefs.setUserValue(PROP_COPY_RECT, Boolean.toString(copyRect));
        }
        // Fired even when the value is unchanged; the old value comes from the field before the
        // next line replaces it.
        firePrefsChanged(new PrefsChangeEvent(this, copyRect, this.copyRect,
            PROP_COPY_RECT));
        this.copyRect = copyRect;
    }

    public boolean getCopyRect() {

        // When nothing is stored, copy rect defaults to true.
        return prefs.getBoolean(PROP_COPY_RECT, true);
    }

    public boolean hasCopyRect() {

        // Returns the store's isUnset result for the key; this gates the check box enablement.
        return prefs.isUnset(PROP_COPY_RECT);
    }

    public void setLocalServer(boolean localServer) {

        setLocalServer(localServer, true);
    }

    public void setLocalServer(boolean localServer, boolean writeThrough) {

        setLocalServer(localServer, writeThrough, false);
    }

    public void setLocalServer(boolean localServer, boolean writeThrough,
        boolean overwriteJava) {

        // Update the buttons.
        localServerButton.setSelected(localServer);
        // The buttons are set directly rather than left to the group, so both match the argument.
        remoteServerButton.setSelected(!localServer);
        // Enablement is updated here directly because this may run while the item listeners are
        // detached, as in reloadValues and applyChanges.
        updateHostPortEnabled(!localServer);

        if (overwriteJava) {
            prefs.setAndSave(PROP_LOCAL_SERVER, Boolean.toString(localServer));
        }
        else if (writeThrough) {
            prefs.setUserValue(PROP_LOCAL_SERVER, Boolean.toString(localServer));
        }
        firePrefsChanged(new PrefsChangeEvent(this, localServer,
            this.localServer, PROP_LOCAL_SERVER));
        this.localServer = localServer;
    }

    public boolean getLocalServer() {

        // When nothing is stored, the local server option is chosen.
        return prefs.getBoolean(PROP_LOCAL_SERVER, true);
    }

    public boolean hasLocalServer() {

        return prefs.isUnset(PROP_LOCAL_SERVER);
    }

    public void setEncoding(int encoding) {

        setEncoding(encoding, true);
    }

    public void setEncoding(int encoding, boolean writeThrough) {

        setEncoding(encoding, writeThrough, false);
    }

    public void setEncoding(int encoding, boolean writeThrough,
        boolean overwriteJava) {

        // forCode returns null for any code outside the table, e.g. 3, so the selection is set to
        // null.
        encodingCombo.setSelectedItem(EncodingType.forCode(encoding));
        if (overwriteJava) {
            prefs.setAndSave(PROP_ENCODING, Integer.toString(encoding));
        }
        else if (writeThrough) {
            prefs.setUserValue(PROP_ENCODING, Integer.toString(encoding));
        }
        firePrefsChanged(new PrefsChangeEvent(this, encoding, this.encoding,
            PROP_ENCODING));
        this.encoding = encoding;
    }

    public int getEncoding() {

        // The fallback 5 is the Hextile code in EncodingType's table.
        return prefs.getInt(PROP_ENCODING, 5);
    }

    public boolean hasEncoding() {

        return prefs.isUnset(PROP_ENCODING);
    }

    public void setDepth(int depth) {

        setDepth(depth, true);
    }

    public void setDepth(int depth, boolean writeThrough) {

        setDepth(depth, writeThrough, false);
    }

    public void setDepth(int depth, boolean writeThrough,
        boolean overwriteJava) {

        // Selection works because the combo holds equal Integer items; a depth outside depthValues
        // matches none.
        depthCombo.setSelectedItem(new Integer(depth));
        if (overwriteJava) {
            prefs.setAndSave(PROP_DEPTH, Integer.toString(depth));
        }
        else if (writeThrough) {
            prefs.setUserValue(PROP_DEPTH, Integer.toString(depth));
        }
        firePrefsChanged(new PrefsChangeEvent(this, depth, this.depth,
            PROP_DEPTH));
        this.depth = depth;
    }

    public int getDepth() {

        return prefs.getInt(PROP_DEPTH, 8);
    }

    public boolean hasDepth() {

        return prefs.isUnset(PROP_DEPTH);
    }

    public void setPort(int port) {

        setPort(port, true);
    }

    public void setPort(int port, boolean writeThrough) {

        setPort(port, writeThrough, false);
    }

    public void setPort(int port, boolean writeThrough, boolean overwriteJava) {

        // setText fires document events, so calling a setter while listeners are attached also
        // marks the panel dirty.
        portField.setText(Integer.toString(port));
        if (overwriteJava) {
            prefs.setAndSave(PROP_PORT, Integer.toString(port));
        }
        else if (writeThrough) {
            prefs.setUserValue(PROP_PORT, Integer.toString(port));
        }
        // Old and new port go out as ints, read back with getOldIntValue and getNewIntValue.
        firePrefsChanged(new PrefsChangeEvent(this, port, this.port, PROP_PORT));
        this.port = port;
    }

    public int getPort() {

        return prefs.getInt(PROP_PORT, DEFAULT_PORT);
    }

    public boolean hasPort() {

        return prefs.isUnset(PROP_PORT);
    }

    public void setHost(String host) {

        setHost(host, true);
    }

    public void setHost(String host, boolean writeThrough) {

        setHost(host, writeThrough, false);
    }

    public void setHost(String host, boolean writeThrough,
        boolean overwriteJava) {

        hostField.setText(host);
        if (overwriteJava) {
            // The host string is stored as given, with no parsing.
            prefs.setAndSave(PROP_HOST, host);
        }
        else if (writeThrough) {
            prefs.setUserValue(PROP_HOST, host);
        }
        firePrefsChanged(new PrefsChangeEvent(this, host, this.host, PROP_HOST));
        this.host = host;
    }

    public String getHost() {

        // Reads the localServer field, not the store, so callers must set local server mode first;
        // reloadValues does so.
        if (localServer) {
            return DEFAULT_HOST;
        }
        return prefs.getString(PROP_HOST, DEFAULT_HOST);
    }

    public boolean hasHost() {

        return prefs.isUnset(PROP_HOST);
    }

    public void addPrefsListener(PrefsChangeListener l) {

        // Null listeners are ignored, and contains keeps each listener registered once.
        if ((prefsListeners == null) || (l == null)) return;

        if (!prefsListeners.contains(l)) {
            prefsListeners.add(l);
        }
    }

    public void removePrefsListener(PrefsChangeListener l) {

        if ((prefsListeners == null) || (l == null)) return;

        if (prefsListeners.contains(l)) {
            prefsListeners.remove(l);
        }
    }

    /**
     * Listeners run in registration order on the calling thread; an exception from one propagates
     * and skips the rest.
     */
    public void firePrefsChanged(PrefsChangeEvent pce) {

        if ((prefsListeners == null) || (prefsListeners.isEmpty()) ||
            (pce == null)) return;

        Enumeration e = prefsListeners.elements();
        while (e.hasMoreElements()) {
            ((PrefsChangeListener)e.nextElement()).prefsChanged(pce);
        }
    }

    /**
     * Apply the values of the controls if they were changed.
     * @return <code>true</code>.
     */
    public boolean applyChanges() {

        // Nothing is written when no control has changed since the last apply or reload.
        if (!dirty) return true;

        // Throws NumberFormatException if the port field does not hold a decimal integer, e.g.
        // when it is empty. Parsed before anything else changes.
        int newPort = Integer.parseInt(portField.getText());

        // Cleared only after a successful parse, so a bad port leaves the panel dirty and every
        // value untouched.
        dirty = false;

        // Detached so the setters' own setText and setSelected calls do not mark the panel dirty
        // again.
        removeListeners();

        // Each one-argument setter stores through setUserValue and fires an event, even for values
        // left unchanged.
        setPort(newPort);
        // The host field holds the loopback default while a local server is selected.
        if (!localServerButton.isSelected()) setHost(hostField.getText());
        setCopyRect(copyRectCheck.isSelected());
        // The host check above reads the button, so running this setter afterwards does not change
        // which host is stored.
        setLocalServer(localServerButton.isSelected());
        // Every combo item is an EncodingType, so the cast holds while something is selected.
        setEncoding(((EncodingType)encodingCombo.getSelectedItem()).getCode());
        setDepth(((Integer)depthCombo.getSelectedItem()).intValue());

        // Reattached once all setters have run, so only later user edits mark the panel dirty.
        addListeners();

        return true;
    }

    /**
     * Reload the controls from the stored values.
     * @return <code>true</code>.
     */
    public boolean reloadValues() {

        // Detached first so that loading values fires no item or document callbacks and leaves the
        // panel clean.
        removeListeners();

        dirty = false;

        // writeThrough false with overwriteJava false leaves the store untouched; each getter
        // falls back to its default when unset.
        setCopyRect(getCopyRect(), false);
        copyRectCheck.setEnabled(enabled && hasCopyRect());
        setEncoding(getEncoding(), false);
        encodingCombo.setEnabled(enabled && hasEncoding());
        setDepth(getDepth(), false);
        depthCombo.setEnabled(enabled && hasDepth());
        // Runs before setHost so that getHost sees the reloaded localServer field.
        setLocalServer(getLocalServer(), false);
        localServerButton.setEnabled(enabled && hasLocalServer());
        remoteServerButton.setEnabled(enabled && hasLocalServer());
        setPort(getPort(), false);
        // Reads the localServer field set a few lines above, so fields stay disabled in local
        // mode.
        portField.setEnabled(enabled && !localServer && hasPort());
        setHost(getHost(), false);
        hostField.setEnabled(enabled && !localServer && hasHost());

        addListeners();

        return true;
    }


    /**
     * Return the current state of the control.
     * @return <code>null</code>.
     */
    public String getErrorMessage() {

        // This panel reports no error message.
        return null;
    }


    /**
     * Sets the flag applyChanges checks and enables the apply button if a dialog has been
     * registered.
     */
    private void markDirty() {

        dirty = true;
        if (changeListener != null) {
            changeListener.setApplyEnabled(true);
        }
    }

    // Document listener methods.
    public void changedUpdate(DocumentEvent e) {

        // Any edit of the host or port text, typed or set, reaches these three callbacks.
        markDirty();
    }

    public void insertUpdate(DocumentEvent e) {

        markDirty();
    }

    public void removeUpdate(DocumentEvent e) {

        markDirty();
    }

    // Item listener methods.
    public void itemStateChanged(ItemEvent ie) {

        // Only SELECTED events of the radio buttons change host and port enablement; switching
        // modes also yields a DESELECTED event, which just marks the panel dirty.
        if ((ie.getSource() == localServerButton) && (ie.getStateChange() ==
            ItemEvent.SELECTED)) {
            if (localServerButton.isSelected()) updateHostPortEnabled(false);
        }
        else if ((ie.getSource() == remoteServerButton) && (ie.getStateChange()
            == ItemEvent.SELECTED)) {
            if (remoteServerButton.isSelected()) updateHostPortEnabled(true);
        }

        // Every item event marks the panel dirty, including combo selection changes and the check
        // box toggle.
        markDirty();
    }


    // Shows the panel in a standalone dialog.
    public static void main(String [] args) {

        // If the system look and feel cannot be set, the exception is dropped and the default one
        // stays.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ignored) {}

        // The panel loads stored values in its constructor, so the dialog shows them when opened.
        VncOptionsPanel op = new VncOptionsPanel();

        JDialog d = new JDialog();
        d.getContentPane().add(op);
        d.pack();
        d.setVisible(true);
    }
}
