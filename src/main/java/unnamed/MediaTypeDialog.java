/*
 * Modal dialog that shows a formatted message and asks the user to pick a MIME type. The user
 * chooses one of four fixed radio buttons or an "other" button that unlocks a combo of types from
 * MediaTypes2.getKnownTypes(). The constructor only builds and places the dialog, so the caller
 * must show it and then read getSelectedMimeType. OK stores the chosen type. Cancel or closing the
 * window stores null.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

public class MediaTypeDialog extends JDialog
  implements ActionListener, ItemListener, WindowListener
{
  public MediaTypeDialog(Frame owner, String noMediaType)
  {
    // Modal, so showing the dialog blocks the caller until one of the handlers below calls
    // dispose.
    super (owner, unknownMediaTypeTitle, true);

    JTextArea snippetText = ClipboardTextArea.create(
      Messages.format(unrecognizedMediaMessage,
      noMediaType));
    snippetText.setLineWrap(true);
    snippetText.setWrapStyleWord(true);
    snippetText.setEditable(false);
    // The read-only text area takes the dialog's background and font so the message looks like
    // plain text rather than an input box.
    snippetText.setBackground(getContentPane().
      getBackground());
    snippetText.setMargin(new Insets(5, 5, 15, 5));
    Font font = getContentPane().getFont();
    if (font != null)
      snippetText.setFont(font);

    // Buttons are indexed in parallel with mediaTypeLabels and mediaTypeMimes, so button i maps to
    // MIME type i.
    mediaTypeButtons = new JRadioButton[mediaTypeLabels.length];
    buttonGroup = new ButtonGroup();

    for (int i = 0; i < mediaTypeButtons.length; i++)
    {
      mediaTypeButtons[i] = new JRadioButton(mediaTypeLabels[i]);
      buttonGroup.add(mediaTypeButtons[i]);
    }

    // The other button shares the group, so selecting it clears every fixed button, and the OK
    // handler relies on that.
    otherButton = new JRadioButton(otherButtonName);
    buttonGroup.add(otherButton);
    // Starts with the first fixed type preselected, so OK always has some selection to read.
    buttonGroup.setSelected(mediaTypeButtons[0].getModel(),
      true);

    viewerCombo = new JComboBox(MediaTypes2.getKnownTypes());
    viewerCombo.setEditable(false);
    // The combo stays disabled until the other button is selected (see itemStateChanged).
    viewerCombo.setEnabled(false);

    JPanel buttonPanel = new JPanel(new FlowLayout(
      FlowLayout.RIGHT));
    okButton = new JButton(okButtonName);
    cancelButton = new JButton(cancelButtonName);
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    JPanel centerPanel = new JPanel();
    centerPanel.setBorder(BorderFactory.
      createEtchedBorder());
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints(); 
    centerPanel.setLayout(gbl);
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 0.0;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 5, 0, 0);
    // Each fixed button takes its own row spanning both columns. The loop leaves gridy on the next
    // free row, where the other button and the combo sit side by side.
    for (int i = 0; i < mediaTypeButtons.length; i++)
    {
      gbl.setConstraints(mediaTypeButtons[i], c);
      centerPanel.add(mediaTypeButtons[i]);
      c.gridy++;      
    }
    c.gridwidth = 1;
    c.insets = new Insets(0, 5, 5, 5);
    gbl.setConstraints(otherButton, c);
    centerPanel.add(otherButton);
    c.gridx++;
    c.weightx = 0.0;
    gbl.setConstraints(viewerCombo, c);
    centerPanel.add(viewerCombo);

    getContentPane().add(snippetText, BorderLayout.NORTH);
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    pack();
    pack();

    // Placed after packing, so the dialog's final size is known when it is centered over the
    // owner.
    positionOver(owner);

    otherButton.addItemListener(this);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    addWindowListener(this);
  }

  private void positionOver(Frame owner)
  {
    Point location = DialogPositioner.
      centerOnComponent(owner, getSize());
    setLocation(location);
  }

  public String getSelectedMimeType()
  {
    return selectedMimeType;
  }

  /**
   * On OK, the first selected fixed button gives the type. For example, selecting the third button
   * yields "image/gif". If none is selected, the other button must be on, so the combo's current
   * item is used. That item may be typed text, because the combo is editable in that state.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == okButton)
    {
      selectedMimeType = null;
      for (int i = 0; i < mediaTypeButtons.length; i++)
      {
        if (buttonGroup.isSelected(
          mediaTypeButtons[i].getModel()))
        {
          selectedMimeType = mediaTypeMimes[i];
          break;
        }
      }
      if (selectedMimeType == null)
      {
        selectedMimeType = (String)viewerCombo.
          getSelectedItem();
      }          
      dispose();
    }
    else if (e.getSource() == cancelButton)
    {
      selectedMimeType = null;
      dispose();
    }
  }

  /**
   * Enabled and editable follow the other button's state. Choosing a fixed button deselects the
   * other button and locks the combo again.
   */
  public void itemStateChanged(ItemEvent e)
  {
    if (e.getSource() == otherButton)
    {
      viewerCombo.setEnabled(e.getStateChange() ==
        ItemEvent.SELECTED);
      viewerCombo.setEditable(e.getStateChange() ==
        ItemEvent.SELECTED);      
    }
  }

  /**
   * Closing the window counts as cancel and leaves the result null.
   */
  public void windowClosing(WindowEvent e)
  {
    if (e.getWindow() == this)
    {
      selectedMimeType = null;
      dispose();
    }
  }

  public void windowOpened(WindowEvent e) { }
  public void windowClosed(WindowEvent e) { }
  public void windowIconified(WindowEvent e) { }
  public void windowDeiconified(WindowEvent e) { }
  public void windowActivated(WindowEvent e) { }
  public void windowDeactivated(WindowEvent e) { }

  private static final boolean testMode = false;

  /**
   * Prints a notice and exits with status 0 without building a dialog.
   */
  public static void main(String[] args)
  {
    System.err.println("Compile with option TEST on!");
    System.exit(0);
  }

  /**
   * Null until OK is pressed, and reset to null by cancel or close.
   */
  public String selectedMimeType;

  public JButton okButton;
  public JButton cancelButton;

  public JRadioButton mediaTypeButtons[];
  public JRadioButton otherButton;

  public ButtonGroup buttonGroup;

  public JComboBox viewerCombo;

  private static final String mediaTypeText;
  private static final String gifTypeName;
  private static final String jpegTypeName;
  private static final String unknownMediaTypeTitle;
  private static final String unrecognizedMediaMessage;
  private static final String otherButtonName;
  private static final String okButtonName;
  private static final String cancelButtonName;

  /**
   * Static initializers run in textual order, so this block must stay above mediaTypeLabels. If it
   * moved below, that array would capture null labels.
   */
  static
  {
    ResourceBundle resources = Messages.getBundle();
    mediaTypeText =  resources.getString("mediaTypeText");
    gifTypeName = resources.getString("mediaTypeGif");
    jpegTypeName = resources.getString("mediaTypeJpeg");
    unknownMediaTypeTitle = resources.getString("unknownMediaTypeTitle");
    unrecognizedMediaMessage = resources.getString("unrecognizedMediaFormatMessage");
    otherButtonName = resources.getString("otherButtonName");
    okButtonName = resources.getString("okButtonName");
    cancelButtonName = resources.getString("cancelButtonName");    
  }

  /**
   * Must keep the same length and order as mediaTypeMimes. The first label is a literal and is not
   * looked up from the bundle.
   */
  private static final String[] mediaTypeLabels = new String[]
  {
    "HTML",
    mediaTypeText,
    gifTypeName,
    jpegTypeName
  };

  /**
   * Index i is returned when fixed button i is selected on OK.
   */
  private static final String[] mediaTypeMimes = new String[]
  {
    "text/html",
    "text/plain",
    "image/gif",
    "image/jpeg"
  };
}
