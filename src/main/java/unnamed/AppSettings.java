/*
 * Holds the program-wide drawing state in static fields: current color, font, tool mode,
 * line-width index, controller and model. It also keeps a table of per-user sequence numbers keyed
 * by a cname hash. The static initializer creates that table and then calls reset, which restores
 * every default and clears the table. Setters ignore null or invalid input, setFont keeps the font
 * name, style and size fields in step with the font, and the controller and model can each be set
 * only once until the next reset.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

public class AppSettings {
    public static byte[] data;
    public static GraphObject[] entries;
    public static Color color;
    public static int toolMode;
    public static FontManager fontFactory = FontManager.getInstance();
    public static Font font;
	public static final String defaultFontName = fontFactory.getDefaultFamily();
	public static final int DEFAULT_STYLE = Font.PLAIN;
	public static final int DEFAULT_SIZE = 16;
    public static String fontName;
    public static int fontStyle;
    public static int fontSize;
    public static byte widthIndex;
    public static int localSsrc;
    public static int localCnameHash;
    public static boolean visible;
    public static boolean dirty;
    public static SelectionTool controller;
    public static Element2 model;

    /**
     * Keys and values are Integer objects; the two methods that change the table synchronize on
     * the table itself.
     */
    private static Hashtable userSequences; // user key -> last sequence number

    static {
    	userSequences = new Hashtable();
        // The table must exist before this call, because reset clears it.
        reset();
    }

    private AppSettings() {
    	// can't instantiate
    }

    public static void reset() {
        data = null;
        entries = null;
        color = Color.black;
        toolMode = 12;
        fontName = defaultFontName;
        fontStyle = DEFAULT_STYLE;
        fontSize = DEFAULT_SIZE;
        // Built from the three fields set just above, so the font and its name, style and size
        // agree after a reset.
        font = fontFactory.createFont(fontName, fontStyle, fontSize);
        widthIndex = GraphObject.widthIndex1;
        visible = true;
        dirty = false;
        controller = null;
        model = null;
        // localSsrc is not touched here and keeps whatever value it had.
        localCnameHash = NetUtil.getCnameHash();
        userSequences.clear();
    }

    /**
     * Returns 1 when no number is recorded for the user yet.
     */
    public static int getUserSequence(int cnameHash) {
    	Integer cnameSequence = (Integer)userSequences.get(new Integer(cnameHash));
    	if(cnameSequence != null) return cnameSequence.intValue();
    	else return 1; // no sequence recorded yet
    }

    /**
     * Returns the current number and stores the next one, so the first call for a user returns 1
     * and stores 2, and the second returns 2.
     */
    public static int nextUserSequence(int cnameHash) {
    	int temp;
		synchronized(userSequences) {
			temp = getUserSequence(cnameHash);
	    	userSequences.put(new Integer(cnameHash), new Integer(temp+1));
		}
		return temp;
    }

    /**
     * Only raises the stored number and returns the previous one: with 3 stored, a lastSequence of
     * 7 stores 7 and returns 3, while a lastSequence of 2 leaves 3 in place and only prints a
     * trace when TimeBomb.checkEnabled is set.
     */
    public static int updateUserSequence(int cnameHash, int lastSequence) {
    	int temp;
		synchronized(userSequences) {
			temp = getUserSequence(cnameHash);
			if(lastSequence > temp) {
		    	userSequences.put(new Integer(cnameHash), new Integer(lastSequence));
			} else if(TimeBomb.checkEnabled){
				System.err.println("Tried to set back userseq: user="+cnameHash+", seq="+lastSequence+", prev="+temp);
				Thread.dumpStack();
			}
		}
		return temp;
    }

    public static Color getColor() {
        return color;
    }

    public static void setColor(Color c) {
        if (c != null) { color = c; }
    }

    /**
     * Null is ignored; otherwise the name, style and size fields are taken from the new font so
     * they stay consistent with it.
     */
    public static void setFont(Font f) {
        if (f != null) {
            font = f;
            fontName = fontFactory.getFamilyName(f);
            fontStyle = f.getStyle();
            fontSize = f.getSize();
        }
    }

    public static Font getFont() {
        return font;
    }

    public static String getFontName() {
        return fontName;
    }

    public static int getFontStyle() {
        return fontStyle;
    }

    public static int getFontSize() {
        return fontSize;
    }

    public static byte getWidthIndex() {
        return widthIndex;
    }

    public static void setWidthIndex(byte m) {
        // Indexes that GraphObject rejects leave the current width unchanged.
        if (GraphObject.isValidIndex((int)m)) widthIndex = m;
    }

    public static int getToolMode() {
        return toolMode;
    }

    public static void setToolMode(int h) {
        // Unknown types and the mode already in use both leave toolMode as it is.
        if (ObjectFactory.isValidType(h)
        && (h != toolMode)) { toolMode = h; }
    }

    public static SelectionTool getController() {
        return controller;
    }

    public static void setController(SelectionTool c) {
        // Set-once: later calls are ignored until reset clears the field.
        if (controller == null) { controller = c; }
    }

    public static Element2 getModel() {
        return model;
    }

    public static void setModel(Element2 m) {
        if (model == null) { model = m; }
    }

}
