/*
 * First step of a startup wizard: shows a localized welcome heading and body, a list of five setup
 * topics and a continue hint, stacked vertically. The texts are loaded once from the Messages
 * bundle when the class loads. The step is always complete and ignores activation, enabling and
 * listeners.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class WelcomePanel
    extends JPanel
    implements WizardStep {
  private static final String HEAD_TEXT;
  private static final String BODY_TEXT;
  private static final String CONTINUE_TEXT;
  /**
   * Filled in display order by the static block; its length decides how many labels
   * buildItemsPanel creates.
   */
  private static final String[] ITEM_TEXTS = new String[5];

  static {
    // ResourceBundle.getString throws MissingResourceException for an absent key, which would fail
    // class initialization.
    ResourceBundle rb = Messages.getBundle();
    HEAD_TEXT = rb.getString("welcomeTextHead");
    BODY_TEXT = rb.getString("welcomeTextBody");
    CONTINUE_TEXT = rb.getString("welcomeTextContinue");
    ITEM_TEXTS[0] = rb.getString("welcomeItemIdentity");
    ITEM_TEXTS[1] = rb.getString("welcomeItemNetwork");
    ITEM_TEXTS[2] = rb.getString("welcomeItemVideo");
    ITEM_TEXTS[3] = rb.getString("welcomeItemAudio");
    ITEM_TEXTS[4] = rb.getString("welcomeItemOther");
  }

  private JPanel textPanel;
  private JPanel itemsPanel;
  private JPanel continuePanel;

  public WelcomePanel() {
    buildLayout();
  }

  public void buildLayout() {
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();
    // The three sub-panels must exist before the build methods run, because those methods give
    // each panel its own layout and contents.
    this.textPanel = new JPanel();
    this.itemsPanel = new JPanel();
    this.continuePanel = new JPanel();

    this.setLayout(layout);
    buildTextPanel();
    buildItemsPanel();
    buildContinuePanel();

    cons.anchor = GridBagConstraints.NORTHWEST;
    cons.gridx = 0;
    cons.gridy = 0;
    cons.insets = new Insets(5, 5, 0, 5);
    cons.weightx = 0f;
    cons.fill = GridBagConstraints.HORIZONTAL;
    layout.setConstraints(textPanel, cons);
    this.add(textPanel);

    // RELATIVE places each later panel in column 0 below the previous one.
    cons.gridy = GridBagConstraints.RELATIVE;
    cons.insets = new Insets(0, 0, 0, 0);
    layout.setConstraints(itemsPanel, cons);
    this.add(itemsPanel);

    cons.anchor = GridBagConstraints.SOUTHWEST;
    // Only the continue panel takes extra height and width, so its bottom-anchored label sits at
    // the lower edge.
    cons.weighty = 1.0;
    cons.weightx = 1.0;
    cons.insets = new Insets(0, 5, 5, 5);
    cons.fill = GridBagConstraints.BOTH;
    layout.setConstraints(continuePanel, cons);
    this.add(continuePanel);
  }

  private void buildTextPanel() {
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();
    textPanel.setLayout(layout);

    JTextArea ta = ClipboardTextArea.create();
    ta.setFont(StartupWizard.PLAIN_FONT);
    // Matching the panel background makes the read-only text area look like plain text.
    ta.setBackground(this.getBackground());
    ta.setLineWrap(true);
    ta.setWrapStyleWord(true);
    ta.setEditable(false);
    // Heading and body are appended with no separator, so any spacing must come from the bundle
    // texts.
    ta.append(HEAD_TEXT);
    ta.append(BODY_TEXT);

    cons.anchor = GridBagConstraints.NORTHWEST;
    cons.gridx = 0;
    cons.gridy = 0;
    cons.fill = GridBagConstraints.HORIZONTAL;
    cons.weightx = 1.0;
    cons.weighty = 1.0;
    layout.setConstraints(ta, cons);
    textPanel.add(ta);
  }

  private void buildItemsPanel() {
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();
    itemsPanel.setLayout(layout);

    JLabel[] labels = new JLabel[ITEM_TEXTS.length];
    for (int i = 0; i < ITEM_TEXTS.length; i++) {
      labels[i] = new JLabel();
      labels[i].setFont(StartupWizard.PLAIN_FONT);
      labels[i].setForeground(Color.black);
      labels[i].setText(ITEM_TEXTS[i]);
    }

    cons.anchor = GridBagConstraints.CENTER;
    cons.gridx = 0;
    cons.fill = GridBagConstraints.HORIZONTAL;
    cons.gridy = GridBagConstraints.RELATIVE;

    for (int i = 0; i < ITEM_TEXTS.length; i++) {
      // setConstraints stores a copy, so weighty 1 applies only to the last label and pushes
      // leftover space below the list.
      if (i == ITEM_TEXTS.length - 1) {
        cons.weighty = 1.0;
      }
      layout.setConstraints(labels[i], cons);
      itemsPanel.add(labels[i]);
    }
  }

  private void buildContinuePanel() {
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();
    continuePanel.setLayout(layout);

    JLabel lblText = new JLabel();
    lblText.setFont(StartupWizard.PLAIN_FONT);
    lblText.setForeground(Color.black);
    lblText.setText(CONTINUE_TEXT);

    cons.anchor = GridBagConstraints.SOUTHWEST;
    cons.gridx = 0;
    cons.gridy = 0;
    cons.weightx = 1.0;
    cons.weighty = 1.0;
    layout.setConstraints(lblText, cons);
    continuePanel.add(lblText);
  }

  public Component getComponent() {
    return this;
  }

  public boolean isComplete() {
    // Nothing needs filling in, so the wizard may move on at once.
    return true;
  }

  public void setActive(boolean active) {}

  @Override
  public void setEnabled(boolean enable) {}

  @Override
  public boolean isEnabled() {
    // Reports enabled whatever setEnabled was given, since setEnabled ignores its argument.
    return true;
  }

  public void addListener(WizardListener listener) {}

  public void removeListener(WizardListener listener) {}

  public static void main(String[] args) {
    // Shows the panel alone in a frame for viewing by hand.
    JFrame testFrame = new JFrame("Test of WelcomePanel");
    WelcomePanel tpanel = new WelcomePanel();
    testFrame.getContentPane().add(tpanel);
    testFrame.setVisible(true);
  }
}
