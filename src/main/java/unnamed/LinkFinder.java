/*
 * Finds web links, e-mail addresses and smiley texts in a string and returns them as one Vector of
 * LinkToken and SmileyMatch objects ordered by start position. findUrls and findSmileys each scan
 * left to right with a moving search index. mergeMatches then interleaves the two ordered lists
 * and empties both. The tables matched against, LinkToken.urlPrefixes, LinkToken.domainSuffixes
 * and SmileyMatch.smileyTexts, are static and shared by every instance.
 */
package unnamed;

import java.net.URI;
import java.util.Arrays;
import java.util.Vector;

public class LinkFinder {

    public LinkFinder() {
    }

    /**
     * str must not be null; an empty string yields an empty Vector.
     */
    public Vector findLinks(String str) {
        Vector urls = new Vector();
        Vector smileys = new Vector();
        urls = findUrls(str);

        smileys = findSmileys(str);

        return mergeMatches(urls, smileys);
    }

    /**
     * Scans forward for the next explicit URL prefix or bare domain, whichever comes first. Returns
     * LinkTokens in text order; an empty string gives an empty Vector.
     */
    private Vector findUrls(String str) {
        Vector tokens = new Vector(5);
        int from = 0;
        int length = str.length();
        do {
            // Reset on every pass. Only the e-mail case below switches it to mailto:, and prefix
            // matches keep their text as found with no scheme added.
            String scheme = "http://";
            int firstPrefix = -1;
            // firstPrefix ends as the earliest position of any prefix at or after from, or -1 when
            // none occurs.
            for(int l = 0; l < LinkToken.urlPrefixes.length; l++) {
                int prefixAt = str.indexOf(LinkToken.urlPrefixes[l], from);
                if(firstPrefix == -1 || prefixAt != -1 && prefixAt < firstPrefix)
                    firstPrefix = prefixAt;
            }

            // A dot that comes before every prefix is tried as a bare domain first. Its suffix is
            // the dot plus the letters right after it, for example ".com" in "a.com/x".
            int dot = str.indexOf('.', from);
            if(dot != -1 && (firstPrefix == -1 || dot < firstPrefix)) {
                StringBuffer suffix = new StringBuffer(7);
                suffix.append('.');
                for(int at = dot + 1; at < length; at++) {
                    char c = str.charAt(at);
                    if(!Character.isLetter(c))
                        break;
                    suffix.append(c);
                }

                // from moves past the suffix even when the candidate is rejected, so the next pass
                // searches from the next dot.
                from = dot + suffix.length();
                // binarySearch needs domainSuffixes sorted. The lookup is case-sensitive, so
                // ".COM" matches only if it is listed that way.
                if(Arrays.binarySearch(LinkToken.domainSuffixes, suffix.toString()) < 0)
                    continue;
                int start = -1;
                int end = -1;
                int step = 0;
                // Grows outward one character per step. start walks left from the dot over
                // letters, digits, '-' and '.', stopping at "..", ".-" or "-." and skipping a
                // leading '-' or '.'. end walks right from the suffix to the character before the
                // next whitespace, or to the last character of the string.
                while(start == -1 || end == -1) {
                    if(start == -1) {
                        int left = dot - step;
                        if(left >= 0) {
                            char leftChar = str.charAt(left);
                            if(Character.isLetterOrDigit(leftChar) || leftChar == '-' || leftChar == '.') {
                                if(leftChar == '.') {
                                    char next = str.charAt(left + 1);
                                    if(next == '-' || next == '.')
                                        start = left + 2;
                                } else
                                if(leftChar == '-' && str.charAt(left + 1) == '.')
                                    start = left + 2;
                            } else {
                                start = left + 1;
                                char next = str.charAt(left + 1);
                                if(next == '-' || next == '.')
                                    start = left + 2;
                            }
                        } else {
                            start = 0;
                        }
                    }
                    if(end == -1) {
                        int right = from + step;
                        if(right < length) {
                            if(Character.isWhitespace(str.charAt(right)))
                                end = right - 1;
                        } else {
                            end = length - 1;
                        }
                    }
                    step++;
                }
                // Rejects a candidate with nothing before its suffix, such as ".com" standing
                // alone.
                if(end - start + 1 <= suffix.length())
                    continue;
                // The text runs on past the suffix without whitespace. A following ':' or '/'
                // keeps the rest as a port or path. A '.' followed by a letter or digit drops this
                // candidate, and the next pass tries the later dot. Anything else cuts the match
                // back to end at the suffix.
                if(end >= from) {
                    char follower = str.charAt(from);
                    if(follower == '.' && end > from) {
                        char afterDot = str.charAt(from + 1);
                        if(afterDot != ':' && afterDot != '/') {
                            if(Character.isLetterOrDigit(afterDot))
                                continue;
                            end = from - 1;
                        }
                    } else if(follower != ':' && follower != '/') {
                        end = from - 1;
                    }
                }
                // Trailing punctuation is trimmed, but never into the suffix, since end stays at or
                // above from.
                while(end >= from) {
                    char last = str.charAt(end);
                    if(last != ',' && last != '.' && last != '!' && last != '?' && last != ';' && last != ':' && last != ')' && last != '"' && last != ']' && last != '>')
                        break;
                    end--;
                }
                // A match that ends at the suffix and has '@' right before its start is read as an
                // e-mail address. Scanning back over the local part stops at control characters,
                // space, non-ASCII characters and the characters in specials.
                if(end == from - 1 && start > 1 && str.charAt(start - 1) == '@') {
                    String specials = "()<>@,;:\\\"[]";
                    int back;
                    for(back = start - 2; back >= 0; back--) {
                        char ch = str.charAt(back);
                        if(ch <= ' ' || ch >= '\200' || specials.indexOf(ch) != -1)
                            break;
                    }

                    if(back < start - 2) {
                        scheme = "mailto:";
                        start = back + 1;
                    }
                }
                try {
                    String url = scheme + str.substring(start, end + 1);
                    // Only text the URI constructor accepts becomes a token; otherwise the
                    // candidate is dropped and the scan goes on after the suffix.
                    URI uri = new URI(url);
                    LinkToken linktoken = new LinkToken(start, end + 1, url, str.substring(start, end + 1));
                    // A new token that spans the whole of the previous one replaces it.
                    if(!tokens.isEmpty()) {
                        LinkToken previous = (LinkToken)tokens.lastElement();
                        if(linktoken.start <= previous.start && linktoken.end >= previous.end)
                            tokens.removeElementAt(tokens.size() - 1);
                    }
                    tokens.addElement(linktoken);
                    // The scan resumes after the token, so dots inside it, as in "a.com/x.html",
                    // are not tried again.
                    from = end + 1;
                }
                catch(Exception _ex) { }
                continue;
            }
            // No dot and no prefix remain after from, so the scan is done.
            if(firstPrefix == -1)
                return tokens;
            // A prefix match runs from the prefix to the next whitespace. Unlike the domain case,
            // trimming here keeps a trailing ']' or '>' and never removes the first character.
            int start = firstPrefix;
            int end = -1;
            int step = 1;
            while(end == -1) {
                if(end == -1) {
                    int right = firstPrefix + step;
                    if(right < length) {
                        if(Character.isWhitespace(str.charAt(right)))
                            end = right - 1;
                    } else {
                        end = length - 1;
                    }
                }
                step++;
            }
            for(; end > start; end--) {
                char last = str.charAt(end);
                if(last != ',' && last != '.' && last != '!' && last != '?' && last != ';' && last != ':' && last != ')' && last != '"')
                    break;
            }

            try {
                String url = str.substring(start, end + 1);
                URI uri = new URI(url);
                tokens.addElement(new LinkToken(start, end + 1, url, url));
                from = end + 1;
            }
            catch(Exception _ex) {
                // No dot lies before the rejected prefix, so the following passes find the same
                // prefix again until from moves past it.
                from++;
            }
        } while(true);
    }

