/*
 * Builds a wizard step for choosing a video capture device and, where supported, previewing it. On
 * construction it asks a DeviceHandlerNative for the device count and names. It fills a combo box
 * with one DeviceItem per device, or with a single disabled placeholder. That result sets
 * hasDevices, which decides the info text and whether the preview button is enabled. The preview
 * opens the native source dialog on a new thread on Macintosh and a VideoPreviewDialog elsewhere,
 * and shows an error message when the device fails. applySelection sends the selected combo index
 * to the video device stats handler; nothing in this class calls it.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import prineto.nativeinterface.DeviceHandlerNative;
import prineto.nativeinterface.NoPreviewException;
import prineto.nativeinterface.VideoDeviceException;
import prineto.util.ErrorMessage;
import prineto.util.OS;

public class VideoPanel extends JPanel implements WizardStep, ActionListener {

    /**
     * Read once from the shared bundle; the capture label gets a colon added here.
     */
    private static final String videoTextChoose;
    private static final String videoTextNo;
    private static final String videoTestText;
    private static final String noDeviceFound;
    private static final String captureDeviceLabel;
    private static final String previewButtonName;
    private static final String previewButtonToolTip;
    private static final String deviceMalfunctionMessage;
    private static final String deviceMalfunctionHeader;

    static {
        ResourceBundle bundle = Messages.getBundle();
        videoTextChoose = bundle.getString("videoTextChoose");
        videoTextNo = bundle.getString("videoTextNo");
        videoTestText = bundle.getString("videoTestText");
        noDeviceFound = bundle.getString("noDeviceFound");
        captureDeviceLabel = bundle.getString("captureDeviceLabel") + ":";
        previewButtonName = bundle.getString("previewButtonName");
        previewButtonToolTip = bundle.getString("previewButtonToolTip");
        deviceMalfunctionMessage = bundle.getString("deviceMalfunctionMessage");
        deviceMalfunctionHeader = bundle.getString("deviceMalfunctionHeader");
    }

    private JComboBox deviceCombo;
    private DeviceHandlerNative deviceHandler;
    private JPanel infoPanel;
    private JPanel devicePanel;
    private JPanel previewPanel;
    /**
     * Set only by populateDevices; it stays false until the device panel has been built.
     */
    private boolean hasDevices;
    private JButton previewButton;
    /**
     * May be null, for example with the no-argument constructor. It is passed on as the preview
     * dialog's owner.
     */
    private JFrame parentFrame;

    public VideoPanel() {
        this(null);
    }

    public VideoPanel(JFrame parentFrame) {
        this.parentFrame = parentFrame;

        // The handler must exist before buildPanels, because populateDevices queries it while the
        // device panel is built.
        deviceHandler = new DeviceHandlerNative();
        buildPanels();
    }

    private void buildPanels() {

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        this.setLayout(gbl);

        // The device panel is created first because populateDevices sets hasDevices, which the
        // info and preview panels read. Created in any other order, they would show the no-device
        // text and a disabled button.
        createDevicePanel();
        createInfoPanel();
        createPreviewPanel();

        // The info panel sits in row 0 above the device panel, even though it is created second.
        // Both rows have zero weight, so they keep their preferred height.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(5,5,0,5);
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(infoPanel, gbc);
        this.add(infoPanel);

        // RELATIVE puts each later component in the next row down.
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbl.setConstraints(devicePanel, gbc);
        this.add(devicePanel);

        // Weight 1 gives the preview panel all spare space in both directions.
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(10,5,0,5);
        gbl.setConstraints(previewPanel, gbc);
        this.add(previewPanel);
    }

    private void createInfoPanel() {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        infoPanel = new JPanel();
        infoPanel.setLayout(gbl);

        JTextArea infoText = ClipboardTextArea.create();
        infoText.setFont(StartupWizard.PLAIN_FONT);
        infoText.setBackground(this.getBackground());
        infoText.setLineWrap(true);
        infoText.setEditable(false);
        infoText.setWrapStyleWord(true);
        // hasDevices has already been set by populateDevices at this point, so the text matches
        // the combo contents.
        if (hasDevices) {
            infoText.append(videoTextChoose);
        } else {
            infoText.append(videoTextNo);
        }

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(infoText, gbc);
        infoPanel.add(infoText);
    }

    private void createDevicePanel() {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        devicePanel = new JPanel();
        devicePanel.setLayout(gbl);

        JLabel captureLabel = new JLabel(captureDeviceLabel);
        captureLabel.setFont(StartupWizard.PLAIN_FONT);
        captureLabel.setForeground(Color.black);

        deviceCombo = new JComboBox();
        populateDevices();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0,0,0,5);
        gbc.anchor = GridBagConstraints.WEST;
        gbl.setConstraints(captureLabel, gbc);
        devicePanel.add(captureLabel);
        // The combo sits right of the label with weightx 1. The fill stays at the default NONE, so
        // the combo keeps its preferred width and stays anchored west.
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbl.setConstraints(deviceCombo, gbc);
        devicePanel.add(deviceCombo);
    }

    private void createPreviewPanel() {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        previewPanel = new JPanel();
        previewPanel.setLayout(gbl);

        JTextArea previewText = ClipboardTextArea.create();
        previewText.setFont(StartupWizard.PLAIN_FONT);
        previewText.setBackground(this.getBackground());
        previewText.setLineWrap(true);
        previewText.setEditable(false);
        previewText.setWrapStyleWord(true);
        previewText.append(videoTestText);

        previewButton = new JButton(previewButtonName);
        previewButton.setToolTipText(previewButtonToolTip);
        previewButton.addActionListener(this);

        // The preview button works only when a device exists and the OS is Windows or Macintosh.
        if (!hasDevices || (!OS.isWindows() && !OS.isMacintosh()))
            previewButton.setEnabled(false);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(previewText, gbc);
        previewPanel.add(previewText);
        // The button goes in the row below the text, centered at the top with no fill, and takes
        // the spare height.
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTH;
        gbl.setConstraints(previewButton, gbc);
        previewPanel.add(previewButton);
    }


    private void populateDevices() {
        // A count below 1, including a negative one, is handled the same as no devices.
        int nrOfDevices = deviceHandler.getNrOfDevices();

        if (nrOfDevices < 1) {
            // The placeholder has index 0 and the combo is disabled, so the user cannot change the
            // choice.
            deviceCombo.addItem(new DeviceItem(noDeviceFound, 0));
            deviceCombo.setEnabled(false);
            hasDevices = false;
        } else {
            // Items are added in device order, so the combo index equals the device index. For
            // example, 2 devices give items with indexes 0 and 1.
            for (int i = 0; i < nrOfDevices; i++)
                deviceCombo.addItem(new DeviceItem(deviceHandler.getDeviceAt(i), i));
            hasDevices = true;
        }
    }

    public void applySelection() {
        // Uses the combo position, not the DeviceItem index; these are equal because
        // populateDevices adds items in order. With only the placeholder this sends 0.
        VideoDeviceHandler.getStatsHandler().setVideoDeviceIndexOptions(deviceCombo.getSelectedIndex(), true, true);
    }

    private void showPreview() {
        try {
            // On Macintosh the native source dialog opens on its own thread, so this call returns
            // at once.
            if (OS.isMacintosh()) {
                ThreadUtil.createThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoPanel.getDeviceHandler(VideoPanel.this).showvideosourcedialog();
                    }
                }, "mStar - VideoSourceDialog").start();
            } else {
                (new VideoPreviewDialog(deviceCombo.getSelectedIndex(), parentFrame)).setVisible(true);
            }
        } catch (NoPreviewException e) {
            // Both device exceptions show the same header and message.
            ErrorMessage.showErrorMessage(null, deviceMalfunctionHeader, deviceMalfunctionMessage, "");
        } catch (VideoDeviceException e) {
            ErrorMessage.showErrorMessage(null, deviceMalfunctionHeader, deviceMalfunctionMessage, "");
        }
    }

    /**
     * Lets callers check whether any capture device was found when the panel was built.
     */
    public boolean hasDevices() {
        return hasDevices;
    }

    public Component getComponent() {
        return this;
    }

    /**
     * Always complete, even with no devices, so the wizard can move past this step.
     */
    public boolean isComplete() {
        return true;
    }

    public void setActive(boolean active) {

    }

    public void setEnabled(boolean enabled) {

    }

    public boolean isEnabled() {
        return true;
    }

    public void addListener(WizardListener listener) {

    }

    public void removeListener(WizardListener listener) {

    }

    public void actionPerformed(ActionEvent e) {
        // Only the preview button is registered with this listener, so this check covers every
        // event it receives.
        if (e.getSource() == previewButton)
            showPreview();
    }

    /**
     * Shows this panel on its own in a frame, with no parent frame for the preview.
     */
    public static void main(String[] args) {
        JFrame testFrame = new JFrame("Test of VideoPanel");
        VideoPanel panel = new VideoPanel();
        testFrame.getContentPane().add(panel);
        testFrame.pack();
        testFrame.setVisible(true);
    }

    /**
     * Gives the anonymous Runnable in showPreview access to the private handler of the given
     * panel.
     */
    public static DeviceHandlerNative getDeviceHandler(VideoPanel videoPanel) {
        return videoPanel.deviceHandler;
    }
}
