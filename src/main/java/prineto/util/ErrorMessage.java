package prineto.util;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import unnamed.ClipboardTextArea;
import unnamed.DialogButtons;
import unnamed.IconFrame;

/**
 * Class that displays error messages in a "OK"-window.
 *
 */
public class ErrorMessage {

    /**
     * Displays a dialog, with the message 'msg' and a button "OK". If the
     * JVM property "mStar.ttyonly" is set or running on PocketPC this
     * method will not be visible.
     * If the 'errorMessage' String length is zero the dialog will not
     * display the Exception message.
     *
     * @param parent Parent window of the dialog
     * @param title The title of the dialog
     * @param msg The message of the dialog
     * @param errorMessage Exception message to be shown
     */
    public static void showErrorMessage(Component parent, String title,
            String msg, String errorMessage) {

        // The error is logged before the tty-only check, so it reaches stderr even when no dialog
        // is shown.
        System.err.println("Current Thread: "+Thread.currentThread().getName());
        System.err.println(new Date().toString()+": "+errorMessage);

        // Any value of the property, even an empty one, suppresses the dialog.
        if (System.getProperty("mStar.ttyonly") != null || OS.isPocketPC())
            return;

        // if a null comp is given, create iconframe for modal dialog parent
        if (parent == null)
            parent = new IconFrame();

        Object[] messages;

        // errorMessage must not be null. An empty string shows only msg, without the text area.
        if (errorMessage.length() > 0) {
            Object msgs = null;
            Object panels = null;
            JScrollPane dialogPanel = new JScrollPane();
            JTextArea messageTextArea = ClipboardTextArea.create();
            // scroll pane to support multiline errors
            dialogPanel.getViewport().add(messageTextArea, null);

            messageTextArea.setOpaque(true);
            messageTextArea.setWrapStyleWord(true);
            messageTextArea.setEditable(false);
            // This needs a non-null parent, which the IconFrame fallback provides.
            messageTextArea.setBackground(parent.getBackground());
            messageTextArea.append("   " + errorMessage);

            // Text longer than 12 lines is shown as 8 visible rows, and the scroll pane holds the
            // rest.
            if (messageTextArea.getLineCount() > 12) {
                messageTextArea.setRows( 8 );
            }

            messages = new Object[] {msg, dialogPanel};
        } else {
            messages = new Object[] {msg};
        }

        JOptionPane.showOptionDialog(parent,
                messages,
                title,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                DialogButtons.OK_BUTTON_NAMES,
                DialogButtons.OK_BUTTON_NAMES[0]);
    }

    /**
     * Displays a dialog, with the message 'msg' and a button "OK". If the
     * JVM property "mStar.ttyonly" is set or running on PocketPC this
     * method will not be visible.
     *
     * @param parent Parent window of the dialog
     * @param title The title of the dialog
     * @param msg The message of the dialog
     * @param e Throwable whose stack trace is shown
     */
    public static void showErrorMessage(Component parent, String title,
            String msg, Throwable e) {
        StringWriter sw = new StringWriter(200);
        e.printStackTrace(new PrintWriter(sw));
        // The stack trace is preferred. toString is used only when printing the trace wrote
        // nothing. 200 is just the initial capacity.
        if (sw.toString().length() != 0)
            showErrorMessage(parent, title, msg, sw.toString());
        else
            showErrorMessage(parent, title, msg, e.toString());
    }
}
