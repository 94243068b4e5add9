package com.pelvaro.client.icaprofile;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.util.HexCodec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

/**
 * Implementation of LightweightProfile that supports both read and write
 * access to the Ini files.
 */

public class FileProfile extends LightweightProfile
    implements IniHandler, ConfigurableItem {
  protected static ResourceBundle messages;
  private final IniWriter editor = new IniWriter();

  /**
   * Set when the privilege to read files is denied
   */
  private static boolean noFileRead;

  /**
   * Set when the privilege to access files is denied
   */
  private static boolean noFileAccess;

  /**
   * Table of files which are supported by this implementation. For each file
   * the string array specifies in order:
   * 
   * 1. the file name used by callers 2. a key in the LightweightProfile to a
   * value indicating a filename relative to the inidir 3. the default
   * relative filename
   */
  private static final String[][] storeFiles = {
      {"user", "iniappsrv", "appsrv.ini"}, //$NON-NLS-2$
      {"system", "iniwfclient", "wfclient.ini"}, //$NON-NLS-2$
      {"global", "inimodule", "module.ini"}, //$NON-NLS-2$
      {"client", "iniclient", "wfcname.ini"}, //$NON-NLS-2$
      {"printer", "iniprinter", "printer.ini"}, //$NON-NLS-2$
      {"ui", "iniui", "uistate.ini"}, //$NON-NLS-2$
      {"pn", "inipn", "pn.ini"} //$NON-NLS-2$
  };

  /**
   * Target directory names in the user's home directory; the hidden name is
   * used where the path separator is '/'
   */
  private static final String companyDirName = "Citrix"; //$NON-NLS-1$
  private static final String hiddenDirName = ".citrix"; //$NON-NLS-1$

  /**
   * Set until the privileges have been requested once
   */
  private static boolean initialized = true;

  /**
   * Key to locate the inidir entry in the profilereader
   */
  private static final String iniDirKey = "inidir"; //$NON-NLS-1$

  /**
   * Cached result of resolveIniDir()
   */
  private static File cachedDir;

  /**
   * Set once the Ini directory has been resolved
   */
  private static boolean dirResolved;

  /**
   * Name to easily distinguish key value sets belonging to the currently loaded
   * file
   */
  private String currentFileName;

  /**
   * Extension of serialized object files
   */
  private static final String SER_EXTENSION = ".ser"; //$NON-NLS-1$

  /**
   * Constructor grabs the resource bundle for convenience
   */
  public FileProfile() {
    if (messages == null) {
      messages = LocaleManager.engineStrings;
    }

    if (initialized) {
      requestPrivileges();
      initialized = false;
    }
  }

  /**
   * Resolve the complete Ini directory path for the current user.
   * 
   * If inidir is not supplied, an Ini subdirectory of the current directory is
   * used if present, else a Citrix (or .citrix) directory in the user's home
   * directory.
   * 
   * @param defaultIniDir
   *          the configured Ini directory, may be null
   */
  public static final File resolveIniDir(String defaultIniDir) {
    int iniType;
    File resolved = null;

    if (dirResolved) {
      return cachedDir;
    }

    try {
      iniType = 0;

      if (noFileRead) {
        iniType = 1;
      } else {
        PrivilegeManager.enablePrivilege("UniversalFileRead"); //$NON-NLS-1$
      }

      if (iniType == 0 && defaultIniDir != null) {
        iniType = 1;
        if (!defaultIniDir.equals("")) //$NON-NLS-1$
        {
          resolved = new File(defaultIniDir);
          if (!resolved.exists() && !createDirectory(resolved, true)
              || !resolved.isDirectory()) {
            System.err.println(MessageFormat.format(
                messages.getString("PROFILE_NO_DIR"), new Object[] {
                    resolved
                }));

            resolved = null;
          }
        }
      }

      /**
       * If no inidir is supplied, use a local Ini subdirectory if it exists.
       */

      if (iniType == 0) {
        try {
          resolved = new File("Ini"); //$NON-NLS-1$
          if (resolved.exists() && resolved.isDirectory()) {
            iniType = 1;
          } else {
            resolved = null;
          }
        } catch (SecurityException se) {
          resolved = null;
        }
      }

      /**
       * If no instructions and no Ini subdirectory, use a directory in the
       * user's home directory, creating it if needed.
       */

      if (iniType == 0) {
        try {
          PrivilegeManager.enablePrivilege("UniversalPropertyRead"); //$NON-NLS-1$

          String userDirName = System.getProperty("user.home"); //$NON-NLS-1$
          String subDirName = File.separatorChar == '/' ? hiddenDirName
              : companyDirName; //$NON-NLS-1$

          if (new File(userDirName).exists()) {
            resolved = new File(userDirName, subDirName);
            if (resolved.exists() && resolved.isDirectory()
                || createDirectory(resolved, false)) {
              iniType = 1;
            } else {
              resolved = null;
            }
          }
        } catch (RuntimeException se) {
          resolved = null;
        }
      }

    } catch (RuntimeException e) {
      resolved = null;
    }

    cachedDir = resolved;
    dirResolved = true;
    return resolved;
  }

  private static boolean createDirectory(File dir, boolean allDirs) {
    try {
      if (noFileAccess) {
        return false;
      }
      PrivilegeManager.enablePrivilege("UniversalFileAccess"); //$NON-NLS-1$

      if (allDirs) {
        return dir.mkdirs();
      } else {
        return dir.mkdir();
      }
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Request the privileges to access the file system, falling back to read
   * access
   */
  private static void requestPrivileges() {
    try {
      PrivilegeManager.enablePrivilege("UniversalFileAccess"); //$NON-NLS-1$
    } catch (ForbiddenTargetException t) {
      noFileAccess = true;
    }

    if (noFileAccess) {
      try {
        PrivilegeManager.enablePrivilege("UniversalFileRead"); //$NON-NLS-1$
      } catch (ForbiddenTargetException t) {
        noFileRead = true;

      }
    }

  }

  /**
   * Get the full java.io.File representing the requested file
   * 
   * @param name
   * @return The java.io.File instance or null if the Ini directory can't be
   *         found or created.
   * @throws IllegalArgumentException
   *           if the name is not a supported file
   */
  private File resolveFile(String name) {
    String iniName = null;
    for (int i = 0; i < storeFiles.length; ++i) {
      if (name.equalsIgnoreCase(storeFiles[i][0])) {
        iniName = getString(storeFiles[i][1], storeFiles[i][2]);
        break;
      }
    }
    if (iniName == null) {
      throw new IllegalArgumentException();
    }

    File resolved = new File(iniName);
    if (!resolved.isAbsolute()) {
      File iniDir = FileProfile.resolveIniDir(getString(iniDirKey, null));
      resolved = (iniDir == null) ? null : new File(iniDir, iniName);
    }

    return resolved;
  }

  /**
   * Load all user configuration files on behalf of the current user.
   * 
   * @throws ProfileFormatException
   *           on I/O problems
   */
  public void loadAll() throws ProfileFormatException {
    for (int i = 0; i < storeFiles.length; ++i) {
      loadFile(storeFiles[i][0]);
    }
  }

  /**
   * Load a specific configuration file on behalf on the current user
   * 
   * @param file
   *          Name of the file as specified in \ref #storeFiles
   * @throws ProfileFormatException
   *           on I/O problems
   */
  public void loadFile(String file) throws ProfileFormatException {

    File resolved = resolveFile(file);
    if (noFileRead) {
      return;
    }
    PrivilegeManager.enablePrivilege("UniversalFileRead"); //$NON-NLS-1$

    try {
      if (resolved != null && resolved.exists()) {
        FileInputStream fr = new FileInputStream(resolved);
        IniReader reader = new IniReader(fr);
        synchronized (this) {
          currentFileName = file;
          reader.parse(this);
        }
        fr.close();
      }
    } catch (IOException e) {
      throw new ProfileFormatException(resolved.toString());
    }
  }

  /**
   * Section headers need no handling; entries are stored with their section in
   * onEntry().
   */
  public void onSection(IniReader reader, String aSectionName) {
    // Nothing
  }

  /**
   * Add a key/value pair read from the file. Stored passwords are decoded
   * before being kept in memory.
   */
  public void onEntry(IniReader reader, String aSectionName, String aKey,
      String aValue) {

    if (aKey.equalsIgnoreCase("password")) { //$NON-NLS-1$

      // Always deobfuscate passwords
      aValue = HexCodec.decodeString(aValue);
    }
    setStringInSection(currentFileName, aSectionName, aKey, aValue, false);
  }

  /**
   * Permanently store the in memory key/value pairs representing the
   * configuration profile for the current user.
   * 
   * @param file
   *          Name of the file as specified in \ref #storeFiles
   */
  public void save(String file) {
    if (!editor.hasSection(file)) {
      return;
    }
    File iniFile = resolveFile(file);
    if (iniFile == null) {
      return;
    }

    if (noFileAccess) {
      return;
    }
    PrivilegeManager.enablePrivilege("UniversalFileAccess"); //$NON-NLS-1$

    File tmpFile = null;
    BufferedReader in = null;
    PrintWriter out = null;
    boolean saved = false;
    try {
      if (iniFile.exists()) {
        tmpFile = StringUtils.renameWithTempSuffix(iniFile);
        if (tmpFile == null) {
          return;
        }
        in = new BufferedReader(new FileReader(tmpFile));
      } else {
        in = new BufferedReader(new StringReader("")); //$NON-NLS-1$
      }

      out = new PrintWriter(new BufferedWriter(new FileWriter(iniFile)));
      editor.mergeStream(file, in, out);
      saved = true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (out != null) {
        out.close();
        saved = saved && !out.checkError();
      }
      if (tmpFile != null && tmpFile.exists()) {
        if (saved) {
          tmpFile.delete();
        } else {
          iniFile.delete();
          tmpFile.renameTo(iniFile);
        }
      }
    }
  }

  /**
   * Store all user configuration files on behalf of the current user.
   * 
   */
  public void save() {
    for (int i = 0; i < storeFiles.length; ++i) {
      save(storeFiles[i][0]);
    }
  }

  /**
   * Set a single key/value pair in RAM & optionally copy them to the Ini file
   * 
   */
  public final void setStringInSection(String file, String section, String key,
      String value, boolean persistent) {
    // Runtime parameter: always inmemory
    super.setStringInSection(file, section, key, value, false);
    if (persistent) {
      if (key.equalsIgnoreCase("password")) { //$NON-NLS-1$

        // Always obfuscate passwords
        value = HexCodec.encodeString(value);
      } else if (key.equalsIgnoreCase("obfuscatedpassword")) {
        key = "password"; //$NON-NLS-1$
      }

      editor.setValue(file, section, key, value);
    }
  }

  /**
   * Remove a key in RAM and, when persistent, from the Ini file
   */
  public void setBooleanInSection(String file, String section, String key,
      boolean persistent) {
    setStringInSection(file, section, key, null, persistent);
  }

  public final void setString(String key, String value) {
    if (iniDirKey.equalsIgnoreCase(key)) {
      dirResolved = false;
    }
    super.setString(key, value);
  }

  /**
   * Set a single key in a dynamic list in RAM & optionally copy them to the Ini
   * file
   * 
   * 
   */
  public void addValue(String file, //
      String section, String key, boolean persistent) {
    if (file == null || section == null || key == null) {
      return;
    }

    // Runtime parameter: in memory anyway
    super.setStringInSection(file, section, key, "", false);

    // Persistent storage as specified
    if (persistent) {
      editor.setValueDefault(file, section, key);
    }

  }

  public void removeKey(String name) {
    super.removeKey(name);
  }

  /**
   * Create an ID string for a serialized object file that is not yet used by
   * a file in the Ini directory nor by a value of the given section.
   * 
   * @return ASCII string not longer than 6 chars. Null if file access is not
   *         permitted or the Ini directory could not be found or created.
   */
  public String getRawValue(String host, String extra) {

    if (noFileAccess) {
      return null;
    }
    PrivilegeManager.enablePrivilege("UniversalFileAccess"); //$NON-NLS-1$

    File iniDir = resolveIniDir(getString(iniDirKey, null));
    if (iniDir == null) {
      return null;
    }
    String dir = iniDir.getPath();

    int seed = (int) System.currentTimeMillis();

    while (true) {
      String candidate = Integer.toHexString(seed & 0xFFFFFF);
      File file = new File(dir, candidate + SER_EXTENSION);

      if (!file.exists()) {
        if (host == null || extra == null) {
          return candidate;
        }

        String[] keys = getValues(host, extra);

        boolean duplicate = false;
        if (keys != null) {
          for (int i = 0; i < keys.length; i++) {
            // default = "" makes sure that getString never returns null.
            if (candidate.equals(getStringWithDefault(host, extra, keys[i], ""))) { //$NON-NLS-1$
              duplicate = true;
              break;
            }
          }
        }

        if (!duplicate) {
          return candidate;
        }
      }
      seed++;
    }
  }

  /**
   * Helper function for reading/writing a serialized object file
   */
  private File fileFor(String resource) throws IOException {
    if (resource == null) {
      throw new IOException();
    }
    File dir = resolveIniDir(getString(iniDirKey, null));
    if (dir == null) {
      throw new IOException();
    }
    return new File(dir.getPath(), resource + SER_EXTENSION);
  }

  public OutputStream openOutputStream(String resource) {

    if (noFileAccess) {
      return null;
    }
    PrivilegeManager.enablePrivilege("UniversalFileAccess"); //$NON-NLS-1$

    try {
      return new FileOutputStream(fileFor(resource));
    } catch (IOException e) {
      return null;
    }
  }

  public InputStream openInputStream(String resource) {
    if (noFileRead) {
      return null;
    }
    PrivilegeManager.enablePrivilege("UniversalFileRead"); //$NON-NLS-1$

    try {
      return new FileInputStream(fileFor(resource));
    } catch (IOException e) {
      return null;
    }
  }

  public void removeSection(String resource) {
    if (noFileAccess) {
      return;
    }
    PrivilegeManager.enablePrivilege("UniversalFileAccess"); //$NON-NLS-1$

    try {
      File file = fileFor(resource);
      file.delete();
    } catch (Exception e) {
      // Nothing to delete
    }
  }


  /** Whether reading files was refused (the glyph font cache then stays off). */
  public static boolean isReadDisabled() {
    return noFileRead;
  }

  /** Whether writing files was refused. */
  public static boolean isWriteDisabled() {
    return noFileAccess;
  }
}
