/*
 * Accepts files whose trimmed, lower-cased name ends in ".mwb", plus directories unless built to
 * reject them. Two cached instances exist, one per directory setting, and each serves as a Swing
 * chooser filter, a java.io.FileFilter and a FilenameFilter.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public class WhiteboardFileFilter extends FileFilter implements java.io.FileFilter, FilenameFilter {
    
    public static final String extension = ".mwb";
    public static final String description = "Whiteboard Documents (*.mwb)";
    
    /**
     * Created lazily by the synchronized getters and reused afterwards.
     */
    private static WhiteboardFileFilter instance;
    private static WhiteboardFileFilter altInstance;
    
    private boolean acceptDirectories = true;
    
    private WhiteboardFileFilter() {
        this(true);
    }
    
    private WhiteboardFileFilter(boolean acceptDirectories) {
        this.acceptDirectories = acceptDirectories;
    }
    
    public static synchronized WhiteboardFileFilter getInstance() {
        if (instance == null)
            instance = new WhiteboardFileFilter();
        return instance;
    }
    
    /**
     * True returns the shared default; false returns a second cached instance that rejects
     * directories.
     */
    public static synchronized WhiteboardFileFilter getInstance(boolean acceptDirectories) {
        if (acceptDirectories)
            return getInstance();
        else {
            if (altInstance == null)
                altInstance = new WhiteboardFileFilter(acceptDirectories);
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
     * Static, so usable without an instance. "Board.MWB" passes; "board.mwb.old" does not, since
     * only a trailing ".mwb" counts.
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
        if (obj instanceof WhiteboardFileFilter) {
            return ((WhiteboardFileFilter) obj).acceptDirectories == acceptDirectories;
        }
        return false;
    }
}