    /**
     * Each pass takes the earliest occurrence of any smileyTexts entry at or after from. When two
     * start at the same index, the entry listed first wins. Matching is case-sensitive, unlike
     * SmileyMatch.isSmiley, so ":p" is not found. In "hi :) ;-)" the passes give ":)" from 3 to 5
     * and ";-)" from 6 to 9.
     */
    private Vector findSmileys(String str) {
        Vector smileys = new Vector(5);
        int from = 0;
        boolean found;
        do {
            found = false;
            int smiley = -1;
            int start = str.length();
            int end = str.length();
            for(int n = 0; n < SmileyMatch.smileyTexts.length; n++) {
                int at = str.indexOf(SmileyMatch.smileyTexts[n], from);
                if(at != -1) {
                    if(at < start) {
                        start = at;
                        smiley = n;
                    }
                    found = true;
                }
            }

            if(found) {
                end = start + SmileyMatch.smileyTexts[smiley].length();
                smileys.addElement(new SmileyMatch(start, end, smiley, str.substring(start, end)));
            }
            // The search resumes after the match. When nothing is found, end is the string length
            // and the loop ends.
            from = end;
        } while(found && from < str.length());
        return smileys;
    }

    /**
     * Both inputs must be in ascending start order. Before each link is added, every remaining
     * smiley that starts earlier is moved across. Smileys at or after the link's start, including
     * ones inside its text, come after it, so overlapping entries can both appear.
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
                    // Stays on the same index after a removal so the element that slid into it is
                    // checked next.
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
