package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This class is useful to create text documents that
 * can only hold 7 bit ASCII.
 */
public class AsciiOnlyDocument extends PlainDocument {


    /**
     * Inserts a string of content, dropping all non-ASCII characters.
     *
     * @param offs the starting offset >= 0
     * @param str the string to insert; does nothing with null/empty strings
     * @param a the attributes for the inserted content
     * @exception BadLocationException  the given insert position is not a valid
     *   position within the document
     */
    @Override
    public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException {

        if( str == null ){
            return;
        }
        else if( str.length() == 1 ){
            if( ( str.charAt( 0 ) & 0xffff ) > 127 ){
                return;
            }
        }

        StringBuffer asciiONly = new StringBuffer();
        for( int i = 0; i < str.length(); i++ ){
            if( ( str.charAt( i ) & 0xffff ) < 128 ){
                asciiONly.append( str.charAt( i ));
            }
        }
        if( asciiONly.length() > 0 ){
            super.insertString( offs, asciiONly.toString(), a );
        }
    }


}
