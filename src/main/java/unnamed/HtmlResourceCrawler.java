/*
 * Walks HTML documents held in a map of Transfer objects keyed by URL, finding tags by scanning
 * for angle brackets rather than by parsing. findFrames follows frame tags recursively and returns
 * frame names paired with resolved URLs; findReferencedUrls follows frame, image, link, script,
 * image-input, background and applet references and returns every URL reached. Both recursions
 * feed each resolved URL back into the same map as a key, so only entries present there with mime
 * type text/html are descended into. extractAttribute reads attribute values from raw tag text,
 * and resolveUrl turns relative references into map keys.
 */
package unnamed;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class HtmlResourceCrawler {
   /**
    * URL-keyed lookup of Transfer entries; the constructor keeps the caller's map by reference, so
    * entries the caller adds later are seen by later scans.
    */
   private Map resources = null;
   private static final boolean DEBUG = false;

   public HtmlResourceCrawler(Map resources) {
      this.resources = resources;
   }

   /**
    * Returns two rows: row 0 holds frame names and row 1 the matching resolved URLs, so
    * result[0][k] and result[1][k] come from the same frame tag. Nested documents found in the map
    * add their frames right after the tag that named them, depth first. An unknown or non-HTML
    * key, or a page without frames, gives two empty rows.
    */
   public String[][] findFrames(String documentResourceKey) {
      Vector frameNames = new Vector();
      Vector frameUrls = new Vector();
      this.scanFrames(documentResourceKey, frameNames, frameUrls);
      String[][] result = new String[2][frameNames.size()];
      frameNames.copyInto(result[0]);
      frameUrls.copyInto(result[1]);
      return result;
   }

   /**
    * Both vectors are appended together so their indices stay paired. A URL already in frameUrls
    * is recorded again but not rescanned, which ends recursion when a frame points back at an
    * ancestor or at itself.
    */
   private void scanFrames(String documentResourceKey, Vector frameNames, Vector frameUrls) {
      Transfer doc = (Transfer)this.resources.get(documentResourceKey);
      if (doc != null && "text/html".equals(doc.mimeType)) {
         String document = new String(doc.data);

         int nextStart;
         // Visits each '<' (char 60) in turn; the tag text runs to the next '>' (char 62), and a
         // '<' with no later '>' is skipped. The next search starts just past the previous '<',
         // not past the '>', so a '<' inside an earlier tag is also visited.
         for(nextStart = document.indexOf(60); nextStart != -1; nextStart = document.indexOf(60, nextStart + 1)) {
            int end = document.indexOf(62, nextStart);
            if (end != -1) {
               String tag = document.substring(nextStart + 1, end);
               StringTokenizer tok = new StringTokenizer(tag);

               String type;
               // Takes the first non-blank whitespace-separated token as the tag name, or "" for
               // an empty tag such as "<>". For "<FRAME name=a src=b.html>" the type is "FRAME",
               // which matches case-insensitively; a closing tag yields "/frame" and does not.
               for(type = tok.hasMoreTokens() ? tok.nextToken().trim() : ""; type.length() == 0 && tok.hasMoreTokens(); type = tok.nextToken().trim()) {
               }

               if ("frame".equalsIgnoreCase(type)) {
                  String name = this.extractAttribute("name", tag);
                  String src = this.extractAttribute("src", tag);
                  // A frame lacking either attribute is ignored entirely and adds nothing to
                  // either row.
                  if (name != null && src != null) {
                     boolean seen = frameUrls.contains(this.resolveUrl(documentResourceKey, src));
                     frameNames.addElement(name);
                     frameUrls.addElement(this.resolveUrl(documentResourceKey, src));
                     if (!seen) {
                        this.scanFrames(this.resolveUrl(documentResourceKey, src), frameNames, frameUrls);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * The result starts with documentResourceKey itself, followed by every resolved reference in
    * depth-first discovery order, each listed once. References are listed even when the map has no
    * entry for them; only HTML entries are scanned further.
    */
   public String[] findReferencedUrls(String documentResourceKey) {
      Vector referencesKeys = new Vector();
      this.scanReferences(documentResourceKey, referencesKeys);
      String[] result = new String[referencesKeys.size()];
      referencesKeys.copyInto(result);
      return result;
   }

   private void scanReferences(String documentResourceKey, Vector referencesUrls) {
      // The key is added before its document is read, so the vector doubles as a visited set and
      // cycles among documents terminate.
      if (referencesUrls.contains(documentResourceKey)) {
         return;
      }
      referencesUrls.addElement(documentResourceKey);

      Transfer doc = (Transfer)this.resources.get(documentResourceKey);
      if (doc != null && "text/html".equals(doc.mimeType)) {
         String document = new String(doc.data);

         int nextStart;
         for(nextStart = document.indexOf(60); nextStart != -1; nextStart = document.indexOf(60, nextStart + 1)) {
            int end = document.indexOf(62, nextStart);
            if (end != -1) {
               String tag = document.substring(nextStart + 1, end);
               StringTokenizer tok = new StringTokenizer(tag);

               String name;
               for(name = tok.hasMoreTokens() ? tok.nextToken().trim() : ""; name.length() == 0 && tok.hasMoreTokens(); name = tok.nextToken().trim()) {
               }

               String src;
               // Each recognised tag passes one attribute through resolveUrl back into this
               // method; targets such as images get recorded and then stop at the mime type check.
               if ("frame".equalsIgnoreCase(name)) {
                  src = this.extractAttribute("src", tag);
                  if (src != null) {
                     this.scanReferences(this.resolveUrl(documentResourceKey, src), referencesUrls);
                  }
               } else if ("img".equalsIgnoreCase(name)) {
                  src = this.extractAttribute("src", tag);
                  if (src != null) {
                     this.scanReferences(this.resolveUrl(documentResourceKey, src), referencesUrls);
                  }
               } else if ("link".equalsIgnoreCase(name)) {
                  src = this.extractAttribute("src", tag);
                  if (src != null) {
                     this.scanReferences(this.resolveUrl(documentResourceKey, src), referencesUrls);
                  }
               } else if ("script".equalsIgnoreCase(name)) {
                  src = this.extractAttribute("src", tag);
                  if (src != null) {
                     this.scanReferences(this.resolveUrl(documentResourceKey, src), referencesUrls);
                  }
               } else {
                  String code;
                  if ("input".equalsIgnoreCase(name)) {
                     code = this.extractAttribute("type", tag);
                     if ("image".equalsIgnoreCase(code)) {
                        src = this.extractAttribute("src", tag);
                        if (src != null) {
                           this.scanReferences(this.resolveUrl(documentResourceKey, src), referencesUrls);
                        }
                     }
                  } else if ("body".equalsIgnoreCase(name)) {
                     code = this.extractAttribute("background", tag);
                     if (code != null) {
                        this.scanReferences(this.resolveUrl(documentResourceKey, code), referencesUrls);
                     }
                  } else if ("table".equalsIgnoreCase(name)) {
                     code = this.extractAttribute("background", tag);
                     if (code != null) {
                        this.scanReferences(this.resolveUrl(documentResourceKey, code), referencesUrls);
                     }
                  } else if ("applet".equalsIgnoreCase(name)) {
                     // For an applet, codebase is given a trailing slash, or is empty when absent
                     // so paths resolve against the page directory, and is prefixed to each
                     // archive entry or, when there is no archive, to the code attribute.
                     code = this.extractAttribute("code", tag);
                     String codebase = this.extractAttribute("codebase", tag);
                     if (codebase != null) {
                        if (!codebase.endsWith("/")) {
                           codebase = codebase + '/';
                        }
                     } else {
                        codebase = "";
                     }

                     String archive = this.extractAttribute("archive", tag);
                     if (archive != null) {
                        // A comma (char 44) selects the split path: with archive "a.jar, b.jar"
                        // and codebase "lib", the page-relative URLs lib/a.jar and lib/b.jar are
                        // scanned; blank pieces such as the one after a trailing comma are
                        // skipped.
                        if (archive.indexOf(44) != -1) {
                           StringTokenizer archiveTok = new StringTokenizer(archive, ",", false);

                           while(archiveTok.hasMoreTokens()) {
                              String archiveValue = archiveTok.nextToken().trim();
                              if (archiveValue.length() > 0) {
                                 this.scanReferences(this.resolveUrl(documentResourceKey, codebase + archiveValue), referencesUrls);
                              }
                           }
                        } else {
                           this.scanReferences(this.resolveUrl(documentResourceKey, codebase + archive), referencesUrls);
                        }
                     } else {
                        this.scanReferences(this.resolveUrl(documentResourceKey, codebase + code), referencesUrls);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Looks for the attribute name case-insensitively at a word start (index 0 or after whitespace)
    * followed, after optional spaces, by '='. The value after '=' (char 61) is returned without
    * quotes when it opens with a double quote that is closed; otherwise the first
    * whitespace-separated token is returned. For tag "img SRC = \"a b.gif\" alt=x",
    * extractAttribute("src", tag) gives "a b.gif". Returns null when no such attribute is found.
    */
   private String extractAttribute(String name, String tag) {
      for(int i = 0; i < tag.length() - name.length(); ++i) {
         if (name.equalsIgnoreCase(tag.substring(i, i + name.length()))
               && (i == 0 || Character.isWhitespace(tag.charAt(i - 1)))
               && tag.substring(i + name.length()).trim().startsWith("=")) {
            int valueStart = tag.indexOf(61, i + name.length());
            ++valueStart;
            if (valueStart <= 0) {
               return null;
            }

            String value = tag.substring(valueStart).trim();
            if (value.startsWith("\"")) {
               int end = value.indexOf(34, 1);
               if (end != -1) {
                  return value.substring(1, end);
               }
            }

            StringTokenizer tok = new StringTokenizer(value);

            for(value = ""; value.length() == 0 && tok.hasMoreTokens(); value = tok.nextToken().trim()) {
            }

            return value;
         }
      }

      return null;
   }

   private String resolveUrl(String documentUrl, String relativeUrl) {
      String base;
      if (relativeUrl.indexOf("://") != -1) {
         return relativeUrl;
      } else if (relativeUrl.startsWith("/")) {
         base = "";
         int end = documentUrl.indexOf(47, 8);
         if (end != -1) {
            base = documentUrl.substring(0, end);
         }

         return base + relativeUrl;
      } else {
         base = "";
         int last = documentUrl.lastIndexOf(47);
         if (last != -1) {
            base = documentUrl.substring(0, last + 1);
         }

         return base + relativeUrl;
      }
   }
}
