package unnamed;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;
import javax.swing.text.Document;

import prineto.util.OS;

/**
 * This is a simple wrapper for the JTextField component.
 * The class is meant to make the cut and copy shortcut work on
 * textfields on Unix.
 *
 */
public class UnixSafeTextField extends JTextField {

    /** Creates new TextField with the default model */
    public UnixSafeTextField() {
        super();
        // Every constructor calls initialize, so an override in a subclass runs before that
        // subclass's own field initializers.
        initialize();
    }

    /**
     * Creates a new TextField with the provided model and the
     * specified columns.
     */
    public UnixSafeTextField(Document doc, String initialStr, int columns) {
        super(doc, initialStr, columns);
        initialize();
    }

    /**
     * Creates a new TextField with the provided number of columns
     * and the default model.
     */
    public UnixSafeTextField(int columns) {
        super(columns);
        initialize();
    }

    /**
     * Creates a new TextField containing the initial string.
     */
    public UnixSafeTextField(String initialStr) {
        super(initialStr);
        initialize();
    }

    /**
     * Creates a new TextField containing the initial string
     * and number of columns
     */
    public UnixSafeTextField(String initialStr, int columns) {
        super(initialStr, columns);
        initialize();
    }

    /**
     * Creates a new TextField with the default model.
     *
     * @return a new JTextField or UnixSafeTextField
     */
    public static JTextField createTextField() {
        // Only Unix gets this subclass. Other platforms get a plain JTextField from every factory,
        // so callers should not cast the result.
        if (OS.isUnix())
            return new UnixSafeTextField();
        else
            return new JTextField();
    }

    /**
     * Creates a new TextField with the provided model and the
     * specified columns.
     *
     * @return a new JTextField or UnixSafeTextField
     */
    public static JTextField createTextField(Document doc,
            String initialStr, int columns) {
        if (OS.isUnix())
            return new UnixSafeTextField(doc, initialStr, columns);
        else
            return new JTextField(doc, initialStr, columns);
    }

    /**
     * Creates a new TextField with the provided number of columns
     * and the default model.
     *
     * @return a new JTextField or UnixSafeTextField
     */
    public static JTextField createTextField(int columns) {
        if (OS.isUnix())
            return new UnixSafeTextField(columns);
        else
            return new JTextField(columns);
    }

    /**
     * Creates a new TextField containing the initial string.
     *
     * @return a new JTextField or UnixSafeTextField
     */
    public static JTextField createTextField(String initialStr) {
        if (OS.isUnix())
            return new UnixSafeTextField(initialStr);
        else
            return new JTextField(initialStr);
    }

    /**
     * Creates a new TextField containing the initial string and
     * number of columns.
     *
     * @return a new JTextField or UnixSafeTextField
     */
    public static JTextField createTextField(String initialStr, int columns) {
        if (OS.isUnix())
            return new UnixSafeTextField(initialStr, columns);
        else
            return new JTextField(initialStr, columns);
    }

    /** Initialization hook called by every constructor; does nothing. */
    public void initialize() {
    }

    /** Catches the mouse click and paste events */
    public void processMouseEvent(MouseEvent e) {
        // The modifier checks use exact equality, so a press with a modifier key or another button
        // also held is not matched.
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            if (e.getModifiers() == InputEvent.BUTTON2_MASK) {
                // consume the mouse event because this component is meant
                // to handle the cut and paste events
                if (isEditable() == true) {
                    // Middle-button press and release are consumed only while the field is
                    // editable; read-only fields let them through.
                    e.consume();
                }
            }
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            if (e.getModifiers() == InputEvent.BUTTON2_MASK) {
                if (isEditable() == true) {
                    // consume the mouse event because this component is meant
                    // to handle the cut and paste events
                    e.consume();
                }
            //  left mouse button release triggers copy event
            } else if (e.getModifiers() == InputEvent.BUTTON1_MASK) {
                // Every plain left-button release copies the current selection, whether the field
                // is editable or not.
                copy();
            }
        }

        // Consumed events are still passed on, so registered mouse listeners are still called.
        super.processMouseEvent(e);
    }
}
