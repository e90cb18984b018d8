/*
 * Shows an undecorated window holding an image, a message label and a progress bar. The label also
 * displays messages from the overridden expire, warn and evaluationLimit callbacks. Each
 * constructor passes its arguments to the superclass, then initialize builds and packs the layout,
 * centers and shows the window, and calls runCheck. Callers advance the bar in fixed steps and
 * finally hide or dispose of the window through closeWindow.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import prineto.util.OS;

/**
* A non-modal splash screen window with a message label and a progress bar.
*/

public class SplashScreen extends TimeBomb {

    private static final String expiredText;
    private static final String willExpireText;
    private static final String evaluationText;

    private static final boolean DEBUG = false;
    private static String defaultImagePath;
    static {
        // Loaded once when the class initializes. ResourceBundle.getString throws
        // MissingResourceException for an absent key, which makes class initialization fail.
        ResourceBundle resource = Messages.getBundle();
        expiredText = resource.getString("expiredMessage");
        willExpireText = resource.getString("willExpireMessage");
        evaluationText = resource.getString("evaluationMessage");

        defaultImagePath = "prineto/img/splash_collaborate.gif";
    }

    private JWindow window;
    private JPanel contentPanel;
    private JLabel messageLabel;
    private JProgressBar progressBar;
    private GridBagLayout layout;

    public SplashScreen() {
        this(defaultImagePath);
    }

    public SplashScreen(final String imageFile) {
        super(false);
        initialize(imageFile);
    }

    public SplashScreen(final String imagePath, final Date warn,
        final Date expiry, final String abbrevation) {
        super(warn, expiry, abbrevation, false);
        initialize(imagePath);
    }

    private void initialize(final String imagePath) {
        // A null path from either constructor falls back to the bundled default image.
        String image = imagePath != null ? imagePath : defaultImagePath;
        window = new JWindow();
        messageLabel = new JLabel();
        progressBar = new JProgressBar();
        layout = new GridBagLayout();
        contentPanel = new JPanel();

        messageLabel.setOpaque(false);
        Image i = null;
        try {
            // A failure while loading the image or laying out is printed and swallowed. The window
            // is still centered and shown, and if the failure came before pack, it has no computed
            // size.
            layoutComponents(ImageLoader.getResourceImage(image));
        } catch (Exception e) {
            System.err.println(e.toString());
            e.printStackTrace();
        }
        // Centering reads the packed size, so it must follow layoutComponents.
        centerWindow();
        window.show();
        // Runs last, after messageLabel exists; the expire, warn and evaluationLimit overrides
        // below write into it.
        runCheck();
    }

    @Override
    public void expire() {
        final Vector objects = new Vector();
        // App name first, then exit date: this is the argument order Messages.format receives.
        objects.add(getAppName());
        objects.add(getExitDate());
        messageLabel.setText(Messages.format(expiredText, objects));
        super.expire();
    }

    @Override
    public void warn() {
        final Vector objects = new Vector();
        objects.add(getAppName());
        objects.add(getExitDate());
        messageLabel.setText(Messages.format(willExpireText, objects));
        super.warn();
    }

    @Override
    public void evaluationLimit() {
        messageLabel.setText(evaluationText);
        super.evaluationLimit();
    }

    /**
     * Large, medium and small steps add 20, 10 and 5; the forms without a label keep the current
     * text.
     */
    public int progressLarge(final String label) {
        return advanceProgress(20, label);
    }

    public int progressLarge() {
        return advanceProgress(20, null);
    }

    public int progressMedium(final String label) {
        return advanceProgress(10, label);
    }

    public int progressMedium() {
        return advanceProgress(10, null);
    }

    public int progressSmall(final String label) {
        return advanceProgress(5, label);
    }

    public int progressSmall() {
        return advanceProgress(5, null);
    }

    /**
     * Underscores in the label become spaces, so Loading_modules shows as Loading modules. The bar
     * keeps its default range of 0 to 100 and its model clamps values, so at 95 a large step of 20
     * yields 100, and the clamped value is what gets returned.
     */
    public int advanceProgress(int units, final String label) {
        if(label != null) {
            String l = label.replace('_', ' ');
            messageLabel.setText(l);
        }
        progressBar.setValue(progressBar.getValue() + units);
        return progressBar.getValue();
    }

    private void layoutComponents(Image image) throws Exception {
        window.setBackground(SystemColor.controlHighlight);
        messageLabel.setText("");
        contentPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        contentPanel.setLayout(layout);

        ImagePanel imagePanel = new ImagePanel(image);
        imagePanel.setShowBorder(false);
        // One column with three rows: image, label, bar. The single constraints object is reused;
        // setConstraints stores a copy, so later edits don't alter earlier rows, while the fill
        // and weightx set for the label carry over to the bar.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(18, 10, 10, 10);
        layout.setConstraints(imagePanel, gridBagConstraints);
        contentPanel.add(imagePanel);

        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        layout.setConstraints(messageLabel, gridBagConstraints);
        contentPanel.add(messageLabel);

        gridBagConstraints.insets = new Insets(10, 10, 18, 10);
        gridBagConstraints.gridy = 2;
        layout.setConstraints(progressBar, gridBagConstraints);
        contentPanel.add(progressBar);

        window.getContentPane().add(contentPanel, BorderLayout.CENTER);
        window.pack();
    }

    private void centerWindow() {
        final Point loc = DialogPositioner.centerOnScreen( window.getSize());
        window.setLocation(loc);

    }

    public void setWindowVisible(boolean visible) {
        window.setVisible(visible);
    }

    public void closeWindow() {
        // On Macintosh the window is only hidden; elsewhere dispose releases it.
        if(OS.isMacintosh()) {
            window.setVisible(false);
        } else {
            window.dispose();
        }
    }

    private static void discard(Object object) {
    }

    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {
        }
        SplashScreen splashScreen = new SplashScreen();
        // Twenty small steps of 5, labelled 0 to 19, fill the bar exactly to 100 before the window
        // is hidden and closed.
        for(int i = 0; i < 20; i++) {
            splashScreen.progressSmall(("" + i));
        }
        splashScreen.setWindowVisible(false);
        splashScreen.closeWindow();
        System.exit(0);
    }
}
