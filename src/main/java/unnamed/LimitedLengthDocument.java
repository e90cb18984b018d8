/*
 * Plain text document that beeps and refuses any insertion taking its length past maxLength; zero
 * or less means no limit.
 */
package unnamed;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * <b>LimitedLengthDocument - a plain document with a limited length</b><br>
 */
public class LimitedLengthDocument extends PlainDocument {
  public int maxLength = -1;

  public LimitedLengthDocument(int maxLength) {
    super();
    this.maxLength = maxLength;
  }

  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    // The insert is dropped whole: at 250 of 254 characters, a 5-character paste adds nothing.
    if (str != null && maxLength > 0 && getLength() + str.length() > maxLength) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    super.insertString(offs, str, a);

  }
}
