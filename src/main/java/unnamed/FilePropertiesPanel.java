/*
 * Displays the owner, group, mode, size and modification time of the entry picked in a
 * JFileChooser, and lets the user change the owner, group, mode and name of virtual entries
 * through a dialog. The chooser notifies propertyChange, which picks the selected file (or the
 * current directory), enables the change button only for a VirtualFile and hands the file to
 * showFile and then updateInfo. updateInfo parses the key=value text that the file system view
 * returns for a virtual entry, then fills the labels and stores currentFile and currPermissions.
 * actionPerformed later reads both to seed the dialog, applies the accepted values through the
 * same view and asks the owning chooser panel to refresh.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class FilePropertiesPanel extends JPanel implements ActionListener, PropertyChangeListener {

	private static final String MODE_CAPTION;
	private static final String SIZE_CAPTION;
	private static final String MODIFIED_CAPTION;
	private static final String CHANGE_BUTTON;
	private static final String EDIT_INDEX_BUTTON;
	private static final String NAME_CAPTION;
	private static final String GROUP_CAPTION;
	private static final String OWNER_CAPTION;
	private JButton change;
	private JCheckBox editIndex;
	private JLabel name;
	private JLabel owner;
	private JLabel group;
	private JLabel mode;
	private JLabel size;
	private JLabel modified;
	/**
	 * Non-null only after updateInfo has parsed a virtual entry; while it is null, the change
	 * button does nothing.
	 */
	private VirtualFile currentFile;
	private MmsFileSystemView fileSystemView;
	/**
	 * Holds the last parsed owner, group and mode; actionPerformed hands the dialog a copy and
	 * replaces this object only after every update succeeds.
	 */
	private FileInfo currPermissions;
	/**
	 * May be null; it is only used for a refresh after a successful change.
	 */
	private SdpFileChooserPanel chooser;

	static {
		// Captions are read once, when the class loads; ResourceBundle.getString throws
		// MissingResourceException for an absent key, so one missing entry stops the class from
		// initialising.
		ResourceBundle resourcebundle = Messages.getBundle();
		MODE_CAPTION = resourcebundle.getString("modeLabel");
		SIZE_CAPTION = resourcebundle.getString("sizeLabel");
		MODIFIED_CAPTION = resourcebundle.getString("modifiedLabel");
		CHANGE_BUTTON = resourcebundle.getString("changeButtonName");
		EDIT_INDEX_BUTTON = resourcebundle.getString("editIndexButtonName");
		NAME_CAPTION = resourcebundle.getString("nameColonLabel");
		GROUP_CAPTION = resourcebundle.getString("groupColonLabel");
		OWNER_CAPTION = resourcebundle.getString("ownerColonLabel");
	}


	public FilePropertiesPanel(MmsFileSystemView mmsfilesystemview, SdpFileChooserPanel sdpfilechooserpanel) {
		this(mmsfilesystemview, sdpfilechooserpanel, false);
	}

	/**
	 * The flag decides whether the edit-index checkbox is built; SdpFileChooserPanel passes true
	 * only in open mode.
	 */
	public FilePropertiesPanel(MmsFileSystemView mmsfilesystemview, SdpFileChooserPanel sdpfilechooserpanel, boolean flag) {
		chooser = sdpfilechooserpanel;
		fileSystemView = mmsfilesystemview;
		currPermissions = new FileInfo();
		buildUi(flag);
	}

	/**
	 * Returns false when the panel was built without the checkbox, so callers need no null check.
	 */
	public boolean isIndexEditSelected() {
		if(editIndex != null)
			return editIndex.isSelected();
		else
			return false;
	}

	public void setIndexEditSelected(boolean flag) {
		if(editIndex != null)
			editIndex.setSelected(flag);
	}

	/**
	 * A null file leaves the labels as they are; invalidate marks the layout stale because the new
	 * label texts can change the preferred widths.
	 */
	private void showFile(File file) {
		if(file != null) {
			updateInfo(file);
			invalidate();
		}
	}

	public void actionPerformed(ActionEvent actionevent) {
		if(actionevent.getSource() == change && currentFile != null) {
			Container container;
			// Climbs to the topmost ancestor; the dialog needs a Frame owner, so a panel hosted
			// under some other top-level container opens nothing.
			for(container = getParent(); container != null && container.getParent() != null; container = container.getParent());
			if(container != null && (container instanceof Frame)) {
				// A copy lets the dialog edit values freely, and currPermissions still shows the
				// old ones if the user cancels or an update fails.
				FileInfo fileinfo = new FileInfo();
				fileinfo.owner = currPermissions.owner;
				fileinfo.group = currPermissions.group;
				fileinfo.mode = currPermissions.mode;
				ChangePermissionsDialog changepermissionsdialog = new ChangePermissionsDialog((Frame) container, currentFile.getName(), fileinfo);
				changepermissionsdialog.setLocation(DialogPositioner.centerOnComponent(this, changepermissionsdialog.getPreferredSize()));
				changepermissionsdialog.setVisible(true);
				if(changepermissionsdialog.isAccepted()) {
					if(!currentFile.getName().equals(changepermissionsdialog.getEntryName())) {
						String newName = changepermissionsdialog.getEntryName();
						// For parent "/srv/rec" and new name "b", newPath is "/srv/rec/b" and
						// virtualPath is "/srv/rec/b|b"; getName on that path yields "b" again.
						String newPath = currentFile.getParent() + '/' + newName;
						String virtualPath = newPath + VirtualFile.SEPARATOR + newName;
						if(fileSystemView.canWrite(currentFile, newName)) {
							// Swapping in the renamed file first means the permission calls below
							// act on the new name.
							currentFile = new VirtualFile(virtualPath);
						} else {
							System.out.println("Rename recording failed");
						}
					}
					boolean flag = true;
					// The non-short-circuit &= makes all three calls run even after one returns
					// false, so flag is true only when every call succeeds.
					flag &= fileSystemView.canAccess(currentFile, fileinfo.mode);
					flag &= fileSystemView.canRename(currentFile, fileinfo.group);
					flag &= fileSystemView.canDelete(currentFile, fileinfo.owner);
					if(flag) {
						currPermissions = fileinfo;
						showFile(currentFile);
						if(chooser != null)
							chooser.refresh();
					} else {
						System.err.println("Setting file permissions failed.");
					}
				}
			}
		}
	}

	public void propertyChange(PropertyChangeEvent propertychangeevent) {
		if("SelectedFileChangedProperty".equals(propertychangeevent.getPropertyName())) {
			// With nothing selected, the current directory is shown instead, so browsing a folder
			// still shows that folder's details.
			File file = ((JFileChooser) propertychangeevent.getSource()).getSelectedFile();
			if(file == null)
				file = ((JFileChooser) propertychangeevent.getSource()).getCurrentDirectory();
			change.setEnabled(file != null && (file instanceof VirtualFile));
			showFile(file);
		}
	}

	/**
	 * The labels stay blank when the file is null, when the view has no text for a virtual entry,
	 * or when that text cannot be parsed.
	 */
	private void updateInfo(File file) {
		java.text.NumberFormat numberformat;
		if(file == null) {
			// A single space, rather than an empty string, keeps each label at text height while
			// it has nothing to show.
			name.setText(" ");
			owner.setText(" ");
			group.setText(" ");
			mode.setText(" ");
			size.setText(" ");
			modified.setText(" ");
			return;
		}
		String ownerName = null;
		String groupName = null;
		int modeBits = 0;
		Object modeText = null;
		long sizeBytes = 0L;
		long modifiedMillis = 0L;
		if(file instanceof VirtualFile) {
			String linkTarget = fileSystemView.getLinkTarget((VirtualFile) file);
			if(linkTarget == null) {
				// With no link target, the labels are cleared and currentFile is dropped, which
				// keeps the change action inert.
				currentFile = null;
				change.setEnabled(false);
				updateInfo(null);
				return;
			} else {
				try {
					// Splitting on both '=' and newline turns "Size=2048\nDate=0" into the flat
					// tokens Size, 2048, Date, 0, so each recognised key consumes the token after
					// it as its value.
					StringTokenizer stringtokenizer = new StringTokenizer(linkTarget, "=\n");
					do {
						if(!stringtokenizer.hasMoreTokens())
							break;
						String key = stringtokenizer.nextToken();
						if(key.equals("Owner"))
							ownerName = stringtokenizer.nextToken().trim();
						else
						if(key.equals("Group"))
							groupName = stringtokenizer.nextToken().trim();
						else
						if(key.equals("Mode")) {
							// A non-numeric value throws NumberFormatException, and a key with no
							// following token throws NoSuchElementException; the catch below
							// handles both.
							modeBits = Integer.parseInt(stringtokenizer.nextToken().trim());
							modeText = FileInfo.formatMode(modeBits);
						} else
						if(key.equals("Size"))
							sizeBytes = Long.parseLong(stringtokenizer.nextToken().trim());
						else
						if(key.equals("Date"))
							modifiedMillis = Long.parseLong(stringtokenizer.nextToken().trim());
					} while(true);
				} catch(Exception exception) {
					// Any parse error, including a key with no value, likewise clears the
					// panel.
					currentFile = null;
					change.setEnabled(false);
					updateInfo(null);
					return;
				}
				// currentFile and currPermissions are set only after the whole text has parsed, so
				// a failed parse never leaves half-updated permissions.
				currentFile = (VirtualFile) file;
				currPermissions.owner = ownerName;
				currPermissions.group = groupName;
				currPermissions.mode = modeBits;
			}
		} else {
			// Ordinary files have no owner, group or mode to show, and clearing currentFile keeps
			// the change action from running on them.
			groupName = ownerName = "-";
			modeText = "-";
			sizeBytes = file.length();
			modifiedMillis = file.lastModified();
			currentFile = null;
		}
		String displayName = file.getName();
		// Names longer than 18 characters keep their first 15 and gain "...", which keeps the
		// shown length at 18; a 20-character name loses its last 5 characters.
		if(displayName.length() > 18)
			displayName = displayName.substring(0, 15) + "...";
		name.setText(' ' + displayName + ' ');
		owner.setText(' ' + ownerName + ' ');
		group.setText(' ' + groupName + ' ');
		mode.setText(' ' + ((String) (modeText)) + ' ');
		// With grouping on, a size of 1234567 shows as 1,234,567 in a locale that groups with
		// commas.
		numberformat = NumberFormat.getNumberInstance();
		numberformat.setGroupingUsed(true);
		size.setText(' ' + numberformat.format(sizeBytes) + ' ');
		// The Date value is taken as milliseconds since the epoch; a missing Date leaves 0.
		modified.setText(' ' + ByteUtils.formatDateTime(new Date(modifiedMillis)) + ' ');
	}

	/**
	 * Two-column grid of caption and value rows, with a centered button row below.
	 */
	private void buildUi(boolean editindex) {
		// A darker shade of the panel background outlines the value labels, so the values stand
		// apart from the captions.
		Color color = getBackground().darker();
		GridBagLayout gridbaglayout = new GridBagLayout();
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		JPanel jpanel = new JPanel();
		jpanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		jpanel.setLayout(gridbaglayout);
		gridbagconstraints.anchor = GridBagConstraints.NORTHWEST;
		gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.gridwidth = 1;
		gridbagconstraints.gridheight = 1;
		gridbagconstraints.insets = new Insets(1, 2, 0, 2);
		// An equal weightx on both columns splits any extra width evenly between captions and
		// values.
		gridbagconstraints.weightx = 0.5D;
		gridbagconstraints.weighty = 0.0D;
		JLabel jlabel = new JLabel(NAME_CAPTION);
		gridbaglayout.setConstraints(jlabel, gridbagconstraints);
		jpanel.add(jlabel);
		gridbagconstraints.gridx = 1;
		name = new JLabel(" ");
		name.setBorder(BorderFactory.createLineBorder(color));
		gridbaglayout.setConstraints(name, gridbagconstraints);
		jpanel.add(name);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy++;
		JLabel jlabel1 = new JLabel(OWNER_CAPTION);
		gridbaglayout.setConstraints(jlabel1, gridbagconstraints);
		jpanel.add(jlabel1);
		gridbagconstraints.gridx = 1;
		owner = new JLabel(" ");
		owner.setBorder(BorderFactory.createLineBorder(color));
		gridbaglayout.setConstraints(owner, gridbagconstraints);
		jpanel.add(owner);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy++;
		JLabel jlabel2 = new JLabel(GROUP_CAPTION);
		gridbaglayout.setConstraints(jlabel2, gridbagconstraints);
		jpanel.add(jlabel2);
		gridbagconstraints.gridx = 1;
		group = new JLabel(" ");
		group.setBorder(BorderFactory.createLineBorder(color));
		gridbaglayout.setConstraints(group, gridbagconstraints);
		jpanel.add(group);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy++;
		JLabel jlabel3 = new JLabel(MODE_CAPTION);
		gridbaglayout.setConstraints(jlabel3, gridbagconstraints);
		jpanel.add(jlabel3);
		gridbagconstraints.gridx = 1;
		mode = new JLabel(" ");
		mode.setBorder(BorderFactory.createLineBorder(color));
		gridbaglayout.setConstraints(mode, gridbagconstraints);
		jpanel.add(mode);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy++;
		JLabel jlabel4 = new JLabel(SIZE_CAPTION);
		gridbaglayout.setConstraints(jlabel4, gridbagconstraints);
		jpanel.add(jlabel4);
		gridbagconstraints.gridx = 1;
		size = new JLabel(" ");
		size.setBorder(BorderFactory.createLineBorder(color));
		gridbaglayout.setConstraints(size, gridbagconstraints);
		jpanel.add(size);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy++;
		JLabel jlabel5 = new JLabel(MODIFIED_CAPTION);
		gridbaglayout.setConstraints(jlabel5, gridbagconstraints);
		jpanel.add(jlabel5);
		gridbagconstraints.gridx = 1;
		// Only the last row takes vertical weight, so extra height collects beneath it and the
		// rows stay packed at the top.
		gridbagconstraints.weighty = 1.0D;
		modified = new JLabel(" ");
		modified.setBorder(BorderFactory.createLineBorder(color));
		gridbaglayout.setConstraints(modified, gridbagconstraints);
		jpanel.add(modified);
		gridbagconstraints.anchor = GridBagConstraints.CENTER;
		gridbagconstraints.insets = new Insets(1, 2, 1, 2);
		// The button row spans both columns unstretched and centred; weighty is reset so it does
		// not take extra height.
		gridbagconstraints.fill = GridBagConstraints.NONE;
		gridbagconstraints.weighty = 0.0D;
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy++;
		gridbagconstraints.gridwidth = 2;
		JPanel jpanel1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
		change = new JButton(CHANGE_BUTTON);
		change.addActionListener(this);
		// The button stays disabled until propertyChange sees a VirtualFile selection.
		change.setEnabled(false);
		jpanel1.add(change);
		if(editindex) {
			editIndex = new JCheckBox(EDIT_INDEX_BUTTON, false);
			jpanel1.add(editIndex);
		}
		gridbaglayout.setConstraints(jpanel1, gridbagconstraints);
		jpanel.add(jpanel1);
		setLayout(new BorderLayout());
		add(jpanel, "Center");
	}	
		
}
