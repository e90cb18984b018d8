/*
 * Shows a modal dialog that lets the user edit an entry's name, owner, group and nine permission
 * bits, and reports whether anything changed. Labels come from the Messages bundle once, in the
 * static initializer. The constructor builds the layout and seeds the fields and checkboxes from
 * the caller's FileInfo. Pressing OK packs the checkboxes back into a mode value and writes mode,
 * owner and group straight into that same FileInfo, then hides the dialog. The caller reads the
 * edited name through getEntryName and checks isAccepted to learn whether anything changed.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**  Dialog for editing the name, owner, group and permissions of an entry.
 **/


public class ChangePermissionsDialog
            extends JDialog
            implements ActionListener, WindowListener
{


  /** Dialog title. **/

  private static final String TITLE;


  /** Information panel border header. */

  private static final String INFO_BORDER_HEADER;


  /** Name property labels. */

  private static final String NAME_LABEL;
  private static final String TYPE_LABEL;
  private static final String RECORDING_LABEL;
  private static final String DIRECTORY_LABEL;

  private static final String OWNER_LABEL;
  private static final String GROUP_LABEL;


  /** Permissions panel border header. */

  private static final String PERMISSIONS_BORDER_HEADER;


  /** User, group, other labels. **/

  private static final String OWNER;
  private static final String GROUP;
  private static final String OTHER;


  /** Permission labels. **/

  private static final String PLAYBACK;
  private static final String RECORD;
  private static final String BROWSE;



  /** Ok button. **/

  private static final String OK_BUTTON;


  /** Cancel button. **/

  private static final String CANCEL_BUTTON;

  // Buttons

	private JButton okButton;
  private JButton cancelButton;


  // File/folder attribute checkboxes.
  // Row per attribute, col per user

  private JCheckBox playbackOwnerBox;
  private JCheckBox playbackGroupBox;
  private JCheckBox playbackOtherBox;

  private JCheckBox recordOwnerBox;
  private JCheckBox recordGroupBox;
  private JCheckBox recordOtherBox;

  private JCheckBox browseOwnerBox;
  private JCheckBox browseGroupBox;
  private JCheckBox browseOtherBox;


  // Name, type of the thing.

  private JTextField nameField;
  private JTextField typeField;

  private JTextField ownerField;
  private JTextField groupField;

  /**
   * Caller-owned attributes: OK changes mode, owner and group in this object itself, so the caller
   * sees the edits through its own reference.
   */
  private FileInfo info;

	// Name of the entry

	private String name;

  // Has the change been accepted

  private boolean accepted;



	static {
		// The strings load once per class; a missing key makes ResourceBundle.getString throw
		// MissingResourceException, which then fails class initialization.
		ResourceBundle res = Messages.getBundle();
    TITLE = res.getString("changePermissionTitle");
    INFO_BORDER_HEADER = res.getString("infoBorderHeader");
    NAME_LABEL  = res.getString("nameColonLabel");
    TYPE_LABEL  = res.getString("typeColonLabel");
    RECORDING_LABEL  = res.getString("recordingLabel");
    DIRECTORY_LABEL  = res.getString("directoryLabel");
    OWNER_LABEL = res.getString("ownerColonLabel");
    GROUP_LABEL = res.getString("groupColonLabel");
    PERMISSIONS_BORDER_HEADER = res.getString("permissionsBorderHeader");
    OWNER = res.getString("ownerLabel");
    GROUP = res.getString("groupLabel");
    OTHER = res.getString("otherLabel");
    PLAYBACK = res.getString("playbackLabel");
    RECORD = res.getString("recordLabel");
    BROWSE  = res.getString("browseLabel");
    OK_BUTTON = res.getString("okButtonName");
    CANCEL_BUTTON = res.getString("cancelButtonName");
  }


  /**
   *  @param frame the parent frame of this dialog
   *  @param name name of the entry to be edited
   *  @param info attributes of the entry to be edited
   **/

  public ChangePermissionsDialog(Frame frame, String name, FileInfo info) {
    // The true flag makes the dialog modal, so a caller's setVisible(true) blocks until closeWith
    // hides it; the constructor itself does not show it.
    super(frame, TITLE, true);
    this.name = name;
    this.info = info;
    // Must come after name and info are stored, because the layout seeds the text fields and
    // checkboxes from them.
    buildLayout();
  }


  /** Retrieve the new name of the file or folder. **/

  public String getEntryName() {
	  // Returns the trimmed field text if OK changed the name; otherwise returns the name passed
	  // to the constructor.
	  return name;
	}


  /** Has the change been accepted. **/

  public boolean isAccepted() {
    // True only after OK with at least one of mode, owner, group or name different; cancel,
    // windowClosing and an unchanged OK all leave it false.
    return accepted;
  }


  /** Close and dispose of the dialog, recording whether anything changed.
   **/

  private void closeWith(boolean changed) {
    // Set before hiding, so a caller blocked in the modal setVisible reads the final value as soon
    // as control returns.
    accepted = changed;
    setVisible(false);
    dispose();
  }


  /** Event Handling. **/

  public void actionPerformed(ActionEvent e) {
    // Both buttons share this listener, so the event source decides between commit and cancel.
    if (e.getSource() == okButton) {
      boolean changed = false;
      // Bit 9 copies the recording flag; bits 8/7/6 are owner playback/record/browse, 5/4/3 group,
      // 2/1/0 other. Example: owner all, group playback and browse, other browse on a
      // non-recording entry gives 256+128+64+32+8+1 = 489; a recording adds 512 for 1001.
      int result = ( 0 |
                     (info.isRecording() ? 1 << 9 : 0) |
                     (playbackOwnerBox.isSelected() ? 1 << 8 : 0) |
                     (playbackGroupBox.isSelected() ? 1 << 5 : 0) |
                     (playbackOtherBox.isSelected() ? 1 << 2 : 0) |

                     (recordOwnerBox.isSelected() ? 1 << 7 : 0) |
                     (recordGroupBox.isSelected() ? 1 << 4 : 0) |
                     (recordOtherBox.isSelected() ? 1 << 1 : 0) |

                     (browseOwnerBox.isSelected() ? 1 << 6 : 0) |
                     (browseGroupBox.isSelected() ? 1 << 3 : 0) |
                     (browseOtherBox.isSelected() ? 1 << 0 : 0) );

      // Set the permissions.
      if (info.mode != result) {
        // The whole mode is replaced, so it holds only bits 0 to 9 afterwards, and any other bit
        // set in the old mode counts as a change.
        info.mode = result;
        changed = true;
      }

	    // The text is trimmed before comparing and storing, so edits that only add leading or
	    // trailing spaces count as no change.
	    if (!info.owner.equals(ownerField.getText().trim())) {
        info.owner = ownerField.getText().trim();
        changed = true;
      }

    	if (!info.group.equals(groupField.getText().trim())) {
        info.group = groupField.getText().trim();
        changed = true;
      }

      // The new name goes only into this dialog's field, not into info; callers must fetch it
      // through getEntryName.
      if (!name.equals(nameField.getText().trim())) {
        name = nameField.getText().trim();
        changed = true;
      }

      // All four comparisons run before closing, so one accepted flag covers the whole edit.
      closeWith(changed);
    }
    else if (e.getSource() == cancelButton) {
      // Nothing was written to info on this path, so cancelling leaves the caller's attributes as
      // they were.
      closeWith(false);
    }
  }


  /** Window Handling. **/


  // User requested close.

  public void windowClosing(WindowEvent e) {
    // Acts only on events for this dialog's own window and treats them like cancel.
    if (e.getWindow() == this)
      closeWith(false);
  }


  // Not used.

  public void windowOpened(WindowEvent e) {}
  /**
   * Empty bodies that satisfy the WindowListener interface.
   */
  public void windowClosed(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowActivated(WindowEvent e) {}
  public void windowDeactivated(WindowEvent e) {}


  /**
   * Stacks three panels, with entry info at NORTH, a permission grid of four rows by four columns
   * in CENTER and the buttons at SOUTH. It then sets the checkboxes from info.mode and packs the
   * dialog.
   */
  private void buildLayout() {

    // Darker color used for the input field borders.

    Color textFieldBg = getBackground().darker();


    // User and group panel.


    GridBagLayout uLayout = new GridBagLayout();
    GridBagConstraints uCons = new GridBagConstraints();
    JPanel uPanel = new JPanel();
    uPanel.setBorder(BorderFactory.createTitledBorder(INFO_BORDER_HEADER));
    uPanel.setLayout(uLayout);


    // Name label and name.


    uCons.anchor = GridBagConstraints.NORTHWEST;
    // These anchor, fill, insets and weight settings carry over to every later component,
    // including the permission grid, because one constraints object is reused and only gridx and
    // gridy change.
    uCons.fill = GridBagConstraints.HORIZONTAL;
    uCons.gridx = 0;
    uCons.gridy = 0;
    uCons.gridwidth = 1;
    uCons.gridheight = 1;
    uCons.insets = new Insets(1, 2, 0, 2);
    uCons.weightx = 0.5;
    uCons.weighty = 0.0;
    JLabel label = new JLabel(NAME_LABEL);
    // GridBagLayout keeps its own copy of the constraints, so later changes to uCons do not move
    // components already added.
    uLayout.setConstraints(label, uCons);
    uPanel.add(label);

    uCons.gridx = 1;
    nameField = UnixSafeTextField.createTextField(name);
    nameField.setEditable(true);
    nameField.setBorder(BorderFactory.createLineBorder(textFieldBg));
    uLayout.setConstraints(nameField, uCons);
    uPanel.add(nameField);

    uCons.gridx = 0;
	  uCons.gridy++;
    label = new JLabel(TYPE_LABEL);
    uLayout.setConstraints(label, uCons);
    uPanel.add(label);

    uCons.gridx = 1;
    // The type is derived from info.isRecording and shown read-only; OK copies the same flag back
    // into bit 9 unchanged.
    typeField = UnixSafeTextField.createTextField(info.isRecording() ? RECORDING_LABEL : DIRECTORY_LABEL);
    typeField.setEditable(false);
    typeField.setBorder(BorderFactory.createLineBorder(textFieldBg));
    uLayout.setConstraints(typeField, uCons);
    uPanel.add(typeField);

      // Owner label and owner.

    uCons.gridx = 0;
	  uCons.gridy++;
    label = new JLabel(OWNER_LABEL);
    uLayout.setConstraints(label, uCons);
    uPanel.add(label);

    uCons.gridx = 1;
    ownerField = UnixSafeTextField.createTextField(info.owner);
    ownerField.setEditable(true);
    ownerField.setBorder(BorderFactory.createLineBorder(textFieldBg));
    uLayout.setConstraints(ownerField, uCons);
    uPanel.add(ownerField);

    // Group label and group.

    uCons.gridx = 0;
	  uCons.gridy++;
    label = new JLabel(GROUP_LABEL);
    uLayout.setConstraints(label, uCons);
    uPanel.add(label);

    uCons.gridx = 1;
    groupField = UnixSafeTextField.createTextField(info.group);
    groupField.setEditable(true);
    groupField.setBorder(BorderFactory.createLineBorder(textFieldBg));
    uLayout.setConstraints(groupField, uCons);
    uPanel.add(groupField);


    // Attribute panel.


    GridBagLayout aLayout = new GridBagLayout();
    JPanel aPanel = new JPanel();
    aPanel.setBorder(BorderFactory.createTitledBorder(" Permissions "));
    aPanel.setLayout(aLayout);


    // Owner label.


    uCons.gridx = 1;
    // The header row starts at column 1, so column 0 of row 0 stays empty above the permission row
    // labels.
    uCons.gridy = 0;
    label = new JLabel(OWNER);
    aLayout.setConstraints(label, uCons);
    aPanel.add(label);

    // Group label.

    uCons.gridx++;
    label = new JLabel(GROUP);
    aLayout.setConstraints(label, uCons);
    aPanel.add(label);

    // Other label.

    uCons.gridx++;
    label = new JLabel(OTHER);
    aLayout.setConstraints(label, uCons);
    aPanel.add(label);

      // Playback label and checkboxes.

    uCons.gridx = 0;
	  uCons.gridy++;
    label = new JLabel(PLAYBACK);
    aLayout.setConstraints(label, uCons);
    aPanel.add(label);

    // Columns 1, 2 and 3 are owner, group and other in every row; this order must match the bit
    // shifts in actionPerformed and the seeding below.
    uCons.gridx++;
    playbackOwnerBox = new JCheckBox();
    aLayout.setConstraints(playbackOwnerBox, uCons);
    aPanel.add(playbackOwnerBox);

    uCons.gridx++;
    playbackGroupBox = new JCheckBox();
    aLayout.setConstraints(playbackGroupBox, uCons);
    aPanel.add(playbackGroupBox);

    uCons.gridx++;
    playbackOtherBox = new JCheckBox();
    aLayout.setConstraints(playbackOtherBox, uCons);
    aPanel.add(playbackOtherBox);

    // Record label and checkboxes.

    uCons.gridx = 0;
	  uCons.gridy++;
    label = new JLabel(RECORD);
    aLayout.setConstraints(label, uCons);
    aPanel.add(label);

    uCons.gridx++;
    recordOwnerBox = new JCheckBox();
    aLayout.setConstraints(recordOwnerBox, uCons);
    aPanel.add(recordOwnerBox);

    uCons.gridx++;
    recordGroupBox = new JCheckBox();
    aLayout.setConstraints(recordGroupBox, uCons);
    aPanel.add(recordGroupBox);

    uCons.gridx++;
    recordOtherBox = new JCheckBox();
    aLayout.setConstraints(recordOtherBox, uCons);
    aPanel.add(recordOtherBox);


      // Browse label and checkboxes.

    uCons.gridx = 0;
	  uCons.gridy++;
    label = new JLabel(BROWSE);
    aLayout.setConstraints(label, uCons);
    aPanel.add(label);

    uCons.gridx++;
    browseOwnerBox = new JCheckBox();
    aLayout.setConstraints(browseOwnerBox, uCons);
    aPanel.add(browseOwnerBox);

    uCons.gridx++;
    browseGroupBox = new JCheckBox();
    aLayout.setConstraints(browseGroupBox, uCons);
    aPanel.add(browseGroupBox);

    uCons.gridx++;
    browseOtherBox = new JCheckBox();
    aLayout.setConstraints(browseOtherBox, uCons);
    aPanel.add(browseOtherBox);


    // Create the buttons.


    JPanel buttonPanel = new JPanel();

    okButton = new JButton(OK_BUTTON);
    buttonPanel.add(okButton);

    cancelButton = new JButton(CANCEL_BUTTON);
    buttonPanel.add(cancelButton);


    // Gather everything together.

    Container contentPane = getContentPane();
    // BorderLayout gives the CENTER permission grid any extra space; pack below sizes the dialog
    // to the preferred sizes.
    contentPane.setLayout(new BorderLayout());
    contentPane.add(uPanel, BorderLayout.NORTH);
    contentPane.add(aPanel, BorderLayout.CENTER);
    contentPane.add(buttonPanel, BorderLayout.SOUTH);


    // Listeners are added now after components created.

    cancelButton.addActionListener(this);
	  // Registered only after both buttons exist, because actionPerformed compares event sources
	  // against these fields.
	  okButton.addActionListener(this);


    // Fill values with current settings.

    playbackOwnerBox.setSelected((info.mode & (1 << 8)) != 0);
    // Each box reads the same bit that OK writes back; with a mode of 489, group playback (bit 5,
    // value 32) starts checked.
    playbackGroupBox.setSelected((info.mode & (1 << 5)) != 0);
    playbackOtherBox.setSelected((info.mode & (1 << 2)) != 0);

    recordOwnerBox.setSelected((info.mode & (1 << 7)) != 0);
    recordGroupBox.setSelected((info.mode & (1 << 4)) != 0);
    recordOtherBox.setSelected((info.mode & (1 << 1)) != 0);

    browseOwnerBox.setSelected((info.mode & (1 << 6)) != 0);
    browseGroupBox.setSelected((info.mode & (1 << 3)) != 0);
    browseOtherBox.setSelected((info.mode & (1 << 0)) != 0);


    // Size the dialog according to layout preferred sizes.


    pack();
  }

}
