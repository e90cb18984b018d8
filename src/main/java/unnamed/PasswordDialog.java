/*
 * Asks the user for a key in a dialog, optionally asks for it again to confirm it, and records
 * whether the user accepted. The six-argument constructor lays out several rows in a
 * GridBagLayout: an optional wrapped message, the key row, an optional confirm row and an
 * OK/Cancel row. It then registers this object as the listener for the buttons, the fields, the
 * Escape key and window closing. OK, the default button or Enter in a field runs validateKeys, and
 * only a pass sets confirmed to true and hides the dialog. Cancel, Escape or closing the window
 * sets confirmed to false, and callers read isConfirmed and getPassword once the dialog is hidden.
 */
package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.Document;

import prineto.util.OS;

/**
 * This class provides a simple dialog that queries a user for a password.
 * 
 */
public class PasswordDialog extends JDialog implements ActionListener, WindowListener {

    /**
     * Shared owner for the constructors that take no Frame; it is created once when the class
     * loads, so every such dialog has the same IconFrame as its owner.
     */
    private final static Frame defaultFrame = new IconFrame();

    /**
     * Action command bound to Escape on the key field, the confirm field and the Cancel button;
     * actionPerformed treats any event carrying it as a cancel.
     */
    private final static String CANCEL_KEY_COMMAND = "cancel_accelerator";
    private final static String OK_KEY_COMMAND = "ok_accelerator";

    /**
     * Minimum key length used by every constructor that does not take minLength.
     */
    private final static int MIN_KEY_LENGTH = 6;

    /**
     * Component the dialog is centered on each time setVisible(true) runs.
     */
    public Frame owner;

    public JButton okButton;
    public JButton cancelButton;
    
    public JPasswordField keyField;
    public JPasswordField confirmField;

    /**
     * Shortest key that validateKeys accepts. A value of zero or less lets any non-null key
     * through, including an empty one, and also drops the length hint from the message.
     */
    public int minKeyLength;

    /**
     * When true, a second field is built whose contents must equal keyField before OK is accepted;
     * it is fixed at construction, since confirmField is only created then.
     */
    public boolean confirmRequired;
    /**
     * Result read through isConfirmed: true only after validateKeys passed on OK or Enter, false
     * after Cancel, Escape or closing the window, and false before any of these.
     */
    public boolean confirmed;
    
    /**
     * The shorter constructors all delegate to the six-argument one, filling in defaultFrame, a
     * null message, no confirmation and MIN_KEY_LENGTH as needed.
     */
    public PasswordDialog( String title, boolean modal ){
        this( defaultFrame, title, null, modal, false, MIN_KEY_LENGTH );
    }
    
    public PasswordDialog( String title, String message, boolean modal ){
        this( defaultFrame, title, message, modal, false, MIN_KEY_LENGTH );
    }
    
    public PasswordDialog( Frame owner, String title, boolean modal ){
        this( owner, title, null, modal, false, MIN_KEY_LENGTH );
    }
    
    public PasswordDialog( Frame owner, String title, String message, boolean modal  ){
        this( owner, title, message, modal, false, MIN_KEY_LENGTH );
    }
    
    public PasswordDialog( Frame owner, String title, String message, boolean modal,
                            boolean confirm ){
        this( owner, title, message, modal, confirm, MIN_KEY_LENGTH );
    }
    
