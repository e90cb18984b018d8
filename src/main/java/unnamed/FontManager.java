/*
 * Resolves font names to three fixed logical fonts and derives styled, sized fonts from them
 * through one lazily created shared instance. Every name lookup goes through indexOfFamily, which
 * maps any name to an index into fontNames, so createFont and getFamilyName both depend on its
 * matching rules. getLineHeight instead reads a table indexed by point size.
 */
package unnamed;

import java.awt.Font;
import java.awt.Toolkit;

public class FontManager
{
	private static final int monospacedIndex = 0;
	private static final int sansSerifIndex = 1;
	private static final int serifIndex = 2;
	private static final String fontNames[] = {
		"Monospaced", "SansSerif", "Serif"
	};
	private static final char fontMnemonics[] = {
		'M', 'S', 'e'
	};
	private static final int defaultFontIndex = 0;
	private static final int fontSizes[] = {
		8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 
		28
	};
	private static final int lineHeights[] = {
		0, 2, 3, 4, 5, 7, 8, 9, 10, 12, 
		14, 15, 16, 18, 19, 20, 21, 23, 24, 25, 
		26, 28, 29, 30, 32, 33, 34, 35, 37, 38, 
		39, 40, 42
	};
	private Font fonts[];
	private static FontManager instance;

	private FontManager()
	{
		fonts = new Font[fontNames.length];
		for(int i = 0; i < fontNames.length; i++)
			fonts[i] = new Font(fontNames[i], Font.PLAIN, 1);

	}

	private int indexOfFont(Font font)
	{
		return indexOfFamily(font.getFontName());
	}

	/**
	 * Matches without regard to case when either name is a prefix of the other, then by substring.
	 * For example, "Times New Roman" fails every prefix test but contains "times" and yields 2.
	 * Names that match nothing yield 0.
	 */
	private int indexOfFamily(String s)
	{
		s = s.toLowerCase();
		for(int i = 0; i < fontNames.length; i++)
			if(fontNames[i].toLowerCase().startsWith(s) || s.startsWith(fontNames[i].toLowerCase()))
				return i;

		if(s.indexOf("times") != -1)
			return 2;
		if(s.indexOf("arial") != -1 || s.indexOf("dialog") != -1 || s.indexOf("helvetica") != -1)
			return 1;
		if(s.indexOf("courier") != -1)
			return 0;
		else
			return 0;
	}

	public static synchronized FontManager getInstance()
	{
		if(instance == null)
			instance = new FontManager();
		return instance;
	}

	public String getDefaultFamily()
	{
		return fontNames[0];
	}

	public String[] getFamilyNames()
	{
		return fontNames;
	}

	public char[] getMnemonics()
	{
		return fontMnemonics;
	}

	public int[] getFontSizes()
	{
		return fontSizes;
	}

	/**
	 * The base fonts are plain at size 1, so style i and size j come only from deriveFont.
	 */
	public Font createFont(String s, int i, int j)
	{
		int k = indexOfFamily(s);
		return fonts[k].deriveFont(i, j);
	}

	public String getFamilyName(Font font)
	{
		int i = indexOfFont(font);
		return fontNames[i];
	}

	/**
	 * Size 12 reads lineHeights[12], which is 16. Sizes outside 0 to 32 ask the toolkit for real
	 * metrics instead.
	 */
	public int getLineHeight(Font font)
	{
		int i = font.getSize();
		if(i >= 0 && i < lineHeights.length)
			return lineHeights[i];
		else
			return Toolkit.getDefaultToolkit().getFontMetrics(font).getHeight();
	}

}
