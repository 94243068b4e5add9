package com.pelvaro.client.Ui.application;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.FileProfile;
import com.pelvaro.client.icaprofile.IniHandler;
import com.pelvaro.client.icaprofile.IniReader;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.icaprofile.LightweightProfile;
import com.pelvaro.client.icaprofile.ProfileFormatException;
import com.pelvaro.client.util.HexCodec;
import com.pelvaro.client.widgets.Dialogs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * Profile built from command line arguments: options, included INI files
 * and a server name.  Lookups search the system, user and file profiles in
 * that order; writes go to the file profile.
 */
public final class ConfigStore implements IniHandler, IcaProfileWriter
{
    private static final char OPTION_PREFIX = '-';
    private static final char VALUE_SEPARATOR = ':';

    /**
     * These are static, so each new ConfigStore replaces the profiles that every earlier instance
     * sees.
     */
    private static LightweightProfile systemProfile;
    private static FileProfile fileProfile;
    private static LightweightProfile userProfile;
    private static IniReader profileReader;
    private static IniHandler self;

    // Server name from the application server from the command line
    // The "lowercase" counterpart makes subsequent lookups faster.
    private String serverName;
    private String serverKey;

    // The command line arguments recorded for a launch (4.11's IcaApplication), or null.
    private String[] arguments;

    public void setArguments(String[] args)
    { arguments = args; }

    public String[] getArguments()
    { return arguments; }

    public static ConfigStore fromArgs(String[] args)
    {
        return new ConfigStore(args);
    }

    public static ConfigStore fromArgsDup(String[] args)
    {
        return new ConfigStore(args);
    }

    private ConfigStore(String[] args)
    {
        systemProfile = new LightweightProfile();
        userProfile = new LightweightProfile();
        fileProfile = new FileProfile();

        // loadFile is static and needs a handler, so it uses the most recently built instance.
        self = this;

        // Parse the global options
        parseArgs(args, systemProfile);

        // Parse again for the file profile.
        parseArgs(args, fileProfile);

        try {
            fileProfile.loadAll();
        } catch (ProfileFormatException e) {
            Object[] args2 = new Object[1];
            args2[0] = e.getFileName();

            Dialogs.showWarning(null, LocaleManager.engineStrings.getString("ERROR"),
                    MessageFormat.format(LocaleManager.engineStrings.getString("ENG_BAD_FILE"), args2));
        }
    }

    private static void loadFile(String fileName)
    {
        try {
            FileInputStream fis = new FileInputStream(fileName);
            BufferedInputStream bis = new BufferedInputStream(fis);

            // Mark the start so the stream can be reset after the encoding
            // has been detected.
            bis.mark(2047);
            String encoding = IniReader.detectEncoding(bis);
            bis.reset();

            // profileReader marks the reader as the source for onEntry; it is cleared after parse
            // so entries from any other reader go nowhere.
            profileReader = new IniReader(bis, encoding, false);
            profileReader.parse(self);
            profileReader = null;
        } catch (FileNotFoundException e) {
            // Ignore for now
        } catch (IOException e) {
            // Ignore for now
        }
    }

    private void setServerName(String arg)
    {
        serverName = arg;
        // The lowercase form serves as the section key in the lookups.
        serverKey = arg.toLowerCase();
    }

    // Overrdden
    public void onSection(IniReader reader, String section)
    {}

    // Overrdden
    public void onEntry(IniReader reader, String section, String key, String value)
    {
        // Determine which profile to apply (or none) these values to.
        LightweightProfile profile = null;
        String profileName = null;

        // Only entries from a file loaded through loadFile are stored; entries from other readers
        // are dropped.
        if (reader == profileReader) {
            profile = userProfile;
            profileName = "user";

            // Handle some exceptions
            if ("ApplicationServers".equalsIgnoreCase(section)) {
                // The key names the server.
                setServerName(key);
            }
            else if ("password".equalsIgnoreCase(key)) {
                // Decode the password
                value = HexCodec.decodeString(value);
            }
        }

        // Store the value if a profile was chosen.
        if (profile != null && profileName != null)
            profile.setStringInSection(profileName, section, key, value, false);
    }

    /**
     * Helper method that helps parse out the options of an args string.
     */
    private void parseArgs(String[] args, LightweightProfile profile)
    {
        for (int i = 0; i < args.length; i++) {
            String token = args[i].trim();

            if (token.length() == 0)
                continue;

            // A token naming an existing file is loaded as INI; any other non-option token becomes
            // the server name, so the last one wins.
            if (token.charAt(0) == OPTION_PREFIX)
                parseOption(token, profile);
            else if (new File(token).exists())
                loadFile(token);
            else
                setServerName(token);
        }
    }