    public PasswordDialog(  Frame owner,
                            String title, 
                            String message, 
                            boolean modal, 
                            boolean confirm,
                            int minLength  ){

        super( owner, title, modal );
        this.owner = owner;
        confirmRequired = confirm;
        minKeyLength = minLength;

        ResourceBundle res = Messages.getBundle();

        Container contentPane = getContentPane();

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        contentPane.setLayout( gridbag );

        // With a null message no text area is created, so neither a message nor the minimum-length
        // hint appears.
        JTextArea messageText = null;
        if( message != null ){
            StringBuffer messageBuffer;
            // The hint is only appended to a message the caller supplied. For example, minLength 6
            // formats the minimumCharacterMessage pattern with 6, while minLength 1 uses the fixed
            // single-character text.
            if( minLength > 1 ){
                String minCharText = res.getString( "minimumCharacterMessage" );
                minCharText = MessageFormat.format( minCharText, new Object[]{ new Integer( minLength ) });
                message += ("\n\n" + minCharText );

            }
            else if( minLength > 0 ){
                message += ( "\n\n" + res.getString( "minimumOneCharacterMessage" ));
            }

            // Read-only and painted in the background color so it reads like a label; with the
            // highlighter removed, no selection is drawn.
            messageText = ClipboardTextArea.create();
            messageText.setEditable( false );
            messageText.setBackground( contentPane.getBackground() );
            messageText.setFont( contentPane.getFont() );
            messageText.setHighlighter( null );

            //wrap long lines after the last whitespace seen
            int maxLineLength = 45;
            // Greedy wrap: ii counts characters since the last line break, and lastWhiteSpaceIndex
            // remembers the latest whitespace on the current line. Once ii passes 45 and a space
            // has been seen, a newline is inserted right after that space, and i is advanced so
            // that it still points at the same character. For a 50-character line whose last space
            // is at index 40, the break goes in at 41 when i reaches 46. A run with no whitespace
            // stays unbroken, and an existing newline restarts the count.
            messageBuffer = new StringBuffer( message );
            int lastWhiteSpaceIndex = -1;
            for( int i = 0, ii = 0; i < messageBuffer.length(); i++, ii++ ){
                if( Character.isWhitespace( messageBuffer.charAt( i ))){
                    if( messageBuffer.charAt( i ) == '\n' ){
                        ii = 0;
                        lastWhiteSpaceIndex = -1;
                    }
                    else {
                        lastWhiteSpaceIndex = i;
                    }
                }

                if( ii > maxLineLength && lastWhiteSpaceIndex != -1 ){
                    messageBuffer.insert( lastWhiteSpaceIndex + 1, '\n' );
                    ii = i - lastWhiteSpaceIndex;
                    i++;
                    lastWhiteSpaceIndex = -1;
                }
            }
            messageText.setText( messageBuffer.toString() );
        }


        // Row 0 is reserved for the message, which is added last. The key row therefore starts at
        // gridy 1 when there is a message, and otherwise at 0 with a larger top inset.
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;

        JLabel label = null;

        //add the line containing the key field
        if( messageText != null ){
            constraints.gridwidth = 1;
            constraints.gridy++;
            constraints.insets = new Insets( 3, 10, 3, 5 );
        }
        else {
            constraints.insets = new Insets( 20, 10, 3, 5 );
        }
        label = new JLabel( res.getString( "cryptoKeyLabel" ) + ":" );
        gridbag.setConstraints( label, constraints );
        contentPane.add( label );
        constraints.gridx = 1;
        // Keeps the row's top inset so the field lines up with its label.
        constraints.insets = new Insets( constraints.insets.top, 0, 3, 10 );
        keyField = new JPasswordField( 15 );
        keyField.requestFocus();
        gridbag.setConstraints( keyField, constraints );
        contentPane.add( keyField );

        //add the line containing the confirmation field
        if( confirmRequired ){

            // The confirm row goes directly below the key row, in the same two columns.
            constraints.gridx = 0;
            constraints.gridy++;
            constraints.insets = new Insets( 3, 10, 3, 5 );


            label = new JLabel( res.getString( "confirmLabel" ) + ":" );
            gridbag.setConstraints( label, constraints );
            contentPane.add( label );
            constraints.gridx = 1;
            constraints.insets = new Insets( 3, 0, 3, 10 );
            confirmField = new JPasswordField( 15 );
            confirmField.requestFocus();
            gridbag.setConstraints( confirmField, constraints );
            contentPane.add( confirmField );
        }

        Container buttonPanel = null;
        // A BorderedPanel is used only when JavaVersion.isJava14() and OS.isBrushedMetal() both
        // return true; otherwise a plain JPanel gets the same centered FlowLayout.
        if( JavaVersion.isJava14() && OS.isBrushedMetal()){
            buttonPanel = new BorderedPanel( new FlowLayout( FlowLayout.CENTER, 5, 0 ));
        }
        else {
            buttonPanel = new JPanel( new FlowLayout( FlowLayout.CENTER, 5, 0 ));
        }
            okButton = new JButton( res.getString( "okButtonName" ));
            cancelButton = new JButton( res.getString( "cancelButtonName" ));


        //make both buttons the same size
        if( okButton.getPreferredSize().width > cancelButton.getPreferredSize().width ){
            // The wider button's preferred size, height included, is copied to the other, so both
            // buttons render the same size.
            cancelButton.setPreferredSize( okButton.getPreferredSize() );
        }
        else {
            okButton.setPreferredSize( cancelButton.getPreferredSize() );
        }


        buttonPanel.add( okButton );
        buttonPanel.add( cancelButton );

        //add the line containing the buttons
        constraints.gridx = 0;
        // The button row goes under the last field row, spans both columns and is centered.
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.insets = new Insets( 10, 10, 10, 10 );
        constraints.gridwidth = 2;
        gridbag.setConstraints( buttonPanel, constraints );
        contentPane.add( buttonPanel );

        if( messageText != null ){
            //add the text field with the message
            constraints.anchor = GridBagConstraints.NORTHWEST;
            // NONE keeps the text area at its own wrapped size instead of stretching it across
            // both columns.
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.insets = new Insets( 20, 10, 20, 10 );
            constraints.gridwidth = 2;
            gridbag.setConstraints( messageText, constraints );
            contentPane.add( messageText );
        }

        //pack the message dialog
        pack();
        pack();

        // Pressing Tab on Cancel moves focus back to the key field.
        cancelButton.setNextFocusableComponent( keyField );
        // Enter triggers OK through the root pane's default button.
        getRootPane().setDefaultButton( okButton );
        okButton.addActionListener( this );
        cancelButton.addActionListener( this );
        addWindowListener( this );
        // Enter in the key field, and in the confirm field below, also reaches actionPerformed as
        // an OK.
        keyField.addActionListener( this );
        // Escape is bound with WHEN_IN_FOCUSED_WINDOW, so it sends CANCEL_KEY_COMMAND wherever
        // focus is inside the dialog.
        keyField.registerKeyboardAction( this, CANCEL_KEY_COMMAND,
                KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW );
        if( confirmRequired ){
            confirmField.addActionListener( this );
            confirmField.registerKeyboardAction( this, CANCEL_KEY_COMMAND,
                    KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW );
        }
        cancelButton.registerKeyboardAction( this, CANCEL_KEY_COMMAND,
                KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW );
    }




