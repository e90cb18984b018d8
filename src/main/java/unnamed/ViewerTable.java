/*
 * Keeps a table that maps media types to external viewer paths, stored as a properties file in the
 * directory returned by NetUtil.getUserDirPath. Both public methods go through updateViewerTable.
 * That method takes a lock file with FileLocker, loads the whole file, and either reads one entry
 * or sets one entry and rewrites the whole file. The lock is released in a finally block. If
 * locking fails, the error is printed and the work goes ahead unlocked.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ViewerTable
{
  private static String propertiesFilePath;
  private static String lockFilePath;

  static
  {
    propertiesFilePath = NetUtil.getUserDirPath();
    lockFilePath = propertiesFilePath +
      File.separatorChar + "ext_app.lck";
    propertiesFilePath = propertiesFilePath +
      File.separatorChar + "ext_app.properties";
  }

  /**
   * Returns null when the file does not exist or has no entry for the type.
   */
  public static String getViewer(String mediaType)
    throws IOException
  {
    return updateViewerTable(mediaType, null, true);
  }

  /**
   * appPath must not be null, because Properties rejects null values with a NullPointerException.
   */
  public static void setViewer(String mediaType, String appPath)
    throws IOException
  {
    updateViewerTable(mediaType, appPath, false);
  }

  private static String updateViewerTable(String mediaType, String appPath, boolean doget)
    throws IOException
  {
    String rval = null;

    String lockToken = null;
    File lockFile = new File(lockFilePath);
    try
    {
      lockToken = FileLocker.acquire(lockFile);
    }
    catch (IOException ioex)
    {
      System.err.println("Error when locking " +
        "lockfile '" + lockFile +
        "', ignoring it. <" +
        ioex + ">");
    }

    try
    {
    File propertiesFile = new File(propertiesFilePath);

    Properties props = new Properties();
    // A missing file leaves the table empty. A later set creates the file.
    if (propertiesFile.exists())
    {
      InputStream is = new FileInputStream(propertiesFile);
      try
      {
        props.load(is);
      }
      finally
      {
        is.close();
      }
    }

    if (doget)
    {
      rval = props.getProperty(mediaType);
    }
    else
    {
      // Rewrites the whole file, so every other entry that was loaded is kept.
      props.setProperty(mediaType, appPath);
      OutputStream os = new FileOutputStream(propertiesFile);
      try
      {
        props.store(os, "Table of external viewers for media types");
        os.flush();
      }
      finally
      {
        os.close();
      }
    }

    }
    finally
    {
    // Releases the lock only if it was actually acquired. A failed release is printed rather than
    // thrown, so it cannot mask the result or an earlier exception.
    if (lockToken != null)
    {
      try
      {
        FileLocker.release(lockFile, lockToken);
      }
      catch (IOException ioex)
      {
        System.err.println("Error when unlocking " +
          "lockfile '" + lockFile +
          "'. <" +
          ioex + ">");
      }
    }
    }

    return rval;
  }
}
