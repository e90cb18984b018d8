package unnamed;

import java.net.URI;
import java.util.Arrays;
import java.util.Vector;

public class LinkFinder {

    public LinkFinder() {
    }

    /**
     * Returns URL tokens and smiley matches in one Vector, ordered by start offset as mergeMatches
     * builds it.
     */
    public Vector findLinks(String str) {
        Vector urls = new Vector();
        Vector smileys = new Vector();
        urls = findUrls(str);

        smileys = findSmileys(str);

        return mergeMatches(urls, smileys);
    }

    /**
     * Scans from i for the next explicit URL prefix or bare domain, whichever comes first. Returns
     * LinkTokens in text order; an empty string gives an empty Vector.
     */
    private Vector findUrls(String str) {
        Vector vector = new Vector(5);
        int i = 0;
        int j = str.length();
        do {
            String s = "http://";
            int k = -1;
            // k ends as the earliest position of any prefix at or after i, or -1 when none occurs.
            for(int l = 0; l < LinkToken.urlPrefixes.length; l++) {
                int j1 = str.indexOf(LinkToken.urlPrefixes[l], i);
                if(k == -1 || j1 != -1 && j1 < k)
                    k = j1;
            }

            int i1 = str.indexOf('.', i);
            if(i1 != -1 && (k == -1 || i1 < k)) {
                StringBuffer stringbuffer = new StringBuffer(7);
                stringbuffer.append('.');
                for(int l1 = i1 + 1; l1 < j; l1++) {
                    char c = str.charAt(l1);
                    if(!Character.isLetter(c))
                        break;
                    stringbuffer.append(c);
                }

                // i moves past the suffix even when the candidate is rejected, so the next pass
                // searches from the next dot.
                i = i1 + stringbuffer.length();
                // binarySearch needs LinkToken.domainSuffixes sorted in natural String order,
                // including the leading dot.
                if(Arrays.binarySearch(LinkToken.domainSuffixes, stringbuffer.toString()) < 0)
                    continue;
                int i2 = -1;
                int j2 = -1;
                int k2 = -1;
                int l2 = 0;
                // Grows the span outward from the dot. Leftward it stops at any character other
                // than a letter, digit, '-' or '.', or at "..", ".-" or "-.", dropping one leading
                // '-' or '.'. Rightward it stops before the first whitespace or at the end of the
                // string.
                while(i2 == -1 || j2 == -1) {
                    if(i2 == -1) {
                        int l3 = i1 - l2;
                        if(l3 >= 0) {
                            char c1 = str.charAt(l3);
                            if(Character.isLetterOrDigit(c1) || c1 == '-' || c1 == '.') {
                                if(c1 == '.') {
                                    char c5 = str.charAt(l3 + 1);
                                    if(c5 == '-' || c5 == '.')
                                        i2 = l3 + 2;
                                } else
                                if(c1 == '-' && str.charAt(l3 + 1) == '.')
                                    i2 = l3 + 2;
                            } else {
                                i2 = l3 + 1;
                                char c2 = str.charAt(l3 + 1);
                                if(c2 == '-' || c2 == '.')
                                    i2 = l3 + 2;
                            }
                        } else {
                            i2 = 0;
                        }
                    }
                    if(j2 == -1) {
                        int i4 = i + l2;
                        if(i4 < j) {
                            if(Character.isWhitespace(str.charAt(i4)))
                                j2 = i4 - 1;
                        } else {
                            j2 = j - 1;
                        }
                    }
                    l2++;
                }
                // A span no longer than the suffix has nothing before the dot. For example, ".com"
                // alone has length 4, the same as the suffix, and is skipped.
                if(j2 - i2 + 1 <= stringbuffer.length())
                    continue;
                // After the suffix only ':' or '/' may continue the URL. A '.' followed by a
                // letter or digit means the suffix was not the last label, so the candidate is
                // dropped; any other follower cuts the URL at the suffix.
                if(j2 >= i) {
                    char c3 = str.charAt(i);
                    if(c3 == '.' && j2 > i) {
                        char c6 = str.charAt(i + 1);
                        if(c6 != ':' && c6 != '/') {
                            if(Character.isLetterOrDigit(c6))
                                continue;
                            j2 = i - 1;
                        }
                    } else if(c3 != ':' && c3 != '/') {
                        j2 = i - 1;
                    }
                }
                // Trailing punctuation is trimmed, but never into the suffix, since j2 stays at or
                // above i.
                while(j2 >= i) {
                    char c4 = str.charAt(j2);
                    if(c4 != ',' && c4 != '.' && c4 != '!' && c4 != '?' && c4 != ';' && c4 != ':' && c4 != ')' && c4 != '"' && c4 != ']' && c4 != '>')
                        break;
                    j2--;
                }
                // A match that ends at the suffix and has '@' right before its start is read as an
                // e-mail address. Scanning back over the local part stops at control characters,
                // space, non-ASCII characters and the specials in s1.
                if(j2 == i - 1 && i2 > 1 && str.charAt(i2 - 1) == '@') {
                    String s1 = "()<>@,;:\\\"[]";
                    int j3;
                    for(j3 = i2 - 2; j3 >= 0; j3--) {
                        char c7 = str.charAt(j3);
                        if(c7 <= ' ' || c7 >= '\200' || s1.indexOf(c7) != -1)
                            break;
                    }

                    // This branch runs only when at least one local-part character was found, so
                    // "@foo.com" stays a plain http link.
                    if(j3 < i2 - 2) {
                        s = "mailto:";
                        i2 = j3 + 1;
                    }
                }
                try {
                    String s2 = s + str.substring(i2, j2 + 1);
                    // Only text the URI constructor accepts becomes a token; otherwise the
                    // candidate is dropped and the scan goes on from i.
                    URI uri = new URI(s2);
                    LinkToken linktoken = new LinkToken(i2, j2 + 1, s2, str.substring(i2, j2 + 1));
                    if(!vector.isEmpty()) {
                        LinkToken previous = (LinkToken)vector.lastElement();
                        // A new token that covers the previous one replaces it, so one address
                        // does not appear twice.
                        if(linktoken.start <= previous.start && linktoken.end >= previous.end)
                            vector.removeElementAt(vector.size() - 1);
                    }
                    vector.addElement(linktoken);
                    i = j2 + 1;
                }
                catch(Exception _ex) { }
                continue;
            }
            // Neither a dot nor a prefix is left, so the scan is done.
            if(k == -1)
                return vector;
            int j4 = k;
            int k4 = -1;
            int l4 = -1;
            int i5 = 1;
            // An explicit-prefix URL runs from the prefix to just before the next whitespace or
            // the end of the string.
            while(k4 == -1) {
                if(k4 == -1) {
                    int j5 = k + i5;
                    if(j5 < j) {
                        if(Character.isWhitespace(str.charAt(j5)))
                            k4 = j5 - 1;
                    } else {
                        k4 = j - 1;
                    }
                }
                i5++;
            }
            // Trims trailing punctuation, but never the prefix's first character. ']' and '>' are
            // not trimmed on this path.
            for(; k4 > j4; k4--) {
                char c11 = str.charAt(k4);
                if(c11 != ',' && c11 != '.' && c11 != '!' && c11 != '?' && c11 != ';' && c11 != ':' && c11 != ')' && c11 != '"')
                    break;
            }

            try {
                String s3 = str.substring(j4, k4 + 1);
                URI uri1 = new URI(s3);
                // The text is used unchanged as the URL, because it already carries its scheme.
                vector.addElement(new LinkToken(j4, k4 + 1, s3, s3));
                i = k4 + 1;
            }
            catch(Exception _ex) {
                // When the text is rejected, the search start moves forward one character and the
                // search repeats.
                i++;
            }
        } while(true);
    }

