package unnamed;

import java.awt.Font;
import java.awt.Toolkit;

/**
 * Maps font names onto three logical families and derives sized fonts from one 1-point base font
 * per family.
 */
public class FontFamilies {
    private static final int MONOSPACED = 0;
    private static final int SANS_SERIF = 1;
    private static final int SERIF = 2;

    /**
     * The order must match the MONOSPACED, SANS_SERIF and SERIF indices, and FAMILY_INITIALS
     * follows the same order.
     */
    private static final String[] FAMILY_NAMES = {"Monospaced", "SansSerif", "Serif"};
    private static final char[] FAMILY_INITIALS = {'M', 'S', 'e'};

    private static final int DEFAULT_INDEX = MONOSPACED;

    private static final int[] POINT_SIZES = {8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28};

    /**
     * Line height in pixels indexed by point size, covering 0 to 32: 12 pt gives 16 and 24 pt
     * gives 32.
     */
    private static final int[] LINE_HEIGHTS = {0, 2, 3, 4, 5, 7, 8, 9, 10, 12, 14, 15, 16, 18, 19, 20, 21, 23, 24,
            25, 26, 28, 29, 30, 32, 33, 34, 35, 37, 38, 39, 40, 42, };

    private Font[] fonts;

    private static FontFamilies instance;


    private FontFamilies() {
        fonts = new Font[FAMILY_NAMES.length];

        for (int i = 0; i < FAMILY_NAMES.length; i++)
            fonts[i] = new Font(FAMILY_NAMES[i], Font.PLAIN, 1);
    }

    /**
     * Finds a font family given a Font instance.
     *
     * @param font the font instance
     * @return a numerical index representing the the font (SANS_SERIF etc)
     */

    private int familyIndex(Font font) {
        return findFamily(font.getFontName());
    }

    private int findFamily(String name) {
        name = name.toLowerCase();

        // Matches without case and by prefix in either direction, and the first entry wins: "s"
        // picks SansSerif because it comes before Serif.
        for (int i = 0; i < FAMILY_NAMES.length; i++)
            if (FAMILY_NAMES[i].toLowerCase().startsWith(name) || name.startsWith(FAMILY_NAMES[i].toLowerCase()))
                return i;

        // Unknown names fall back to the default, so the result is always a valid index into the
        // family arrays.
        if (name.indexOf("times") != -1)
            return SERIF;
        else if (name.indexOf("arial") != -1 || name.indexOf("dialog") != -1 || name.indexOf("helvetica") != -1)
            return SANS_SERIF;
        else if (name.indexOf("courier") != -1)
            return MONOSPACED;

        return DEFAULT_INDEX;
    }

    /**
     * Gets the shared FontFamilies instance.
     *
     * @return an instance of FontFamilies
     */

    public synchronized static FontFamilies getInstance() {

        if (instance == null)
            instance = new FontFamilies();

        return instance;
    }

    /**
     * Gets the name of the default font family.
     *
     * @return a font family name
     */

    public String getDefaultFamily() {
        return FAMILY_NAMES[DEFAULT_INDEX];
    }

    /**
     * Gets the names of the font families.
     *
     * @return an array of font family names
     */

    public String[] getFamilyNames() {
        // Returns the shared array, so callers must not modify it.
        return FAMILY_NAMES;
    }

    /**
     * Gets the initials of the font families.
     *
     * @return an array of initial letters
     */

    public char[] getFamilyInitials() {
        return FAMILY_INITIALS;
    }

    /**
     * Gets the point sizes available for the fonts.
     *
     * @return an array of integers representing the different sizes
     */

    public int[] getPointSizes() {
        return POINT_SIZES;
    }

    /**
     * Derives a new font from a font family name, style and point size
     *
     * @param family family font name (eg Arial, Times Roman, Courier New etc)
     * @param style  the font style - can be Font.PLAIN, Font.BOLD or Font.ITALIC
     * @param size   the font size - can be any integer number
     * @return a font based on the specified parameters
     */

    public Font deriveFont(String family, int style, int size) {
        int i = findFamily(family);
        return fonts[i].deriveFont(style, (float) size);
    }

    /**
     * Gets the family name of a font.
     *
     * @param font the font
     * @return the name of the font family
     */

    public String getFamilyName(Font font) {
        int i = familyIndex(font);
        return FAMILY_NAMES[i];
    }

    /**
     * Gets the line height for the specified font. Sizes covered by the local table are
     * looked up there; other sizes are measured with the font metrics.
     *
     * @param font the font
     * @return the line height in pixels
     */
    public int getLineHeight(Font font) {
        int pt = font.getSize();

        // Sizes outside the table are measured from the toolkit's metrics.
        if (pt < 0 || pt >= LINE_HEIGHTS.length)
            return Toolkit.getDefaultToolkit().getFontMetrics(font).getHeight();

        return LINE_HEIGHTS[pt];
    }
}
