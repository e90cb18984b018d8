/*
 * Modal dialog that asks for a name and an optional time of day, which the caller reads back after
 * it closes. The caller sets the starting values and calls setVisible(true), which blocks until
 * the dialog hides itself, then checks isConfirmed before reading getIndexName and getIndexTime.
 * OK, Enter in either field, Cancel and the cancel keystroke all go through actionPerformed, which
 * hides the dialog only after Cancel or valid input. The fields are Swing text fields, or AWT text
 * fields when OS reports a brushed-metal Macintosh, and every access repeats that test to cast
 * them.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import prineto.util.OS;

public class IndexDialog extends JDialog implements ActionListener {
	private static final String nameLabelText;
	private static final String timeLabelText;
	private static final String missingNameTitle; 
	private static final String missingNameMessage;
	private static final String invalidTimeTitle; 
	private static final String invalidTimeMessage;
	private static final String okButtonText;
	private static final String cancelButtonText;
  private static final String cancelAccelerator;

	static {
		// All strings come from the same Messages bundle. A missing key makes getString throw
		// during class initialisation, and then no dialog can be built.
		ResourceBundle r = Messages.getBundle();
		ResourceBundle s = Messages.getBundle();
    ResourceBundle k = Messages.getBundle();
  	nameLabelText       = r.getString("indexNameLabel"); 
    timeLabelText       = r.getString("indexTimeLabel");
   	missingNameTitle = r.getString("missingNameHeader"); 
  	missingNameMessage = r.getString("missingNameMessage");
  	invalidTimeTitle = r.getString("invalidTimeHeader"); 
  	invalidTimeMessage = r.getString("invalidTimeMessage");
  	okButtonText        = s.getString("okButtonName");
    cancelButtonText    = s.getString("cancelButtonName");
    cancelAccelerator   = k.getString("cancelButtonAccelerator");
	}

	private Frame owner;
  /**
   * Typed as Component because it holds either a JTextField or an AWT TextField, chosen by the OS
   * test in the constructor.
   */
  private Component nameField;
  private Component timeField;
  private JButton okButton;
  private JButton cancelButton;
  private String indexName = "";
  private int indexTime = WhiteboardConstants.NO_VALUE;
  /**
   * True only after actionPerformed has accepted the input and hidden the dialog. The setters,
   * Cancel and each new showing clear it.
   */
  private boolean confirmed = false;
  	
  public IndexDialog(Frame owner) {
  	super(owner, true);
  	this.owner = owner;

	  // Every method that reads or writes the fields repeats this test. It must stay identical
	  // everywhere, or the casts there fail with ClassCastException.
	  if (!OS.isMacintosh() || !OS.isBrushedMetal()) {
  		nameField = UnixSafeTextField.createTextField();
  		((JTextField)nameField).addActionListener(this);
  		// Built with a sample full-width time so the preferred size fits a whole time. That size
  		// is then fixed as both preferred and minimum before the text is cleared.
  		JTextField jtf = UnixSafeTextField.createTextField("88:88:88");
  		jtf.addActionListener(this);
  		jtf.setPreferredSize(jtf.getPreferredSize());
  		jtf.setMinimumSize(jtf.getPreferredSize());
  		jtf.setText(null);
  		timeField = jtf;
	  } else {
  		nameField = new TextField();
  		((TextField)nameField).addActionListener(this);
  		// Eight columns hold one full time, and the sample text is cleared straight away.
  		TextField tf = new TextField("88:88:88", 8);
  		tf.setText(null);
  		tf.addActionListener(this);
  		timeField = tf;
	  }
    okButton = new JButton(okButtonText);
  	okButton.addActionListener(this);
    
    cancelButton = new JButton(cancelButtonText);
  	cancelButton.addActionListener(this);
    // Registered for the whole focused window, so the keystroke cancels from any field. Its action
    // command "Cancel" is what actionPerformed matches.
    cancelButton.registerKeyboardAction(this, "Cancel", KeyStroke.getKeyStroke(cancelAccelerator),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		getRootPane().setDefaultButton(okButton);

  	Container content = getContentPane();
  	GridBagLayout gridbag = new GridBagLayout();
  	GridBagConstraints c = new GridBagConstraints();
  	content.setLayout(gridbag);

    // Put in the "Name" label.
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = new Insets(10,5,5,5);
    c.gridx = 0; c.gridy = 0;
    JLabel nl = new JLabel(nameLabelText);
    gridbag.setConstraints(nl, c);
    content.add(nl);

    // Row 0 holds the label and then the name field, which spans columns 1 to 3 and stretches
    // horizontally.
    c.gridx = 1;
    c.gridwidth = 3;
    c.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(nameField, c);
  	content.add(nameField);
	
    c.gridx = 0; c.gridwidth = 1;
    c.gridy++;
    // Row 1 sets fill back to NONE so the time field keeps its sample-based width. The time
    // field's weight and the Cancel column's weight share any spare width.
    c.fill = GridBagConstraints.NONE;
    JLabel tl = new JLabel(timeLabelText);
    gridbag.setConstraints(tl, c);
    content.add(tl);

    c.gridx = 1;
    c.weightx = 1.0;
    gridbag.setConstraints(timeField, c);
  	content.add(timeField);

    c.gridx = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 0.0;
    gridbag.setConstraints(okButton, c);
  	content.add(okButton);

    c.gridx = 3;
    c.weightx = 1.0;
    gridbag.setConstraints(cancelButton, c);
  	content.add(cancelButton);
  
  	pack();
  }

  public void setIndexName(String name) {
    // Cleared so that an earlier OK does not seem to confirm the new value.
    confirmed = false;
	if (!OS.isMacintosh() || !OS.isBrushedMetal()) {
		((JTextField)nameField).setText(name);
	} else {
		((TextField)nameField).setText(name);
	}
  }
  
  public void setIndexTime(int time) {
    confirmed = false;
    // A negative time leaves the field empty
    String t = null;
    if (time >= 0) {
    	// Negative times never reach the formatter.
    	t = ByteUtils.formatTimeOfDay(time);
    }
	if (!OS.isMacintosh() || !OS.isBrushedMetal()) {
		((JTextField)timeField).setText(t);
	} else {
	    ((TextField)timeField).setText(t);
	}
  }

  public String getIndexName() {
  	String indexName = null;
  	if (!OS.isMacintosh() || !OS.isBrushedMetal()) {
		// Trimmed, so a name made only of spaces reads as empty.
		indexName = ((JTextField)nameField).getText().trim();
	} else {
		indexName = ((TextField)nameField).getText().trim();
	}
    return indexName;
  }
  
  public int getIndexTime() {
  	String text = null;
	if (!OS.isMacintosh() || !OS.isBrushedMetal()) {
    	text = ((JTextField)timeField).getText().trim();
	} else {
		text = ((TextField)timeField).getText().trim();
	}

    // Returns whatever ByteUtils.parseTimeOfDay gives. actionPerformed treats -1 from non-empty
    // text as unparsable and accepts an empty field as no time.
    return ByteUtils.parseTimeOfDay(text);
  }
  
  public boolean isConfirmed() {
    return confirmed;
  }
  
  public void actionPerformed(ActionEvent evt) {
    
    Object src = evt.getSource();
    
    if (src == okButton ||
        src == timeField ||
        src == nameField) {
    	String name;
  	if (!OS.isMacintosh() || !OS.isBrushedMetal()) {
    		name = ((JTextField)nameField).getText().trim();
	} else {
		name = ((TextField)nameField).getText().trim();
	}
    	String time;
	if (!OS.isMacintosh() || !OS.isBrushedMetal()) {
    		time = ((JTextField)timeField).getText().trim();
	} else {
        	time = ((TextField)timeField).getText().trim();
	}
    	// Parsed before the checks so the time check can tell an empty field from text that does
    	// not parse.
    	int iTime = ByteUtils.parseTimeOfDay(time);
    	// If the name or time not valid, show a dialog rather than closing
    	if ("".equals(name)) {
    	    // The error box is parented to the owner frame. The method then returns with the
    	    // dialog still open so the entry can be corrected.
    	    JOptionPane.showOptionDialog(owner,
    	                                 missingNameMessage,
    	                                 missingNameTitle, 
    	                                 JOptionPane.DEFAULT_OPTION,
    					                         JOptionPane.ERROR_MESSAGE,
    	                                 null,
    	                                 DialogButtons.OK_BUTTON_NAMES,
    	                                 DialogButtons.OK_BUTTON_NAMES[0]);    	    
    	    return;
    	} 

    	// An empty time is allowed; only a non-empty unparsable time is an error
    	if (iTime == -1 && !"".equals(time)) { 
      		String msg = Messages.format(invalidTimeMessage, time);
    		JOptionPane.showOptionDialog(owner, 
    					     msg,
    		                             invalidTimeTitle, 
    					     JOptionPane.DEFAULT_OPTION,
    					     JOptionPane.ERROR_MESSAGE,
    					     null,
    					     DialogButtons.OK_BUTTON_NAMES,
    					     DialogButtons.OK_BUTTON_NAMES[0]);
    		return;
    	}
    	// Both checks passed. Hiding the modal dialog releases the caller blocked in
    	// setVisible(true).
    	confirmed = true;
    	setVisible(false);
    	return;
    }
    // Reached for the Cancel button or for the window-wide keystroke, whose command is "Cancel".
    // Any other source is ignored.
    if (src == cancelButton || evt.getActionCommand().equals("Cancel")) {
	    confirmed = false;
      	setVisible(false);
    }
  }
  
  public void setVisible(boolean visible) {
    if (visible) {
    	confirmed = false;
        // The name field is requested last, so it is the one meant to hold focus when the dialog
        // opens.
        timeField.requestFocus();
	nameField.requestFocus();
    }
    if (visible && owner != null) {
      	// Centred using the size that pack set in the constructor.
      	Point pos = DialogPositioner.centerOnComponent(owner, getSize());
      	setLocation(pos.x, pos.y);
    }
    // For this modal dialog the call blocks until the dialog is hidden.
    super.setVisible(visible);
  }
    
  /**
   * Manual check that shows the dialog over a bare frame and prints the outcome once it closes.
   */
  public static void main(String[] args) {
    Frame dummy = new Frame("TEST of IndexDialog");
    IndexDialog e = new IndexDialog(dummy);
    dummy.show();
    e.setVisible(true);
    System.out.println("result ==" + e.isConfirmed() + " text == " + e.getIndexName());
  }
}