    /**
     * Replaces the key field's model, for example with an AsciiOnlyDocument to restrict input; a
     * null document is ignored.
     */
    public void setKeyDocument( Document doc ){
        if( keyField != null && doc != null ){
            keyField.setDocument( doc );
        }
    }

    /**
     * Same as setKeyDocument for the confirm field; when confirmation was not requested,
     * confirmField is null and the call does nothing.
     */
    public void setConfirmDocument( Document doc ){
        if( confirmField != null && doc != null ){
            confirmField.setDocument( doc );
        }
    }

    /**
     * Before showing, the dialog is centered on owner using its current size.
     */
    @Override
    public void setVisible( boolean visible ){

        if( visible ){

            Dimension size = getSize();
            setLocation( DialogPositioner.centerOnComponent( owner, size ));

            if( confirmRequired ){
                confirmField.requestFocus();
            }

            // This request comes after the one for the confirm field, so the key field is the one
            // left with focus.
            keyField.requestFocus();

        }

        // Hiding goes straight to the superclass; for a modal dialog, the earlier setVisible(true)
        // call returns only after this.
        super.setVisible(visible);
    }


    public boolean isConfirmed(){
        return confirmed;
    }


    /**
     * Returns the field's contents even after a cancel, so check isConfirmed first.
     */
    public char[] getPassword(){
        return keyField.getPassword();
    }


    /**
     * A prefilled key still has to pass validateKeys, just like typed text.
     */
    public void setKeyText( String key ) {
        keyField.setText( key );
    }