    /**
     * Finds non-overlapping smileys left to right, matching case exactly. When two match at the
     * same position, the one earlier in smileyTexts wins.
     */
    private Vector findSmileys(String s) {
        Vector vector = new Vector(5);
        int j = 0;
        boolean flag;
        do {
            flag = false;
            int k = -1;
            int i = s.length();
            int l = s.length();
            for(int i1 = 0; i1 < SmileyMatch.smileyTexts.length; i1++) {
                int j1 = s.indexOf(SmileyMatch.smileyTexts[i1], j);
                if(j1 != -1) {
                    if(j1 < i) {
                        i = j1;
                        k = i1;
                    }
                    flag = true;
                }
            }

            if(flag) {
                l = i + SmileyMatch.smileyTexts[k].length();
                vector.addElement(new SmileyMatch(i, l, k, s.substring(i, l)));
            }
            // The search resumes after the match. When nothing is found, l is the string length
            // and the loop ends.
            j = l;
        } while(flag && j < s.length());
        return vector;
    }

    /**
     * Merges two lists that are each ordered by start. Every smiley that starts before a link goes
     * ahead of it. Both input Vectors are emptied.
     */
    private Vector mergeMatches(Vector links, Vector smileys) {
        int j = 0;
        int i = 0;
        Vector merged = new Vector(links.size() + smileys.size());
        while(!links.isEmpty())  {
            LinkToken link = (LinkToken)links.firstElement();
            while(i < smileys.size()) {
                SmileyMatch smiley = (SmileyMatch)smileys.elementAt(i);
                if(smiley.start < link.start) {
                    merged.addElement(smiley);
                    smileys.removeElementAt(i);
                    // Compensates for the removal so that the i++ below re-reads the element that
                    // shifted into slot i.
                    i--;
                }
                i++;
            }
            merged.addElement(link);
            links.removeElementAt(0);
            i = 0;
        }
        for(i = j; !smileys.isEmpty(); i++) {
            merged.addElement(smileys.firstElement());
            smileys.removeElementAt(0);
        }
        return merged;
    }

}
