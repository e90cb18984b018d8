/*
 * Replaces the platform hand cursor with a custom image whose hotspot is at (6, 1). It does this
 * by storing the new cursor in Cursor's protected predefined table, so later lookups of
 * HAND_CURSOR get it. Any failure is printed, and the default cursor stays.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;

public class HandCursor extends Cursor {
    private static final String imagePath = "prineto/img/hand_pointer_cursor_16.jbm";

    private HandCursor() {
        super(Cursor.HAND_CURSOR);
    }

    public static void installHandCursor() {
        try {
            Image image = ImageLoader.getResourceImage(imagePath);
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Cursor handCursor = toolkit.createCustomCursor(image, new Point(6,
                    1), "hand_pointer_cursor");
            Cursor.predefined[Cursor.HAND_CURSOR] = handCursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
