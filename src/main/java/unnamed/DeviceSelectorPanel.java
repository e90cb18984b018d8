package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * This panel exports GUI to select input and output devices and input and
 * output channels.
 * <p>
 * The device selector has a titled border, a label showing the device label
 * argument and a drop box listing devices. If showChannel == true, then also
 * a channel box is shown.
 * <p>
 * This component notifies ActionListeners when the selection of the device
 * or channel box changes and when one of the boxes is opened. The action
 * command is set to a distinct string based on the type of the device
 * selector, given by the public final static String constants:
 * <ul>
 * <font color="Red">INPUT_DEVICE_SELECTED</font>
 * <br>
 * <font color="Red">OUTPUT_DEVICE_SELECTED</font>
 * <br>
 * <font color="Red">INPUT_CHANNEL_SELECTED</font>
 * <br>
 * <font color="Red">OUTPUT_CHANNEL_SELECTED</font>
 * <br>
 * <font color="Red">INPUT_DEVICE_BOX_OPENED</font>
 * <br>
 * <font color="Red">OUTPUT_DEVICE_BOX_OPENED</font>
 * <br>
 * <font color="Red">INPUT_CHANNEL_BOX_OPENED</font>
 * <br>
 * <font color="Red">OUTPUT_CHANNEL_BOX_OPENED</font>
 * </ul>
 */

