/*
 * Shows a session description (SDP) as one bordered row per media stream, each with an enable
 * check box and editable address, port and ttl fields, and builds an edited copy from the checked
 * rows for a wizard. loadFile reads and parses a file, then hands the result to populateFields,
 * which rebuilds the whole component tree and fills parallel field arrays by stream index. Typing
 * in a field, changing a check box and repopulating all clear the validated flag. isComplete then
 * rebuilds editedConfig lazily and caches the result. Check-box changes also push the edited
 * config and its completeness to registered WizardListeners.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class SdpConfigPanel extends JPanel
    implements ItemListener, WizardStep, KeyListener {
  /**
   * Labels and dialog texts are read once from the message bundle when the class loads, so a
   * missing key makes class initialization fail with a MissingResourceException.
   */
  private static final String enableButtonName;
  private static final String groupLabel;
  private static final String portLabel;
  private static final String ttlLabel;
  private static final String fileNotFoundHeader;
  private static final String fileNotFoundMessage;
  private static final String errorReadingFileHeader;
  private static final String errorReadingFileMessage;

  static {
    ResourceBundle bundle = Messages.getBundle();
    enableButtonName = bundle.getString("enableButtonName");
    groupLabel = bundle.getString("groupLabel");
    portLabel = bundle.getString("portLabel");
    ttlLabel = bundle.getString("ttlLabel");

    fileNotFoundHeader = bundle.getString("fileNotFoundHeader");
    fileNotFoundMessage = bundle.getString("fileNotFoundMessage");
    errorReadingFileHeader = bundle.getString("errorReadingFileHeader");
    errorReadingFileMessage = bundle.getString("errorReadingFileMessage");

  }

  /**
   * These are parallel arrays indexed by each stream's position in config.mediaDescriptions, and
   * populateFields gives them all the same length.
   */
  private JPanel[] panels;
  private JTextField[] groupFields;
  private JTextField[] portFields;
  private JTextField[] ttlFields;
  private JCheckBox[] checkBoxes;
  private final static boolean debug = false;

  /*
    The SessionDescription instance constructed from contents of the
    configuration file (not including edits).
   */
  private SessionDescription config;

  /*
    A SessionDescription which reflects the address, port, and ttl values
    displayed in the panel.
   */
  private SessionDescription editedConfig;

  /**
   * If readFile fails it shows its own dialog. If the SessionDescription constructor throws, the
   * error goes to stderr and the panel keeps whatever it showed before.
   */
  public void loadFile(File configFile) {
    String configString = readFile(configFile);
    SessionDescription conf = null;
    try {
      conf = new SessionDescription(configString);
    }
    catch (Exception e) {
      System.err.println("SDPDialog " + e);
      return;
    }

    populateFields(conf);
  }

  /**
   * removeAll drops the previous scroll pane and rows, so calling this again replaces rather than
   * adds. Every check box starts selected, so all streams begin enabled.
   */
  public void populateFields(SessionDescription conf) {
    scrollPane = new JScrollPane();
    contentPanel = new JPanel();

    config = conf;
    validated = false;
    // With zero media descriptions no rows are built, and isComplete will report false because no
    // stream can be selected.
    int numberOfMediaStreams = config.mediaDescriptions.length;
    removeAll();

    /*
        Build a number of panels (one per medium) with the relevant
     configuration data
     */
    panels = new JPanel[numberOfMediaStreams];
    groupFields = new JTextField[numberOfMediaStreams];
    portFields = new JTextField[numberOfMediaStreams];
    ttlFields = new JTextField[numberOfMediaStreams];
    checkBoxes = new JCheckBox[numberOfMediaStreams];

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    contentPanel.setLayout(layout);
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 1.0;
    constraints.insets = new Insets(2, 5, 2, 5);

    for (int i = 0; i < numberOfMediaStreams; i++) {
      panels[i] = new JPanel();
      panels[i].setBorder(
          new TitledBorder(
              new EtchedBorder(EtchedBorder.RAISED),
              config.mediaDescriptions[i].mediaLine)
          );

      checkBoxes[i] = new JCheckBox(enableButtonName, true);
      checkBoxes[i].addItemListener(this);
      panels[i].add(checkBoxes[i]);

      groupFields[i] = new JTextField();
      groupFields[i].setColumns(12);
      groupFields[i].setText(config.mediaDescriptions[i].getAddress());
      groupFields[i].addKeyListener(this);
      panels[i].add(new JLabel(groupLabel));
      panels[i].add(groupFields[i]);

      portFields[i] = new JTextField();
      portFields[i].setColumns(5);
      portFields[i].setText(config.mediaDescriptions[i].getPortString());
      portFields[i].addKeyListener(this);
      panels[i].add(new JLabel(portLabel));
      panels[i].add(portFields[i]);

      ttlFields[i] = new JTextField();
      ttlFields[i].setColumns(3);
      ttlFields[i].setText(config.mediaDescriptions[i].getTtlString());
      ttlFields[i].addKeyListener(this);
      panels[i].add(new JLabel(ttlLabel));
      panels[i].add(ttlFields[i]);

      // Only the last row gets weighty 1.0, so spare vertical space collects below it and the rows
      // stay packed at the top. GridBagLayout copies the constraints, so earlier rows keep weighty
      // 0.
      if (i == numberOfMediaStreams - 1) {
        constraints.weighty = 1.0;
      }
      layout.setConstraints(panels[i], constraints);
      contentPanel.add(panels[i]);
    }

    scrollPane.getViewport().add(contentPanel);
    scrollPane.getVerticalScrollBar().setUnitIncrement(5);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(scrollPane);
  }

  /**
   * Makes the address, port and ttl fields of the panel editable or read-only
   */
  public void setFieldsEditable(boolean isEditable) {
    // Before populateFields runs, the field arrays are null; this guard makes the call a no-op
    // then.
    if (config == null) {
      return;
    }
    int numberOfMediaStreams = config.mediaDescriptions.length;

    for (int i = 0; i < numberOfMediaStreams; i++) {
      groupFields[i].setEditable(isEditable);
      portFields[i].setEditable(isEditable);
      ttlFields[i].setEditable(isEditable);
    }
  }

  public Dimension getMaximumSize() {
    return new Dimension(800, 600);
  }

  public Dimension getPreferredSize() {
    // Each dimension takes the larger of the panel's own size and the viewport's size. For
    // example, 300x200 against 500x150 gives 500x200.
    Dimension d = super.getPreferredSize();

    if (scrollPane != null) {
      Dimension d2 = scrollPane.getViewport().getPreferredSize();

      d.width = Math.max(d.width, d2.width);
      d.height = Math.max(d.height, d2.height);
    }

    return d;
  }

  public Dimension getMinimumSize() {
    // Returning the preferred size stops layouts from shrinking the panel below its content.
    return getPreferredSize();
  }

  public void itemStateChanged(ItemEvent e) {
    JCheckBox b = (JCheckBox) (e.getSource());
    int i = 0;

    boolean isEnabled = b.isSelected();

    // The row is found by identity in checkBoxes, which assumes the event comes from one of this
    // panel's boxes.
    while (b != checkBoxes[i]) {
      i++;
    }
    groupFields[i].setEnabled(isEnabled);
    portFields[i].setEnabled(isEnabled);
    ttlFields[i].setEnabled(isEnabled);
    validated = false;

    // isComplete must run before fireEvent so that editedConfig matches the current check boxes.
    // When no box is checked, editedConfig keeps its last value and the event carries it with
    // isComplete false.
    boolean isComplete = isComplete();
    fireEvent(new ValueEvent(this, 0,
                             editedConfig, isComplete));
  }

  private int countSelected() {
    int selected = 0;
    for (int i = 0; i < checkBoxes.length; i++) {
      if (checkBoxes[i].isSelected()) {
        selected++;
      }
    }
    return selected;
  }

  public SessionDescription getEditedConfig() {
    if (editedConfig != null) {
      return editedConfig;
    }
    else {
      return null;
    }
  }

  /**
   * Rows keep stream order and skip unchecked streams. For example, with streams 0 and 2 checked,
   * rows[0] comes from stream 0 and rows[1] from stream 2. The text is taken untrimmed, unlike in
   * isComplete.
   */
  public String[][] getSelectedRows() {

    /*
      For each row, the following fields will be set:
         [][0]   protocol
         [][1]   address
         [][2]   port
         [][3]   ttl
         [][4]   media line
     */

    int totalRows = countSelected();
    String[][] rows = new String[totalRows][5];

    int row = 0;
    // The row < totalRows test stops the loop once every counted selection has been copied.
    for (int i = 0; i < checkBoxes.length && row < totalRows; i++) {
      if (checkBoxes[i].isSelected()) {
        rows[row][0] = config.mediaDescriptions[i].getProtocol();
        rows[row][1] = new String(groupFields[i].getText());
        rows[row][2] = new String(portFields[i].getText());
        rows[row][3] = new String(ttlFields[i].getText());
        rows[row][4] = new String(config.mediaDescriptions[i].mediaLine);
        row++;
      }
    }
    return rows;
  }

  public String getTitle() {
    if (config != null) {
      return config.sessionName;
    }
    else {
      return null;
    }
  }

  public String getNote() {
    if (config != null) {
      return config.information;
    }
    else {
      return null;
    }
  }

  /**
   * With a null dir the filename is resolved against the working directory. If the path is not a
   * regular file, an error dialog is shown and null is returned.
   */
  private String resolveFile(String dir, String filename) {
    File f = null;
    if (dir == null) {
      f = new File(filename);
    }

    else {
      f = new File(dir, filename);
    }

    if (f == null || !f.isFile()) {
      JOptionPane.showOptionDialog(
          this,
          Messages.format(fileNotFoundMessage, filename),
          fileNotFoundHeader,
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.ERROR_MESSAGE,
          null, DialogButtons.OK_BUTTON_NAMES,
          DialogButtons.OK_BUTTON_NAMES[0]
          );

      return null;
    }
    return readFile(f);
  }

  private String readFile(File f) {
    DataInputStream dstream = null;
    try {
      FileInputStream inputFileStream = new FileInputStream(f);
      // Get a DataInputStream for easier processing
      dstream = new DataInputStream(inputFileStream);
      // The buffer is sized from available() on the freshly opened stream and filled with
      // readFully. On any failure an error dialog names the file and the method returns null.
      int filesize = inputFileStream.available();
      byte[] filearray = new byte[filesize];
      // Read raw bytes
      dstream.readFully(filearray);
      // Decode the bytes with the default charset
      String contents = new String(filearray);
      inputFileStream.close();
      return contents;
    }

    catch (FileNotFoundException e) {
      JOptionPane.showOptionDialog(
          this,
          Messages.format(fileNotFoundMessage, f.getName()),
          fileNotFoundHeader,
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.ERROR_MESSAGE,
          null, DialogButtons.OK_BUTTON_NAMES,
          DialogButtons.OK_BUTTON_NAMES[0]
          );
    }

    catch (IOException e) {
      JOptionPane.showOptionDialog(
          this,
          Messages.format(errorReadingFileMessage, f.getName()),
          errorReadingFileHeader,
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.ERROR_MESSAGE,
          null, DialogButtons.OK_BUTTON_NAMES,
          DialogButtons.OK_BUTTON_NAMES[0]
          );
    }

    finally {
      // Closing the DataInputStream also closes the wrapped file stream, so the file is released
      // on error paths too.
      if (dstream != null) {
        try {
          dstream.close();
        }
        catch (IOException e) {
          ignore(e);
        }
      }
    }
    return null;
  }

  /**
   * StringTokenizer skips empty tokens, so blank lines are dropped, and every kept line gets a
   * trailing "\n". For example, "v=0\nn=x\n\ns=a" becomes "v=0\ns=a\n".
   */
  public String stripKeyLines(String sdp) {
    /*
      Returns the sdp text without its "n=" lines.
     */
    String fixedSDP = "";
    StringTokenizer tk = new StringTokenizer(sdp, "\n");
    while (tk.hasMoreTokens()) {
      String line = tk.nextToken();
      if (line.startsWith("n=")) {
        continue;
      }
      fixedSDP = fixedSDP + line + "\n";
    }
    return fixedSDP;
  }

  public void setActive(boolean active) {
  }

  public Component getComponent() {
    return this;
  }

  public boolean isComplete() {
    /*
       Builds editedConfig from the selected media streams and their edited
       address, port and ttl values. The result is cached until a field or
       check box changes.
    */
    if (!validated) {
      // valid stays false unless a non-empty selection is built. A ProtocolException still sets
      // validated, so the false result is cached until the next change.
      valid = false;
      if (checkBoxes != null && config != null) {
        try {
          // The copy is made by re-parsing config's text, so setting addresses, ports and ttls on
          // it leaves config untouched. Fields are applied to the copy at the same index i as the
          // panel rows.
          SessionDescription edit = new SessionDescription(config.toString());
          Vector selectedMediaDescriptions = new Vector();

          for (int i = 0; i < checkBoxes.length; i++) {
            if (checkBoxes[i].isSelected()) {
              // copy addr, port, ttl fields
              edit.mediaDescriptions[i].setAddress(
                  groupFields[i].getText().trim());
              edit.mediaDescriptions[i].setPort(
                  portFields[i].getText().trim());
              edit.mediaDescriptions[i].setTtl(
                  ttlFields[i].getText().trim());
              selectedMediaDescriptions.addElement(edit.mediaDescriptions[i]);
            }
          }
          // With no stream checked, editedConfig is left as it was and valid stays false.
          if (!selectedMediaDescriptions.isEmpty()) {
            edit.mediaDescriptions = new MediaDescription[
                selectedMediaDescriptions.size()];
            selectedMediaDescriptions.copyInto(edit.mediaDescriptions);
            editedConfig = edit;

            /*
               If the media differ from the original configuration, give
               the "owner" a new value.
            */
            if (!editedConfig.sameMediaAs(config)) {
              // change the owner
              editedConfig.originObject.sessionId =
                  String.valueOf(NetUtil.nextTimeInt());
              editedConfig.owner = editedConfig.originObject.toString();
            }
            valid = true;
          }
        }
        catch (ProtocolException e) {
          ignore(e);
        }
      }
      validated = true;
    }
    return valid;
  }

  private Vector listeners;
  private JScrollPane scrollPane;
  /**
   * Cleared by populateFields, keyTyped and itemStateChanged, and set only by isComplete.
   */
  private boolean validated; // whether isComplete test already performed
  private boolean valid; // whether panel is valid
  private JPanel contentPanel;

  /**
   * The listener Vector is created on first use, and a listener that is already registered is not
   * added twice.
   */
  public void addListener(WizardListener listener) {
    if (listeners == null) {
      listeners = new Vector();
    }

    if (!listeners.contains(listener)) {
      listeners.addElement(listener);
    }
  }

  public void removeListener(WizardListener listener) {
    if (listeners != null) {
      listeners.removeElement(listener);
    }
  }

  public void keyPressed(KeyEvent e) {
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
    // No event is fired here, so listeners see a text edit only when isComplete is next evaluated
    // or a check box changes.
    validated = false;
  }

  public void fireEvent(ValueEvent event) {
    // Listeners are notified in the order they were registered.
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        ((WizardListener) listeners.elementAt(i)).onStepChanged(event);
      }
    }
  }

  /**
   * Empty; it swallows the exceptions passed to it.
   */
  private static final void ignore(Object o) {
  }
}
