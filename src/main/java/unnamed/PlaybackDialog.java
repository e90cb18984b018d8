package unnamed;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This is a specialized variant of the <code>WizardFrame</code> using <code>SdpFileChooserPanel</code>, <code>SessionChooser</code>,
 * and <code>SdpConfigPanel</code> with the ability to determine information about the selection made.
 */
public class PlaybackDialog extends WizardFrame {
	private static final boolean DEBUG = false;

	private static final String playbackHeader;
	private static final String vcrPlaybackHeader;
	
	static {
		ResourceBundle rb = Messages.getBundle();
		playbackHeader = rb.getString("playbackHeader");
		vcrPlaybackHeader = rb.getString("vcrPlaybackHeader");		
	}
	
	// Wizard steps
	public SdpFileChooserPanel playbackPanel;
	public SessionChooser vcrPanel;
	public SourceListPanel playlistPanel;
	public SdpConfigPanel controlPanel;

	// Current wizard state
	public SessionDescription selection;
	public String[][] data;
	public File currentFile;

	/**
	 * Constructor
	 *
	 * @param frame the parent frame
	 * @param session the session
	 */
	public PlaybackDialog(JFrame frame, SessionDescription session) {
		super(null);

		// The file selection dialog panel
		playbackPanel = new SdpFileChooserPanel(frame, false);
		playbackPanel.setTitle(playbackHeader);
		playbackPanel.addListener(this);
		// Steps are appended in this order, and buildLayout() runs only after all four are added.
		steps.addElement(playbackPanel);

		// The vcr selection dialog panel
		vcrPanel = new SessionChooser(frame, session, false);
		vcrPanel.addListener(this);
		steps.addElement(vcrPanel);

		// The playlist page
		playlistPanel = new SourceListPanel(null);
		playlistPanel.addListener(this);
		steps.addElement(playlistPanel);

		// The description modification dialog panel
		controlPanel = new SdpConfigPanel();
		controlPanel.addListener(this);
		steps.addElement(controlPanel);
		
		// The wizard panels
		buildLayout();

		// pack() runs before the position is computed, so the centring uses the laid-out size.
		pack();
		setTitle(vcrPlaybackHeader);

		// Centres the dialog over the parent frame. With a parent at x=100, width 800 and a dialog
		// width of 400, x = 100 + (800 - 400) / 2 = 300. A dialog larger than the parent gets a
		// smaller coordinate than the parent's.
		Rectangle rect = frame.getBounds();
		Dimension size = getPreferredSize();
		setLocation(new Point(
						rect.x + (rect.width - size.width) / 2,
						rect.y + (rect.height - size.height) / 2));

		setVisible(true);
	}

	/**
	 * Hide and dispose of the dialog
	 */
	public void close() {
		setVisible(false);
		dispose();
	}
		
	/**
	 * Get the selected session
	 *
	 * @return The session descriptions
	 */
	public SessionDescription getSelection() {
		// Returns null until the config panel reports complete.
		if (controlPanel.isComplete()) {
			return controlPanel.getEditedConfig();
		} else {
		    return null;
		}
	}
	
	/**
	 * Get the selected session information
	 *
	 * @return The session information
	 */
	public String[][] getData() {
		return data;
	}

	/**
	 * Get the parent path for the selected file
	 *
	 * @return the parent path of the selected file
	 */
	public String getParentPath() {
		// currentFile is assigned in isLastStep once the file panel is complete. A VirtualFile
		// reports its path relative to the file system view.
		if (currentFile instanceof VirtualFile) {
			return ((MmsFileSystemView) MmsFileSystemView.getFileSystemView()).getRelativePath((VirtualFile) currentFile);
		} else {
			return currentFile.getParent();
		}
	}
	
	/**
	 * An integer corresponding to the type of session (live, recorded).
	 *
	 * @return the session creation mode
	 */
	public int getMode() {
	    return vcrPanel.getSessionType();
	}
	
	/**
	 * Indicate whether the selected media should be recorded
	 *
	 * @return Set to true to record the selected media
	 */
	public boolean isRecording() {
		return vcrPanel.isAnnounceChosen();
	}

	public boolean isDirectorySelected() {
	    return playbackPanel.isIndexEdit();
	}

	/**
	 * Get the selected playback stream within the source index.
	 *
	 * @return the selected playback stream's name
	 */
	public String getPlaybackName() {
		return playbackPanel.getCipherParams();
	}

	/**
	 * Get the selected playback index path.
	 *
	 * @return the selected playback stream's path
	 */
	public String getPlaybackPath() {
		return playbackPanel.getCipherKey();
	}

