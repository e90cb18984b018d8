package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import prineto.util.OS;

/**
 * Application preference manager.
 *
 * <p>Values are looked up through a layered chain of {@link Properties}
 * instances, ordered from highest to lowest priority:
 *
 * <ol>
 *   <li>hard session overrides</li>
 *   <li>internal hard defaults</li>
 *   <li>custom hard defaults</li>
 *   <li>user settings</li>
 *   <li>soft session overrides</li>
 *   <li>custom soft defaults</li>
 *   <li>internal soft defaults</li>
 * </ol>
 *
 * <p>The store owns the {@code prineto.properties} file in the user data
 * directory, which contains the user settings. Changes are buffered until
 * saved, and the original values are remembered so that pending changes can
 * be reverted. File access is guarded by a file lock and persisted through a
 * write-to-temp-then-rename routine.
 */
public class PreferenceStore {

    private static final String DEFAULT_PROPERTIES_FILE = "prineto.default.properties";
    private static final String INITIAL_PROPERTIES_FILE = "prineto.initial.properties";
    private static final String PROPERTIES_FILE = "prineto.properties";

    private static final String AUTO_GENERATED_HEADER = " --- Automatically generated, do not edit! --- ";

    public static final String SOFT_DEFAULT_PREFIX = "default.soft.";
    public static final String HARD_DEFAULT_PREFIX = "default.hard.";

    private static final PreferenceStore INSTANCE = new PreferenceStore();

    //
    // Property layers. Each layer uses its predecessor as fall-back defaults.
    //

    private final Properties softInternal = new Properties();
    private final Properties softCustom = new Properties(softInternal);
    private final Properties softSession = new Properties(softCustom);
    private final Properties userSettings = new Properties(softSession);
    private final Properties hardCustom = new Properties(userSettings);
    private final Properties hardInternal = new Properties(hardCustom);
    private final Properties hardSession = new Properties(hardInternal);
    private final Properties changedSettings = new Properties(); // Values changed since the last save.
    private final Properties pendingSettings = new Properties(); // Original values of changed keys, kept for reverting.

    private File preferencesFile;
    private File backupFile;
    private File lockFile;

    private boolean readOnlyWarned;

    private PreferenceStore() {

        //
        // Read the optional user-level default properties file.
        //

        File f = null;
        try {

            f = defaultsFile();

            if (f.exists()) {
                Properties pref = new Properties();
                loadFile(f, pref);
                copyDefaults(pref, softCustom, hardCustom);
                System.out.println("Loaded custom default preferences from '" + f + "'.");
            }

        } catch (IOException e) {
            System.err.println("Error loading default preferences from '" + f + "': " + e.getMessage());
            // continue
        }

        //
        // Read the internal defaults. 
        //

        try {
            
            InputStream in = PreferenceStore.class.getResourceAsStream("/prineto/client/" + DEFAULT_PROPERTIES_FILE);
            Properties pref = new Properties();
            pref.load(in);
            in.close();
            copyDefaults(pref, softInternal, hardInternal);
            
        } catch (Exception e) {
            System.err.println("Error loading internal default preferences: " + e.getMessage());
            // continue
        }

        //
        // Determine the location of the user preferences.
        //

        preferencesFile = locatePreferencesFile();
        backupFile = new File(preferencesFile.getParentFile(), preferencesFile.getName() + ".new");
        lockFile = new File(preferencesFile.getParentFile(), preferencesFile.getName() + ".lock");

        //
        // Prepare to load preferences by creating the file lock.
        //

        String lockPass = null;

        lockPass = acquireLock(lockFile);

        //
        // Load the preferences. If the preferences file exists, then it is
        // loaded. Otherwise the backup file is loaded and stored as the
        // preferences file. If neither exists then we attempt to migrate from
        // the old preferences file. If there is no old preferences file to
        // migrate, then we load the initial defaults.
        //

        try {

            if (preferencesFile.exists()) {

                loadFile(preferencesFile, userSettings);

            } else if (backupFile.exists()) {

                loadFile(backupFile, userSettings);
                storeFile(preferencesFile, userSettings);

            } else if (!migrateLegacyFile()) {

                loadInitialDefaults(userSettings);
            }

        } catch (IOException e) {
            loadInitialDefaults(userSettings);

            System.err.println("Error reading preferences from '" + preferencesFile + "'");
            e.printStackTrace();

        } finally {

            //
            // Release the lock as soon as we're done loading the preferences.
            //

            releaseLock(lockFile, lockPass);
        }
    }

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    private File defaultsFile() {

        // The system property "mstar.pref_defaults" overrides the location.

        String defaultsDir = System.getProperty("mstar.pref_defaults");

        if (defaultsDir == null) {

            if (OS.isWindows() && !OS.isWindows9x() && JavaVersion.isJava15()) {
                StringBuffer sb = new StringBuffer(System.getenv("ALLUSERSPROFILE"));
                sb.append(File.separatorChar).append("Application Data");
                sb.append(File.separatorChar).append("Prineto");
                defaultsDir = sb.toString();
            } else if (OS.isMacintosh()) {
                defaultsDir = "/Users/Shared/Prineto";
            } else if (OS.isUnix()) {
                defaultsDir = "/usr/local/share/prineto";
            } else {
                defaultsDir = System.getProperty("user.home");
            }

            defaultsDir += File.separator + DEFAULT_PROPERTIES_FILE;
        }

        return new File(defaultsDir);
    }

