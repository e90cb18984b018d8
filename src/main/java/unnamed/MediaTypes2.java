/*
 * Maps file extensions to MIME type strings, first through a fixed built-in table and then through
 * a per-user properties file that setMimeType can add to. Lookups by File take the text after the
 * last dot and delegate to the String overload, which lowercases and trims the extension. Every
 * read or write of the user file goes through accessTypeTable, which holds a lock file through
 * FileLocker while it loads, queries or rewrites the whole properties file. guessMimeType and
 * isDisplayable are separate fixed checks that never touch the user file.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class MediaTypes2
{
    private static final boolean DEBUG = false;

    /**
     * Set once in the static block to the full path of the properties file in the directory given
     * by NetUtil.getUserDirPath.
     */
    private static String propertiesPath;

    /**
     * Lock file beside the properties file, held by accessTypeTable while it reads or writes the
     * table.
     */
    private static String lockFilePath;

    static
    {

        // Both paths share the user directory, so lockFilePath must be built before propertiesPath
        // is overwritten with the file name appended.
        propertiesPath = NetUtil.getUserDirPath();

        lockFilePath = propertiesPath + File.separatorChar + "filetypes.lck";

        propertiesPath = propertiesPath + File.separatorChar
                                        + "filetypes.properties";
    }

    /**
     * Parallel to MIME_TYPES: the extension at index i maps to the type at the same index, so both
     * arrays must keep the same length (40) and order; for example 'jpg' sits at index 9 and maps
     * to 'image/jpeg'.
     */
    private static final String[] EXTENSIONS = { "html", "htm", "txt",
                                                 "diff", "patch", "list", "tsv", "gif", "jpeg",
                                                 "jpg", "tiff", "tif", "xbm", "ps", "eps", "pdf", "rtf", "java",
                                                 "mif", "dvi", "man", "tar", "au", "snd", "mpeg", "mpg", "qt",
                                                 "ns-proxy", "sdp", "sdx", "sit", "hqx", "mml", "xml", "css", "doc",
                                                 "bmp", "zip", "js", "png" };

    private static final String[] MIME_TYPES = { "text/html", "text/html",
                                                 "text/plain;charset=ISO-8859-1", "text/plain",
                                                 "text/plain", "text/plain",
                                                 "text/tab-separated-values;charset=ISO-8859-1",
                                                 "image/gif", "image/jpeg", "image/jpeg", "image/tiff",
                                                 "image/tiff", "image/x-xbitmap", "application/postscript",
                                                 "application/postscript", "application/pdf", "application/rtf",
                                                 "text/plain", "application/x-mif", "application/x-dvi",
                                                 "application/x-troff-man", "application/x-tar", "audio/basic",
                                                 "audio/basic", "video/mpeg", "video/mpeg", "video/quicktime",
                                                 "application/x-ns-proxy-autoconfig", "application/sdp",
                                                 "application/x-sdx", "application/x-stuffit",
                                                 "application/mac-binhex40", "application/mathml", "text/xml",
                                                 "text/css", "application/msword", "image/bmp", "application/zip",
                                                 "application/x-javascript", "image/png" };

    /**
     * Returned directly by getKnownTypes; no lookup in this class consults it.
     */
    private static final String[] KNOWN_TYPES = {
                                                 "application/ecmascript", "application/javascript",
                                                 "application/mac-binhex40", "application/mathml",
                                                 "application/msword", "application/octet-stream",
                                                 "application/pdf", "application/postscript", "application/rtf",
                                                 "application/sdp", "application/x-dvi",
                                                 "application/x-ecmascript", "application/x-javascript",
                                                 "application/x-mif", "application/x-ns-proxy-autoconfig",
                                                 "application/x-sdx", "application/x-stuffit", "application/x-tar",
                                                 "application/x-troff-man", "application/zip",

                                                 "audio/basic",

                                                 "image/bmp", "image/gif", "image/jpeg", "image/png",
                                                 "image/tiff", "image/x-xbitmap",

                                                 "text/css", "text/html", "text/plain",
                                                 "text/plain;charset=ISO-8859-1",
                                                 "text/tab-separated-values;charset=ISO-8859-1", "text/xml",

                                                 "video/mpeg", "video/quicktime" };

    /**
     * Guesses the media type (MIME) of a specified file, based on the file's
     * extension.
     */
    public static String getMimeType(String type)
    {
        return getMimeType(type, "text/plain"); // default is "text/plain"
    }

    /**
     * Guesses the media type (MIME) of a specified file, based on the file's
     * extension.
     */
    public static String getMimeType(String type, String defaultType)
    {

        // Built-in entries win: the user table is read only when the extension is not in
        // EXTENSIONS, so a stored entry for 'html' is never returned.
        if (type != null)
        {
            // The argument is an extension without the dot, so ' JPG ' becomes 'jpg' and matches
            // index 9.
            type = type.toLowerCase().trim();

            String user;

            for (int i = 0; i < EXTENSIONS.length; i++)
            {
                if (type.equals(EXTENSIONS[i]))
                {
                    return MIME_TYPES[i];
                }
            }

            try
            {
                // Each miss takes the lock and rereads the properties file from disk, because
                // accessTypeTable builds a new Properties on every call.
                user = readMimeType(type);
                if (user == null)
                {
                    return defaultType;
                }
                else
                {
                    return user;
                }
            }
            catch (IOException ex)
            {
                // A failed read is reported on stderr and treated like an unknown extension.
                System.err.println("Error when reading user's file type table. <" + ex
                        + ">");
                return defaultType;
            }
        }
        else
        {
            return defaultType;
        }
    }

    /**
     * Guesses the media type (MIME) of a specified file, based on the file's
     * extension. If no mime type could be found, <code>defaultType</code> will be returned
     * instead.
     */
    public static String getMimeType(File file, String defaultType)
    {
        int i;
        if (file != null)
        {
            // Only the part after the last dot counts, so 'a.tar.gz' gives 'gz'; a name with no
            // dot returns defaultType without reading the user table.
            i = file.getName().lastIndexOf('.');
            if (i != -1)
            {
                return getMimeType(file.getName().substring(i + 1), defaultType);
            }
            else
            {
                return defaultType;
            }
        }
        else
        {
            return defaultType;
        }
    }

    /**
     * Guesses the media type (MIME) of a specified file, based on the file's
     * extension.
     */
    public static String getMimeType(File file)
    {
        // Behaves like the two-argument File overload with 'text/plain' as the default.
        int i;
        if (file != null)
        {
            i = file.getName().lastIndexOf('.');
            if (i != -1)
            {
                return getMimeType(file.getName().substring(i + 1), "text/plain");
            }
            else
            {
                return "text/plain";
            }
        }
        else
        {
            return "text/plain"; // default is "text/plain"
        }
    }

    /**
     * Gets all known media types (MIME).
     */
    public static String[] getKnownTypes()
    {
        // Returns the internal array itself, so a caller writing into it changes what every later
        // caller sees.
        return KNOWN_TYPES;
    }

    /**
     * Guesses the media type (MIME) of a specified file, based on the file's
     * extension. Convenience method for the common types.
     */
    public static String guessMimeType(File file)
    {
        // Unlike getMimeType, this covers only ten extensions and never reads the user table. It
        // falls back to 'application/octet-stream', also for a null file or a name without a dot.
        int i;
        String fileext;
        if (file != null)
        {
            i = file.getName().lastIndexOf('.');
            if (i != -1)
            {
                // Lowercased so that 'PHOTO.JPG' yields 'image/jpeg'.
                fileext = file.getName().substring(i + 1).toLowerCase().trim();

                if ("htm".equals(fileext))
                {
                    return "text/html";
                }
                else if ("html".equals(fileext))
                {
                    return "text/html";
                }
                else if ("txt".equals(fileext))
                {
                    return "text/plain";
                }
                else if ("jpg".equals(fileext))
                {
                    return "image/jpeg";
                }
                else if ("jpeg".equals(fileext))
                {
                    return "image/jpeg";
                }
                else if ("gif".equals(fileext))
                {
                    return "image/gif";
                }
                else if ("png".equals(fileext))
                {
                    return "image/png";
                }
                else if ("xml".equals(fileext))
                {
                    return "text/xml";
                }
                else if ("sdp".equals(fileext))
                {
                    return "application/sdp";
                }
                else if ("sdx".equals(fileext))
                {
                    return "application/x-sdx";
                }
            }
        }

        // default type is "application/octet-stream"
        return "application/octet-stream";
    }

    /**
     * Tests whether a specified media type can normally be viewed/displayed
     * by a browser.
     */
    public static boolean isDisplayable(String mediaType)
    {

        if (mediaType == null)
        {
            return false;
        }

        // Parameters after ';' are dropped and the rest is trimmed, so 'text/html; charset=UTF-8'
        // compares as 'text/html'.
        int semicolon = mediaType.indexOf(';');

        // ignore the possible "charset=xyz" suffix in the string
        if (semicolon > -1)
        {
            mediaType = mediaType.substring(0, semicolon);
        }

        // we need to trim any possible white paces
        mediaType = mediaType.trim();

        // Matching is exact and case-sensitive after stripping, so 'Text/HTML' returns false. The
        // list also accepts types such as 'text/javascript' and 'application/xml' that the
        // built-in extension table never produces.
        return ("text/html".equals(mediaType) || "text/plain".equals(mediaType)
                || "text/css".equals(mediaType) || "text/ecmascript".equals(mediaType)
                || "text/javascript".equals(mediaType) || "text/mml".equals(mediaType)
                || "text/xml".equals(mediaType) || "image/jpeg".equals(mediaType)
                || "image/gif".equals(mediaType) || "image/png".equals(mediaType)
                || "application/java".equals(mediaType)
                || "application/mathml".equals(mediaType)
                || "application/xml".equals(mediaType)
                || "application/x-javascript".equals(mediaType)
                || "application/javascript".equals(mediaType)
                || "application/x-ecmascript".equals(mediaType)
                || "application/ecmascript".equals(mediaType)
                || "application/sdp".equals(mediaType)
                || "application/x-sdp".equals(mediaType)
                || "application/x-sdx".equals(mediaType));
    }

    /**
     * Set the mime type for a specified extension in the user's
     * preferences database.
     */
    public static void setMimeType(String type, String mimeType)
    {
        // A null extension is ignored, and storage errors are printed rather than thrown. The key
        // is lowercased and trimmed the same way getMimeType normalizes its lookup.
        if (type != null)
        {
            try
            {
                storeMimeType(type.toLowerCase().trim(), mimeType);
            }
            catch (IOException ex)
            {
                System.err.println("Error when storing file type info. <" + ex + ">");
            }
        }
    }

    /**
     * Set the mime type for a specified file, based on the file's extension,
     * in the user's preferences database.
     */
    public static void setMimeType(File file, String mimeType)
    {
        int i;
        if (file != null)
        {
            // A file name without a dot stores nothing.
            i = file.getName().lastIndexOf('.');
            if (i != -1)
            {
                setMimeType(file.getName().substring(i + 1), mimeType);
            }
        }
    }

    // throws IOException
    /**
     * Get the mime type for a specified extension, in the user's
     * preferences database.
     */
    public static String readMimeType(String type) throws IOException
    {
        // Returns null when the extension has no entry, and getMimeType turns that into its
        // default.
        return accessTypeTable(type, null, true); // true -> read
    }

    // throws IOException
    /**
     * Set the mime type for a specified extension, in the user's
     * preferences database.
     */
    public static void storeMimeType(String type, String mimeType)
            throws IOException
    {
        // Rewrites the whole properties file with this entry added or replaced.
        accessTypeTable(type, mimeType, false); // false -> store
    }

    // throws IOException
    /**
     * Access and write to the file type table in a synchronized manner.
     */
    private static String accessTypeTable(String type, String mimeType,
                                          boolean isReadRequest) throws IOException
    {
        String mime = null;
        String key = null;

        // file locking for synchronized access
        File lockfile = new File(lockFilePath);
        try
        {
            // If locking fails, the method still proceeds without the lock, and key stays null so
            // the finally block skips the release.
            key = FileLocker.acquire(lockfile);
        }
        catch (IOException ex)
        {
            // continue
            System.err.println("Error when locking lockfile '" + lockfile
                    + "', ignoring it. <" + ex + ">");
        }

        // create reference to properties file
        File propertiesFile = new File(propertiesPath);

        // create empty properties
        Properties ps = new Properties();

        // The finally block releases the lock even when loading or storing throws; the IOException
        // still reaches the caller.
        try
        {
        // if a file exists then use it to initiate the properties
        if (propertiesFile.exists())
        {
            // A missing file starts the table empty, so the first store creates it.
            FileInputStream in = new FileInputStream(propertiesFile);
            try
            {
                ps.load(in);
            }
            finally
            {
                in.close();
            }
        }

        if (isReadRequest)
        {
            mime = ps.getProperty(type);
        }
        else
        {
            // Loading first keeps earlier entries, because store writes the full table. mimeType
            // must not be null, since Properties rejects null values with a NullPointerException.
            ps.setProperty(type, mimeType);
            FileOutputStream out = new FileOutputStream(propertiesFile);
            try
            {
                ps.store(out, "Table of media types for file extensions");
                out.flush();
            }
            finally
            {
                out.close();
            }
        }
        }
        finally
        {
        if (key != null)
        {
            try
            {
                // release the lock on the lockfile, if any
                FileLocker.release(lockfile, key);
            }
            catch (IOException ex)
            {
                // no actions needed
                System.err.println("Error when unlocking lockfile '" + lockfile
                        + "'. <" + ex + ">");
            }
        }
        }

        // Stays null for store requests.
        return mime;
    }

    // Very simple method for "use" of an object
    private static void discard(Object o)
    {
    }

}
