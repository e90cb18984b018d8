/*
 * Accepts GIF, JPEG and PNG files by their lower-cased, trimmed name suffix, and directories when
 * configured to. Each configuration is created once on first request through a synchronized static
 * getter and then cached, and the same object serves as a Swing chooser filter, a
 * java.io.FileFilter and a FilenameFilter, so the typed getters only return it under a narrower
 * type.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public class ImageFileFilter extends FileFilter implements java.io.FileFilter, FilenameFilter {
    
    public static final String gifExtension = ".gif";
    public static final String jpgExtension = ".jpg";
    public static final String jpegExtension = ".jpeg";
    public static final String pngExtension = ".png";
    
    /**
     * Cached instances, one per configuration, created lazily under the class lock.
     */
    private static ImageFileFilter instance;
    private static ImageFileFilter altInstance;
    private static ImageFileFilter gifOnlyInstance;
    private static ImageFileFilter jpegOnlyInstance;
    private static ImageFileFilter pngOnlyInstance;
    
    /**
     * These defaults are overwritten by the four-flag constructor, which every instance passes
     * through.
     */
    private boolean acceptDirectories = true;
    private boolean acceptGif = true;
    private boolean acceptJpeg = true;
    private boolean acceptPng = true;
    
    private ImageFileFilter() {
        this(true, true, true, true);
    }
    
    private ImageFileFilter(boolean acceptDirectories, boolean acceptGif, boolean acceptJpeg, boolean acceptPng) {
        this.acceptDirectories = acceptDirectories;
        this.acceptGif = acceptGif;
        this.acceptJpeg = acceptJpeg;
        this.acceptPng = acceptPng;
    }
    
    public static synchronized ImageFileFilter getInstance() {
        if (instance == null)
            instance = new ImageFileFilter();
        return instance;
    }
    
    public static synchronized ImageFileFilter getGifFilter() {
        if (gifOnlyInstance == null)
            gifOnlyInstance = new ImageFileFilter(true, true, false, false);
        return gifOnlyInstance;
    }
    
    public static synchronized ImageFileFilter getJpegFilter() {
        if (jpegOnlyInstance == null)
            jpegOnlyInstance = new ImageFileFilter(true, false, true, false);
        return jpegOnlyInstance;
    }
    
    public static synchronized ImageFileFilter getPngFilter() {
        if (pngOnlyInstance == null)
            pngOnlyInstance = new ImageFileFilter(true, false, false, true);
        return pngOnlyInstance;
    }
    
    /**
     * True gives the shared all-types instance; false gives a separately cached all-types instance
     * that rejects directories.
     */
    public static synchronized ImageFileFilter getInstance(boolean acceptDirectories) {
        if (acceptDirectories)
            return getInstance();
        else {
            if (altInstance == null)
                altInstance = new ImageFileFilter(acceptDirectories, true, true, true);
            return altInstance;
        }
    }
    
    /**
     * These getters return the same cached objects as getInstance, typed for the interface a
     * caller needs.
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
     * Directories pass or fail by the flag alone, whatever their name; anything else must match an
     * enabled extension.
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
     * This form checks only the name, ignoring dir and acceptDirectories, so a directory called
     * "shots.png" passes.
     */
    public boolean accept(File f, String name) {
        return matchesName(name);
    }
    
    public boolean matchesFile(File file) {
        return matchesName(file.getName());
    }
    
    /**
     * Matching ignores case and surrounding whitespace: "Photo.JPEG " becomes "photo.jpeg" and
     * passes when JPEG is enabled. name must not be null.
     */
    public boolean matchesName(String name) {
        name = name.toLowerCase().trim();
        return (acceptGif && name.endsWith(gifExtension)) || (acceptPng && name.endsWith(pngExtension)) ||
                (acceptJpeg && (name.endsWith(jpgExtension) || name.endsWith(jpegExtension)));
    }
    
    /**
     * The started flag puts ", " only between groups. All types give "Image Files (*.gif, *.jpg,
     * *.jpeg, *.png)"; the GIF-only filter gives "Image Files (*.gif)".
     */
    public String getDescription() {
        StringBuffer buf = new StringBuffer("Image Files (");
        boolean started = false;
        if (acceptGif) {
            buf.append("*" + gifExtension);
            started = true;
        }
        if (acceptJpeg) {
            if (started)
                buf.append(", ");
            buf.append("*" + jpgExtension + ", *" + jpegExtension);
            started = true;
        }
        if (acceptPng) {
            if (started)
                buf.append(", ");
            buf.append("*" + pngExtension);
            started = true;
        }
        buf.append(')');
        return buf.toString();
    }
    
    public String toString() {
        return getDescription();
    }
    
    /**
     * Two filters are equal when all four flags match, whichever instances they are.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ImageFileFilter) {
            ImageFileFilter other = (ImageFileFilter) obj;
            return other.acceptDirectories == acceptDirectories && other.acceptGif == acceptGif &&
                    other.acceptJpeg == acceptJpeg && other.acceptPng == acceptPng;
        }
        return false;
    }
    
    /**
     * Packs the four flags into bits 3 to 0 so equal filters hash equally; the default filter
     * hashes to 15, the GIF-only one to 12.
     */
    public int hashCode() {
        return (acceptDirectories ? 8 : 0) | (acceptGif ? 4 : 0) | (acceptJpeg ? 2 : 0) | (acceptPng ? 1 : 0);
    }
}
