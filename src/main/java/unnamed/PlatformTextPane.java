/*
 * Builds text panes that behave the same for clipboard and mouse input on Unix systems. The
 * factories return this subclass only on Unix and a plain JTextPane elsewhere. The subclass binds
 * Control+C, V and X to the standard copy, paste and cut actions, blocks middle-button paste on
 * editable panes, and copies the selection when the left button is released.
 */
package unnamed;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledDocument;

import prineto.util.OS;

public class PlatformTextPane extends JTextPane {

    public PlatformTextPane() {
        super();
        installKeyBindings();
    }

    public PlatformTextPane(StyledDocument doc) {
        super(doc);
        installKeyBindings();
    }

    /**
     * Callers should use these factories rather than the constructors, so the Unix-only behaviour
     * stays on Unix.
     */
    public static JTextPane createTextPane() {
        if (OS.isUnix()) {
            return new PlatformTextPane();
        } else {
            return new JTextPane();
        }
    }

    public static JTextPane createTextPane(StyledDocument doc) {
        if (OS.isUnix()) {
            return new PlatformTextPane(doc);
        } else {
            return new JTextPane(doc);
        }
    }

    /**
     * Copy fires on key press, since the release flag is false, while paste and cut fire on key
     * release.
     */
    public void installKeyBindings()  {
        getKeymap().addActionForKeyStroke(
                  KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false),
                  new DefaultEditorKit.CopyAction());
        getKeymap().addActionForKeyStroke(
                  KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, true),
                  new DefaultEditorKit.PasteAction());
        getKeymap().addActionForKeyStroke(
                  KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK, true),
                  new DefaultEditorKit.CutAction());
    }

    /**
     * Only the exact masks are matched, so a click combined with a modifier key passes through
     * untouched.
     */
    @Override
    public void processMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_PRESSED) {
            if (event.getModifiers() == MouseEvent.BUTTON2_MASK
                    && isEditable()) {
                // No middle-click paste on editable panes.
                event.consume();
            } // No else!
        } // No else!

        if (event.getID() == MouseEvent.MOUSE_RELEASED) {
            if (event.getModifiers() == MouseEvent.BUTTON2_MASK) {
                // Middle-click paste is disabled on editable panes.
                if (isEditable()) {
                    event.consume();
                } // else fine..
            } else if (event.getModifiers() == MouseEvent.BUTTON1_MASK) {
                // Releasing the left button copies any selection to the clipboard, so selecting
                // text is enough to copy it.
                copy();
            } // No else!
        } // No else!
        super.processMouseEvent(event);
    }
}
