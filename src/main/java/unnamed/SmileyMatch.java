/*
 * Holds one smiley found in text, along with the shared tables that define smileys. start and end
 * are indexes into the scanned text with end exclusive, and kindIndex points into smileyTexts.
 * smileyImages runs parallel to smileyTexts, so the same index gives the image, and the forms with
 * and without '-' share one image.
 */
package unnamed;

public class SmileyMatch {

    public static int smileyKind0 = 0;
    public static int smileyKind1 = 1;
    public static int smileyKind2 = 2;
    public static int smileyKind3 = 3;
    public static int smileyKind4 = 4;
    public static int smileyKind5 = 5;
    public static int smileyKind6 = 6;
    public static int smileyKind7 = 7;
    /**
     * Order matters: when two entries match at the same index, the scan keeps the one listed
     * first.
     */
    public static final String smileyTexts[] = {
        ":-)", ":)", ";)", ";-)", ":(", ":-(", ":P", ":-P", ":|",
        ":-|"
    };
    public static final String smileyImages[] = {
        "prineto/img/smiley.jbm", "prineto/img/smiley.jbm", "prineto/img/smiley2.jbm", "prineto/img/smiley2.jbm", "prineto/img/smiley3.jbm", "prineto/img/smiley3.jbm", "prineto/img/smiley4.jbm", "prineto/img/smiley4.jbm", "prineto/img/smiley5.jbm",
        "prineto/img/smiley5.jbm"
    };
    public static final String charset = " ABCDEFGHIJKLMNOQRSTUVWXYZabcdefghijklmnoqrstuvwxyz1234567890";
    public int start;
    public int end;
    public int kindIndex;
    public String text;

    /**
     * Compares ignoring case, so ":p" counts here even though the case-sensitive scan never finds
     * it.
     */
    public static boolean isSmiley(String s) {
        for(int i = 0; i < smileyTexts.length; i++)
            if(s.equalsIgnoreCase(smileyTexts[i]))
                return true;

        return false;
    }

    public SmileyMatch(int i, int j, int k, String s) {
        start = i;
        end = j;
        kindIndex = k;
        text = new String(s);
    }

}