	/**
	 * Returns the server entry for the file which has been selected
	 *
	 * @return The server entry of the selected file, or null
	 */
	public MediaServerClient getSelectedNode() {
		File f = playbackPanel.getFile();
		// Only a VirtualFile selection maps to a server entry, so a local file yields null.
		if (f != null && f instanceof VirtualFile) {
			VirtualFile vf = (VirtualFile) f;
			MmsFileSystemView view = (MmsFileSystemView) MmsFileSystemView.getFileSystemView();
			return view.findServerEntry(vf);
		}
		return null;
	}
	
	/**
	 * Show an error message
	 *
	 * @param msg the error message
	 * @param title the error title
	 */
	private void showError(String msg, String title) {
		JOptionPane.showOptionDialog(this, msg, title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
	}
	
	/**
	 * Determine if this is the last step.
	 *
	 * @return true if the current step is the last step
	 */
	@Override
	public boolean isLastStep() {
		// Besides answering, this call pushes the current panel's result into the later panels.
		// The checks run in sequence, so one call can update several steps.
		WizardStep current = currentStep();

		if (current == playbackPanel && playbackPanel.isComplete()) {
			selection = playbackPanel.getDocument();
			
			currentFile = playbackPanel.getFile();
			if (currentFile instanceof VirtualFile) {
				MediaServerClient serverEntry = getSelectedNode();
				String playlist[] = null;
				if (serverEntry != null) {
					playlist = serverEntry.getScopes();
				}
				
				// The playlist panel is enabled only when the server entry returns scopes.
				if (playlist != null) {
					// Enable the playlist panel
					playlistPanel.setEnabled(true);
					
					playlistPanel.setItems(playlist);
				} else {
					// Disable the source list
					playlistPanel.setEnabled(false);
				}
				
				// The user has selected a multicast group
				//
				// Enable the session mode selection panel
				vcrPanel.setEnabled(true);
				
				// Set the source session
				vcrPanel.setSourceSession(selection);
				
				// Type 2 is chosen when the server runs on the local host and type 1 otherwise. An
				// exception here leaves the session type as it was.
				try {
					if (serverEntry != null && NetUtil.isSameHost(NetUtil.getLocalHostName(), serverEntry.getHost())) {
						vcrPanel.setSessionType(2); 
					} else {
						vcrPanel.setSessionType(1);
					}
				} catch (Exception e) {
				}
				
				vcrPanel.setMulticastGroup(serverEntry);
				// Moving current on lets the session-mode block below run in this same call.
				current = vcrPanel;
			} else {
				// Disable the source list
				playlistPanel.setEnabled(false);
				
				// Clear the multicast group of the session mode selection panel
				vcrPanel.setSourceSession(selection);
				vcrPanel.setMulticastGroup(null);
				
				// Get session information from the vcr panel
				// when adding a shared session
				if (vcrPanel.getSelectedSession() != null) {
					controlPanel.populateFields(vcrPanel.getSelectedSession());
				}
			}
			
			// Set the current session and allow
			// modifications to the transport info, 
			// to allow the user to select a different
			// multicast group / session name when sharing
			// a session
			controlPanel.setEnabled(vcrPanel.isEditGroupsSelected());
			
		}

		if (current == vcrPanel && vcrPanel.isComplete()) {
			// Session type 2 goes through the playlist panel, fed with the selected server entry
			// and the chosen session.
			if (vcrPanel.getSessionType() == 2) {
				playlistPanel.setGroupProvider(getSelectedNode());
				playlistPanel.setTemplate(selection);
				playlistPanel.setEnabled(true);
			} else {
				// Disable the source list
				playlistPanel.setEnabled(false);
				
				// Get session information from the vcr panel
				// when adding a shared session
				if (vcrPanel.getSelectedSession() != null) {
					controlPanel.populateFields(vcrPanel.getSelectedSession());
				}
			}
			controlPanel.setEnabled(vcrPanel.isEditGroupsSelected());
			// Fields stay editable for every session type except 0.
			controlPanel.setFieldsEditable(vcrPanel.getSessionType() != 0);
		}
		
		if (current == playlistPanel && playlistPanel.isComplete()) {
			// Update the UI based on the playlist
			controlPanel.populateFields(playlistPanel.getResult());
		}
		
		// A disabled panel counts as done. The file and config panels must always be complete.
		return playbackPanel.isComplete() &&
		       (!vcrPanel.isEnabled() || vcrPanel.isComplete()) &&
			   (!playlistPanel.isEnabled() || playlistPanel.isComplete()) &&
		       controlPanel.isComplete();
	}

	private static void ignore(Object object) {
	}
}
