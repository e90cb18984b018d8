/*
 * Lets the user pick the session description to record into or play back from, as a Swing panel
 * that serves as one wizard step. The constructor builds the controls for the chosen mode, loads
 * the cached SDP files under the user directory into the list, and preselects a radio button. The
 * radio buttons, the list and the browse button all lead to the listener methods, which set
 * selectionStale to false, call isComplete to rebuild selectedSession through
 * buildSelectedSession, and pass a ValueEvent to every registered WizardListener.
 * setMulticastGroup and setSourceSession supply the inputs that buildSelectedSession intersects or
 * rewrites, and getSessionType turns the selected button into one of the integer type codes.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import prineto.util.OS;

/**
 * Panel for choosing a session.  The mode determines whether
 * the SessionChooser presents playback options (if true) or
 * recording options (if false).
 */
public class SessionChooser extends JPanel implements 
     ActionListener, ItemListener, ListSelectionListener,
     WizardStep {
     
  /**
   * Type codes returned by getSessionType and accepted by setSessionType. Record mode yields 0 to
   * 4, or 9 when none of its buttons is selected; playback mode yields only 5, 6 or 7;
   * getSessionType never returns 8.
   */
  public static final int localPlaybackType = 0;
  public static final int randomUnicastType = 1;
  public static final int randomMulticastType = 2;
  public static final int fileSessionType = 3;
  public static final int announcedSessionType = 4;
  public static final int playbackFileSessionType = 5;
  public static final int playbackAnnouncedSessionType = 6;
  public static final int currentSessionType = 7;
  public static final int manualSessionType = 8;
  public static final int noSessionType = 9;

  /**
   * Compile-time false, so logMessage prints nothing unless this is changed.
   */
  private static final boolean verbose = false;

  /**
   * Localised dialog, border, button and tooltip texts, each set once in the static block below.
   */
  private static final String errorReadingFileHeader;
  private static final String errorReadingFileMessage;
  private static final String fileNotFoundHeader;
  private static final String fileNotFoundMessage;
  private static final String invalidSdpFileHeader;
  private static final String errorReadingSdpFileMessage;
  private static final String privateSessionHeader;
  private static final String failedPlaybackHeader;
  private static final String failedPlaybackMessage;
  private static final String recordBorderHeader;
  private static final String playbackBorderHeader;
  private static final String sessionsBorderTitle;
  private static final String browseButtonName;
  private static final String currentSessionButtonName;
  private static final String currentNoSessionButtonName;
  private static final String currentSessionButtonTooltip;
  private static final String announcedSessionButtonName;
  private static final String announcedSessionButtonTooltip;
  private static final String fileSessionButtonName;
  private static final String fileSessionButtonTooltip;
  private static final String editGroupsButtonName;
  private static final String editGroupsButtonTooltip;
  private static final String localPlaybackButtonName;
  private static final String localPlaybackButtonTooltip;
  private static final String playbackCurrentButtonTooltip;
  private static final String announceStartButtonName;
  private static final String announceStartButtonTooltip;
  private static final String randomUnicastButtonName;
  private static final String randomUnicastButtonTooltip;
  private static final String randomMulticastButtonName;
  private static final String randomMulticastButtonTooltip;
  private static final String playbackFileSessionButtonTooltip;
  private static final String editGroupsPlaybackButtonTooltip;
  private static final String playbackAnnouncedSessionButtonTooltip;
  
  static {
    // Every key must be present in the bundle, because ResourceBundle.getString throws
    // MissingResourceException for a missing key, and that would abort class initialisation.
    ResourceBundle bundle = Messages.getBundle();

    errorReadingFileHeader = bundle.getString("errorReadingFileHeader");
    errorReadingFileMessage = bundle.getString("errorReadingFileMessage");
    fileNotFoundHeader = bundle.getString("fileNotFoundHeader");
    fileNotFoundMessage = bundle.getString("fileNotFoundMessage");
    invalidSdpFileHeader = bundle.getString("invalidSdpFileHeader");
    errorReadingSdpFileMessage = bundle.getString("errorReadingSdpFileMessage");
    privateSessionHeader = bundle.getString("privateSessionHeader");
    failedPlaybackHeader = bundle.getString("failedPlaybackHeader");
    failedPlaybackMessage = bundle.getString("failedPlaybackMessage");
    recordBorderHeader = bundle.getString("recordBorderHeader");
    playbackBorderHeader = bundle.getString("playbackBorderHeader");
    sessionsBorderTitle = bundle.getString("sessionsBorderTitle");
    browseButtonName = bundle.getString("browseButtonName");
    currentSessionButtonName = bundle.getString("currentSessionButtonName");
    currentNoSessionButtonName = bundle.getString("currentNoSessionButtonName");
    currentSessionButtonTooltip = bundle.getString("currentSessionButtonTooltip");
    announcedSessionButtonName = bundle.getString("announcedSessionButtonName");
    announcedSessionButtonTooltip = bundle.getString("announcedSessionButtonTooltip");
    fileSessionButtonName = bundle.getString("fileSessionButtonName");
    fileSessionButtonTooltip = bundle.getString("fileSessionButtonTooltip");
    editGroupsButtonName = bundle.getString("editGroupsButtonName");
    editGroupsButtonTooltip = bundle.getString("editGroupsButtonTooltip");
    localPlaybackButtonName = bundle.getString("localPlaybackButtonName");
    localPlaybackButtonTooltip = bundle.getString("localPlaybackButtonTooltip");
    playbackCurrentButtonTooltip = bundle.getString("playbackCurrentButtonTooltip");
    announceStartButtonName = bundle.getString("announceStartButtonName");
    announceStartButtonTooltip = bundle.getString("announceStartButtonTooltip");
    randomUnicastButtonName = bundle.getString("randomUnicastButtonName");
    randomUnicastButtonTooltip = bundle.getString("randomUnicastButtonTooltip");
    randomMulticastButtonName = bundle.getString("randomMulticastButtonName");
    randomMulticastButtonTooltip = bundle.getString("randomMulticastButtonTooltip");
    playbackFileSessionButtonTooltip = bundle.getString("playbackFileSessionButtonTooltip");
    editGroupsPlaybackButtonTooltip = bundle.getString("editGroupsPlaybackButtonTooltip");
    playbackAnnouncedSessionButtonTooltip = bundle.getString("playbackAnnouncedSessionButtonTooltip");
  }

  public JFrame frame; 
  public JList sessionList;
  public SessionListModel sessionListModel;
  public Vector changeListeners;
  public JButton sessionButton;
  /**
   * The session given to the constructor, which may be null; its name appears in the
   * current-session button label.
   */
  public SessionDescription currentSession;
  /**
   * The result built by buildSelectedSession; null whenever the current choice produces no usable
   * description.
   */
  public SessionDescription selectedSession;
  /**
   * The description that limits what may be chosen; buildSelectedSession intersects it with the
   * chosen session, or copies and rewrites it for the random unicast and local playback choices.
   */
  public SessionDescription sourceSession;
  /**
   * The session picked from the list or read from the file field; isComplete sets it to null for
   * choices that do not use one.
   */
  public SessionDescription chosenSession;
  public JRadioButton randomUnicastButton;
  public JRadioButton randomMulticastButton;
  public JRadioButton currentSessionButton;
  public JRadioButton announcedSessionButton;
  public JRadioButton fileSessionButton;
  public JRadioButton localPlaybackButton;
  public JCheckBox announceStartBox;
  public JCheckBox editGroupsBox;
  public ButtonGroup buttonGroup;
  /**
   * Null means no group server; setMulticastGroup uses this to enable or disable the random and
   * local buttons.
   */
  public MediaServerClient multicastGroup;
  public JButton browseButton;
  public JTextField fileField;
  public boolean playbackMode;
  /**
   * False means isComplete must recompute; isComplete sets it to true after recomputing, so
   * repeated calls reuse selectionReady until an input changes and sets it back to false.
   */
  private boolean selectionStale;
  /**
   * Cached answer of isComplete, valid while selectionStale is true.
   */
  private boolean selectionReady;
  /**
   * Static, so all instances share it; browseSessionFile sets it to sessions/private under the
   * user directory on first use, then to whichever directory the user last picked.
   */
  public static String lastDirectory = null;  // last directory browsed for SDP files

  public SessionChooser(JFrame frame, SessionDescription currentSession,
                        boolean playbackMode) {

    this.frame = frame;
    this.currentSession = currentSession;
    this.playbackMode = playbackMode;

    // Must run first, because loadDirectory and the button selections below use the list and
    // buttons that it creates.
    buildPanel(playbackMode); 

    String appDir = NetUtil.getUserDirPath();

    /* Always list the sessions under appDir/sessions/cache */
    String storedSessionsPath = appDir + File.separator + "sessions" +
      File.separator + "cache";

    // Replaces the list model with whatever parses from the cache directory.
    loadDirectory(storedSessionsPath);

    if (playbackMode) {
      // No listeners are registered yet, so the itemStateChanged calls that these selections
      // trigger update control states but notify nobody.
      if (currentSession != null) {
        currentSessionButton.setSelected(true);
      }
      else {
        currentSessionButton.setEnabled(false);//disable if no current session
        announcedSessionButton.setSelected(true);
      }

      // Forces the next isComplete call to recompute once setMulticastGroup and setSourceSession
      // have supplied their inputs.
      selectionStale = false; 
    }
    else {//record mode
      currentSessionButton.setEnabled(true);
      currentSessionButton.setSelected(true);
      // Disables the panel component itself in record mode.
      setEnabled(false);
      selectionStale = false;
    }
  }

  /**
   * The panel is never laid out smaller than its preferred size.
   */
  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  /**
   * load sessions from path (a directory or a single file) into
   * the session list model 
   */
  public void loadDirectory(String path) {
    // Builds a fresh model each time, so an index selected in the old list does not carry over.
    Vector sessions = parseSessions(path);
    sessionListModel = new SessionListModel(sessions);
    sessionList.setModel(sessionListModel);
  }

  /**
   * Provide a reference to the "container" the session chooser
   * is a part of.  Used for laying out dialog windows.
   */
  public void setFrame(JFrame frame) {
    this.frame = frame;
  }

  /**
   * Set the multicast group we're recording or playing on, and
   * enable or disable the session buttons accordingly.
   */
  public void setMulticastGroup(MediaServerClient group) {
    // A new group changes what buildSelectedSession can produce, so the cached completeness is
    // marked for recompute.
    multicastGroup = group;
    selectionStale = false; 

    // Any exception from the host lookups or session queries is caught and discarded, leaving
    // whatever button states were already set.
    try {
      boolean haveGroup = (multicastGroup == null) ? false : true;
  
      // Random groups need a group server to draw addresses from, while local playback is offered
      // only when there is none.
      if (!playbackMode) {
        randomUnicastButton.setEnabled(haveGroup);
        randomMulticastButton.setEnabled(haveGroup);
        localPlaybackButton.setEnabled(!haveGroup);
      }
  
      if (!playbackMode && haveGroup &&
          NetUtil.isSameHost(NetUtil.getLocalHostName(), 
                                 multicastGroup.getHost())) {
        // No random unicast group from a controller on this host.
        randomUnicastButton.setEnabled(false);
      }

      // A current session that has encrypted data, or a unicast
      // current session, gets disabled.
      if (haveGroup && currentSession != null &&
          (currentSession.hasEncryptionKey() ||
           !currentSession.isMulticast())) {
        // The selection moves to the announced button before the current button is disabled, so a
        // disabled button is not left selected; this change also fires itemStateChanged.
        if (currentSessionButton.isSelected()) {
          announcedSessionButton.setSelected(true);
        }
        currentSessionButton.setEnabled(false);
      }
    }
    catch (Exception ex) { }
  }

  /**
   * Set the info about sources we're allowed to receive from.  This
   * can either be the SDP associated with the MediaReceiver, or the
   * SDP associated with the file we're playing back.
   */
  public void setSourceSession(SessionDescription session) { 
    // Marks the cache for recompute so the next isComplete uses the new source.
    sourceSession = session; 
    selectionStale = false;
  }

  public boolean isAnnounceChosen() {
    // Returns false in playback mode before announceStartBox is read; that box and the random
    // multicast button are only created in record mode.
    return (!playbackMode && randomMulticastButton.isSelected() &&
            announceStartBox.isSelected());
  }

  public int getSessionType() {

    // In playback mode, any state other than current or file reports the announced type, even when
    // no button is selected.
    if (playbackMode) {
      if (currentSessionButton.isSelected()) 
        return currentSessionType;
      if (fileSessionButton.isSelected()) 
        return playbackFileSessionType;
      else
        return playbackAnnouncedSessionType;
    }
    else {
      // Buttons are checked in a fixed order and the first selected one wins; for example, with
      // fileSessionButton selected this returns 3, and with none selected it falls through to
      // noSessionType.
      if (localPlaybackButton.isSelected()) 
        return localPlaybackType;
      if (randomUnicastButton.isSelected()) 
        return randomUnicastType;
      if (randomMulticastButton.isSelected()) 
        return randomMulticastType;
      if (fileSessionButton.isSelected()) 
        return fileSessionType;
      if (announcedSessionButton.isSelected()) 
        return announcedSessionType;
    }
    return noSessionType;
  }

  public void setSessionType(int type) {

    // Returns early when the requested type already matches, so no selection change or item event
    // occurs.
    if (type == getSessionType()) 
      return;

    switch(type) {
      // The record and playback variants of the file and announced types select the same button.
      case playbackFileSessionType:
      case fileSessionType:
        fileSessionButton.setSelected(true);
        break;
      case playbackAnnouncedSessionType:
      case announcedSessionType:
        announcedSessionButton.setSelected(true);
        break;
      case currentSessionType:
        currentSessionButton.setSelected(true);
        break;
      // Random unicast, random multicast and local playback need record mode, because their
      // buttons are only created by buildRecordControls.
      case randomMulticastType:
        randomMulticastButton.setSelected(true);
        break;
      case randomUnicastType:
        randomUnicastButton.setSelected(true);
        break;
      case localPlaybackType:
        localPlaybackButton.setSelected(true);
        break;
      // Leaves the current selection unchanged.
      case manualSessionType:
        break;
      case noSessionType:
        currentSessionButton.setSelected(true);
        break;
      default:
        throw new IllegalArgumentException("Unknown session type: " + type);
    }
  }

  public SessionDescription getSelectedSession() { 

    // Returns null unless isComplete reports ready. For random multicast, isComplete reports ready
    // but the rebuild also yields null, so null is returned there too.
    if (isComplete()) {
      if (selectedSession == null) {
        buildSelectedSession();
      }
      return selectedSession;
    }
    else
      return null;
  }

  public boolean isEditGroupsSelected() {

    return editGroupsBox.isSelected();
  }

  /**
   * Build the selectedSession SessionDescription from the
   * current selection and/or SDP file.
   */
  private void buildSelectedSession() {

    SessionDescription sd = null;

    // Each branch either sets selectedSession or returns early; isComplete clears selectedSession
    // before most calls, so an early return usually leaves it null.
    switch (getSessionType()) {
    case fileSessionType:
    case announcedSessionType:

      // Cleared first so every early return below leaves no result from an earlier choice.
      selectedSession = null;

      // The result is the intersection of what the source allows and what was chosen, so both must
      // be known.
      if (sourceSession == null || chosenSession == null) 
        return;

      // With a group server present, a chosen session that carries an encryption key yields no
      // result; valueChanged and browseSessionFile then show the failed-playback dialog.
      if (multicastGroup != null && chosenSession.hasEncryptionKey()) {
        return;
      }//if encrypted recording

      try {
        // intersect may throw for descriptions that cannot be combined; the user sees an error
        // dialog and selectedSession stays null.
        sd = SessionDescription.intersect(sourceSession, chosenSession);
      }
      catch (RuntimeException ex) {
        JOptionPane.showOptionDialog(frame, errorReadingSdpFileMessage,
                                     invalidSdpFileHeader,
                                     JOptionPane.DEFAULT_OPTION,
                                     JOptionPane.ERROR_MESSAGE,
                                     null,
                                     DialogButtons.OK_BUTTON_NAMES,
                                     DialogButtons.OK_BUTTON_NAMES[0]);
        return;
      }
      selectedSession = sd;
      break;

    case playbackFileSessionType:
    case playbackAnnouncedSessionType:

      // Playback uses the chosen session as it stands, with no intersection against the source.
      selectedSession = chosenSession;
      break;

    case currentSessionType:

      try {
        // Builds a new description by re-parsing the text of currentSession; a ProtocolException
        // returns with no new result.
        sd = new SessionDescription(currentSession.toString());
      }
      catch (ProtocolException ex) {
        return;
      }
      selectedSession = sd;
      break;

    case manualSessionType:
      // This choice always throws.
      System.err.println("Manually configured recording not supported yet.");
      throw new IllegalArgumentException("Unsupported session type: " +
                                         getSessionType());

    case randomUnicastType:

      // The copy comes from the source and the addresses come from the group server, so both are
      // required.
      if (sourceSession == null || multicastGroup == null) 
        return;
      
      try {
        // Each media entry gets its own random group, so a description with two media asks the
        // group server twice.
        sd = new SessionDescription(sourceSession.toString());

        for (int mediaNum = 0; mediaNum < sd.mediaDescriptions.length;
             mediaNum++) {

          MediaDescription media = sd.mediaDescriptions[mediaNum];

          // A null reply aborts the whole build, leaving selectedSession as isComplete cleared it.
          String mgroup = multicastGroup.getRandomGroup(true, null);

          if (mgroup == null)
            return;

          // group slash port slash ttl
          int slash1 = mgroup.indexOf('/');
          int slash2 = mgroup.lastIndexOf('/');
          String address = mgroup.substring(0, slash1).trim();
          String port = mgroup.substring(slash1+1, slash2).trim();
          String ttl = mgroup.substring(slash2+1).trim();

          media.setAddress(address);
          media.setPort(port);
          media.setTtl(ttl);
        }

        // The prefix is added only once, so rebuilding from a source that already has it does not
        // produce "[R] [R] ".
        if (!sd.sessionName.startsWith("[R]")) {
          sd.sessionName = "[R] " + sd.sessionName;
        }
      }
      catch (ProtocolException ex) {
        return;
      }
      selectedSession = sd;
      break;

    case localPlaybackType:

      if (sourceSession == null) 
        return;
      
      try {
        sd = new SessionDescription(sourceSession.toString());

        for (int mediaNum = 0; mediaNum < sd.mediaDescriptions.length;
             mediaNum++) {

          MediaDescription media = sd.mediaDescriptions[mediaNum];

          // Every media entry is pointed at the loopback address, with port "0" and TTL "0".
          media.setAddress("127.0.0.1");
          media.setPort("0");
          media.setTtl("0");
        }

        // The prefix is added only once, as with "[R]" above.
        if (!sd.sessionName.startsWith("[Local]")) {
          sd.sessionName = "[Local] " + sd.sessionName;
        }
      }
      catch (ProtocolException ex) {
        return;
      }

      selectedSession = sd;
      break;

  case randomMulticastType:
    // No description is built for this choice, but isComplete still reports it as ready.
    selectedSession = null;
    break;

  // Reached in record mode when none of its buttons is selected; an intersect failure returns and
  // keeps the previous selectedSession.
  case noSessionType:

    try {
      sd = SessionDescription.intersect(sourceSession, currentSession);
    }
    catch (RuntimeException ex) {
      return;
    }
    selectedSession = sd;
    break;

  // Guards against any type code not covered above.
  default:
    throw new IllegalArgumentException("Unsupported session type: " +
                                       getSessionType());

  }//end case select
  }

  /**
   * Open up a file browse dialog, then set fileField
   * properly (depending on the result from the dialog).
   */
  private void browseSessionFile() {

    // A modal AWT load dialog, filtered to the session file types.
    FileDialog fd = new FileDialog(frame, privateSessionHeader, FileDialog.LOAD);
    fd.setFilenameFilter(MediaTypes.getDialogFilter());

    // On Windows the filename filter is not applied by the native dialog, so a wildcard file name
    // is used to show only .sdp files.
    if (OS.isWindows()) 
      fd.setFile("*.sdp");

    if (lastDirectory == null) {
      String appDir = NetUtil.getUserDirPath();

      /* Always list the sessions under appDir/sessions/private */
      lastDirectory = appDir + File.separatorChar + "sessions" +
                      File.separatorChar + "private";
    }
                        
    fd.setDirectory(lastDirectory);
    // Blocks until the user closes the dialog.
    fd.show();
    
    // A null file means the user cancelled; nothing changes and no event fires.
    if (fd.getFile() != null) {
      lastDirectory = fd.getDirectory();
      File file = new File(lastDirectory, fd.getFile());
      fileField.setText(file.getPath());

      selectionStale = false;    // so isComplete() re-calcs selectedSession
      // Listeners always get the event, even when the new file does not give a usable session.
      boolean complete = isComplete();
      fireSessionChanged(new ValueEvent(this, 0,
                                        selectedSession, complete));

      // Tells the user why an encrypted chosen session gave no result while a group server is set.
      if (!complete &&
          multicastGroup != null && chosenSession != null &&
          chosenSession.hasEncryptionKey()) {
        JOptionPane.showOptionDialog(frame, failedPlaybackMessage, 
	                             failedPlaybackHeader,
		                     JOptionPane.DEFAULT_OPTION, 
			             JOptionPane.ERROR_MESSAGE, null, 
				     DialogButtons.OK_BUTTON_NAMES, 
				     DialogButtons.OK_BUTTON_NAMES[0]);
      }//if couldn't get to recordings with stored key
    }
  }

  /** 
   * Handles clicks on the radio buttons and the edit groups box.
   */
  public void itemStateChanged(ItemEvent ie) {

    // The edit-groups box does not change the session, so completeness is reported from the cache
    // without a recompute.
    Object source = ie.getSource();

    if (source == editGroupsBox) {
      boolean complete = isComplete();
      fireSessionChanged(new ValueEvent(this, 0,
                                        selectedSession, complete));
      return;
    }
    
    // Switching buttons in a group fires DESELECTED for the old button and SELECTED for the new
    // one; reacting only to SELECTED gives one update per switch.
    if (ie.getStateChange() == ItemEvent.SELECTED) {

      if (source == announcedSessionButton) {

        // Only the list applies to this choice, so the file controls are turned off.
        sessionList.setEnabled(true);

        browseButton.setEnabled(false);
        fileField.setEnabled(false);

        // announceStartBox exists only in record mode, hence the null check; the random buttons
        // below exist only in record mode, so no check is needed there.
        if (announceStartBox != null) {
          announceStartBox.setEnabled(false);
        }
      }
      else if (source == fileSessionButton) {

        sessionList.setEnabled(false);

        browseButton.setEnabled(true);
        fileField.setEnabled(true);

        if (announceStartBox != null) {
          announceStartBox.setEnabled(false);
        }
      }
      else if (source == randomUnicastButton) {

        sessionList.setEnabled(false);

        browseButton.setEnabled(false);
        fileField.setEnabled(false);

        announceStartBox.setEnabled(false);
      }
      else if (source == randomMulticastButton) {

        sessionList.setEnabled(false);

        browseButton.setEnabled(false);
        fileField.setEnabled(false);

        // The announce box is meaningful only for a random multicast group.
        announceStartBox.setEnabled(true);
      }
      else if (source == currentSessionButton) {

        sessionList.setEnabled(false);

        browseButton.setEnabled(false);
        fileField.setEnabled(false);

        if (announceStartBox != null) {
          announceStartBox.setEnabled(false);
        }
      }
      else if (source == localPlaybackButton) {

        sessionList.setEnabled(false);

        browseButton.setEnabled(false);
        fileField.setEnabled(false);

        if (announceStartBox != null) {
          announceStartBox.setEnabled(false);
        }
      }

      // The choice has changed, so completeness is recomputed and then sent to listeners.
      selectionStale = false;
      boolean complete = isComplete();
      fireSessionChanged(new ValueEvent(this, 0,
                                        selectedSession, complete));
    }
  }

  /** 
   * Handles clicks on the browse button.
   */
  public void actionPerformed(ActionEvent ae) {
 
    // A JButton's action command defaults to its label, so this matches the browse button by its
    // localised text.
    if (ae.getActionCommand().equals(browseButtonName)) {
      browseSessionFile();
    }
  }

  public void valueChanged(ListSelectionEvent e) {

    // Ignores the intermediate events sent while a selection is still being dragged, so the
    // session is rebuilt once per final choice.
    if (e.getValueIsAdjusting() == false) {
      selectionStale = false;
      boolean complete = isComplete();
      fireSessionChanged(new ValueEvent(this, 0,
                                        selectedSession, complete));

      // Tells the user why an encrypted listed session gave no result while a group server is set.
      if (!complete &&
          multicastGroup != null && chosenSession != null &&
          chosenSession.hasEncryptionKey()) {
        JOptionPane.showOptionDialog(frame, failedPlaybackMessage, 
	                             failedPlaybackHeader,
			               JOptionPane.DEFAULT_OPTION, 
			               JOptionPane.ERROR_MESSAGE, null, 
				       DialogButtons.OK_BUTTON_NAMES, 
				       DialogButtons.OK_BUTTON_NAMES[0]);
      }//if couldn't get to recordings with stored key
    }
  }

  /** 
   * Read all the SessionDescriptions from a directory or a single SDP file.
   */
  public Vector parseSessions(String path) {

    Vector sessions = new Vector();
    String[] files;
    File file = new File(path);
    String dir = null;

    // For a directory, names come from a filtered listing and are resolved against it; any other
    // path is tried as a single file and kept as given.
    if (file.isDirectory()) {
      files = file.list(MediaTypes.getListFilter(false)); 
      dir = path;
    } else {
      files = new String[1];  // try to read it as a file
      files[0] = path;
    }
    for (int i = 0; i < files.length; i++) {
      // Names that are not session files are skipped, including a single-file path that fails this
      // test.
      if (!MediaTypes.isSessionFile(files[i])) continue;

      /* Names are relative to the directory, if one was given */
      String sdpStr = resolveAndRead(dir, files[i]);
      // resolveAndRead has already shown a dialog for this file, so it is only logged and skipped.
      if (sdpStr == null) {
        logMessage("Cannot open file: " + files[i]);
        continue;
      }

      /* Strip n= lines from SDP */
      sdpStr = stripInfoLines(sdpStr);

      SessionDescription sd = null;
      try {
        sd = new SessionDescription(sdpStr);
        // A parse failure prints the whole SDP text to stderr and skips that file, so one bad file
        // does not stop the others.
        sessions.addElement(sd);
      }
      catch (Exception ex) {
        System.err.println("SessionChooser: Error parsing SDP file '" + 
                            sdpStr + "'. <" + ex + ">");
      }
    }
    return sessions;
  }

  private String resolveAndRead(String dir, String file) {
    File f = null;
    // A null dir means the name is a full path given directly.
    if (dir == null) {
	f = new File(file);
    } else {
        f = new File(dir, file);
    }
    // A missing file or one that is not a regular file shows the not-found dialog and returns
    // null.
    if (f == null || !f.isFile()) {
      JOptionPane.showOptionDialog(SessionChooser.this,
                                   Messages.format(
                                                     fileNotFoundMessage,
                                                     file),
                                   fileNotFoundHeader,
                                   JOptionPane.DEFAULT_OPTION,
                                   JOptionPane.ERROR_MESSAGE,
                                   null,
                                   DialogButtons.OK_BUTTON_NAMES,
                                   DialogButtons.OK_BUTTON_NAMES[0]);

      return null;
    } else {
	return readFile(f);
    }
  }


  private String readFile(File f) {
      
    FileInputStream fis = null;
    DataInputStream dis = null;
    String sdpStr;
    try {
      fis = new FileInputStream(f);
      dis = new DataInputStream(fis);
      // Reads the whole file into one buffer sized by available(); new String(byte[]) decodes it
      // with the platform's default charset.
      byte[] b = new byte[fis.available()];
      dis.readFully(b);
      sdpStr = new String(b);
      fis.close();
    }
    catch (FileNotFoundException ex) {
      // Errors show a dialog naming only the file, not its path, and return null.
      JOptionPane.showOptionDialog(SessionChooser.this,
                                   Messages.format(
                                                     fileNotFoundMessage,
                                                     f.getName()),
                                   fileNotFoundHeader,
                                   JOptionPane.DEFAULT_OPTION,
                                   JOptionPane.ERROR_MESSAGE,
                                   null,
                                   DialogButtons.OK_BUTTON_NAMES,
                                   DialogButtons.OK_BUTTON_NAMES[0]);

      return null;
    }
    catch (IOException ex) {
      JOptionPane.showOptionDialog(SessionChooser.this,
                                   Messages.format(
                                   errorReadingFileMessage,
                                   f.getName()),
                                   errorReadingFileHeader,
                                   JOptionPane.DEFAULT_OPTION,
                                   JOptionPane.ERROR_MESSAGE,
                                   null,
                                   DialogButtons.OK_BUTTON_NAMES,
                                   DialogButtons.OK_BUTTON_NAMES[0]);

      return null;
    }
    finally {
      // Closes the stream on every path, including after an exception.
      if (fis != null) {
        try {
          fis.close();
        }
        catch (IOException ex) { }
      }
    }

    return sdpStr;
  }


    /**
     * remove the n= lines from the SDP text
     */
  public String stripInfoLines(String sdpStr) {
    String returnStr = "";
    // Splitting on "\n" drops empty lines and keeps any "\r" at line ends. For example,
    // "v=0\nn=x\ns=a" becomes "v=0\ns=a\n": the n= line is removed and every kept line ends with
    // "\n".
    StringTokenizer tk = new StringTokenizer(sdpStr, "\n");
    while (tk.hasMoreTokens()) {
      String line = tk.nextToken();
      if (line.startsWith("n=")) 
          continue;

      returnStr += line + "\n";
    }
    return returnStr;
  }

  /**
   * Nothing needs to happen when the wizard activates this step.
   */
  public void setActive(boolean b) { 
  }
  public Component getComponent() { return (Component)this; }

  /** 
   * This method is called every time our relevant components are updated.
   */
  public boolean isComplete() {

    int selected;

    // Recomputes only when an input has changed since the last call; otherwise it returns the
    // cached answer.
    if (!selectionStale) {
 
      if (!playbackMode) {
        // Each record-mode choice clears both sessions first, so buildSelectedSession starts
        // without a chosen session from an earlier choice.
        if (randomUnicastButton.isSelected()) {
          selectedSession = null;
          chosenSession = null;
          buildSelectedSession();
          selectionReady = (selectedSession == null) ? false : true;
        }
        else if (randomMulticastButton.isSelected()) {
          selectedSession = null;
          chosenSession = null;
          // Ready without any description, since this choice produces none here.
          selectionReady = true;
        }
        else if (localPlaybackButton.isSelected()) {
          selectedSession = null;
          chosenSession = null;
          buildSelectedSession();
          selectionReady = (selectedSession == null) ? false : true;
        }
        else if (currentSessionButton.isSelected()) {
          selectedSession = null;
          chosenSession = null;
          buildSelectedSession();
          selectionReady = (selectedSession == null) ? false : true;
        }
      }//record mode
      else {//playback mode
        // In playback mode only the current-session choice is handled here; the announced and file
        // choices follow below.
        if (currentSessionButton.isSelected()) {
          selectedSession = null;
          chosenSession = null;
          buildSelectedSession();
          selectionReady = (selectedSession == null) ? false : true;
        }
      }

      // Applies in both modes. When no branch above or below matches, selectionReady keeps its
      // previous value.
      if (announcedSessionButton.isSelected()) {
        selected = sessionList.getSelectedIndex();
        if (selected != -1) {
          // The list index maps straight into the model, which holds the sessions from
          // parseSessions in list order.
          chosenSession = sessionListModel.getSession(selected);
          buildSelectedSession();
          selectionReady = (selectedSession == null) ? false : true;
        }
        else 
          selectionReady = false;
      }
      else if (fileSessionButton.isSelected()) {
        // An empty field is never ready, and the file is not read.
        if (fileField.getText().length() == 0) {
          selectionReady = false; 
        }
        else {
          // The file is read again on every recompute, so edits made to the file on disk are
          // picked up; any exception from parsing is caught below and clears the result.
          String sdpStr = readFile(new File(fileField.getText()));
          try {
            chosenSession = new SessionDescription(sdpStr);
            buildSelectedSession();
            selectionReady = (selectedSession == null) ? false : true;
          }
          catch (Exception ex) {
            System.err.println("SessionChooser " + ex);
            selectedSession = null;
            selectionReady = false;
          }
        }
      }

      // Marks the answer as computed until the next input change sets this back to false.
      selectionStale = true;
    }//if selectionStale
    return selectionReady;
  }

  public void addListener(WizardListener wl) {
    // The vector is created on first use, and a listener already present is not added twice.
    if (changeListeners == null)
      changeListeners = new Vector();
    if (changeListeners.contains((Object)wl) == false)
      changeListeners.addElement((Object)wl);
  }

  public void removeListener(WizardListener wl) {
    // Does nothing when no listener was ever added.
    if (changeListeners != null)
      changeListeners.removeElement((Object)wl);
  }

  public void fireSessionChanged(ValueEvent ve) {
    if (changeListeners != null) {
      // Listeners are called in the order they were added.
      for (int i = 0; i < changeListeners.size(); i++) 
        ((WizardListener)changeListeners.elementAt(i)).onStepChanged(ve);
    }
  }

  private void buildPanel(boolean playbackMode) {

    String title = "";
    // The border title depends on the mode, and then that mode's controls are built; both builders
    // create sessionList, browseButton and fileField, so the shared handlers can use them in
    // either mode.
    if (playbackMode) 
      title = recordBorderHeader;
    else
      title = playbackBorderHeader;

    setBorder(BorderFactory.createTitledBorder(title));

    if (playbackMode)  
      buildPlaybackControls();
    else
      buildRecordControls();
  }
 
  /**
   * Build the controls used to choose a session for playback.
   * This means providing the option to choose between the current
   * session, an announced session, or a file.
   */
  private void buildPlaybackControls() {

    // list of announced sessions
    sessionList = new JList();
    // Single selection keeps getSelectedIndex meaningful in isComplete.
    sessionList.addListSelectionListener(this);
    sessionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    JScrollPane listPane = new JScrollPane();
    listPane.setBorder(BorderFactory.createTitledBorder(sessionsBorderTitle));

    listPane.getViewport().add(sessionList);

    // controls for loading from file
    browseButton = new JButton(browseButtonName);
    browseButton.addActionListener(this);

    // The file path typed or browsed here is what isComplete reads for the file choice.
    fileField = UnixSafeTextField.createTextField(20);

    // Buttons for choosing current session, announced session, or file.
    String format = "";
    String label = "";
    // With a current session, its name is inserted into the button label; otherwise a fixed label
    // is used.
    if (currentSession != null) {
      label = Messages.format(currentSessionButtonName,
                                      currentSession.sessionName);
    }
    else {
      label = currentNoSessionButtonName;
    }

    currentSessionButton = new JRadioButton(label, false);
    currentSessionButton.setToolTipText(currentSessionButtonTooltip);
    announcedSessionButton =
      new JRadioButton(announcedSessionButtonName, false);
    announcedSessionButton.setToolTipText(announcedSessionButtonTooltip);
    fileSessionButton =
      new JRadioButton(fileSessionButtonName, false);
    fileSessionButton.setToolTipText(fileSessionButtonTooltip);

    currentSessionButton.addItemListener(this);
    announcedSessionButton.addItemListener(this);
    fileSessionButton.addItemListener(this);

    // The group lets only one of the three choices be selected at a time.
    buttonGroup = new ButtonGroup();
    buttonGroup.add(currentSessionButton);
    buttonGroup.add(announcedSessionButton);
    buttonGroup.add(fileSessionButton);

    // 'Edit groups' box
    editGroupsBox = 
      new JCheckBox(editGroupsButtonName, false);
    editGroupsBox.setToolTipText(editGroupsButtonTooltip);
    editGroupsBox.addItemListener(this);
 
    // Rows from top to bottom: the current button, the file button, the file field beside the
    // browse button, the announced button, the session list, and the edit-groups box.
    GridBagLayout gbLayout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    setLayout(gbLayout);
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.weighty = 0.0;
    constraints.weightx = 0.0;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 2;
    gbLayout.setConstraints(currentSessionButton, constraints);
    add(currentSessionButton);
    constraints.gridy++;
    gbLayout.setConstraints(fileSessionButton, constraints);
    add(fileSessionButton);
    constraints.gridy++;
    constraints.gridwidth = 1;
    // The 20-pixel left inset indents the file field under its radio button.
    constraints.insets = new Insets(0,20,0,5);
    gbLayout.setConstraints(fileField, constraints);
    add(fileField);
    constraints.gridx++;
    // Giving the browse column all the extra width keeps the file field at its preferred size.
    constraints.weightx = 1.0;
    constraints.insets = new Insets(0,0,0,0);
    gbLayout.setConstraints(browseButton, constraints);
    add(browseButton);
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 0.0;
    constraints.gridwidth = 2;
    gbLayout.setConstraints(announcedSessionButton, constraints);
    add(announcedSessionButton);
    constraints.gridy++;
    // Only the list row grows vertically, and it fills that height.
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.VERTICAL;
    constraints.insets = new Insets(0,20,0,0);
    gbLayout.setConstraints(listPane, constraints);
    add(listPane);
    constraints.gridy++;
    constraints.weighty = 0.0;
    // Reset to no weight so the edit-groups box keeps its natural height below the list.
    constraints.insets = new Insets(5,0,5,0);
    gbLayout.setConstraints(editGroupsBox, constraints);
    add(editGroupsBox);
  }

  /**
   * Build the controls used to choose a session for recording.
   * Only the local playback and current session buttons are
   * added to the panel.
   */
  private void buildRecordControls() {

    // list of announced sessions
    sessionList = new JList();
    sessionList.addListSelectionListener(this);
    sessionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    JScrollPane listPane = new JScrollPane();
    listPane.setBorder(BorderFactory.createTitledBorder(sessionsBorderTitle));

    listPane.getViewport().add(sessionList);

    // controls for loading a SDP template from file
    browseButton = new JButton(browseButtonName);
    browseButton.addActionListener(this);

    fileField = UnixSafeTextField.createTextField(20);

    String format = "";
    String label = "";
    if (currentSession != null) {
      label = Messages.format(currentSessionButtonName,
                                      currentSession.sessionName);
    }
    else {
      label = currentNoSessionButtonName;
    }

    localPlaybackButton = new JRadioButton(localPlaybackButtonName, false);
    localPlaybackButton.setToolTipText(localPlaybackButtonTooltip);
    currentSessionButton = new JRadioButton(label, false);
    currentSessionButton.setToolTipText(playbackCurrentButtonTooltip);
    // Starts ticked; itemStateChanged enables it only while random multicast is selected.
    announceStartBox = 
           new JCheckBox(announceStartButtonName, true);
    announceStartBox.setToolTipText(announceStartButtonTooltip);
    randomUnicastButton = new JRadioButton(randomUnicastButtonName);
    randomUnicastButton.setToolTipText(randomUnicastButtonTooltip);
    randomMulticastButton = new JRadioButton(randomMulticastButtonName);
    randomMulticastButton.setToolTipText(randomMulticastButtonTooltip);
    fileSessionButton =
      new JRadioButton(fileSessionButtonName, false);
    fileSessionButton.setToolTipText(playbackFileSessionButtonTooltip);
    announcedSessionButton =
      new JRadioButton(announcedSessionButtonName, false);
    announcedSessionButton.setToolTipText(playbackAnnouncedSessionButtonTooltip);

    localPlaybackButton.addItemListener(this);
    currentSessionButton.addItemListener(this);
    randomUnicastButton.addItemListener(this);
    randomMulticastButton.addItemListener(this);
    fileSessionButton.addItemListener(this);
    announcedSessionButton.addItemListener(this);

    // All six buttons share one group, so selections made in code, as in the constructor or
    // setSessionType, still exclude each other.
    buttonGroup = new ButtonGroup();
    buttonGroup.add(localPlaybackButton);
    buttonGroup.add(currentSessionButton);
    buttonGroup.add(randomUnicastButton);
    buttonGroup.add(randomMulticastButton);
    buttonGroup.add(announcedSessionButton);
    buttonGroup.add(fileSessionButton);

    // 'Edit groups' box
    editGroupsBox = 
      new JCheckBox(editGroupsButtonName, false);
    editGroupsBox.setToolTipText(editGroupsPlaybackButtonTooltip);
    editGroupsBox.addItemListener(this);
 
    GridBagLayout gbLayout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    setLayout(gbLayout);
    // Only the local playback and current session buttons are placed, in rows 0 and 1.
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.weighty = 0.0;
    constraints.weightx = 0.0;
    constraints.gridwidth = 2;
    constraints.gridx = 0;
    constraints.gridy = 0;
    gbLayout.setConstraints(localPlaybackButton, constraints);
    add(localPlaybackButton);
    constraints.gridy++;
    gbLayout.setConstraints(currentSessionButton, constraints);
    add(currentSessionButton);
  }

  /*
   * Logging
   */

  private static final void logMessage(Object mssg) {
    
    if (verbose) {

      String log = "SessionChooser.";
      // Strings are appended directly; any other object is appended through its toString.
      if (mssg instanceof String)
        log += (String)mssg;
      else
        log += mssg.toString();

      System.err.println(log);
    }
  }

  // Test entry point

  public static final void main(String[] args) {

    try {
      // If the system look and feel cannot be set, the error is ignored and the default stays.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception ex) { }

    IconFrame window = new IconFrame("TEST, beware");
    // Opens the chooser in record mode with no current session, showing it in its own window.
    SessionChooser panel = new SessionChooser(window, null, false);
    window.getContentPane().add(panel);
    window.pack();
    window.show();
  }
}
