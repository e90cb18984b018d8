/*
 * Provides a wizard step that wraps a JFileChooser over the MmsFileSystemView, for picking a
 * session description file to open or a target to save into, with a FilePropertiesPanel as the
 * chooser's accessory. Each selection change clears the cached check and notifies the
 * WizardListeners. isComplete then checks the selection lazily, once per selection: it appends
 * ".sdp" when needed and, depending on saveMode, either tests that the target is writable or reads
 * and parses the file and pulls out the cipher attributes. getFile records a static lastDirectory
 * that all instances share, and each new panel starts a thread that moves its chooser there if
 * that directory still exists.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import prineto.util.OS;

public class SdpFileChooserPanel extends JPanel implements WizardStep, PropertyChangeListener, Runnable {

	private static final boolean DEBUG = false;
	/**
	 * Static, so the folder remembered by one panel's getFile becomes the starting folder of every
	 * panel created later.
	 */
	private static File lastDirectory;
	private static final String invalidSdpHeader;
	private static final String invalidSdpMessage;
	private static final String readErrorHeader;
	private static final String readErrorMessage;
	private static final String fileNotFoundHeader;
	private static final String fileNotFoundMessage;
	public Vector listeners;
	public TitledBorder border;
	public JFileChooser chooser;
	public FilePropertiesPanel propertiesPanel;
	public Frame parentFrame;
	public File file;
	public SessionDescription document;
	public boolean saveMode;
	private String cipherParams;
	private String cipherKey;
	/**
	 * Cache for isComplete: while true, fileValid holds the answer for the current selection, and
	 * propertyChange clears it whenever the selection changes.
	 */
	private boolean selectionResolved;
	private boolean fileValid;

	static {

		ResourceBundle resourcebundle = Messages.getBundle();
		invalidSdpHeader = resourcebundle.getString("invalidSdpFileHeader");
		invalidSdpMessage = resourcebundle.getString("invalidSdpFileMessage");
		readErrorHeader = resourcebundle.getString("errorReadingFileHeader");
		readErrorMessage = resourcebundle.getString("errorReadingFileMessage");
		fileNotFoundHeader = resourcebundle.getString("fileNotFoundHeader");
		fileNotFoundMessage = resourcebundle.getString("fileNotFoundMessage");

	}

	public SdpFileChooserPanel(Frame frame, boolean flag) {
		parentFrame = frame;
		saveMode = flag;
		initComponents();
		// A separate thread checks that the remembered directory still exists; the chooser then
		// moves there on the event thread.
		if(lastDirectory != null)
			ThreadUtil.createThread(this, "mStar - VCR DirChooser").start();
	}


	/**
	 * The cache is reset before the event is fired, so listeners that call isComplete see the new
	 * selection checked rather than the old answer.
	 */
	public void propertyChange(PropertyChangeEvent propertychangeevent) {
		if("SelectedFileChangedProperty".equals(propertychangeevent.getPropertyName())) {
			selectionResolved = false;
			fireEvent(new ValueEvent(this, 0, chooser.getSelectedFile(), isComplete()));
			// The properties accessory is shown only while browsing the virtual tree; the
			// index-edit box is cleared there and set for local folders.
			if(chooser.getCurrentDirectory() instanceof VirtualFile) {
				propertiesPanel.setVisible(true);
				propertiesPanel.setIndexEditSelected(false);
			} else {
				propertiesPanel.setVisible(false);
				propertiesPanel.setIndexEditSelected(true);
			}
		}
	}

	/**
	 * The exists() check, which may reach a server for a virtual path, runs on this background
	 * thread; the chooser itself is changed only on the event thread through invokeLater.
	 */
	public void run() {
		final File dir = lastDirectory;
		if(dir != null && dir.exists())
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					chooser.setCurrentDirectory(dir);
				}
			});
	}

	public SessionDescription getDocument() {
		if(isComplete())
			return document;
		else
			return null;
	}

	public void setDocument(SessionDescription sessiondescription) {
		document = sessiondescription;
	}

	/**
	 * Returns null until isComplete accepts the selection; otherwise it also records where the
	 * next panel should open.
	 */
	public File getFile() {
		if(isComplete()) {
			if(file instanceof VirtualFile) {
				lastDirectory = file.getParentFile();
			} else if(file.exists()) {
				lastDirectory = file.getParentFile();
			} else {
				// For a local file that does not exist yet, the remembered folder is named after
				// the file without its extension: "/tmp/show.sdp" gives "/tmp/show". indexOf finds
				// the first ".sdp", so "a.sdp.sdp" gives "a".
				String s = file.getName();
				if(s.endsWith(".sdp"))
					s = s.substring(0, s.indexOf(".sdp"));
				lastDirectory = new File(file.getParentFile(), s);
			}
			return file;
		} else {
			return null;
		}
	}

	public boolean isIndexEdit() {
		return propertiesPanel.isIndexEditSelected();
	}

	public String getCipherParams() {
		return cipherParams;
	}

	public String getCipherKey() {
		return cipherKey;
	}

	/**
	 * Reporting the preferred size as the minimum keeps layouts from squeezing the chooser below
	 * its natural size.
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		chooser.setEnabled(flag);
	}

	public void setTitle(String s) {
		border.setTitle(s);
	}

	public void setActive(boolean flag) {}

	public Component getComponent() {
		return this;
	}

	public boolean isComplete() {
		if(!selectionResolved) {
			File selected = chooser.getSelectedFile();
			if(selected == null)
				return false;
			// A bare name such as "show" becomes "show.sdp"; a VirtualFile keeps its attribute
			// bits, so the copy is still seen as a file or directory just as before.
			if(selected != null && !selected.isDirectory() && !selected.getName().endsWith(".sdp"))
				if(selected instanceof VirtualFile)
					selected = new VirtualFile(selected.getPath() + ".sdp", ((VirtualFile) selected).getAttributes());
				else
					selected = new File(selected.getPath() + ".sdp");
			if(saveMode) {
				// In save mode, a target is accepted when it is not an existing directory and
				// isWritable agrees; nothing is read from it.
				if(selected != null && (!selected.isDirectory() || !selected.exists()) && isWritable(selected)) {
					file = selected;
					fileValid = true;
				} else {
					fileValid = false;
				}
			} else if(selected != null && selected.isFile() && selected.exists() && isReadable(selected)) {
				try {
					document = new SessionDescription(readFileContents(selected));
					// filterAttributes yields null when no attribute has the prefix; otherwise the
					// first match is used and substring(18) strips the 18-character prefix
					// "mvcr_cipherparams:".
					String paramsAttributes[] = SessionDescription.filterAttributes(document.attributes, "mvcr_cipherparams:");
					if(paramsAttributes != null)
						cipherParams = paramsAttributes[0].substring(18);
					else
						cipherParams = null;
					String keyAttributes[] = SessionDescription.filterAttributes(document.attributes, "mvcr_cipherkey:");
					if(keyAttributes != null)
						cipherKey = keyAttributes[0].substring(15);
					else
						cipherKey = null;
					file = selected;
					fileValid = true;
				} catch(ProtocolException protocolexception) {
					// A parse failure shows a dialog, and because selectionResolved is still set
					// below, the dialog appears only once per selection.
					String message = Messages.format(invalidSdpMessage, protocolexception.toString());
					showError(message, invalidSdpHeader);
					fileValid = false;
				}
			} else {
				fileValid = false;
			}
			// Set on every path, including failures, so repeated calls for the same selection
			// return fileValid without touching the file again.
			selectionResolved = true;
		}
		return fileValid;
	}

	private boolean isReadable(File candidate) {
		if(candidate instanceof VirtualFile) {
			VirtualFile virtualfile = (VirtualFile) candidate;
			MmsFileSystemView mmsfilesystemview = (MmsFileSystemView) MmsFileSystemView.getFileSystemView();
			// For virtual entries, readability is decided by the server client's playback test on
			// the path relative to its server root.
			return mmsfilesystemview.findServerEntry(virtualfile).testPlayback(mmsfilesystemview.getRelativePath(virtualfile));
		} else {
			return candidate.canRead();
		}
	}

	private boolean isWritable(File candidate) {
		if(candidate instanceof VirtualFile) {
			VirtualFile virtualfile = (VirtualFile) candidate;
			MmsFileSystemView mmsfilesystemview = (MmsFileSystemView) MmsFileSystemView.getFileSystemView();
			// The virtual write test also receives the current document, so its result can depend
			// on which session was last set or parsed.
			return mmsfilesystemview.findServerEntry(virtualfile).testRecording(mmsfilesystemview.getRelativePath(virtualfile), document);
		} else {
			// A local target that does not exist yet is judged by its nearest existing ancestor:
			// for "/tmp/new/x.sdp" with only "/tmp" present, the answer comes from "/tmp".
			for(; !candidate.exists() && candidate.getParentFile() != null; candidate = candidate.getParentFile());
			return candidate.canWrite();
		}
	}

	/**
	 * On any failure, this method shows an error dialog itself and returns null.
	 */
	private String readFileContents(File source) {
		Object contents = null;
		if(source instanceof VirtualFile) {
			VirtualFile virtualfile = (VirtualFile) source;
			MmsFileSystemView mmsfilesystemview = (MmsFileSystemView) MmsFileSystemView.getFileSystemView();
			MediaServerClient mediaserverclient = mmsfilesystemview.findServerEntry(virtualfile);
			byte data[] = null;
			if(mediaserverclient != null)
				data = mediaserverclient.fetch(mmsfilesystemview.getRelativePath(virtualfile));
			if(data == null) {
				String message = Messages.format(readErrorMessage, source.getName());
				JOptionPane.showOptionDialog(this, message, readErrorHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
				return null;
			}
			// The byte-to-String conversion here and below uses the platform default charset.
			contents = new String(data);
		} else {
			FileInputStream fileinputstream = null;
			try {
				fileinputstream = new FileInputStream(source);
				DataInputStream datainputstream = new DataInputStream(fileinputstream);
				// The buffer is sized from available() on the freshly opened stream, and readFully
				// then fills exactly that many bytes.
				byte data[] = new byte[fileinputstream.available()];
				datainputstream.readFully(data);
				contents = new String(data);
				fileinputstream.close();
			} catch(FileNotFoundException filenotfoundexception) {
				String message = Messages.format(fileNotFoundMessage, source.getName());
				JOptionPane.showOptionDialog(this, message, fileNotFoundHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
				return null;
			} catch(IOException ioexception) {
				String message = Messages.format(readErrorMessage, source.getName());
				JOptionPane.showOptionDialog(this, message, readErrorHeader, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
				return null;
			} finally {
				if(fileinputstream != null)
					try {
						fileinputstream.close();
					} catch(IOException ioexception1) {}
			}
		}
		return ((String) (contents));
	}

	private void showError(String message, String title) {
		JOptionPane.showOptionDialog(parentFrame, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
	}

	/**
	 * The Vector is created on the first registration; adding the same listener again changes
	 * nothing.
	 */
	public void addListener(WizardListener wizardlistener) {
		if(listeners == null)
			listeners = new Vector();
		if(!listeners.contains(wizardlistener))
			listeners.addElement(wizardlistener);
	}

	public void removeListener(WizardListener wizardlistener) {
		if(listeners != null)
			listeners.removeElement(wizardlistener);
	}

	/**
	 * Listeners are called synchronously, in registration order, on the caller's thread.
	 */
	public void fireEvent(ValueEvent valueevent) {
		if(listeners != null) {
			for(int i = 0; i < listeners.size(); i++)
				((WizardListener) listeners.elementAt(i)).onStepChanged(valueevent);

		}
	}


	/**
	 * Searches depth-first and removes only the first JButton whose trimmed text matches s,
	 * ignoring case; true stops the search at every level.
	 */
	private boolean removeButtonByText(Component component, String s) {
		if(component instanceof JButton) {
			if(((JButton) component).getText().trim().equalsIgnoreCase(s)) {
				component.getParent().remove(component);
				return true;
			}
		} else
		if(component instanceof Container) {
			Component acomponent[] = ((Container) component).getComponents();
			for(int i = 0; i < acomponent.length; i++)
				if(removeButtonByText(acomponent[i], s))
					return true;
	
		}
		return false;		
	}

	private void initComponents() {
		border = BorderFactory.createTitledBorder("");
		setBorder(border);
		MmsFileSystemView mmsfilesystemview = (MmsFileSystemView) MmsFileSystemView.getFileSystemView();
		chooser = new JFileChooser(mmsfilesystemview);
		// 1 and 0 are JFileChooser.SAVE_DIALOG and OPEN_DIALOG; the chooser's own buttons are
		// hidden because the surrounding wizard decides when the choice is final.
		chooser.setDialogType(saveMode ? 1 : 0);
		chooser.setMultiSelectionEnabled(false);
		chooser.setControlButtonsAreShown(false);

		if(OS.isMacintosh()) {
			String approveButton = chooser.getUI().getApproveButtonText(chooser);
			String cancelButton = UIManager.getString("FileChooser.cancelButtonText");

			// Each call removes at most one matching button from the chooser's component tree.
			removeButtonByText(chooser, approveButton);
			removeButtonByText(chooser, approveButton);
			removeButtonByText(chooser, cancelButton);
		}

		MediaFileFilter mediafilefilter = new MediaFileFilter();
		chooser.setFileFilter(mediafilefilter);
		chooser.setFileView(MediaFileView.getInstance());
		// The edit-index checkbox exists only in open mode; the accessory starts hidden until
		// propertyChange sees a virtual directory.
		propertiesPanel = new FilePropertiesPanel(mmsfilesystemview, this, !saveMode);
		propertiesPanel.setVisible(false);
		chooser.setAccessory(propertiesPanel);
		// Both listeners receive only the selected-file property, so neither needs to filter out
		// the chooser's other property events.
		chooser.addPropertyChangeListener("SelectedFileChangedProperty", propertiesPanel);
		chooser.addPropertyChangeListener("SelectedFileChangedProperty", this);
		setLayout(new BorderLayout());
		add(chooser, "Center");
	}

	/**
	 * FilePropertiesPanel calls this after a successful change, so the listing picks up renamed
	 * entries.
	 */
	public void refresh() {
		if(lastDirectory != null && lastDirectory.exists())
			chooser.rescanCurrentDirectory();
	}

	/**
	 * Opens the panel in open mode inside a frame, for manual testing; a look-and-feel failure
	 * leaves the default look in place.
	 */
	public static final void main(String args[]) {
	try {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	} catch(Exception exception1) {}
		IconFrame iconframe = new IconFrame("TEST, beware");
		SdpFileChooserPanel sdpfilechooserpanel = new SdpFileChooserPanel(iconframe, false);
		iconframe.getContentPane().add(sdpfilechooserpanel);
		iconframe.pack();
		iconframe.show();
	}
}
