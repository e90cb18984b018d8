package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File types of sessions and recordings: session descriptions saved as ".sdp" files.
 */
public class MediaTypes {

    public static boolean isMediaFile(String name) {
        return name != null && name.toLowerCase().endsWith(".sdp");
    }

    public static boolean isMediaFile(File file) {
        return file.isFile() && isMediaFile(file.getName());
    }

    public static boolean isSessionFile(String name) {
        return isMediaFile(name);
    }

    /** Session files, and directories too when withDirectories is set. */
    public static FilenameFilter getListFilter(final boolean withDirectories) {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return isSessionFile(name) ||
                    (withDirectories && new File(dir, name).isDirectory());
            }
        };
    }

    public static FilenameFilter getFilter() {
        return getListFilter(true);
    }

    public static FilenameFilter getDialogFilter() {
        return getListFilter(true);
    }
}
