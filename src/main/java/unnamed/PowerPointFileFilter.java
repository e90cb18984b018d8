/*
 * Accepts files whose trimmed, lower-cased name ends in ".ppt", plus directories unless built to
 * reject them. Two cached instances exist, one per directory setting, and each serves as a Swing
 * chooser filter, a java.io.FileFilter and a FilenameFilter.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public class PowerPointFileFilter extends FileFilter implements java.io.FileFilter, FilenameFilter {

    public static final String extension = ".ppt";
    public static final String description = "MS PowerPoint files";

    /**
     * Created lazily by the synchronized getters and reused afterwards.
     */
    private static PowerPointFileFilter instance;
    private static PowerPointFileFilter altInstance;

    private boolean acceptDirectories = true;

    private PowerPointFileFilter() {
        this(true);
    }

    private PowerPointFileFilter(boolean acceptDirectories) {
        this.acceptDirectories = acceptDirectories;
    }
    
    public static synchronized PowerPointFileFilter getInstance() {
        if (instance == null)
            instance = new PowerPointFileFilter();
        return instance;
    }
    
    /**
     * True returns the shared default; false returns a second cached instance that rejects
     * directories.
     */
    public static synchronized PowerPointFileFilter getInstance(boolean acceptDirectories) {
        if (acceptDirectories)
            return getInstance();
        else {
            if (altInstance == null)
                altInstance = new PowerPointFileFilter(acceptDirectories);
            return altInstance;
        }
    }

    /**
     * These return the same cached instances, typed for the interface a caller needs.
     */
    public static synchronized java.io.FileFilter getFileFilter() {
        return getInstance();
    }
    
    public static synchronized java.io.FileFilter getFileFilter(boolean acceptDirectories) {
        return getInstance(acceptDirectories);
    }
    
    public static synchronized java.io.FilenameFilter getFilenameFilter() {
        return getInstance();
    }
    
    public static synchronized java.io.FilenameFilter getFilenameFilter(boolean acceptDirectories) {
        return getInstance(acceptDirectories);
    }
    
    public static synchronized FileFilter getSwingFilter() {
        return getInstance();
    }
    
    public static synchronized FileFilter getSwingFilter(boolean acceptDirectories) {
        return getInstance(acceptDirectories);
    }

    /**
     * Directories pass or fail by the flag alone; other files by name.
     */
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return acceptDirectories;
        }
        if (matchesFile(f))
            return true;
        return false;
    }

    /**
     * Checks only the name, ignoring dir and acceptDirectories.
     */
    public boolean accept(File f, String name) {
        return matchesName(name);
    }

    public static boolean matchesFile(File file) {
        return matchesName(file.getName());
    }

    /**
     * Static, so usable without an instance. "Slides.PPT" passes; "slides.pptx" does not, since
     * only a trailing ".ppt" counts.
     */
    public static boolean matchesName(String name) {
        return name.toLowerCase().trim().endsWith(extension);
    }
    
    public String getDescription() {
        return description;
    }
    
    public String toString() {
        return getDescription();
    }

    /**
     * Equality rests only on the directory flag.
     */
    public boolean equals(Object obj) {
        if (obj instanceof PowerPointFileFilter) {
            return ((PowerPointFileFilter) obj).acceptDirectories == acceptDirectories;
        }
        return false;
    }
}