    /**
     * Parses the specified command line option.  Option keys that have a
     * value are lowercased.  Options can take the following forms:
     * <ul>
     * <li>-token
     * <li>-token:
     * <li>-token: value
     * <li>-token:value
     * </ul>
     * @param item the option to parse
     * @param profile the profile to apply the option to
     */
    public void parseOption(String item, LightweightProfile profile)
    {
        if (item == null)
            return;

        String token = item.trim();
        if (token.length() < 2)
            return;

        // Drops only the leading character; parseArgs only calls this for tokens that start with
        // '-'.
        token = token.substring(1).trim();

        // find start of the value of the option if any.
        int idx = token.indexOf(VALUE_SEPARATOR);
        // An option with an empty name, such as "-:x", is ignored.
        if (idx == 0) return;      // invalid option starting with a value
        String key;
        String value;

        // no value
        if (idx == -1) {
            // Keys with no value keep their case, while keys with a value are lowercased.
            key = token;
            value = "";
        } else {
            // Trim off the leading and trailing spaces on the key, and downcase it
            // to make it case-insensitive.
            key = token.substring(0, idx).trim().toLowerCase();
            // if the ':' is the end of the string skip the value
            if (idx != token.length() - 1)
                value = token.substring(idx + 1).trim();
            else
                value = "";
        }

        profile.setString(key, value);
    }

    // From IcaProfileWriter

    // Overridden
    public void save()
    {
        fileProfile.save();
    }

    // Overridden
    public void setString(String key, String value)
    {
        fileProfile.setString(key, value);
    }

    // Overridden
    public void setStringInSection(String section, String subsection, String key,
            String value, boolean isUnicode)
    {
        fileProfile.setStringInSection(section, subsection, key, value, isUnicode);
    }

    // Overridden
    public void removeKey(String key)
    {
        fileProfile.removeKey(key);
    }

    // Overridden
    public void setBooleanInSection(String section, String subsection, String key, boolean value)
    {
        fileProfile.setBooleanInSection(section, subsection, key, value);
    }

    // Overridden
    public String getRawValue(String section, String key)
    {
        return fileProfile.getRawValue(section, key);
    }

    // Overridden
    public void removeSection(String section)
    {
        fileProfile.removeSection(section);
    }

    // Overridden
    public OutputStream openOutputStream(String name)
    {
        return fileProfile.openOutputStream(name);
    }

    // Overridden
    public InputStream openInputStream(String name)
    {
        return fileProfile.openInputStream(name);
    }

    // From IcaProfileReader

    /**
     * Get the values of an entry in a section from all profiles, without
     * duplicates.
     *
     * @param section the name of the section
     * @param key the key
     * @return an array containing the values for that key, or <code>null</code> if none
     */
    public String[] getValues(String section, String key)
    {
        String[] sValues = systemProfile.getValues(section, key);
        String[] uValues = userProfile.getValues(section, key);
        String[] fValues = fileProfile.getValues(section, key);

        // Null rather than an empty array when no profile has the key.
        if (sValues == null && uValues == null && fValues == null)
            return null;

        // Combine both types of entries, returning all values in a single array.
        Vector tmpV = new Vector();
        int i;

        if (sValues != null) {
            for (i = 0; i < sValues.length; i++) {
                String temp = sValues[i];
                // Lookups in a Vector are linear, so the merge costs time quadratic in the number
                // of values; order keeps the system, user, file precedence.
                if (!tmpV.contains(temp))
                    tmpV.addElement(temp);
            }
        }
        if (uValues != null) {
            for (i = 0; i < uValues.length; i++) {
                String temp = uValues[i];
                if (!tmpV.contains(temp))
                    tmpV.addElement(temp);
            }
        }
        if (fValues != null) {
            for (i = 0; i < fValues.length; i++) {
                String temp = fValues[i];
                if (!tmpV.contains(temp))
                    tmpV.addElement(temp);
            }
        }

        if (tmpV.size() == 0)
            return null;

        String[] tmpA = new String[tmpV.size()];
        tmpV.copyInto(tmpA);
        return tmpA;
    }

    /**
     * Determine if a section exists in the system profile or, for the
     * current server, in the user or file profile.
     *
     * @param section The section to find.
     * @return true, the section exists; false, the section was not found
     */
    public boolean hasSection(String section)
    {
        boolean bVal = systemProfile.hasSection(section);

        if (!bVal && serverKey != null) {
            // For the current server, the user and file profiles store a section as a key in the
            // "user" section under the server's name.
            bVal = userProfile.hasValue("user", serverKey, section) ||
                    fileProfile.hasValue("user", serverKey, section);
        }

        return bVal;
    }

    /**
     * Return true if a value exists for this section/key in any of the
     * system, user or file profiles.
     */
    public boolean hasValue(String section, String subsection, String key)
    {
        return systemProfile.hasValue(section, subsection, key) ||
                userProfile.hasValue(section, subsection, key) ||
                fileProfile.hasValue(section, subsection, key);
    }