    private void copyDefaults(Properties src, Properties softDefaults, Properties hardDefaults) {

        Properties dst = null;
        String key = null;

        for (Enumeration en = src.propertyNames(); en.hasMoreElements();) {

            String k = (String) en.nextElement();

            if (k.startsWith(SOFT_DEFAULT_PREFIX)) {
                key = k.substring(SOFT_DEFAULT_PREFIX.length());
                dst = softDefaults;
            } else if (k.startsWith(HARD_DEFAULT_PREFIX)) {
                key = k.substring(HARD_DEFAULT_PREFIX.length());
                dst = hardDefaults;
            } else {
                continue;
            }

            if(OS.isPocketPC())
            {
                dst.put(key, src.getProperty(k));
            }
            else
            {
                dst.setProperty(key, src.getProperty(k));
            }
        }
    }

    private File locatePreferencesFile() {

        // If running Windows 95, 98 or ME, prefix the name with user name.
        String fileName = PROPERTIES_FILE;
        if (OS.isWindows9x()) {
            String userName = NetUtil.sanitizeFileName(System.getProperty("user.name", "Def"));
            StringBuffer sb = new StringBuffer(userName);
            sb.append('.').append(PROPERTIES_FILE);
            fileName = sb.toString();
        }

        File file = new File(NetUtil.getUserDirPath(), fileName);

        return file;
    }

