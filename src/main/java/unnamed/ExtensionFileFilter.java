/*
 * Acts as both a Swing and a java.io file filter. It accepts a file when the file's lowercased
 * extension is a key in the table, and it can also accept any directory. Extensions are stored
 * lowercased, and only the presence of a key matters; the value stored is the filter itself.
 */
package unnamed;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter implements
        java.io.FileFilter {
    /**
     * Keys are lowercased extensions. The table is created lazily by addExtension, which both
     * constructors call first.
     */
    private Hashtable extensions;
    private String description;
    private String label;
    private boolean acceptDirectories = true;

    public ExtensionFileFilter(String extension, String description) {
        addExtension(extension);
        this.description = description;
        this.acceptDirectories = true;
    }

    public ExtensionFileFilter(String extension, String description,
            boolean acceptDirectories) {
        addExtension(extension);
        this.description = description;
        this.acceptDirectories = acceptDirectories;
    }

    public boolean accept(File f) {
        if (f != null) {
            if (acceptDirectories && f.isDirectory()) {
                return true;
            }
            String extension = getExtension(f);
            // Both sides are lowercased, so "PNG" and "png" match each other.
            if (extension != null && extensions.get(getExtension(f)) != null) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        String extensionList = "(";
        // Hashtable gives no defined key order, and the patterns are joined with no separator, for
        // example "(*.png*.jpg)".
        Enumeration enm = extensions.keys();
        while (enm.hasMoreElements()) {
            String ext = (String) enm.nextElement();
            String entry = "*." + ext;
            extensionList += entry;
        }
        extensionList += ")";
        return description + " " + extensionList;
    }

    public void addExtension(String extension) {
        if (extensions == null) {
            extensions = new Hashtable(5);
        }
        extensions.put(extension.toLowerCase(), this);
    }

    public String getExtension(File f) {
        if (f != null) {
            String filename = f.getName();
            // i > 0 rules out names that start with a dot, such as ".profile", and i < length - 1
            // rules out a trailing dot. So "a.TXT" gives "txt" and "notes." gives null.
            int i = filename.lastIndexOf('.');
            if (i > 0 && i < filename.length() - 1) {
                return filename.substring(i + 1).toLowerCase();
            }
        }
        return null;
    }
}
