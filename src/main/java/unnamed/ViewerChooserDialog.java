/*
 * Modal dialog that asks what to do with a named file of a given media type: open it with an
 * external viewer path, or save it. The saveFirst flag picks the starting mode and the message
 * text. The viewer field is pre-filled from ViewerTable for the media type. When the Java 1.4 and
 * brushed-metal test holds, the field is an AWT TextField inside BorderedPanels. Otherwise it is a
 * Swing JTextField inside JPanels. Every cast of viewerField repeats that same test, so the test
 * must give the same answer throughout the dialog's life. After the dialog closes, the caller
 * reads getChoice, getSelectedPath and isAlwaysDisplay.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import prineto.util.OS;

public class ViewerChooserDialog extends JDialog
  implements ActionListener, DocumentListener, ItemListener,
  WindowListener, TextListener
{
  public static final int CHOICE_CANCEL = 0;
  public static final int CHOICE_OPEN_WITH = 1;
  public static final int CHOICE_SAVE_FILE = 2;

  /**
   * Defaults saveFirst to true, so the dialog opens in save mode.
   */
  public ViewerChooserDialog(Frame owner,
    String mediaType, String fileName)
  {
    this(owner, mediaType, fileName, true);
  }

  public ViewerChooserDialog(Frame owner,
    String mediaType, String fileName, boolean saveFirst)
  {
    super(owner, handleDocumentTitle, true);

    this.owner = owner;
    this.mediaType = mediaType;

    String message;
    // Passes the file name and then the media type, in that order, to the message template.
    Vector args = new Vector();
    args.add(fileName);
    args.add(mediaType);

    if (saveFirst)
    {
      message = Messages.format(saveFileMessage, args);
    }
    else
    {
      message = Messages.format(openFileMessage, args);
    }

    JTextArea instructionsText =
      ClipboardTextArea.create(message);
    instructionsText.setLineWrap(true);
    instructionsText.setWrapStyleWord(true);
    instructionsText.setEditable(false);
    instructionsText.setBackground(getContentPane().getBackground());
    instructionsText.setMargin(new Insets(5, 5, 15, 5));
    Font font = getContentPane().getFont();
    if (font != null)
      instructionsText.setFont(font);
    
    buttonGroup = new ButtonGroup();
    openWithRadio = new JRadioButton(openWithButtonName);
    buttonGroup.add(openWithRadio);
    saveFileRadio = new JRadioButton(saveFileButtonName);
    buttonGroup.add(saveFileRadio);
    // In save mode the save radio is preselected. In open mode the save radio is disabled
    // outright, so the user cannot switch to saving at all.
    if (saveFirst)
      buttonGroup.setSelected(saveFileRadio.getModel(), true);
    else
    {
      saveFileRadio.setEnabled(false);
      buttonGroup.setSelected(openWithRadio.getModel(), true);
    }

    // If reading the table fails, the error is printed and the field simply starts empty instead
    // of aborting the dialog.
    String initialViewer = null;
    try
    {
      initialViewer = ViewerTable.getViewer(mediaType);
    }
    catch (IOException ioex)
    {
      System.err.println("Error when reading the " +
        "external viewer table. <" + ioex + ">");
    }

    // Brushed-metal look uses an AWT text field instead of a Swing one
    if ((JavaVersion.isJava14() == true) &&
      OS.isBrushedMetal())
    {
      viewerField = new TextField(10);
      ((TextField)viewerField).setEditable(!saveFirst);
      ((TextField)viewerField).setText(initialViewer);
      ((TextField)viewerField).addTextListener(this);
    }
    else
    {
      // The field is editable only in open mode. Its change listener is added after the initial
      // text is set.
      viewerField = UnixSafeTextField.createTextField(10);
      ((JTextField)viewerField).setEditable(!saveFirst);
      ((JTextField)viewerField).setText(initialViewer);
      ((JTextField)viewerField).getDocument().addDocumentListener(this);
    }
    // The field, the browse button and the checkbox are all enabled only in open mode, and
    // itemStateChanged later flips them together.
    viewerField.setEnabled(!saveFirst);
    browseButton = new JButton(browseButtonName);
    browseButton.setEnabled(!saveFirst);

    alwaysDisplayCheck = new JCheckBox(alwaysDisplayButtonName);
    alwaysDisplayCheck.setEnabled(!saveFirst);

    Container buttonPanel;
    Container centerPanel;
    // Uses the same test as for the field, so the panel types match the field type.
    if ((JavaVersion.isJava14() == true) &&
      OS.isBrushedMetal())
    {
      buttonPanel = new BorderedPanel();
      BorderedPanel bp = new BorderedPanel();
      bp.setBorder(BorderFactory.createEtchedBorder());
      centerPanel = bp;
    }
    else
    {
      buttonPanel = new JPanel();
      JPanel jp = new JPanel();
      jp.setBorder(BorderFactory.createEtchedBorder());
      centerPanel = jp;
    }

    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    okButton = new JButton(okButtonName);
    cancelButton = new JButton(cancelButtonName);
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    // In open mode, OK starts disabled unless a stored viewer fills the field. The text listeners
    // are added after the initial text is set, so only later edits change OK.
    okButton.setEnabled(saveFirst ||
      (initialViewer != null && initialViewer.length() > 0));

    // Four rows: the open-with radio; the viewer field with the browse button; the always-display
    // checkbox; the save radio. The field and checkbox get a 25-pixel left inset so they sit
    // indented under the open-with radio. Only the field fills horizontally.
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
    c.insets = new Insets(0, 5, 0, 5);
    gbl.setConstraints(openWithRadio, c);
    centerPanel.add(openWithRadio);
    c.gridy++;
    c.gridwidth = 1;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 25, 0, 0);
    gbl.setConstraints(viewerField, c);
    centerPanel.add(viewerField);
    c.gridx++;
    c.weightx = 0.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 5, 0, 5);
    gbl.setConstraints(browseButton, c);
    centerPanel.add(browseButton);
    c.gridx = 0;
    c.gridy++;
    c.gridwidth = 2;
    c.insets = new Insets(0, 25, 0, 5);
    gbl.setConstraints(alwaysDisplayCheck, c);
    centerPanel.add(alwaysDisplayCheck);
    c.gridy++;
    c.insets = new Insets(0, 5, 0, 5);
    gbl.setConstraints(saveFileRadio, c);
    centerPanel.add(saveFileRadio);

    getContentPane().add(instructionsText, BorderLayout.NORTH);
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    pack();
    pack();

    // Only the save radio is listened to. Because both radios share one group, selecting open-with
    // deselects save and fires a DESELECTED event here, which re-enables the open-with controls.
    saveFileRadio.addItemListener(this);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    browseButton.addActionListener(this);
    addWindowListener(this);
  }

  /**
   * Re-centers the dialog on the owner and focuses the viewer field each time it is shown. This
   * must happen before super.setVisible, because showing a modal dialog blocks until it closes.
   */
  @Override
  public void setVisible(boolean visible)
  {
    if (visible)
    {
      Dimension d = getSize();
      setLocation(DialogPositioner.centerOnComponent(owner, d));
      viewerField.requestFocus();
    }
    super.setVisible(visible);
  }

  public String getSelectedPath()
  {
    return selectedPath;
  }

  /**
   * Reads the checkbox directly rather than a stored copy. It reports the box's state even when
   * save was chosen.
   */
  public boolean isAlwaysDisplay()
  {
    return alwaysDisplayCheck.isSelected();
  }

  /**
   * Stays 0, which is CHOICE_CANCEL, unless a handler sets it, because an int field defaults to 0.
   */
  public int getChoice()
  {
    return choice;
  }

  /**
   * On OK in open-with mode, the path is the field's raw text, untrimmed. In save mode the choice
   * is save and the path stays null.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == okButton)
    {
      selectedPath = null;
      if (openWithRadio.isSelected())
      {
        if ((JavaVersion.isJava14() == true) &&
          OS.isBrushedMetal())
        {
          selectedPath = ((TextField)viewerField).getText();
        }
        else
        {
          selectedPath = ((JTextField)viewerField).getText();
        }
        choice = ViewerChooserDialog.CHOICE_OPEN_WITH;
      }
      else
      {
        choice = ViewerChooserDialog.CHOICE_SAVE_FILE;
      }
      dispose();
    }
    else if (e.getSource() == cancelButton)
    {
      selectedPath = null;
      choice = ViewerChooserDialog.CHOICE_CANCEL;
      dispose();
    }
    else if (e.getSource() == browseButton)
    {
      // The file dialog's title is formatted with the media type, and the dialog starts in the
      // directory of the last successful pick, if there was one.
      String title = Messages.format(selectViewerHeader, mediaType);
      FileDialog fd = new FileDialog(owner, title,
        FileDialog.LOAD);

      if (lastDirectory != null)
        fd.setDirectory(lastDirectory);

      // The load-mode file dialog is modal, so this blocks until the user picks a file or cancels.
      fd.show();

      String fileName = fd.getFile();
      // A null file name means the user cancelled, so the field and lastDirectory are left
      // unchanged.
      if (fileName != null)
      {      
        lastDirectory = fd.getDirectory();

        // Builds the full path from the chosen directory and file name. Putting it into the field
        // fires the change listener, which enables OK. The OK handler later reads the path again
        // from the field.
        selectedPath = new File(lastDirectory, fileName).getPath();

        if ((JavaVersion.isJava14() == true) &&
          OS.isBrushedMetal())
        {
          ((TextField)viewerField).setText(selectedPath);
        }
        else
        {
          ((JTextField)viewerField).setText(selectedPath);
        }
      }
      fd.dispose();
    }
  }

  /**
   * Here, enabled means save is now selected. OK is enabled in save mode, or in open mode when the
   * trimmed field text is non-empty. For example, returning to open-with with an empty field
   * leaves OK disabled.
   */
  public void itemStateChanged(ItemEvent e)
  {
    if (e.getSource()==saveFileRadio)
    {
      boolean enabled = (e.getStateChange() ==
        ItemEvent.SELECTED);

      String currentViewer;
      if ((JavaVersion.isJava14() == true) &&
        OS.isBrushedMetal())
      {
        currentViewer = ((TextField)viewerField).getText().trim();
        ((TextField)viewerField).setEditable(!enabled);
      }
      else
      {
        currentViewer = ((JTextField)viewerField).getText().trim();
        ((JTextField)viewerField).setEditable(!enabled);
      }

      boolean ok = (enabled || currentViewer.length() > 0);
      okButton.setEnabled(ok);

      viewerField.setEnabled(!enabled);
      browseButton.setEnabled(!enabled);
      alwaysDisplayCheck.setEnabled(!enabled);
    }
  }

 /**
  * The three document callbacks apply the same rule: OK is enabled exactly when the field's text
  * is non-empty. They are registered only on the Swing field, so the JTextField cast holds
  * whenever they run.
  */
 public void changedUpdate(DocumentEvent e)
 {
   if (e.getDocument() == ((JTextField)viewerField).getDocument())
   {
     okButton.setEnabled(((JTextField)viewerField).getText().length() > 0);
   }
 }

 public void insertUpdate(DocumentEvent e)
 {
   if (e.getDocument() == ((JTextField)viewerField).getDocument())
   {
     okButton.setEnabled(((JTextField)viewerField).getText().length() > 0);
   }
 }

 public void removeUpdate(DocumentEvent e)
 {
   if (e.getDocument() == ((JTextField)viewerField).getDocument())
   {
     okButton.setEnabled(((JTextField)viewerField).getText().length() > 0);
   }
 }

 /**
  * Registered only on the AWT field, so the TextField cast holds. It applies the same non-empty
  * rule to OK.
  */
 public void textValueChanged(TextEvent e)
 {
   if (e.getSource() == viewerField)
   {
     okButton.setEnabled(((TextField)viewerField).getText().length() > 0);
   }
 }

  /**
   * Closing the window is treated like Cancel.
   */
  public void windowClosing(WindowEvent e)
  {
    if (e.getWindow() == this)
    {
      selectedPath = null;
      choice = ViewerChooserDialog.CHOICE_CANCEL;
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

  public Frame owner;
  /**
   * Holds one of the CHOICE_ constants, set by OK, Cancel or closing the window.
   */
  public int choice;
  /**
   * Set by OK in open-with mode, and temporarily by Browse; null after Cancel or close.
   */
  public String selectedPath;
  public String mediaType;

  public JButton okButton;
  public JButton cancelButton;
  public JButton browseButton;

  public JRadioButton openWithRadio;
  public JRadioButton saveFileRadio;

  public JCheckBox alwaysDisplayCheck;

  /**
   * Holds either a TextField or a JTextField, depending on the same test used in the constructor.
   */
  public Component viewerField;

  public ButtonGroup buttonGroup;

  /**
   * Static, so every instance shares it. It is null until the first successful Browse pick.
   */
  public static String lastDirectory;

  private static final String handleDocumentTitle;
  private static final String saveFileMessage;
  private static final String openFileMessage;
  private static final String openWithButtonName;
  private static final String saveFileButtonName;
  private static final String alwaysDisplayButtonName;
  private static final String cancelButtonName;
  private static final String okButtonName;
  private static final String browseButtonName;
  private static final String selectViewerHeader;

  /**
   * All labels and message templates are looked up once from the Messages bundle when the class
   * loads.
   */
  static
  {
    ResourceBundle resources = Messages.getBundle();
    handleDocumentTitle = resources.getString("handleDocumentTitle");
    saveFileMessage = resources.getString("handleFileSaveMessage");
    openFileMessage = resources.getString("handleFileOpenMessage");
    openWithButtonName = resources.getString("openWithButtonName");
    saveFileButtonName = resources.getString("saveFileButtonName");
    alwaysDisplayButtonName = resources.getString("alwaysDisplayButtonName");
    selectViewerHeader = resources.getString("selectViewerHeader");    
    cancelButtonName = resources.getString("cancelButtonName");
    okButtonName = resources.getString("okButtonName");
    browseButtonName = resources.getString("browseButtonName");    
  }
}