    private boolean migrateLegacyFile() {

        //
        // If an old preferences file with the given user name exists then use that.
        //

        String userName = NetUtil.sanitizeFileName(System.getProperty("user.name", "Def"));
        File file = new File(NetUtil.getUserDirPath(), "pref" + userName + ".properties");

        if (file.exists()) {
            try {
                loadFile(file, userSettings);
                storeFile(preferencesFile, userSettings);
                return true;

            } catch (IOException e) {
                System.err.println("Error migrating from old preferences file '" + file + "': " + e.getMessage());
                e.printStackTrace();
            }
        }

        //
        // On Windows 9x the anonymous preferences file may contain entries
        // that should be preserved. If it can be loaded, its entries are
        // stored to the preferences file.
        //

        if (OS.isWindows9x()) {

            file = new File(NetUtil.getUserDirPath(), PROPERTIES_FILE);

            if (file.exists()) {
                try {

                    loadFile(file, userSettings);
                    storeFile(preferencesFile, userSettings);
                    return true;

                } catch (IOException e) {
                    System.err.println("Error migrating from anonymous preferences file '" + file + "': " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            }
        }

        return false;
    }

    private void loadInitialDefaults(Properties pref) {

        //
        // Read the internal initial preferences set. 
        //

        try {
            
            InputStream in = PreferenceStore.class.getResourceAsStream("/prineto/client/" + INITIAL_PROPERTIES_FILE);
            Properties pref2 = new Properties();
            pref2.load(in);
            in.close();

            for (Enumeration en = pref2.propertyNames(); en.hasMoreElements();) {

                String key = (String) en.nextElement();

                if(OS.isPocketPC())
                {
                    pref.put(key, pref2.getProperty(key));
                }
                else
                {
                    pref.setProperty(key, pref2.getProperty(key));
                }
            }
            
        } catch (Exception e) {
            System.err.println("Error loading internal initial preferences: " + e.getMessage());
            // continue
        }
    }

    public boolean fileExists() {
        return (preferencesFile != null && preferencesFile.exists());
    }

    public boolean hasValue(String key) {
        return (getString(key, null) != null);
    }

    public String getValue(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        String v = hardSession.getProperty(key, def);
        return v;
    }

    public String getStoredValue(String key, String def) {
        String v = pendingSettings.getProperty(key, null);  // original value of a key changed since the last save
        if (v == null) {
            return userSettings.getProperty(key, def);
        }
        return v;
    }

    public boolean getBoolean(String key, boolean def) {
        String v = getString(key, null);
        return (v != null ? Boolean.valueOf(v).booleanValue() : def);
    }

    public int getInt(String key, int def) {
        String v = getString(key, null);
        if (v != null) {
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return def;
    }

    public void applyOverrides(Properties pref) {
        copyDefaults(pref, softSession, hardSession);
    }

    public void clearSessions() {
        hardSession.clear();
        softSession.clear();
    }

    public boolean isUnset(String key) {
        return (!hardSession.containsKey(key)
                && !hardInternal.containsKey(key)
                && !hardCustom.containsKey(key));
    }

    // Sets a user-level value that is not fixed by a hard default. The change
    // stays pending until saved.
    public synchronized void setUserValue(String key, String value) {
        if (!isUnset(key)) {
            return; 	//should not be possible to override when calling this method.
        }

        if (!pendingSettings.containsKey(key) && userSettings.containsKey(key)) {
            //Remember the original in case the pending values should be rolled back.
            if(OS.isPocketPC())
            {
                pendingSettings.put(key, userSettings.getProperty(key));
            }
            else
            {
                pendingSettings.setProperty(key, userSettings.getProperty(key));
            }
        }
        // the value should be stored even if same as new default
        if(OS.isPocketPC())
        {
            changedSettings.put(key, value);
            userSettings.put(key, value);
        }
        else
        {
            changedSettings.setProperty(key, value);
            userSettings.setProperty(key, value);
        }
    }

    public synchronized void commitPending() {
        // Restore the original values of pending changes and discard them.

        for (java.util.Enumeration en = pendingSettings.propertyNames(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            if(OS.isPocketPC())
            {
                userSettings.put(key, pendingSettings.getProperty(key));
            }
            else
            {
                userSettings.setProperty(key, pendingSettings.getProperty(key));
            }
        }
        changedSettings.clear();
        pendingSettings.clear();
    }

    public synchronized void setAndSave(String key, String value) {
        if (!isUnset(key)) {
            return; 	//should not be possible to override when calling this method.
        }

        Properties changedValue = new Properties();

        if(OS.isPocketPC())
        {
            changedValue.put(key, value);
            userSettings.put(key, value);
        }
        else
        {
            changedValue.setProperty(key, value);
            userSettings.setProperty(key, value);
        }

        String pass = acquireLock(lockFile);
        try {
            storeFile(preferencesFile, changedValue);
        } catch (IOException e) {
            System.err.println("Error storing preferences to '" + preferencesFile + "'.");
            e.printStackTrace();
            // continue
        } finally {

            //
            // Release the lock as soon as we're done saving the preferences.
            //

            releaseLock(lockFile, pass);
        }

        changedSettings.remove(key);
        pendingSettings.remove(key);
    }

    public synchronized void save() {

        String pass = acquireLock(lockFile);

        try {

            storeFile(preferencesFile, changedSettings);

            changedSettings.clear();
            pendingSettings.clear();

        } catch (IOException e) {
            System.err.println("Error storing preferences to '" + preferencesFile + "'.");
            e.printStackTrace();
            // continue

        } finally {

            // release the lock as soon as we're done saving the preferences.

            releaseLock(lockFile, pass);
        }
    }

    public void flush() {
        save();
    }

    private synchronized void loadFile(File file, Properties pref) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            pref.load(in);
        } finally {
            in.close();
        }
    }

    private void storeFile(File file, Properties pref) throws IOException {
        //Since the parameter pref is a subset of the userSettings we need to merge the settings.

        Properties oldPref = new Properties();
        if (file.exists()) {
            loadFile(file, oldPref);
        }
        if ("true".equals(oldPref.getProperty("readonly"))) {
            if (!readOnlyWarned) {
                readOnlyWarned = true;
                System.out.println("Preferences NOT stored due to property: readonly=true");
            }
            return;
        }

        for (Enumeration en = pref.propertyNames(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            if(OS.isPocketPC())
            {
                oldPref.put(key, pref.getProperty(key));
            }
            else
            {
                oldPref.setProperty(key, pref.getProperty(key));
            }
        }

        //Update any key that might have been added since file was loaded.
        for (Enumeration en = userSettings.keys(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            if (oldPref.getProperty(key) == null) {
                if(OS.isPocketPC())
                {
                    oldPref.put(key, userSettings.getProperty(key));
                }
                else
                {
                    oldPref.setProperty(key, userSettings.getProperty(key));
                }
            }
        }

        ByteArrayOutputStream bytesBuf = new ByteArrayOutputStream();
        if(OS.isPocketPC())
        {
            // Pocket PC uses the older save() method.
            oldPref.save(bytesBuf, AUTO_GENERATED_HEADER);
        }
        else
        {
            oldPref.store(bytesBuf, AUTO_GENERATED_HEADER);
        }
        bytesBuf.close();

        byte[] bytes = bytesBuf.toByteArray();

        //
        // Write to a temp file first and check that it is complete before
        // replacing the properties file.
        //

        File tempFile = File.createTempFile("prineto_", ".temp", file.getParentFile());
        FileOutputStream os = new FileOutputStream(tempFile);
        try {
            os.write(bytes);
        } finally {
            os.close();
        }

        if (tempFile.length() != bytes.length) {
            tempFile.delete();
            throw new IOException("Failed writing temporary properties file '" + tempFile + "'.");
        }

        //
        // If the properties file already exists, write a backup copy before
        // replacing it.
        //

        if (file.exists()) {
            os = new FileOutputStream(backupFile);
            try {
                os.write(bytes);
            } finally {
                os.close();
            }

            if (backupFile.length() != bytes.length) {
                tempFile.delete();
                backupFile.delete();
                throw new IOException("Failed writing backup properties file '" + backupFile + "'.");
            }

            file.delete();
        }

        if (!tempFile.renameTo(file)) {
            throw new IOException("Failed renaming temporary file '" + tempFile + "' to properties file '" + file + "'.");
        }

        backupFile.delete();
    }

    //
    // Locking routines
    //

    private String acquireLock(File f) {

        String lockPass = null;

        try {
            lockPass = FileLocker.acquire(f);

        } catch (IOException e) {
            System.err.println("Failed to obtain lock (" + f + ") for properties file. <" + e + ">");
            e.printStackTrace();

            // continue
        }

        return lockPass;
    }

    private void releaseLock(File f, String lockPass) {
        try {
            if (f != null && lockPass != null) {
                FileLocker.release(f, lockPass);
            }

        } catch (Exception e) {
            System.err.println("Failed to release lock properties file. <" + e + ">");
            e.printStackTrace();
            // continue
        }
    }

    @Override
    public String toString() {

        Properties props[] = {
            hardSession, hardInternal, hardCustom,
            userSettings,
            softSession, softCustom, softInternal
        };

        String nameStr[] = {
            "hard session ", "hard internal", "hard custom  ",
            "user setting ",
            "soft session ", "soft custom  ", "soft internal"
        };

        Vector nameVec = new Vector();
        for (Enumeration en = hardSession.propertyNames(); en.hasMoreElements();) {

            String name = (String) en.nextElement();
            nameVec.addElement(name);
        }

        String names[] = (String[]) nameVec.toArray(new String[nameVec.size()]);
        Arrays.sort(names);

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < names.length; ++i) {

            String name = names[i];

            int layer = -1;
            for (int j = 0; j < props.length; ++j) {
                if (props[j].containsKey(name)) {
                    layer = j;
                    break;
                }
            }
            if (layer != -1) {
                sb.append(nameStr[layer]).append(' ');
            }
            sb.append(name).append('=').append(getValue(name)).append('\n');
        }

        return sb.toString();
    }

}
