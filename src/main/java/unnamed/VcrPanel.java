/*
 * Builds a transport panel (rewind, stop, pause, play, record, forward, a position slider, a time
 * readout, an index button and a close button) that drives a VCR session through a line-based text
 * protocol. Commands such as "seek", "skip", "pause", "cont", "delta" and "length" are written as
 * newline-terminated text to writer, and replies are read line by line from reader. Those streams
 * come from a TCP socket to a remote media server, or from a local PlaybackSession or
 * RecordingManager. startPlayback or startRecording must run first: they set up the streams, clear
 * disconnected and schedule combine on the TimerService to poll the position. stopSession tears
 * everything down, offers to keep the index and any temporary local recording, then fires a
 * "close" action event.
 */
package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

import prineto.util.OS;

public class VcrPanel extends JPanel
            implements ActionListener, MouseListener,MouseMotionListener,
            ItemListener, Combiner, IndexListener, ComponentListener {

  private static final boolean DEBUG = false;

  /**
   * 86,400,000 ms; readDeltaTime wraps replies to this range so the int cast and the hh:mm:ss
   * readout stay within one day.
   */
  private static final int ONE_DAY_MS = 24*60*60*1000;

  /**
   * All texts are read once from the Messages bundle in the static block below;
   * ResourceBundle.getString throws MissingResourceException for an absent key, which would fail
   * class initialisation.
   */
  private static final String storeIndexHeader;
  private static final String storeIndexMessage;
  private static final String saveRecordingHeader;
  private static final String saveKbMessage;
  private static final String saveMbMessage;
  private static final String recordSavingErrorHeader;
  private static final String createDirMessage;
  private static final String diskspaceMessage;
  private static final String saveFailedMessage;
  private static final String saveMoveFailedMessage;
  private static final String saveIndexHeader;
  private static final String saveIndexMessage;
  private static final String tryAgainButton;
  private static final String saveButton;
  private static final String discardButton;

  private static final String rewTooltip;
  private static final String stopTooltip;
  private static final String pauseTooltip;
  private static final String playTooltip;
  private static final String recTooltip;
  private static final String fwdTooltip;
  private static final String indexTooltip;
  private static final String exitTooltip;
  private static final String sliderTooltip;

  private static final String playbackFailedHeader;
  private static final String playbackFailedMessage;
  private static final String decryptFailedMessage;

  static {
    // Dialog texts and button labels are both read from the bundle returned by
    // Messages.getBundle().
    ResourceBundle messages = Messages.getBundle();
    ResourceBundle buttns = Messages.getBundle();
    storeIndexHeader = messages.getString("storeRecordIndexHeader");
    storeIndexMessage = messages.getString("storeRecordIndexMessage");
    saveRecordingHeader = messages.getString("saveRecordingHeader");
    saveKbMessage = messages.getString("saveRecordingKbMessage");
    saveMbMessage = messages.getString("saveRecordingMbMessage");
    recordSavingErrorHeader = messages.getString("recordSavingErrorHeader");
    createDirMessage = messages.getString("failedCreateDirMessage");
    diskspaceMessage = messages.getString("saveRecordingDiskspaceMessage");
    saveFailedMessage = messages.getString("saveRecordingFailedMessage");
    saveMoveFailedMessage = messages.getString("saveRecordingFailedMoveMessage");
    saveIndexHeader = messages.getString("failedSaveIndexFileHeader");
    saveIndexMessage = messages.getString("failedSaveIndexFileMessage");
    tryAgainButton = buttns.getString("tryAgainButtonName");
    saveButton = buttns.getString("saveButtonName");
    discardButton = buttns.getString("discardButtonName");

    // These tooltip fields are assigned before any instance exists, so the instance initialiser of
    // buttonTooltips can read them.
    rewTooltip = messages.getString("RewButtonTooltip");
    stopTooltip = messages.getString("StopButtonTooltip");
    pauseTooltip = messages.getString("PauseButtonTooltip");
    playTooltip = messages.getString("PlayButtonTooltip");
    recTooltip = messages.getString("RecButtonTooltip");
    fwdTooltip = messages.getString("FwdButtonTooltip");
    indexTooltip = messages.getString("IdxButtonTooltip");
    exitTooltip = messages.getString("ExitButtonTooltip");
    sliderTooltip = messages.getString("SliderTooltip");

    playbackFailedHeader = messages.getString("failedStartingPlaybackHeader");
    playbackFailedMessage = messages.getString("failedStartingPlaybackMessage");
    decryptFailedMessage = messages.getString("failedDecryptingPlaybackMessage");
  }

  //---- Button constants ----
  private static final int BUTTON_REWIND = 0;
  /**
   * Indexes into vcrButtons and buttonTooltips; their order must match the grouping of
   * buttonImageNames.
   */
  private static final int BUTTON_STOP = 1;
  private static final int BUTTON_PAUSE = 2;
  private static final int BUTTON_PLAY = 3;
  private static final int BUTTON_RECORD = 4;
  private static final int BUTTON_FORWARD = 5;

  private String imageDirectory = "prineto/img";
  /**
   * Consumed in order by createButtons: three images (up, down, disabled) for each plain button
   * and four (up, down, selected, disabled) for pause, play and record, so 3+3+4+4+4+3 = 21 names.
   */
  private String[] buttonImageNames = { "vcr_rew_up.jbm",     "vcr_rew_down.jbm",      "vcr_rew_disabled.jbm",
                                        "vcr_stop_up.jbm",    "vcr_stop_down.jbm",     "vcr_stop_disabled.jbm",
                                        "vcr_pause_up.jbm",   "vcr_pause_down.jbm",    "vcr_pause_selected.jbm",    "vcr_pause_disabled.jbm",
                                        "vcr_play_up.jbm",    "vcr_play_down.jbm",     "vcr_play_selected.jbm",     "vcr_play_disabled.jbm",
                                        "vcr_rec_up.jbm",     "vcr_rec_down.jbm",      "vcr_rec_selected.jbm",      "vcr_rec_disabled.jbm",
                                        "vcr_fwd_up.jbm",     "vcr_fwd_down.jbm",      "vcr_fwd_disabled.jbm"         };
  /**
   * Its length (6) also sizes vcrButtons, because field initialisers run in declaration order.
   */
  private String[] buttonTooltips = { rewTooltip, stopTooltip, pauseTooltip, playTooltip, recTooltip, fwdTooltip };

  //---- GUI fields ----
  public JSlider positionSlider;
  /**
   * One slot per BUTTON_* constant, filled by createButtons.
   */
  public ImageToggleButton[] vcrButtons = new ImageToggleButton[buttonTooltips.length];
  
  /**
   * Non-null only while a remote playback is active; loadIndex and saveIndex choose remote or
   * local storage by testing it.
   */
  public MediaServerClient remoteServer;
  /**
   * socket is assigned only by connect; for local sessions reader and writer wrap the session's
   * own streams instead.
   */
  public Socket socket;              // connection to the VCR session
  public BufferedReader reader;      // connection to the VCR session
  public OutputStream writer;        // connection to the VCR session

  /**
   * True after startPlayback, false after startRecording; it decides whether combine fetches the
   * length and how isRecording and isPlaying answer.
   */
  private boolean playbackMode;
  private boolean playing;           // true means that play button is activated
  private boolean recording;         // true means that record button is activated
  private boolean paused;            // would have been simpler if it could be read from a button...
  /**
   * While true, sendCommand and readResponse return at once. Only a successful startPlayback or
   * startRecording clears it; stopSession sets it again first thing.
   */
  private boolean disconnected = true; // true means that the socket(s) must not be touched

  /**
   * Set from startRecording for local recordings; while true, stopSession asks to save the
   * temporary recording and withholds the "close" event until the question is resolved.
   */
  private boolean pendingSave;
  /**
   * Set by a control-release on play; updatePosition then seeks back to 0 at the end instead of
   * stopping. Stop clears it.
   */
  private boolean loopOnPlay = false;

  /**
   * Records which arrangement setCompactLayout last built, so componentResized only rebuilds on a
   * real change.
   */
  private boolean compactLayout = false;
  
  public PlaybackSession localPlayback;
  public RecordingManager localRecording;

  private Frame parentFrame;
  private JLabel timeLabel;
  private int position;
  /**
   * True while the slider is held; updatePosition and combine skip their updates so the timer does
   * not move the knob under the user's drag.
   */
  private boolean seeking;

  private Color normalBackground;
  /**
   * A darker shade of the panel background, marking an active toggle button.
   */
  private Color pausedBackground;
  
  private CrossButton closeButton;
  private JPanel layoutPanel;
  private JPanel buttonsPanel;
  private JPanel sliderPanel;
  private JPanel closePanel;
  private GridBagLayout gridLayout;
  private GridBagConstraints constraints;
  
  private ActionListener actionListeners;
  /**
   * Handle returned by scheduler.schedule, kept so the callback can be cancelled before
   * rescheduling or on stop.
   */
  private Object scheduledTask;
  private TimerService scheduler;
  /**
   * Reset for each playback so combine sends "length" exactly once per session.
   */
  private boolean lengthRequested;

  private IndexWindow indexManager;
  /**
   * For local playback the INDEX file inside the recording directory; for remote playback the
   * directory path that is suffixed with ?get_index or ?put_index.
   */
  private String indexPath = null;
  /**
   * Text passed between the index window and storage by loadIndex, saveIndex and apply.
   */
  private String indexContent = null;


  /**
   * Builds the child components and wires this panel as their listener; no session is open, so all
   * controls start disabled.
   */
  public VcrPanel(Frame framex) {
    parentFrame = framex;
    setOpaque(false);
    setLayout(new BorderLayout());
    
    // Must run before the loop below adds vcrButtons to the row.
    createButtons();

    timeLabel = new JLabel("00:00:00");
    timeLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
    timeLabel.setForeground(Color.white);
    timeLabel.setBackground(Color.black);
    timeLabel.setOpaque(true);
    timeLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));
    
    // Create the buttons panel
    JPanel pnl = new JPanel();
    pnl.setLayout(new FlowLayout(FlowLayout.LEFT,1,2));
    pnl.setOpaque(false);
    for (int i=0; i < vcrButtons.length; i++) {
      pnl.add(vcrButtons[i]);
    }
    pnl.add(timeLabel);
    
    // The slider stays disabled until combine receives the "length" reply and sets the real
    // maximum in milliseconds.
    positionSlider = UiStyles.createSlider(0, 0, 10, 0);
    // Fixed 120-pixel preferred width, with the height matched to the button row.
    positionSlider.setPreferredSize(new Dimension(120, pnl.getPreferredSize().height));
    positionSlider.setOpaque(false);
    positionSlider.setEnabled(false);
    // Press, drag and release on the slider drive seeking through the mouse handlers below.
    positionSlider.addMouseListener(this);
    positionSlider.addMouseMotionListener(this);
    positionSlider.setToolTipText(sliderTooltip);
   
    // The index window is given this panel as its callback target; apply below serves its seek,
    // position and index load/store requests.
    indexManager = new IndexWindow(this, framex);
    JComponent indexButton = indexManager.getIndexButton();
    indexButton.setToolTipText(indexTooltip);
    
    sliderPanel = new JPanel();
    sliderPanel.setOpaque(false);
    sliderPanel.setLayout(new BorderLayout());
    sliderPanel.add(positionSlider, BorderLayout.CENTER);
    sliderPanel.add(indexButton, BorderLayout.EAST);
    
    closeButton = new CrossButton();
    closeButton.setBackground(UiStyles.getBackgroundFor(closeButton));
    // On the brushed-metal look the close button gets a fully transparent background (alpha 0).
    if (OS.isBrushedMetal()) {
      closeButton.setBackground(new Color(160,160,160,0));
    }
    closeButton.addActionListener(this);
    closeButton.setToolTipText(exitTooltip);

    closePanel = new JPanel();
    closePanel.setOpaque(false);
    closePanel.setLayout(new BorderLayout());
    closePanel.add(closeButton, BorderLayout.NORTH);
    
    buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    buttonsPanel.setOpaque(false);
    buttonsPanel.add(pnl);
    
    // A plain transparent panel on Macintosh; elsewhere an XpThemePanel hosts the grid.
    if (OS.isMacintosh()) {
      layoutPanel = new JPanel();
      layoutPanel.setOpaque(false);
    } else {
      layoutPanel = new XpThemePanel();
    }
    
    gridLayout = new GridBagLayout();
    constraints = new GridBagConstraints();
    layoutPanel.setLayout(gridLayout);
    // Starts in the single-row arrangement; componentResized may switch it later.
    setCompactLayout(false);
    
    scheduler = TimerService.getInstance();
    
    add(layoutPanel, BorderLayout.CENTER);
    
    // Listening on layoutPanel means resizes of the inner panel trigger the layout switch.
    layoutPanel.addComponentListener(this);
  }
  
  /**
   * Rebuilds layoutPanel in one of two arrangements. Compact puts the slider and close button in
   * row 0 and the buttons spanning both columns in row 1. Wide puts buttons, slider and close in
   * one row, with only the slider stretching. GridBagLayout.setConstraints copies the constraints,
   * so the one shared object can be changed between components.
   */
  private void setCompactLayout(boolean value) {
    // Removing first keeps components from being added twice when switching back and forth.
    layoutPanel.removeAll();
    if (value) {
      // Every field is set explicitly because the shared constraints still hold the values from
      // the previous call.
      constraints.insets = new Insets(0, 4, 0, 0);
      constraints.gridwidth = 1;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.BOTH;
      gridLayout.setConstraints(sliderPanel, constraints);
      layoutPanel.add(sliderPanel);
      
      constraints.weightx = 0.0;
      constraints.weighty = 0.0;
      constraints.gridx = 1;
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.NORTHEAST;
      gridLayout.setConstraints(closePanel, constraints);
      layoutPanel.add(closePanel);
      
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.gridy = 1;
      constraints.gridx = 0;
      constraints.gridwidth = 2;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      gridLayout.setConstraints(buttonsPanel, constraints);
      layoutPanel.add(buttonsPanel);
      
      compactLayout = true;
    } else {
      // Same full reset as the compact branch, for the same reason.
      constraints.insets = new Insets(0, 4, 0, 0);
      constraints.gridwidth = 1;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0.0;
      constraints.weighty = 0.0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.NONE;
      gridLayout.setConstraints(buttonsPanel, constraints);
      layoutPanel.add(buttonsPanel);

      constraints.gridx = 1;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.fill = GridBagConstraints.BOTH;
      gridLayout.setConstraints(sliderPanel, constraints);
      layoutPanel.add(sliderPanel);
      
      constraints.gridx = 2;
      constraints.weightx = 0.0;
      constraints.weighty = 0.0;
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.NORTHEAST;
      gridLayout.setConstraints(closePanel, constraints);
      layoutPanel.add(closePanel);
      
      compactLayout = false;
    }
    
    // Lays out the new arrangement immediately.
    revalidate();
  }

  private void createButtons() {
    try {
      normalBackground = getBackground();
      // Captured once here; itemStateChanged and the stop branch switch buttons between these two
      // colours.
      pausedBackground = getBackground().darker();
      
      // Images come back in the order of buttonImageNames, which the index j below relies on.
      Image[] buttonImages =
          ImageLoader.getImagesInDirectory(imageDirectory, buttonImageNames);
      
      // New buttons
      int j=0;
      for (int i=0; i < vcrButtons.length; i++) {
        // Rewind, stop and forward report through actionPerformed; pause, play and record are
        // toggles that report through itemStateChanged.
        if (i != BUTTON_PLAY && i != BUTTON_PAUSE && i != BUTTON_RECORD) {
          if (OS.isMacintosh()) {
            vcrButtons[i] = new MacButton(false);
          } else {
            vcrButtons[i] = new XpButton();
          }
          vcrButtons[i].addActionListener(this);
          vcrButtons[i].setIcon(buttonImages[j++]);
          vcrButtons[i].setRolloverIcon(buttonImages[j++]);
          vcrButtons[i].setDisabledIcon(buttonImages[j++]);
        } else {
          if (OS.isMacintosh()) {
            vcrButtons[i] = new MacButton();
          } else {
            vcrButtons[i] = new XpButton();
          }
          // Play also gets the mouse listener so mouseReleased can read the modifier keys on a
          // click.
          if (i == BUTTON_PLAY) vcrButtons[i].addMouseListener(this);
          vcrButtons[i].addItemListener(this);
          vcrButtons[i].setIcon(buttonImages[j++]);
          vcrButtons[i].setRolloverIcon(buttonImages[j++]);
          vcrButtons[i].setSelectedIcon(buttonImages[j++]);
          vcrButtons[i].setDisabledIcon(buttonImages[j++]);
        }
        vcrButtons[i].setBorderPainted(false);
        vcrButtons[i].setToolTipText(buttonTooltips[i]);
      }
      // Everything stays disabled until a session starts.
      setButtonsEnabled(false, false);
    } catch(Exception e) {
      System.err.println("VCRPanel: Error when creating image buttons. <"+e+">");
      e.printStackTrace();
    }
  }

  /**
   * Enables or disables all buttons, then disables those that do not apply: while recording, play,
   * rewind and forward; during playback, record. With enable false every button is off. The
   * recording parameter shadows the field.
   */
  private void setButtonsEnabled(boolean enable, boolean recording) {
    for (int i=0; i < vcrButtons.length; i++) vcrButtons[i].setEnabled(enable);
    if (enable) {
      if (recording) {
        vcrButtons[BUTTON_PLAY].setEnabled(false);
        vcrButtons[BUTTON_REWIND].setEnabled(false);
        vcrButtons[BUTTON_FORWARD].setEnabled(false);
      } else {
        vcrButtons[BUTTON_RECORD].setEnabled(false);
      }
    }
  }

  
  //--- MouseListener interface ----------------------------------------------
  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  /**
   * Holding the slider suspends timer updates until the release.
   */
  public void mousePressed(MouseEvent e) {
    if (e.getSource() == positionSlider) {
      seeking = true;
    }
  }

  /**
   * Only the release sends "seek", so a drag produces one command for the final slider value in
   * milliseconds.
   */
  public void mouseReleased(MouseEvent e) {
    if (e.getSource() == positionSlider) {
      position = positionSlider.getValue();
      sendCommand("seek " + positionSlider.getValue());
      showTime(position);
      seeking = false;
    }
    if ((e.getSource() == vcrButtons[BUTTON_PLAY])) {
      // Control-release on play turns on looping and drops the red channel of the readout colour
      // as a marker, so white becomes cyan.
      if (e.isControlDown()) {
        loopOnPlay = true;
        Color c = timeLabel.getForeground();
        timeLabel.setForeground(new Color(0,c.getGreen(),c.getBlue()));
      }
      if (localPlayback != null) {
        // With a local playback, shift+alt turns on transmitting and drops the blue channel, so
        // white becomes yellow; stop resets the colour to white.
        if (e.isShiftDown() && e.isAltDown()) {
          localPlayback.setTransmitting(true);
          Color c = timeLabel.getForeground();
          timeLabel.setForeground(new Color(c.getRed(),c.getGreen(),0));
        }
      }
    }
  }

  public void mouseClicked(MouseEvent e) {
  }

  //--- MouseMotionListener ---------------------------------------------------
  
  public void mouseDragged(MouseEvent e) {
    // During a drag only the readout follows the knob; the seek is sent on release.
    if (e.getSource() == positionSlider) {
      position = positionSlider.getValue();
      showTime(position);
    }
  }

  public void mouseMoved(MouseEvent e) {
  }
  
  //--- ComponentListener ----------------------------------------------------
  
  public void componentHidden(ComponentEvent e) {}

  public void componentMoved(ComponentEvent e) {}

  /**
   * Switches to compact when layoutPanel is narrower than the three panels' preferred widths side
   * by side. For example, with widths 200+120+20 = 340, a 300-pixel panel goes compact and a
   * 340-pixel one returns to a single row.
   */
  public void componentResized(ComponentEvent e) {
    Dimension size = layoutPanel.getSize();
    int width = buttonsPanel.getPreferredSize().width + sliderPanel.getPreferredSize().width + closePanel.getPreferredSize().width;
    if (size.width < width && !compactLayout) {
      setCompactLayout(true);
    } else if (size.width >= width && compactLayout) {
      setCompactLayout(false);
    }
  }

  public void componentShown(ComponentEvent e) {}
  
  //--- ActionListener interface ---------------------------------------------
  public void actionPerformed(ActionEvent e) {
    Object obj = e.getSource();
    if (obj == vcrButtons[BUTTON_REWIND]) {
      // Skips 60 seconds back and reads the new position; if the reply fails, readDeltaTime gives
      // -1, updatePosition ignores it and showTime(-1) shows 00:00:00.
      sendCommand("skip -60000");
      int dt = readDeltaTime();
      updatePosition(dt);
      showTime(dt);
  
    } else if (obj == vcrButtons[BUTTON_STOP]) {
      // The old flags are kept before clearing, so "stop" is sent only when something was running.
      boolean wasPlaying = playing;
      boolean wasRecording = recording;
      playing = false;
      recording = false;
      paused = false;
      loopOnPlay = false;
      timeLabel.setForeground(Color.white);
      if (wasRecording || wasPlaying) {
        positionSlider.setValue(0);
        showTime(0);
        sendCommand("stop");
        if (wasPlaying && localPlayback != null) localPlayback.setTransmitting(false);
      }

      // Stopping a recording ends the session. When stopSession itself clicks stop, disconnected
      // is already true, so this does not recurse.
      if (wasRecording && !disconnected) stopSession();
      // Deselecting fires itemStateChanged; the flags were cleared above, so its guards let play
      // and record release instead of selecting themselves again.
      vcrButtons[BUTTON_PAUSE].setSelected(false);
      vcrButtons[BUTTON_PLAY].setSelected(false);
      vcrButtons[BUTTON_RECORD].setSelected(false);
      vcrButtons[BUTTON_PLAY].setBackground(normalBackground);
      vcrButtons[BUTTON_RECORD].setBackground(normalBackground);
      repaint();
        
    } else if (obj == vcrButtons[BUTTON_FORWARD]) {
      // Same as rewind, 60 seconds forward.
      sendCommand("skip 60000");
      int dt = readDeltaTime();
      updatePosition(dt);
      showTime(dt);
      
    } else if (obj == closeButton) {
      stopSession();
    }
  }

  public void itemStateChanged(ItemEvent e) {
    Object obj = e.getSource();
    if (obj == vcrButtons[BUTTON_PAUSE]) {
      // paused follows the toggle: selecting sends "pause", and deselecting sends "cont" only when
      // play or record is active, then refreshes the readout.
      paused = e.getStateChange() == ItemEvent.SELECTED;
      if (paused) {
        vcrButtons[BUTTON_PAUSE].setBackground(pausedBackground);
        sendCommand("pause");
        repaint();
      } else {
        if (playing || recording) {
          sendCommand("cont");
        }
        vcrButtons[BUTTON_PAUSE].setBackground(normalBackground);
        showTime(readDeltaTime());
        repaint();
      }

    } else if (obj == vcrButtons[BUTTON_PLAY]) {
      // While playing, play cannot be released by the user and selects itself again; only stop or
      // the end of media, which clear playing first, release it.
      if (e.getStateChange() == ItemEvent.DESELECTED && playing) {
        vcrButtons[BUTTON_PLAY].setSelected(true);
        return;
      }
      if (e.getStateChange() == ItemEvent.SELECTED && !playing) {
        vcrButtons[BUTTON_PLAY].setBackground(pausedBackground);
        playing = true;
        repaint();
        // When paused, playing is set but "cont" is held back; releasing pause sends it.
        if (paused) return;
        sendCommand("cont");
      }

    } else if (obj == vcrButtons[BUTTON_RECORD]) {
      // Same rules as play, for record.
      if (e.getStateChange() == ItemEvent.DESELECTED && recording) {
        vcrButtons[BUTTON_RECORD].setSelected(true);
        return;
      }
      if (e.getStateChange() == ItemEvent.SELECTED && !recording) {
        vcrButtons[BUTTON_RECORD].setBackground(pausedBackground);
        recording = true;
        repaint();
        if (paused) return;
        sendCommand("cont");
      }
    }
  }

  /** Handles seek (512), position (513), load index (514) and store index (515) requests.
   */
  public int apply(int operator, int operand) {
    // The operator checks are independent ifs; only 513 returns a value, the others fall through
    // to 0. For 512 the operand is a position in milliseconds.
    if (operator == 512) {
      sendCommand("seek " + operand);
      showTime(operand);
      updatePosition(operand);
    }
    if (operator == 513) {
      return readDeltaTime();
    }
    if (operator == 514) {
      loadIndex();
      // When no index is found the window's content is left as it is, but it is still marked
      // unmodified.
      if (indexContent != null) {
        indexManager.loadIndex(indexContent);
      }
      indexManager.clearModified();
    }
    if (operator == 515) {
      indexContent = indexManager.toText();
      indexManager.clearModified();
      saveIndex();
    }
    return 0;
  }

  /**
   * Returns -1 for null or non-numeric text, since the NullPointerException is caught too; " 1500
   * " parses to 1500.
   */
  private long parseLength(String s) {
    try {
      return Long.parseLong(s.trim());
    } catch (Exception ignore) {
      return -1;
    }
  }

  /**
   * Moves the slider to dt milliseconds unless paused, seeking or recording, and ignores dt of -1.
   * Reaching the maximum either loops back to 0 or ends playback. For example, with maximum 90000
   * a dt of 90000 triggers the end handling. Always returns true.
   */
  private synchronized boolean updatePosition(int dt) {
    if (paused || seeking || recording) return true;
    if (dt > -1) {
      positionSlider.setValue(dt);
      position = dt;
      if (dt >= positionSlider.getMaximum()) {
        if (loopOnPlay && playing) {
          sendCommand("seek 0");
          showTime(0);
          positionSlider.setValue(0);
          position = 0;
          sendCommand("cont");
        } else {
          // At the end without looping, play is released; its deselect event is allowed because
          // playing is already false.
          paused = false;
          recording = false;
          playing = false;
          vcrButtons[BUTTON_PLAY].setSelected(false);
          vcrButtons[BUTTON_PLAY].setBackground(normalBackground);
        }
      }
    }
    return true;
  }

  /**
   * Formats milliseconds as hh:mm:ss with hours unwrapped; 3,725,000 gives 01:02:05, and -1 gives
   * 00:00:00 because integer division truncates toward zero.
   */
  public void showTime(int dt) {
    int h = dt / (1000 * 60 * 60);
    int m = (dt % (1000 * 60 * 60)) / (1000 * 60);
    int s = (dt % (1000 * 60)) / 1000;

    StringBuffer sb = new StringBuffer();
    sb.append(h < 10 ? "0" : "").append(h).append(':');
    sb.append(m < 10 ? "0" : "").append(m).append(':');
    sb.append(s < 10 ? "0" : "").append(s);
    timeLabel.setText(sb.toString());
  }

  /** Reads the current delta time in milliseconds, wrapped to less than one day.
   */
  public int readDeltaTime() {
    // Sends "delta" and parses the reply. 90,000,000 wraps to 3,600,000 (01:00:00). A missing or
    // bad reply yields -1, which is below ONE_DAY_MS and is returned unchanged.
    try {
      sendCommand("delta");
      long millis = parseLength(readResponse());
      if (millis >= ONE_DAY_MS) {
        millis = millis % ONE_DAY_MS;
      }
      return (int)millis;
    } catch (Exception e) {
      System.err.println("VCRPanel:getDeltaTime "+e);
    }
    return -1;
  }

  //--- Combiner -------------------------------------------------------------
  /** Timer callback: fetches the length once in playback mode, then updates the position.
   */
  public Object combine(Object operator, Object status) {
    // On the first tick of a playback it requests the length, enables the slider and buttons, and
    // sets the range; a missing or non-numeric reply ends the session.
    if (playbackMode && !lengthRequested) {
      lengthRequested = true;
      int len=0;
      try {
        sendCommand("length");
        len = (int)Long.parseLong(readResponse());
      } catch (Exception e) {
        System.err.println("Error parsing length "+e);
        stopSession();
        return null;
      }
      positionSlider.setEnabled(true);
      setButtonsEnabled(true, false);
      positionSlider.setMaximum(len);
      positionSlider.setMinimum(0);
    }
    // Polls only when playing or recording and not paused or seeking; while recording only the
    // readout moves and the slider stays put.
    if (paused || seeking || !(recording || playing)) return null;
    int dt = readDeltaTime();
    if (playing) updatePosition(dt);
    showTime(dt);
    return null;
  }

  //--- Communication with VCR session --------------------------------------------
  public void connect(String host, int port) throws IOException {
    // The reader decodes with the platform default charset, matching the getBytes encoding in
    // sendCommand.
    socket = new Socket(host, port);
    reader =
        new BufferedReader(new InputStreamReader(socket.getInputStream()));
    writer = socket.getOutputStream();
  }

  /**
   * Each stream is closed in its own try block so a failure on one still closes the rest; the
   * fields keep their references afterwards.
   */
  public void closeSocket() {
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException e) {
        System.out.println("VCRPanel.closeSocket "+e);
      }
    }
    if (writer != null) {
      try {
        writer.close();
      } catch (IOException e) {
        System.out.println("VCRPanel.closeSocket "+e);
      }
    }
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Each command is one line; the flush makes it reach the peer before the matching readResponse
   * blocks.
   */
  private void sendCommand(String str) {
    if (disconnected) return;
    try {
      writer.write((str + '\n').getBytes());
      writer.flush();
    } catch(IOException e) {
      System.err.println("VCRPanel:sendToServer : Socket closed "+e);
      // The VCR panel has not closed the socket to initiate this call (disconnected),
      // so the other end has.
      stopSession();
    } catch (Exception e) {
      System.err.println("VCRPanel:sendToServer "+e);
    }
  }

  /**
   * Comment lines starting with '#' are skipped. Returns null at end of stream, when disconnected,
   * or after an error.
   */
  private String readResponse() {
    if (disconnected) return null;
    String str = null;
    try {
      do {
        str = reader.readLine();
      } while (str != null && str.startsWith("#")); // skip lines starting with '#'
      return str;
    } catch(IOException e) {
      System.err.println("VCRPanel:readFromServer : Socket closed "+e);
      stopSession();
    } catch(Exception e) {
      System.err.println("VCRPanel:readFromServer "+e);
    }
    return str;
  }

  /** Disconnect session.
   *  The recording should be deleted unless user agree to keep it.
   */
  public void stopSession() {
    // Tears down the session, if one is active, then resolves any pending local recording;
    // repeated calls skip the teardown because disconnected is already true.
    int question = JOptionPane.CANCEL_OPTION;

    if ( !disconnected) {
      // Set first so commands issued during teardown, including the stop click below, are dropped.
      disconnected = true;
      if (scheduledTask != null) scheduler.cancel(scheduledTask);
      if (localPlayback != null) localPlayback.stop();
      if (localRecording != null) localRecording.stop();

      // Runs the stop branch of actionPerformed to reset the flags, readout and toggle buttons.
      vcrButtons[BUTTON_STOP].doClick();

      if (indexManager != null) {
        // A modified index is converted to text; the store question is asked only when no
        // recording save is pending.
        if (indexManager.isModified()) {
          indexContent = indexManager.toText();
          indexManager.clearModified();

          if ( !pendingSave) {
            question = JOptionPane.showOptionDialog(
                parentFrame, storeIndexMessage, storeIndexHeader,
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                null, DialogButtons.YES_NO_BUTTON_NAMES, DialogButtons.YES_NO_BUTTON_NAMES[0]);
            if (question == JOptionPane.OK_OPTION) {
              question = JOptionPane.CANCEL_OPTION;
              saveIndex();
            }
          }
        }
        // Empties and disables the index window so a later session starts clean.
        indexManager.hideWindow();
        indexManager.setIndexEnabled(false);
        indexManager.setButtonsVisible(false);
        indexManager.loadIndex((String)null);
      }

      closeSocket();
      setButtonsEnabled(false, false);
      positionSlider.setEnabled(false);
    }

    // Sums the temporary recording files for the prompt: 2,345,678 bytes gives
    // (2345678/100000)/10.0 = 2.3 MB; 512,000 bytes gives 512 KB.
    if (pendingSave) {
      String s = localRecording.getFileName();
      File dirName = new File(s);
      File[] files = dirName.listFiles();
      long length = 0;
      for (int i=0; i < files.length; i++) {
        length += files[i].length();
      }
      String msg = null;
      if (length > 1000000) {
        msg = Messages.format(saveMbMessage, String.valueOf((length/100000)/10.0));
      } else {
        msg = Messages.format(saveKbMessage, String.valueOf(length/1000));
      }
      // true means the question is settled (saved, discarded or cancelled), so the temporary files
      // are deleted; false keeps them and withholds the close event.
      if (askSaveRecording(msg, s)) {
        pendingSave = false;
      } else {
        pendingSave = true;
      }
      if (!pendingSave) {
        for (int i=0; i < files.length; i++) {
          // The exists check matters because a successful saveRecordingTo has already removed some
          // of these files.
          if (files[i].exists()) {
            if ( !files[i].delete()) {
              System.err.println("Error deleting temporary recording file '"+files[i].getPath()+"'");
            }
          }
        }
        if (dirName.exists()) {
          if ( !dirName.delete()) {
            System.err.println("Error deleting temporary recording directory '"+dirName.getPath()+"'");
          }
        }
      }
    }
    // Listeners hear "close" only once nothing is pending.
    if ( !pendingSave) {
      fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
    }
  }

  /**
   * Asks Save or Discard and, on Save, loops through a directory chooser until saveRecordingTo
   * succeeds or the user gives up. Returns true when done and false when a dialog is closed
   * without a choice; closing the first question (CLOSED_OPTION) skips the loop and returns false.
   */
  private boolean askSaveRecording(String msg, String fromDirectory) {
    File inputDir = null;
    Object[] options = { saveButton, discardButton };
    int question = JOptionPane.showOptionDialog(parentFrame, msg,  saveRecordingHeader,
        JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
        null, options, options[0]);
    // Default name is "rec_" plus only the digits of the current short date, an underscore and the
    // digits of the short time, in the default locale, so separators are dropped.
    StringBuffer tmpL = new StringBuffer("rec_");
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
    String d = df.format(new Date());
    String t = tf.format(new Date());
    for (int j=0; j < d.length(); j++) {
      if (Character.isDigit(d.charAt(j))) tmpL.append(d.charAt(j));
    }
    tmpL.append('_');
    for (int j=0; j < t.length(); j++) {
      if (Character.isDigit(t.charAt(j))) tmpL.append(t.charAt(j));
    }
    inputDir =
        FileSystemView.getFileSystemView().getDefaultDirectory();
    File tmpDir = new File(inputDir, tmpL.toString());
    FileDialog fDialog = null;
    JFileChooser fChooser = null;
    String inputDirName = null;
    // Save and Try Again are both option 0, equal to OK_OPTION, so the loop repeats on a retry;
    // success or Discard return NO_OPTION and end it.
    while (question == JOptionPane.OK_OPTION) {
      // Java 1.4 with the brushed-metal look uses an AWT FileDialog; otherwise a directories-only
      // JFileChooser. Each dialog is created once and reused on retries.
      if (JavaVersion.isJava14() && OS.isBrushedMetal()) {
        if (fDialog == null) {
          fDialog = new FileDialog(parentFrame, saveRecordingHeader);
          fDialog.setMode(FileDialog.SAVE);
          fDialog.setDirectory(tmpDir.getParent());
          fDialog.setFile(tmpDir.getName());
        }
        fDialog.setVisible(true);
        inputDirName = fDialog.getFile();
        if (inputDirName != null) {
          inputDir = new File(fDialog.getDirectory(), inputDirName);
        } else {
          // Cancelling returns true, which stopSession treats as settled, so the temporary
          // recording is deleted.
          return true;
        }
      } else {
        if (fChooser == null) {
          fChooser = new JFileChooser();
          fChooser.setDialogType(JFileChooser.SAVE_DIALOG);
          fChooser.setDialogTitle(saveRecordingHeader);
          fChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
          fChooser.setMultiSelectionEnabled(false);
          fChooser.setSelectedFile(tmpDir);

          // Fills the chooser's name field with the suggested name when the UI supports it.
          FileChooserUI ui = fChooser.getUI();
          if (ui instanceof BasicFileChooserUI) {
            ((BasicFileChooserUI) ui).setFileName(tmpDir.getName());
          }
        }
        int retVal = fChooser.showSaveDialog(parentFrame);
        if (retVal == JFileChooser.APPROVE_OPTION) {
          inputDir = fChooser.getSelectedFile();
        } else if (retVal == JFileChooser.ERROR_OPTION) {
          // A chooser error is raised as a RuntimeException carrying the selected file.
          throw new RuntimeException("" + fChooser.getSelectedFile());
        } else {
          return true;
        }
      }
      question = saveRecordingTo(inputDir.getParent(), inputDir.getName(), fromDirectory);
    }
    // NO_OPTION, from success or Discard, gives true; any other answer, such as closing the error
    // dialog, gives false.
    if (question == JOptionPane.NO_OPTION) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Creates the target directory, writes a renamed session description, copies the other files and
   * then deletes the originals. "My talk" gives directory My_talk with My_talk.sdp, while
   * sessionName keeps "My talk". Returns NO_OPTION on success or the error dialog's choice: 0 to
   * retry, 1 to discard.
   */
  private int saveRecordingTo(String parentDir, String newdirName, String fromDirectory) {
    String tmpname = newdirName.replace(' ', '_');
    File newdir = new File(parentDir, tmpname);
    File newname = new File(newdir, tmpname+".sdp");
    File oldname = new File(fromDirectory);
    // The source description is <fromDirectory>/<its last name>.sdp.
    SessionDescription sd = SessionDescription.fromFile(
                                new File(fromDirectory, oldname.getName()+".sdp").getPath());
    sd.sessionName = newdirName;
    // mkdirs also returns false when the directory already exists, so an existing name leads to
    // the error dialog.
    if (!newdir.mkdirs()) {
      return showErrorDialog(recordSavingErrorHeader, createDirMessage);
    }
    try {
      FileWriter fw = new FileWriter(newname);
      try {
        fw.write(sd.toString());
        fw.flush();
      } finally {
        fw.close();
      }

    } catch(IOException e) {
      return showErrorDialog(recordSavingErrorHeader, diskspaceMessage);
    }
    // .sdp files are skipped because the description was rewritten above; copying stops at the
    // first failure with the originals untouched.
    File[] oldfiles = oldname.listFiles();
    for (int i=0; i < oldfiles.length; i++) {
      if ( !oldfiles[i].getName().endsWith(".sdp")) {
        File outfile = new File(newdir, oldfiles[i].getName());
        if ( !copyFile(oldfiles[i], outfile)) {
          String msg = Messages.format(saveMoveFailedMessage, oldfiles[i].getName());
          return showErrorDialog(recordSavingErrorHeader, msg);
        }
      }
    }
    // Originals are removed only after every copy succeeded.
    for (int i=0; i < oldfiles.length; i++) {
      oldfiles[i].delete(); // ignore delete failures
    }
    oldname.delete();
    // same value as choosing Discard: ends the save loop
    return JOptionPane.NO_OPTION;
  }

  /**
   * Opens a local playback when srv is null, or a remote one via the server's "host/port" reply.
   * It loads the index and schedules combine. Returns false on any failure.
   */
  public boolean startPlayback(String dirName, MediaServerClient srv, SessionDescription sd,
                            int protocol, boolean resolveAddress, boolean isAuthor, CipherParameters cp) {
    playbackMode = true;
    if (srv == null) {
      SessionConfig sc = new SessionConfig(dirName, Integer.MIN_VALUE, -1);
      sc.flagR = true;
      // Protocol 0 marks the local session as encrypted.
      sc.encrypted = protocol == 0;
      sc.paused = false;
      sc.message = "Local VCR at "+NetUtil.getLocalHostName();
      sc.sender = cp;
      remoteServer = null;
      localPlayback = null;
      try {
        localPlayback = new PlaybackSession(sd, sc);
        InputStream is = localPlayback.getInputStream();
        OutputStream os = localPlayback.getOutputStream();
        reader = new BufferedReader(new InputStreamReader(is));
        writer = os;

      } catch (VcrParseException vpe) {
        System.err.println("Error starting playback <"+vpe.getMessage()+">");
        showMessageDialog(playbackFailedHeader, decryptFailedMessage);
        stopSession();
        return false;
      } catch (VcrException ve) {
        System.err.println("Error starting playback <"+ve.getMessage()+">");
        showMessageDialog(playbackFailedHeader, playbackFailedMessage);
        stopSession();
        return false;
      } catch (Exception e) {
        System.err.println("VCRPanel: Error starting local playback <"+e+">");
        if (localPlayback != null) localPlayback.stop();
        return false;
      }
      // The local index is the INDEX file in the recording directory.
      indexPath = dirName + File.separator + "INDEX";
    } else {
      remoteServer = srv;
      String response = srv.startPlayback(dirName, sd, resolveAddress);
      if (response == null) {
        System.err.println("VCRPanel: Error starting remote playback.");
        return false;
      }
      // The reply is split at the first '/', so "server/7000" connects to host "server" on port
      // 7000.
      int idx = response.indexOf('/');
      String host = response.substring(0, idx);
      int port = Integer.parseInt(response.substring(idx+1));
      try {
        connect(host, port);
      } catch(IOException e) {
        System.err.println("VCRPanel: Error starting remote playback <"+e+">");
        return false;
      }
      indexPath = dirName;
    }
    // Cleared only once the streams exist, so earlier commands were dropped.
    disconnected = false;

    loadIndex();

    // Authors see the editing buttons; an existing index is always enabled, an empty one only for
    // authors.
    indexManager.setButtonsVisible(isAuthor);
    if (indexContent != null) {
      indexManager.loadIndex(indexContent);
      indexManager.setIndexEnabled(true); // index exists
      indexManager.clearModified();
    } else {
      indexManager.loadIndex("");
      indexManager.setIndexEnabled(isAuthor); // you are allowed to add index
    }

    // Cancels the previous callback and resets lengthRequested so combine fetches the new length.
    if (scheduledTask != null) scheduler.cancel(scheduledTask);
    lengthRequested = false;
    scheduledTask = scheduler.schedule(this, "VCR", 500);
    return true;
  }

  /** Starts a local or remote recording session.
   */
  public void startRecording(String sessionName, MediaServerClient srv,
                             SessionDescription sd, CipherParameters cp,
                             boolean pendingSave) {
    // Only local recordings take the pendingSave argument; a remote start failure returns with
    // disconnected still true.
    playbackMode = false;
    if (srv == null) {
      this.pendingSave = pendingSave;
      SessionConfig sc = new SessionConfig(sessionName, Integer.MIN_VALUE, -1, false);
      sc.flagR = true;
      sc.paused = false;
      sc.message = "Local VCR at "+NetUtil.getLocalHostName();
      sc.sender = cp;
      localRecording = new RecordingManager(sd, sc);
      sc.vcrId.level = localRecording.getLength();
      String fname = localRecording.getFileName();
      // Restricts access to the new recording directory before any data flows.
      FileInfo.restrictAccess(new File(fname), 969, "nobody", "none");

      InputStream is = localRecording.getInput();
      OutputStream os = localRecording.getOutput();
      reader = new BufferedReader(new InputStreamReader(is));
      writer = os;
    } else {
      String response = srv.startRecording(sessionName, sd);
      if (response == null) {
        System.err.println("VCRPanel: Error when starting remote recording.");
        return;
      }
      int idx = response.indexOf('/');
      String host = response.substring(0, idx);
      int port = Integer.parseInt(response.substring(idx+1));
      try {
        connect(host, port);
      } catch(IOException e) {
        System.err.println("VCRPanel: Error when starting remote recording <"+e+">");
        return;
      }
    }
    // Record, stop and pause are usable; the slider stays disabled because a recording cannot be
    // sought.
    setButtonsEnabled(true, true);
    positionSlider.setEnabled(false);
    disconnected = false;
    if (scheduledTask != null) scheduler.cancel(scheduledTask);
    scheduledTask = scheduler.schedule(this, "VCR", 500);
  }

  public boolean isRecording() {
    // Both answers combine the session mode with the toggle flag, so each is false in the other
    // mode.
    return !playbackMode && recording;
  }

  public boolean isPlaying() {
    return playbackMode && playing;
  }

  /** Fetch index file either from local or remote media server.
   */
  private void loadIndex() {
    // Remote: fetches indexPath?get_index and decodes it with the default charset. Local: reads
    // the whole file, falling back to ./INDEX when indexPath is null. Any failure leaves
    // indexContent null.
    if (remoteServer != null) {
      try {
        String root = indexPath+'?'+"get_index";
        byte[] result = remoteServer.fetch(root);
        indexContent = (result != null) ? new String(result) : null;
      } catch(Exception e) {
        indexContent = null;
      }
    } else {
      indexContent = null;
      File tmpDir = new File(indexPath != null ? indexPath : "."+File.separator+"INDEX");
      if (tmpDir.exists() && tmpDir.canRead()) {
        FileInputStream is = null;
        try {
          is = new FileInputStream(tmpDir);
          // The buffer is sized from available(), which for a local file is its remaining length.
          byte[] data = new byte[is.available()];
          is.read(data, 0, data.length);
          indexContent = new String(data, 0, data.length);
          is.close();
        } catch(IOException e) {
          indexContent = null;
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch(IOException e) {
            }
          }
        }
      }
    }
  }

  /**
   * Remote: posts the text, or null, to indexPath?put_index. Local: writes only when there is
   * content and shows a dialog if the write fails.
   */
  private void saveIndex() {
    if (remoteServer != null) {
      try {
        String root = indexPath+'?'+"put_index";
        byte[] data = (indexContent != null ? indexContent.getBytes() : null);
        remoteServer.post(root, data);
      } catch(Exception e) {
        System.err.println("Error saving index file : "+indexPath);
      }
    } else {
      File tmpDir = new File(indexPath != null ? indexPath : "."+File.separator+"INDEX");
      if (indexContent != null) {
        try {
          FileOutputStream os = new FileOutputStream(tmpDir);
          try {
            os.write(indexContent.getBytes());
            os.flush();
          } finally {
            os.close();
          }
        } catch(IOException e) {
          String msg = Messages.format(saveIndexMessage, tmpDir.getName());
          showMessageDialog(saveIndexHeader, msg);
        }
      }
    }
  }

  /**
   * Copies inn to out through a 1 KB buffer; createNewFile makes an empty target if missing.
   * Returns false when the source is unreadable, the target is unwritable or an IOException
   * occurs.
   */
  private boolean copyFile(File inn, File out) {
    try {
      if (!inn.canRead()) {
        return false;
      }
      out.createNewFile();
      if (!out.canWrite()) {
        return false;
      }
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inn));
      BufferedOutputStream bos = null;
      try {
        bos = new BufferedOutputStream(new FileOutputStream(out));
        int readlen = 0;
        int maxbuffer = 1024;
        byte[] buf = new byte[maxbuffer];
        while ((readlen=bis.read(buf, 0, buf.length)) != -1) {
          if (readlen > 0) bos.write(buf, 0, readlen);
        }
        bos.flush();
      } finally {
        if (bos != null) {
          try {
            bos.close();
          } catch(IOException e) {
          }
        }
        try {
          bis.close();
        } catch(IOException e) {
        }
      }
      return true;

    } catch (IOException e) {
      System.err.println("Error saving recording file: "+out);
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Returns 0 for Try Again, 1 for Discard and -1 (CLOSED_OPTION) if the dialog is closed, which
   * askSaveRecording's loop interprets.
   */
  private int showErrorDialog(String header, String msg) {
    Object[] options = { tryAgainButton, discardButton };
    int question2 = JOptionPane.showOptionDialog(parentFrame, msg, header,
                     JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                     null, options, options[0]);
    return question2;
  }

  /**
   * Shows an error with a single OK button.
   */
  private void showMessageDialog(String header, String msg) {
    JOptionPane.showOptionDialog(
        parentFrame, msg, header,
        JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
        null, DialogButtons.OK_BUTTON_NAMES, DialogButtons.OK_BUTTON_NAMES[0]);
  }

  //--- Action related ----------------------------------------------------
  public void addActionListener(ActionListener l) {
    // AWTEventMulticaster chains listeners and accepts a null chain.
    actionListeners = AWTEventMulticaster.add(actionListeners, l);
  }

  public void removeActionListener(ActionListener l) {
    actionListeners = AWTEventMulticaster.remove(actionListeners, l);
  }

  /**
   * stopSession uses this to announce "close" to registered listeners.
   */
  public void fireActionEvent(ActionEvent e) {
    if (actionListeners != null) {
      actionListeners.actionPerformed(e);
    }
  }

  public Frame getFrame() {
    return parentFrame;
  }


  //--- Testing ----------------------------------------------------
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch(Exception e) {
    }
    JFrame frame = new JFrame("VCRPanel test");
    VcrPanel vcr = new VcrPanel(frame);
    frame.getContentPane().add(vcr);
    frame.pack();
    frame.show();
  }
}
