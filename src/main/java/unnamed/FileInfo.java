package unnamed;

/**
 * Owner, group and mode of an entry of the media server's file system. The mode holds bit 9 for a
 * recording (clear for a directory), then playback, record and browse bits for the owner (8 to
 * 6), the group (5 to 3) and everyone else (2 to 0).
 */
public class FileInfo {

    public String owner = "";
    public String group = "";
    public int mode;

    /**
     * Gives a recording folder its owner, group and mode, kept in the folder's INFO file.
     */
    public static void restrictAccess(java.io.File dir, int mode, String owner, String group) {
        java.util.Properties p = FileInfoHelper.read(dir);
        if (p == null) p = new java.util.Properties();
        p.put("Owner", owner);
        p.put("Group", group);
        p.put("Mode", String.valueOf(mode));
        FileInfoHelper.write(dir, p);
    }

    public boolean isRecording() {
        return (mode & (1 << 9)) != 0;
    }

    /**
     * The mode as text: 'r' for a recording or 'd' for a directory, then "prb" for owner, group
     * and others with '-' for each right not granted. For example 992 gives "rprbp-----".
     */
    public static String formatMode(int mode) {
        StringBuffer b = new StringBuffer();
        b.append((mode & (1 << 9)) != 0 ? 'r' : 'd');
        for (int bit = 8; bit >= 0; bit--) {
            b.append((mode & (1 << bit)) != 0 ? "prb".charAt((8 - bit) % 3) : '-');
        }
        return b.toString();
    }
}
