package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Title, creator and notes of a recording folder, kept as Key=value lines (Title, Creator, Notes)
 * in the folder's INFO file, next to its INDEX. FileInfo.restrictAccess keeps the owner, group
 * and mode in the same file.
 */
public class FileInfoHelper {

    public static final String INFO_FILE = "INFO";

    public String title;
    public String creator;
    public String notes;

    /**
     * Returns null when the folder holds no INFO file.
     */
    public static FileInfoHelper load(File dir) {
        Properties p = read(dir);
        if (p == null) return null;
        FileInfoHelper info = new FileInfoHelper();
        info.title = p.getProperty("Title", "");
        info.creator = p.getProperty("Creator", "");
        info.notes = p.getProperty("Notes", "");
        return info;
    }

    public static void store(File dir, String title, String creator, String notes) {
        Properties p = read(dir);
        if (p == null) p = new Properties();
        p.put("Title", title);
        p.put("Creator", creator);
        p.put("Notes", notes);
        write(dir, p);
    }

    /**
     * No title or notes, and the user as creator.
     */
    public static FileInfoHelper defaults() {
        FileInfoHelper info = new FileInfoHelper();
        info.title = "";
        info.creator = System.getProperty("user.name", "");
        info.notes = "";
        return info;
    }

    static Properties read(File dir) {
        File f = new File(dir, INFO_FILE);
        if (!f.isFile()) return null;
        Properties p = new Properties();
        try {
            FileInputStream in = new FileInputStream(f);
            p.load(in);
            in.close();
        } catch (IOException e) {
            System.err.println("Error reading " + f + " <" + e + ">");
        }
        return p;
    }

    static void write(File dir, Properties p) {
        File f = new File(dir, INFO_FILE);
        try {
            FileOutputStream out = new FileOutputStream(f);
            p.store(out, null);
            out.close();
        } catch (IOException e) {
            System.err.println("Error writing " + f + " <" + e + ">");
        }
    }
}
