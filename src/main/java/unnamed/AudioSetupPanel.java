/*
 * Builds a wizard step that shows the audio device selector panels owned by an AudioPanelConfig
 * and lets the user open a level test dialog. The constructor takes the config and its input and
 * output panels from the parent wrapper, and buildLayout stacks a description, the output panel,
 * the input panel and a test button. Pressing the test button applies the config, refreshes a
 * VolumeControlPanel and shows it in a modal dialog under the button. The done button releases the
 * level panel and hides that dialog. With no parent wrapper the device panels and level panel are
 * never created, so the test button does nothing.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * <p>Title: AudioSetupPanel</p>
 * <p>Description: Displays configuration panels and offers various tests
 * to the user.</p>
 */
public class AudioSetupPanel extends JPanel implements WizardStep, ActionListener {

    private static final String imageFolder = "prineto/img/";
    private static final String microphoneIconPath = imageFolder + "microphone_volume_icon.jbm";
    private static final String speakerIconPath = imageFolder + "speaker_volume_icon.jbm";
    /**
     * These texts are read once from the shared bundle in the static block below; a missing key
     * there throws MissingResourceException and class initialization fails.
     */
    private static final String deviceBodyText;
    private static final String inputDeviceLabel;
    private static final String inputChannelLabel;
    private static final String outputDeviceLabel;
    private static final String outputChannelLabel;
    private static final String noDeviceLabel;
    private static final String noChannelLabel;
    private static final String testDialogTitle;
    private static final String testButtonName;
    private static final String doneButtonName;

    static {
        ResourceBundle bundle = Messages.getBundle();
        deviceBodyText = bundle.getString("deviceBodyText");
        inputDeviceLabel = bundle.getString("inputDeviceLabel");
        inputChannelLabel = bundle.getString("inputChannelLabel");
        outputDeviceLabel = bundle.getString("outputDeviceLabel");
        outputChannelLabel = bundle.getString("outputChannelLabel");
        noDeviceLabel = bundle.getString("noDeviceLabel");
        noChannelLabel = bundle.getString("noChannelLabel");
        testDialogTitle = bundle.getString("testDialogTitle");
        testButtonName = bundle.getString("testButtonName");
        doneButtonName = bundle.getString("doneButtonName");
    }

    private DeviceSelectorPanel inputPanel;
    private DeviceSelectorPanel outputPanel;
    private JPanel descriptionPanel;
    /**
     * May be null; the constructor and buildLayout both check it before use.
     */
    private AudioAgentWrapper parentPanel = null;
    /**
     * Stays null when there is no parent wrapper, and applyConfig then does nothing.
     */
    private AudioPanelConfig config;
    private JButton testButton;
    private JButton doneButton;
    private JPanel buttonPanel;
    private VolumeControlPanel levelPanel;
    /**
     * Created on the first test press and reused after that, so the window listener and contents
     * are added only once.
     */
    private JDialog testDialog;


    /**
     * The panels must be fetched before buildLayout, because buildLayout adds each one only when
     * it is non-null.
     */
    public AudioSetupPanel(final AudioAgentWrapper parentPanel) {
        this.parentPanel = parentPanel;
        if (parentPanel != null) {
            config = parentPanel.getSettingsPanel();
            inputPanel = config.getInputPanel();
            outputPanel = config.getOutputPanel();
        }
        buildLayout();
    }

    public void buildLayout() {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        this.setLayout(gbl);

        descriptionPanel = new JPanel();
        testButton = new JButton(testButtonName);
        testButton.addActionListener(this);

        buildDescription();

        // The description row stretches across the full width because of weightx 1 and horizontal
        // fill; the later rows keep these settings unless they are changed.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(5,5,10,5);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(descriptionPanel, gbc);
        this.add(descriptionPanel);

        // The output selector goes in row 1 and the input selector in row 2. This bottom inset of
        // 20 also applies to both selectors and to the test button.
        gbc.gridy = 1;
        gbc.insets = new Insets(0,5,20,5);
        if (outputPanel != null) {
            gbl.setConstraints(outputPanel, gbc);
            this.add(outputPanel);
        }
        gbc.gridy = 2;
        if (inputPanel != null) {
            gbl.setConstraints(inputPanel, gbc);
            this.add(inputPanel);
        }
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.WEST;
        // weighty 1 on the last row puts all spare height below the button, so the rows above stay
        // at the top. fill NONE keeps the button at its preferred size.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbl.setConstraints(testButton, gbc);
        this.add(testButton);

        // The level panel and the button panel are built here but are not added to this panel;
        // actionPerformed puts them into the test dialog.
        if (parentPanel != null)
            levelPanel = new VolumeControlPanel(parentPanel.getAgent());
        doneButton = new JButton(doneButtonName);
        doneButton.addActionListener(this);
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(doneButton);
    }


    private void buildDescription() {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        descriptionPanel.setLayout(gbl);

        JTextArea descText = ClipboardTextArea.create();
        descText.setFont(StartupWizard.PLAIN_FONT);
        descText.setBackground(this.getBackground());
        descText.setLineWrap(true);
        descText.setWrapStyleWord(true);
        descText.setEditable(false);
        descText.append(deviceBodyText);

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(descText, gbc);
        descriptionPanel.add(descText);
    }

    /**
     * Applies the device choices in the config panels. It is safe to call with no parent wrapper.
     */
    public void applyConfig() {
        if (config != null)
            config.apply();
    }

    public Component getComponent() {
        return this;
    }

    /**
     * Always complete, so the wizard never holds the user on this step.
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
        Object source = e.getSource();

        // A null levelPanel, which means no parent wrapper, makes the test button do nothing.
        if (source == testButton && levelPanel != null) {
            // The config is applied before refreshControls so that the level controls reflect the
            // devices just chosen.
            applyConfig();
            levelPanel.refreshControls();
            if (testDialog == null) {
                testDialog = new JDialog(new IconFrame(), testDialogTitle);
                testDialog.addWindowListener(levelPanel);
                // Because the dialog is modal, the setVisible(true) call below blocks until the
                // done button hides the dialog.
                testDialog.setModal(true);
                testDialog.getContentPane().setLayout(new BorderLayout());
                testDialog.getContentPane().add(levelPanel, BorderLayout.CENTER);
                testDialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
                testDialog.pack();
            }
            Point location = testButton.getLocationOnScreen();
            Rectangle bounds = testButton.getBounds();
            // The anchor is the button's bottom-left corner on screen. For example, a button at
            // (100, 400) that is 25 pixels tall anchors the dialog at (100, 425).
            Point placement = DialogPositioner.placeAtAnchor(testDialog.getSize(), location.x, location.y + bounds.height,
                                                            DialogPositioner.POSITION_BELOW, 0);
            testDialog.setLocation(placement.x, placement.y);
            testDialog.setVisible(true);
        } else if (source == doneButton) {
            // Frees what the level panel holds before the dialog is hidden, which lets the blocked
            // setVisible(true) call return.
            levelPanel.release();
            testDialog.setVisible(false);
        }
    }
}
