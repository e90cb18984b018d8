package unnamed;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import prineto.agent.audio.device.MixerControl;

/**
 * Startup configuration wizard.
 *
 * <p>A sidebar lists the configuration steps. Each step is a wizard panel;
 * the steps' state is persisted when the user finishes the wizard.
 */
public class StartupWizard extends WizardFrame implements WindowListener, ActionListener {

    /** Preferred size of the wizard dialog. */
    public static final Dimension PREFERRED_SIZE = new Dimension(515, 375);

    /** Dialog title, read from the startup resource bundle. */
    public static final String WIZARD_TITLE;

    /** Plain and bold label fonts. */
    public static final Font PLAIN_FONT = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Six names, one per step added below; sidebar entry i matches step i.
     */
    public static final Font BOLD_FONT = new Font("SansSerif", Font.BOLD, 12);

    private static final String[] STEP_NAMES = new String[6];
    private static final Object LOCK = new Object();

    private WelcomePanel welcomeStep;
    private IdentityPanel identityStep;
    private ConnectionTypePanel networkStep;
    private VideoPanel videoStep;
    private AudioSetupPanel audioStep;
    private RecordingDirectoryPanel otherStep;

    private NavigatorPanel sidebar;

    private AudioAgentWrapper session = null;
    private MixerControl mixerControl;

    private int inputVolume;
    private int outputVolume;

    static {
        // A missing key throws from the bundle and fails class initialization, so the wizard
        // cannot be constructed.
        ResourceBundle bundle = Messages.getBundle();
        WIZARD_TITLE = bundle.getString("startupWizardTitle");
        STEP_NAMES[0] = bundle.getString("startupStepWelcome");
        STEP_NAMES[1] = bundle.getString("startupStepIdentity");
        STEP_NAMES[2] = bundle.getString("startupStepNetwork");
        STEP_NAMES[3] = bundle.getString("startupStepVideo");
        STEP_NAMES[4] = bundle.getString("startupStepAudioDevice");
        STEP_NAMES[5] = bundle.getString("startupStepOther");
    }

    /** Creates the wizard, its sidebar, and the step panels. */
    public StartupWizard() {
        // A null vector makes the base frame start with an empty step list and skip its layout, so
        // the steps can be added first and buildLayout() called here.
        super(null);

        try {
            session = AvControl.getAudioAgent();
        } catch (Exception ex) {
            // With no audio agent, the audio step gets a null session and mixerControl stays null,
            // so volume capture and restore are skipped.
            session = null;
            ex.printStackTrace();
        }
        if (session != null) {
            mixerControl = session.getMixerControl();
        }

        new BrowserSettingsPanel(null);
        PreferencesPanel preferencesPanel = new PreferencesPanel();

        welcomeStep = new WelcomePanel();
        identityStep = new IdentityPanel();
        networkStep = new ConnectionTypePanel(preferencesPanel, true);
        videoStep = new VideoPanel(this);
        audioStep = new AudioSetupPanel(session);
        otherStep = new RecordingDirectoryPanel(this, preferencesPanel);
        otherStep.loadSettings();

        // Remember the current volumes so they can be restored on cancel.
        if (mixerControl != null) {
            inputVolume = mixerControl.getCurrentInputGain();
            outputVolume = mixerControl.getCurrentOutputGain();
        }

        identityStep.addListener(this);
        networkStep.addListener(this);
        otherStep.addListener((WizardListener) this);

        super.steps.addElement(welcomeStep);
        super.steps.addElement(identityStep);
        super.steps.addElement(networkStep);
        super.steps.addElement(videoStep);
        super.steps.addElement(audioStep);
        super.steps.addElement(otherStep);

        sidebar = new NavigatorPanel(STEP_NAMES, this);
        // The sidebar only mirrors navigation; actionPerformed() moves its selection after Back or
        // Next.
        sidebar.setClickable(false);

        // buildLayout() installs a new BorderLayout on the content pane, so the sidebar must be
        // added after it or its "West" placement would be lost.
        buildLayout();
        getContentPane().add(sidebar, "West");

        // pack() sizes the frame from getPreferredSize(), which is fixed at 515x375.
        pack();
        setTitle(WIZARD_TITLE);
        setResizable(false);
    }

    // Persists every step's state to the preference store. Called when the user
    // finishes the wizard.
    private void persistSteps() {
        identityStep.storeFields();
        networkStep.saveSettings();
        videoStep.applySelection();
        audioStep.applyConfig();
        otherStep.saveSettings();
        PreferenceStore.getInstance().save();
    }

    /**
     * Finishes or cancels the wizard and closes the dialog.
     *
     * @param saveChanges {@code true} to persist every step's state to the
     *     preference store before closing
     */
    public void closeWizard(boolean saveChanges) {
        if (saveChanges) {
            // Steps are persisted while the wizard is still visible, before any step is
            // deactivated.
            persistSteps();
        }

        setVisible(false);

        welcomeStep.setActive(false);
        identityStep.setActive(false);
        networkStep.setActive(false);
        videoStep.setActive(false);
        audioStep.setActive(false);
        otherStep.setActive(false);

        // Waiters are released before dispose().
        notifyClosed();
        dispose();
    }

    /** Blocks the caller until the wizard closes. */
    public void waitForClose() {
        synchronized (LOCK) {
            try {
                // A notifyAll() issued before this wait is not remembered, so this must be entered
                // before the wizard closes. On interrupt it returns early and only prints the
                // exception.
                LOCK.wait();
            } catch (InterruptedException ex) {
                System.err.println(ex);
            }
        }
    }

    // Wakes up anyone waiting in waitForClose() once the wizard closes.
    private void notifyClosed() {
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }

    /** Returns the fixed wizard dialog size. */
    public Dimension getPreferredSize() {
        return PREFERRED_SIZE;
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Overrides the base handler, so no cancel action is fired to listeners when the window is
     * closed.
     */
    public void windowClosing(WindowEvent e) {
        // Restore the saved volumes, then close without saving.
        if (mixerControl != null) {
            mixerControl.setCurrentOutputGain(this, outputVolume);
            mixerControl.setCurrentInputGain(this, inputVolume);
        }
        closeWizard(false);
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void handleWindowEvent(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        // The base handler runs first: it fires the wizard event and moves currentIndex, so
        // getCurrentIndex() below already returns the new step.
        super.actionPerformed(evt);

        if (source == super.finishButton) {
            closeWizard(true);

        } else if (source == super.nextButton) {
            sidebar.setSelectedIndex(getCurrentIndex());

        } else if (source == super.backButton) {
            sidebar.setSelectedIndex(getCurrentIndex());

        } else if (source == super.cancelButton) {
            // Restore the saved volumes.
            if (mixerControl != null) {
                mixerControl.setCurrentOutputGain(this, outputVolume);
                mixerControl.setCurrentInputGain(this, inputVolume);
            }
            closeWizard(false);
        }
    }

    /**
     * Standalone entry point for running the wizard.
     *
     * @param args unused
     */
    public static void main(String[] args) {
        try {
            // On failure the default look and feel stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
        }
        new StartupWizard().setVisible(true);
    }

}