public class DeviceSelectorPanel
    extends JPanel
    implements ItemListener, PopupMenuListener
{
    // types of devices in this selector

    public final static int OUTPUT_TYPE = 0;
    /**
     * Any type other than INPUT_TYPE is treated as output, because the constructor only tests for
     * INPUT_TYPE.
     */
    public final static int INPUT_TYPE = 1;

    // the Action Command strings

    public final static String INPUT_DEVICE_SELECTED = "InputDeviceSelected";
    public final static String OUTPUT_DEVICE_SELECTED = "OutputDeviceSelected";
    public final static String INPUT_CHANNEL_SELECTED = "InputChannelSelected";
    public final static String OUTPUT_CHANNEL_SELECTED = "OutputChannelSelected";
    public final static String INPUT_DEVICE_BOX_OPENED = "InputDeviceBoxOpened";
    public final static String OUTPUT_DEVICE_BOX_OPENED = "OutputDeviceBoxOpened";
    public final static String INPUT_CHANNEL_BOX_OPENED = "InputChannelBoxOpened";
    public final static String OUTPUT_CHANNEL_BOX_OPENED = "OutputChannelBoxOpened";

    // standard text labels

    private static final String NO_CHANNEL_LABEL;
    private static final String NO_DEVICE_LABEL;

    static {
        // Runs once when the class loads. If the bundle lacks either key, getString throws
        // MissingResourceException and the class cannot be initialised. These strings become the
        // placeholder items shown while the selector is disabled.
        final ResourceBundle res = Messages.getBundle();
        NO_CHANNEL_LABEL = res.getString("noChannelLabel");
        NO_DEVICE_LABEL = res.getString("noDeviceLabel");
    }

    // local state

    private boolean showChannel;
    /**
     * Tracks whether the boxes hold real entries (true) or only the placeholders (false). It is
     * separate from Component's enabled state, because the setEnabled override never calls
     * super.setEnabled.
     */
    private boolean enabled;
    private String title;
    private String deviceLabel;
    private String channelLabel;
    private JComboBox<Object> deviceBox;
    private JComboBox<Object> channelBox;
    private int type;
    private String deviceSelectedCommand;
    private String channelSelectedCommand;
    private String deviceOpenedCommand;
    private String channelOpenedCommand;
    private ActionListener actionListener;

    /**
     * Constructor
     *
     * @param type INPUT_TYPE, OUTPUT_TYPE
     * @param showChannel true if a channel box should be shown
     * @param title the title string or null
     * @param deviceLabel the label shown before the device box
     * @param channelLabel the label shown before the channel box
     */

    public DeviceSelectorPanel(int type, boolean showChannel, String title,
        String deviceLabel, String channelLabel)
    {
        // These fields must be assigned before buildLayout runs, because buildLayout reads
        // showChannel, title and both labels.
        this.type = type;
        this.showChannel = showChannel;
        this.title = title;
        this.deviceLabel = deviceLabel;
        this.channelLabel = channelLabel;

        // get the correct device and channel Action Commands

        if (type == INPUT_TYPE) {
            deviceSelectedCommand = INPUT_DEVICE_SELECTED;
            channelSelectedCommand = INPUT_CHANNEL_SELECTED;
            deviceOpenedCommand = INPUT_DEVICE_BOX_OPENED;
            channelOpenedCommand = INPUT_CHANNEL_BOX_OPENED;
        }
        else {
            deviceSelectedCommand = OUTPUT_DEVICE_SELECTED;
            channelSelectedCommand = OUTPUT_CHANNEL_SELECTED;
            deviceOpenedCommand = OUTPUT_DEVICE_BOX_OPENED;
            channelOpenedCommand = OUTPUT_CHANNEL_BOX_OPENED;
        }

        // set up the layout

        buildLayout();
    }

    // this sets up the layout of the panel.

    private void buildLayout()
    {
        // layout managers

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints consts = new GridBagConstraints();

        // The listeners are registered before any item is added. Later addItem, removeItem and
        // removeAllItems calls therefore produce item events. Each selection change gives one
        // DESELECTED and one SELECTED event, so listeners may see two selection commands.
        deviceBox = new JComboBox<Object>();
        deviceBox.addItemListener(this);
        deviceBox.addPopupMenuListener(this);
        final JLabel dLabel = new JLabel(deviceLabel);

        // The channel label is built even when there is no channel box, but it is only added to
        // the panel if showChannel is true.
        final JLabel cLabel = new JLabel(channelLabel);

        // figure out what it all looks like

        setBorder(BorderFactory.createTitledBorder(
            new EtchedBorder(EtchedBorder.RAISED), title));

        setLayout(layout);

        consts = new GridBagConstraints();
        consts.insets = new Insets(2, 4, 4, 4);

        consts.anchor = GridBagConstraints.WEST;
        consts.fill = GridBagConstraints.HORIZONTAL;
        consts.weighty = 0.0; // no resize
        consts.gridheight = 1; // 1 vertical space
        consts.weightx = 0.0; // no resize
        consts.gridwidth = 1; // 1 horizontal space

        consts.gridy = 0;
        consts.gridx = 0;
        layout.setConstraints(dLabel, consts);
        add(dLabel);

        // what dimensions should the combo box have?

        consts.weightx = 1.0; // resize
        consts.gridx = 1;
        layout.setConstraints(deviceBox, consts);
        add(deviceBox);

        if (showChannel) {
            channelBox = new JComboBox<Object>();
            channelBox.addItemListener(this);
            channelBox.addPopupMenuListener(this);

            consts.weightx = 0.0; // no resize
            consts.gridx = 0;
            // Row 1 is left empty. GridBagLayout gives an empty row no height, so the channel row
            // sits directly below the device row.
            consts.gridy = 2;
            layout.setConstraints(cLabel, consts);
            add(cLabel);

            // what dimensions should the combo box have?
            consts.weightx = 1.0; // resize
            consts.gridx = 1;
            layout.setConstraints(channelBox, consts);
            add(channelBox);
        }

        // at first, we have no devices

        enabled = false;
        // Fills the boxes with the placeholders so they are never empty when first shown. At this
        // point actionListener is still null, so no events escape. channelBox is null unless
        // showChannel is true, and setEnabled allows for that.
        setEnabled(enabled);
    }

    /**
     * Enable or disable the GUI components. For disabled components the
     * no-device label is put into the combo box instead of a real device
     * name.
     *
     * @param b true for GUI active, false for no GUI action
     */

    @Override
    public void setEnabled(boolean b)
    {
        // Disabling wipes every entry and leaves only the placeholder. Enabling removes just the
        // placeholder and keeps any real entries. removeItem on an absent item does nothing, so
        // enabling twice is harmless.
        if (!b) {
            clearDevices(); // clear all old devices
            clearChannels(); // clear all old channels

            // Adding to an empty box selects the item, so listeners receive a device-selected
            // command that carries the placeholder.
            deviceBox.addItem(NO_DEVICE_LABEL);
            if (channelBox != null) {
                channelBox.addItem(NO_CHANNEL_LABEL); // add "No Channel"
            }
        }
        else {
            deviceBox.removeItem(NO_DEVICE_LABEL);
            if (channelBox != null) {
                channelBox.removeItem(NO_CHANNEL_LABEL);
            }
        }
        enabled = b;
    }

    /**
     * Selectively enables the GUI components.
     *
     * @param enableDevice if false, the device component will be disabled
     * @param enableChannel if false, the channel component will be disabled
     */

    public void setSelectorsEnabled(boolean enableDevice, boolean enableChannel) {
        // Only greys the boxes out; the contents and the placeholder state are left untouched.
        deviceBox.setEnabled(enableDevice);
        if (channelBox != null) {
            channelBox.setEnabled(enableChannel);
        }
    }

    /**
     * This adds a device to the devices list.
     */

    public void addDevice(AudioDeviceInfo device) {
        // The first device after a disable removes the placeholder before the real entry goes in.
        // addChannel does not do this, so channels added before any device sit next to the
        // no-channel placeholder until addDevice runs.
        if (!enabled) {
            setEnabled(true); // enable the device list
        }

        deviceBox.addItem(device);
    }

    /**
     * Clear all devices from the GUI combo box.
     */

    public void clearDevices() {
        deviceBox.removeAllItems();
    }

    /**
     * Adds a new channel to the channel list
     */

    public void addChannel(AudioChannel channel) {
        if (channelBox != null) {
            channelBox.addItem(channel);
        }
    }

    /**
     * Clear all channels from the GUI combo box.
     */

    public void clearChannels() {
        if (channelBox != null) {
            channelBox.removeAllItems();
        }
    }

    /**
     * Select a device from the combo box.
     * @param d the device to set active
     */

    public void selectDevice(AudioDeviceInfo d) {
        // The box is not editable, so an item that is not already in the list leaves the selection
        // unchanged.
        deviceBox.setSelectedItem(d);
    }

    /**
     * Return the current device.
     */

    public AudioDeviceInfo getSelectedDevice() {
        // Call only while enabled. Otherwise the selected item is the placeholder String and the
        // cast fails. Returns null if the box is empty.
        return ((AudioDeviceInfo) deviceBox.getSelectedItem());
    }

    /**
     * Select a channel from the combo box.
     * @param c the AudioChannel to set active
     */

    public void selectChannel(AudioChannel c) {
        if (channelBox != null) {
            channelBox.setSelectedItem(c);
        }
    }

    /**
     * Return the current channel.
     */

    public AudioChannel getSelectedChannel() {
        if (channelBox != null) {
            // Same rule as getSelectedDevice: while disabled, the selection is the placeholder
            // String.
            return ((AudioChannel) channelBox.getSelectedItem());
        }
        else {
            return null;
        }
    }

    /**
     * This maintains a set of listeners that will be notified when the
     * selected device or channel changes or one of the boxes is opened.
     *
     * @see #removeActionListener
     */

    public void addActionListener(ActionListener listener) {
        // Listeners are chained. Adding null changes nothing, and adding the same listener twice
        // makes it notified twice.
        actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    /**
     * remove a listener of device or channel selection events.
     *
     * @see #addActionListener
     */

    public void removeActionListener(ActionListener listener) {
        // Removes one registration. An unregistered listener leaves the chain unchanged.
        actionListener = AWTEventMulticaster.remove(actionListener, listener);
    }

    /**
     * Fire an event to registered listeners.
     */

    private void fireActionEvent(ActionEvent e) {
        // actionListener is null until the first listener is added.
        if (actionListener != null) {
            actionListener.actionPerformed(e);
        }
    }

    // When the selection changes.

    public void itemStateChanged(ItemEvent e)
    {
        // if it is device or channel selector

        if (e.getSource() == deviceBox) {
            // handle device selections

            fireActionEvent(new ActionEvent(this, 0, deviceSelectedCommand));
        }
        else {
            // handle channel selections

            fireActionEvent(new ActionEvent(this, 0, channelSelectedCommand));
        }
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    /**
     * Fires before the popup appears, so listeners can refill the box before it is shown. Any
     * source other than deviceBox is taken to be the channel box.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // first see if it is device or channel box opened

        Object obj = e.getSource();
        fireActionEvent(new ActionEvent(this, 0,
            obj == deviceBox ? deviceOpenedCommand : channelOpenedCommand
        ));
    }
}
