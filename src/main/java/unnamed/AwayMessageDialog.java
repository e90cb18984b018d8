/*
 * Dialog for typing a custom away message, plus the codec for away-message strings, whose first
 * character is a mode code. The caller passes its current encoded message, and a custom one is
 * pre-filled and selected. OK stores a new encoded string, while Cancel or Escape keeps the one
 * passed in. Either choice hides the dialog so the caller can read getMessage. resolveMessage
 * turns any encoded string into display text.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class AwayMessageDialog extends JDialog implements ActionListener {

  /**
   * These codes are matched against the first character of an encoded message; as chars, 32 is ' '
   * and 33 is '!', which is why resolveMessage's ' ' and '!' cases cover MODE_EMPTY and
   * MODE_CUSTOM.
   */
  public static final int MODE_EMPTY = 32;
  public static final int MODE_CUSTOM = 33;
  public static final int MODE_AWAY = 34;
  public static final int MODE_LUNCH = 35;
  public static final int MODE_BUSY = 36;

  public static final String awayText;
  public static final String lunchText;
  public static final String busyText;
  public static final String customText;
  public static final String noneText;

  private static final String customBorderTitle;
  
  private String message;
  private JTextField messageField;
  private JButton okButton, cancelButton;

  /**
   * initialize ResourceBundle
   */
  static {
    // Runs once at class load; a missing key makes getString throw, and the class then fails to
    // initialize.
    ResourceBundle awayMessages = Messages.getBundle();
    awayText = awayMessages.getString("popupAwayMessageAway");
    lunchText = awayMessages.getString("popupAwayMessageLunch");
    busyText = awayMessages.getString("popupAwayMessageBusy");
    customText = awayMessages.getString("popupAwayMessageCustom");
    noneText = awayMessages.getString("popupAwayMessageNone");
    customBorderTitle = awayMessages.getString("customAwayBorderText");
  }

  public AwayMessageDialog(Frame ancestor, String input) {
    super(ancestor);
    ResourceBundle dialogStrings = Messages.getBundle();
    JPanel mainPanel = new JPanel();
    JPanel smallPanel = new JPanel();
    
    smallPanel.setBorder( new TitledBorder(
	    		new EtchedBorder(EtchedBorder.RAISED), customBorderTitle ));

    
    mainPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

    okButton = new JButton(dialogStrings.getString("okButtonName"));
    cancelButton = new JButton(dialogStrings.getString("cancelButtonName"));
    // Escape anywhere in the window fires this listener with the cancel button as source, so it
    // acts like a Cancel click.
    cancelButton.registerKeyboardAction(this,
    				cancelButton.getActionCommand(),
    				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
    				JComponent.WHEN_IN_FOCUSED_WINDOW);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    mainPanel.add(okButton);
    mainPanel.add(cancelButton);

    messageField = new JTextField(32);
    // Set before the text below, so the pre-filled message is also held to 254 characters; a
    // longer one is rejected whole and leaves the field empty.
    messageField.setDocument(new LimitedLengthDocument(254));
    if (input != null && input.length() > 0)
      if ((input.charAt(0)&0xFFFF) == MODE_CUSTOM) {
        messageField.setText(resolveMessage(input));
        messageField.selectAll();
      }
                    
    getContentPane().setLayout(new BorderLayout(5, 5));
    smallPanel.add(messageField, "Center");
    getContentPane().add(smallPanel, "Center");
    getContentPane().add(mainPanel, "South");
    pack();
    // Starts as the input, so Cancel hands the caller's message back unchanged.
    this.message = input;
    
    setLocation(
	DialogPositioner.centerOnComponent(ancestor, getSize())
    );
    
    // Enter then triggers OK.
    JRootPane rpane = getRootPane();
    if (rpane != null)
    	rpane.setDefaultButton(okButton);
  }

  public String getMessage() {
    return message;
  }

  public static String resolveMessage(String msg) {
    if (msg == null || msg.length() == 0)
      return "";
    // Examples: "!Back soon" gives "Back soon", a lone char 34 gives awayText, and any other first
    // character returns the string as is.
    switch (msg.charAt(0)&0xFFFF) {
      case ' ':
        return "";
      case '!':
        return msg.substring(1);
      case MODE_AWAY:
        return awayText;
      case MODE_LUNCH:
        return lunchText;
      case MODE_BUSY:
        return busyText;
      default:
        return msg;
    }
  }

  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == okButton) {
      String input = messageField.getText();
      // An empty field is stored as a single MODE_EMPTY char, which resolveMessage maps back to an
      // empty string.
      if (input.length() == 0)
        message = String.valueOf((char)MODE_EMPTY);
      else
        message = '!' + input;
      setVisible(false);
    } else if (evt.getSource() == cancelButton) {
      setVisible(false);
    }
  }
}