    /**
     * Get the value of a setting from <i>any</i> section.  Each profile is
     * searched for a server specific value first, then for the value in the
     * "Common Default Information" section, then for the key itself.
     *
     * @param key the key to search for
     * @param defValue the default value to use if the key cannot be found
     * @return the value of the setting as a string, or <code>defValue</code> if not found
     */
    public String getString(String key, String defValue)
    {
        String val = null;
        String result = defValue;

        IcaProfileReader[] profiles = {systemProfile, userProfile, fileProfile};

        for (int i = 0; i < profiles.length; i++) {
            if (profiles[i] != null) {
                if (serverKey != null) {
                    // Lower-case key since we always do a case-insensitive lookup
                    // for this class.
                    StringBuffer buffer = new StringBuffer()
                            .append("user.")
                            .append(serverKey)
                            .append(".")
                            .append(key);
                    // A server-specific value found in a profile returns at once, ahead of that
                    // profile's defaults and of any later profile.
                    val = profiles[i].getString(buffer.toString(), null);
                    if (val != null)
                        result = val;
                }

                // Return as soon as a value has been found.
                if (result != defValue)
                    return result;

                // Common defaults do not return early, so a later profile overwrites them and the
                // file profile's general value wins over the system's.
                val = profiles[i].getStringWithDefault("user", "Common Default Information", key, null);
                if (val != null)
                    result = val;
                else {
                    val = profiles[i].getString(key, null);
                    if (val != null)
                        result = val;
                }
            }
        }

        return result;
    }

    /**
     * Gets the value of a setting from the given section.
     */
    public String getStringWithDefault(String section, String subsection, String key, String defValue)
    {
        // Find the section and pull out the value of the key.
        String val = null;
        String result;

        val = systemProfile.getStringWithDefault(section, subsection, key, null);

        if (val != null)
            result = val;
        else {
            val = userProfile.getStringWithDefault(section, subsection, key, null);
            if (val != null)
                result = val;
            else {
                // defValue is applied only at the last step, so a null from one profile falls
                // through to the next.
                result = fileProfile.getStringWithDefault(section, subsection, key,
                        defValue);
            }
        }

        return result;
    }

    /**
     *  Returns the long of a specific key from
     *  the profiles or <code>defValue</code> if not found.
     * @param key The key in the section.
     * @param base The number base
     * @param defValue The default value to use if not found.
     * @return The value of the setting or the default otherwise
     */
    public long getLong(String key, int base, long defValue)
    {
        // Get the value and covert it to an long.
        long result = defValue;

        String val = getString(key, null);
        if (val != null)
            result = StringUtils.parseLong(val, base, defValue);

        return result;
    }

    /**
     * Gets the long value of a setting from the given section
     */
    public long getLongInSection(String section, String subsection, String key, int base, long defValue)
    {
        // Get the value and covert it to an long.
        long result = defValue;

        String val = getStringWithDefault(section, subsection, key, null);
        if (val != null)
            result = StringUtils.parseLong(val, base, defValue);

        return result;
    }

    /**
     *  Returns the int of a specific key from
     *  the profiles or <code>defValue</code> if not found.
     * @param key The key in the section.
     * @param base The number base
     * @param defValue The default value to use if not found.
     * @return The value of the setting or the default otherwise
     */
    public int getInt(String key, int base, int defValue)
    {
        // Note: this is lower precision, use getLong() if truncation concerns arise.
        return (int)getLong(key, base, defValue);
    }

    /**
     * Gets the int value of a setting from the given section
     */
    public int getIntInSection(String section, String subsection, String key, int base, int defValue)
    {
        // Note: this is lower precision, use getLongInSection if truncation concerns arise.
        return (int)getLongInSection(section, subsection, key, base, defValue);
    }

    /**
     *  Returns the boolean of a specific key from
     *  the profiles or <code>defValue</code> if not found.
     * @param key The key in the section.
     * @param defValue the default value to use if the key cannot be found or be converted
     * @return the value of the setting or the default. if not found
     */
    public boolean getBoolean(String key, boolean defValue)
    {
        // Get the value and covert it to an boolean.
        boolean result = defValue;

        String val = getString(key, null);
        if (val != null)
            result = StringUtils.parseBoolean(val, defValue);

        return result;
    }

    /**
     * Gets the boolean value of a setting from the given section
     */
    public boolean getBooleanInSection(String section, String subsection, String key, boolean defValue)
    {
        // Get the value and covert it to an boolean.
        boolean result = defValue;

        String val = getStringWithDefault(section, subsection, key, null);
        if (val != null)
            result = StringUtils.parseBoolean(val, defValue);

        return result;
    }

    /**
     *  Returns nullable Boolean object for a given key, regardless of the section.
     */
    public Boolean findBoolean(String key)
    {
        // Get the value and covert it to an boolean.
        Boolean result = null;

        String val = getString(key, null);
        if (val != null)
            result = StringUtils.parseBooleanObject(val);

        return result;
    }

    /**
     * Returns nullable Boolean object for a given key within a section
     */
    public Boolean findBooleanInSection(String section, String subsection, String key)
    {
        Boolean result = null;
        String val = getStringWithDefault(section, subsection, key, null);
        if (val != null)
            result = StringUtils.parseBooleanObject(val);

        return result;
    }
}