  /**
   * Checks the key against minKeyLength and, when confirmation is required, against confirmField.
   * It shows a localized error dialog for the first problem found and returns false, while true
   * lets OK proceed. focusAfterDisplay only matters in the too-short cases, where focus goes back
   * to the field that failed; a length or character mismatch leaves focus where it was.
   */
  private boolean validateKeys( boolean focusAfterDisplay ){

        ResourceBundle res = Messages.getBundle();

        //validate all the fields
        char[] key = keyField.getPassword();

        // With minKeyLength 6, a 5-character key fails here and a 6-character key moves on to the
        // confirm check.
        if( key != null && key.length >= minKeyLength ){

            if( confirmRequired ){

                String msgText = res.getString( "confirmKeyFailedMessage" );
                String msgTitle = res.getString( "keyConfirmFailedHeader" );

                char[] confirm = confirmField.getPassword();
                // A confirm entry shorter than minKeyLength is reported with the same text as one
                // that differs.
                if( confirm != null && confirm.length >= minKeyLength ){
                    // Unequal lengths fail before the character-by-character loop, so the loop
                    // never indexes past either array.
                    if( confirm.length != key.length ){

                        JOptionPane.showOptionDialog(   this,
                                                        msgText,
                                                        msgTitle,
                                                        JOptionPane.DEFAULT_OPTION,
                                                        JOptionPane.ERROR_MESSAGE,
                                                        null,
                                                        DialogButtons.OK_BUTTON_NAMES,
                                                        DialogButtons.OK_BUTTON_NAMES[0] );
                        return false;
                    }
                    else {
                        for( int i = 0; i < key.length; i++ ){
                            if( confirm[i] != key[i]){
                                JOptionPane.showOptionDialog(   this,
                                                                msgText,
                                                                msgTitle,
                                                                JOptionPane.DEFAULT_OPTION,
                                                                JOptionPane.ERROR_MESSAGE,
                                                                null,
                                                                DialogButtons.OK_BUTTON_NAMES,
                                                                DialogButtons.OK_BUTTON_NAMES[0] );
                                return false;
                            }
                        }
                    }
                }
                else {
                    JOptionPane.showOptionDialog(   this,
                                                    msgText,
                                                    msgTitle,
                                                    JOptionPane.DEFAULT_OPTION,
                                                    JOptionPane.ERROR_MESSAGE,
                                                    null,
                                                    DialogButtons.OK_BUTTON_NAMES,
                                                    DialogButtons.OK_BUTTON_NAMES[0] );

                    if( focusAfterDisplay ){
                        confirmField.requestFocus();
                    }

                    return false;
                }
            }

            return true;
        }
        else {

            String msgText = res.getString( "keyTooShortHeader" );
            // The error text follows the same split as the constructor's hint: a formatted count
            // when the minimum is above 1, and fixed single-character text when it is 1.
            if( minKeyLength > 1 ){
                String minCharText = res.getString( "insuffiecientKeyLengthMessage" );
                minCharText = MessageFormat.format( minCharText, new Object[]{ new Integer( minKeyLength ) });
                JOptionPane.showOptionDialog(   this,
                                                minCharText,
                                                msgText,
                                                JOptionPane.DEFAULT_OPTION,
                                                JOptionPane.ERROR_MESSAGE,
                                                null,
                                                DialogButtons.OK_BUTTON_NAMES,
                                                DialogButtons.OK_BUTTON_NAMES[0] );

            }
            else if( minKeyLength > 0 ){
                String msgBody = res.getString( "insufficientKeyLengthOneMessage" );
                JOptionPane.showOptionDialog(   this,
                                                msgBody,
                                                msgText,
                                                JOptionPane.DEFAULT_OPTION,
                                                JOptionPane.ERROR_MESSAGE,
                                                null,
                                                DialogButtons.OK_BUTTON_NAMES,
                                                DialogButtons.OK_BUTTON_NAMES[0] );

            }

            if( focusAfterDisplay ){
                keyField.requestFocus();
            }

            return false;
        }
    }

    /**
     * Cancel is recognized either by its source or by CANCEL_KEY_COMMAND from the Escape bindings.
     * OK, Enter in the key field, or Enter in the confirm field when it exists all validate first.
     * A failed validation leaves the dialog open and confirmed unchanged.
     */
    public void actionPerformed( ActionEvent ae ){

        if(     ae.getSource() == cancelButton ||
                ae.getActionCommand().equals( CANCEL_KEY_COMMAND )){

            confirmed = false;

            setVisible( false );

        }
        else if(
            ae.getSource() == okButton ||
            ae.getSource() == keyField ||
            ( confirmRequired && ae.getSource() == confirmField )
        ) {

            if( validateKeys( true ) ){

                confirmed = true;

                setVisible( false );
            }
        }
    }



    /**
     * Closing the window from its frame counts as a cancel.
     */
    public void windowClosing( WindowEvent event ){

        if( event.getWindow() == this ){

            confirmed = false;

            setVisible( false );

        }
    }

    /**
     * The other window events need no handling.
     */
    public void windowOpened( WindowEvent event ){}

    public void windowClosed( WindowEvent event ){}

    public void windowIconified( WindowEvent event ){}

    public void windowDeiconified( WindowEvent event ){}

    public void windowActivated( WindowEvent event ){}

    public void windowDeactivated( WindowEvent event ){}


}
