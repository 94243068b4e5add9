/*
 * Resolves client configuration values by layering several sources: a table of argument overrides,
 * the applet's own parameters, and the ProfileStore held by ProfileBase, which also receives
 * ini-file entries through onEntry. Each getter tries the override table and then applet
 * parameters through lookupValue, then the stored profile, and for plain keys finally the "user"
 * section entry named by the last ApplicationServers line read. Password keys get extra fallbacks
 * that decode an encoded parameter with HexXorCodec, while drive-mapping and SSLCommonName keys
 * are never taken from parameters. fromArguments builds a second manager whose overrides are
 * parsed from argument strings.
 */
package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.Ui.IniHandler;
import com.pelvaro.client.Ui.IniReader;
import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.icaprofile.ProfileBase;
import com.pelvaro.client.icaprofile.ProfileSession;
import com.pelvaro.client.icaprofile.ProfileStore;
import com.pelvaro.client.ClientException;
import com.pelvaro.client.HexXorCodec;
import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.util.CaseInsensitiveString;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

/**
 * Helper class to lookup applet parameters and ini file entries from both
 * hosted application config file and user profile settings.
 */
final class ProfileManager extends ProfileBase implements ConfigurableItem, IniHandler {

    /**
     * Joins section, entry and key into dotted parameter names such as "user.Farm1.Password".
     */
    private final static char KEY_SEPARATOR = '.';

    /**
     * Never null after the public constructor; it supplies applet parameters as the second lookup
     * source.
     */
    private ICAApplet applet;

    /**
     * The same store handed to ProfileBase, kept here so loadProfile can call load on it.
     */
    private ProfileStore profile;

    // Last entry name read from the ApplicationServers section
    private String appServerName;

    /**
     * Keyed by CaseInsensitiveString with String values; it is consulted before applet parameters
     * and is null until setOverrides is called.
     */
    private Hashtable overrides;

    private static final String iniSections[] = {
        "iniappsrv",
        "iniwfclient",
        "inimodule",
        "iniprinter",
        "inidir"
    };
    
    /**
     * Construct using defaults
     */
    ProfileManager(ICAApplet applet) {
        // The store is created before the null check because the this(...) call must come first,
        // so a null applet still costs one ProfileStore.
        this(new ProfileStore());
        if (applet == null) {
        	throw new IllegalArgumentException("Null applet in ProfileManager");
        }
        this.applet = applet;
        // Load failures are swallowed, so the manager runs with whatever the store held before.
        loadProfile();

        String address = this.applet.getParameter("TcpBrowserAddress");
        if (address != null) {
            // A TcpBrowserAddress applet parameter is copied into the user WFClient section so
            // profile lookups also see it.
            super.addSetting("user", "WFClient", "TcpBrowserAddress", address, true);
        }

    }

    /**
     * Reuse an existing profile store
     */
    private ProfileManager(ProfileStore store) {
        super(store);
        profile = store;
    }

    private void loadProfile() {
        try {
            // On ClientException the profile stays as it was, and callers get parameter values or
            // defaults instead.
            profile.load();;
        }
        catch (ClientException ex) {
            // Nothing to do
        }
    }

    public void setOverrides(Hashtable params) {
        // The table is kept by reference, so later puts by the caller are seen by lookups.
        overrides = params;
    }

    /**
     * Get an applet parameter value
     */
    private String lookupValue(String key) {
        String value = null;

        // Overrides match regardless of case and surrounding blanks, e.g. " Address" finds an
        // entry stored as "address"; the applet parameter fallback gets the untrimmed key. A null
        // key throws NullPointerException here.
        CaseInsensitiveString normalized = new CaseInsensitiveString(key.trim());

        if (overrides != null) {
            value = (String) overrides.get(normalized);
        }

        if (value == null) {
            value = applet.getParameter(key);
        }
        return value;
    }

    /**
     * Get a value from the underlying profile
     *
     */
    private String getUserSetting(String key, String defaultValue) {
        // Goes straight to ProfileBase, skipping the parameter lookups in this class's getSetting.
        return super.getSetting(key, defaultValue);
    }

    /**
     * Get a value from the underlying profile for a particular section entry
     *
     */
    private String getUserSettingForSection(String section, String entry, String key,
        String defaultValue) {
        return super.getSectionSetting(section, entry, key, defaultValue);
    }

    /**
     * Convert arguments into virtual ICA profile settings
     */
    public ProfileSession fromArguments(String[] args) {

        // A fresh manager with its own loaded profile carries the parsed arguments, so this
        // instance's overrides are left alone.
        ProfileManager store = new ProfileManager(applet);

        Hashtable overrides = new Hashtable(args.length);
        CaseInsensitiveString key;
        String value;

        // The first character of each argument is dropped and the rest splits at the first colon:
        // "-address:host1" gives key "address" and value "host1", while "-quiet" gives "quiet"
        // with an empty value. An empty argument makes substring(1) throw, and a repeated key
        // keeps its last value.
        for (int i = 0; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            if (colon == -1) {
                key = new CaseInsensitiveString(args[i].substring(1));
                value = "";
            }
            else {
                key = new CaseInsensitiveString(args[i].substring(1, colon));
                value = args[i].substring(colon + 1, args[i].length());
            }

            overrides.put(key, value);
        }

        try {
            // Requests UniversalConnect unless PrivilegeState reports it denied; a
            // RuntimeException from the request is ignored so parsing still returns a manager.
            if (!PrivilegeState.isConnectDenied()) {
                PrivilegeManager.enablePrivilege("UniversalConnect");
            }
        }
        catch (RuntimeException ex) {
            // Ignore
        }

        // If TcpBrowserAddress is not set by applet param, we set it using the 'address' param
        store.setOverrides(overrides);
        // The table is already attached to store, so address comes from the arguments first and
        // otherwise from applet parameters.
        String address = store.lookupValue("address");
        try {
            if (lookupValue("TcpBrowserAddress") == null) {
                overrides.put(new CaseInsensitiveString("TcpBrowserAddress"), InetAddress.getByName(address).getHostAddress());
            }
        }
        catch (UnknownHostException ex) {
            // Ignore
        }

        store.setOverrides(overrides);
        return store;
    }

    public String[] getSettingValues(String section, String name) {
        StringBuffer format = new StringBuffer(String.valueOf(section));
        format.append(KEY_SEPARATOR);
        format.append(name);
        // The parameter name is "section.name" in lower case, e.g. WFClient and Servers give
        // "wfclient.servers".
        String keyname = format.toString().toLowerCase();
        String value = lookupValue(keyname);
        String stored[] = super.getSettingValues(section, name);
        String all[] = null;

        if (value != null) {
            // A parameter may list several items separated by semicolons, colons or commas,
            // appended after the stored values: stored {"a"} with value "b;c" yields
            // {"a","b","c"}.
            StringTokenizer st = new StringTokenizer(value, ";:,");

            int offset = 0;
            if (stored != null) {
                all = new String[stored.length + st.countTokens()];
                System.arraycopy(stored, 0, all, 0, stored.length);
                offset = stored.length;
            }
            else {
                all = new String[st.countTokens()];
            }
            int i = offset;
            while (st.hasMoreTokens()) {
                all[i++] = st.nextToken();
            }                
        }
        else {
            // With no parameter, the stored array is returned as is, which may be null.
            all = stored;
        }
        return all;
    }

    public boolean hasSetting(String key) {
        // True when any source knows the key: stored profile, override or applet parameter, a
        // ProfileBase lookup, then the user entry for the last application server; a null
        // appServerName ends in false through the null check of the three-argument form.
        return super.hasSetting(key) ||
            lookupValue(key) != null ||
            getUserSetting(key, null) != null ||
        	hasSetting("user", appServerName, key);
    }

    public boolean hasSetting(String section, String entry, String key) {
        // If IniReader antics return null for these keys
        if ((section == null) || (entry == null) || (key == null)) {
            return false;
        }

        StringBuffer format = new StringBuffer(section);
        format.append(KEY_SEPARATOR);
        format.append(entry);
        format.append(KEY_SEPARATOR);
        format.append(key);
        String keyname = format.toString();

        // Stored settings are checked first, then the dotted parameter name "section.entry.key",
        // then ProfileBase's section lookup.
        return super.hasSetting(section, entry, key) ||
            lookupValue(keyname) != null ||
            getUserSettingForSection(section, entry, key, null) != null;
    }

    public String getSetting(String key, String defaultValue) {

        // CDMPromptAlways always yields the supplied default
        if (key != null && key.equals("CDMPromptAlways")) {
            // Exact, case-sensitive match only; "cdmpromptalways" goes through the normal lookup.
            return defaultValue;
        }
        String value = null;
        
        // SSLCommonName is never taken from the applet parameters
        if (!startsWithIgnoreCase(key, "SSLCommonName")) {
            // Any key beginning with SSLCommonName, in any case, skips overrides and parameters
            // and is taken only from stored settings.
            value = lookupValue(key);
        }
        if (value == null && "password".equalsIgnoreCase(key)) {
            // For a password key with no plain parameter, the encoded parameter is decoded with
            // HexXorCodec.
            value = HexXorCodec.decodeString(lookupValue("obfuscatedpassword"));
        }
        if (value == null) {
            value = super.getSetting(key, null);
        }
        if (value == null) {
            // The last resort calls this class's own getSectionSetting, so a parameter such as
            // "user.Farm1.key" is also consulted before defaultValue; if no ApplicationServers
            // entry has been read, appServerName is null and defaultValue comes back at once.
            value = getSectionSetting("user", appServerName, key, defaultValue);
        }
        return value;
    }

    public String getSectionSetting(String section, String entry, String key, String defaultValue) {
        // If IniReader antics return null for these keys
        if ((section == null) || (entry == null) || (key == null)) {
            return defaultValue;
        }

        String value = null;
        // Drive-mapping keys and SSLCommonName never come from overrides or applet parameters;
        // onEntry likewise drops drive entries from the ini file.
        if (!startsWithIgnoreCase(key, "DrivePath") && !startsWithIgnoreCase(key, "DriveEnabled") &&
            !startsWithIgnoreCase(key, "DriveReadAccess") && !startsWithIgnoreCase(key, "DriveWriteAccess") && 
            !startsWithIgnoreCase(key, "DriveRemovable") && 
            !startsWithIgnoreCase(key, "SSLCommonName")) {
            StringBuffer format = new StringBuffer(section);
            format.append(KEY_SEPARATOR);
            format.append(entry);
            format.append(KEY_SEPARATOR);
            format.append(key);

            value = lookupValue(format.toString());
        }
        if (value == null && "password".equalsIgnoreCase(key)) {
            StringBuffer format = new StringBuffer(section);
            format.append(KEY_SEPARATOR);
            format.append(entry);
            format.append(KEY_SEPARATOR);
            format.append("obfuscatedpassword");

            value = HexXorCodec.decodeString(lookupValue(format.toString()));
        }
        if (value == null && "password".equalsIgnoreCase(key)) {
            StringBuffer format = new StringBuffer(section);
            format.append(KEY_SEPARATOR);
            format.append(entry);
            format.append(KEY_SEPARATOR);
            format.append("clearpassword");

            value = lookupValue(format.toString());
        }
        if (value == null) {
            // defaultValue is passed down, so ProfileBase gives the final answer when no parameter
            // matched.
            value = super.getSectionSetting(section, entry, key, defaultValue);
        }
        return value;
    }

    /**
     * Case insensitive string match.
     *
     * @param string
     *            The source string.
     * @param prefix
     *            The prefix to match.
     * @return true if the string matches the supplied prefix, false if it
     *         doesn't.
     */
    private boolean startsWithIgnoreCase(String string, String prefix) {
        // A string shorter than the prefix never matches, since regionMatches returns false when
        // the region runs past the end.
        return string.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    // IniHandler
    public void onSection(IniReader reader, String section) {
    }

    /**
     * Enumerate the user specified ICA settings in the configuration file
     */
    public void onEntry(IniReader reader, String section, String name, String value) {
        // Every ini section becomes an entry of the "user" section, e.g. line Farm1 under
        // [ApplicationServers] is stored as user / ApplicationServers / Farm1.
        String realSection = "user";

        // Convert no-echo password to clear text
        if (name.equalsIgnoreCase("password")) {
            value = HexXorCodec.decodeString(value);
        }

        // Drive mapping entries are skipped
        if (startsWithIgnoreCase(name,"DrivePath") || startsWithIgnoreCase(name,"DriveEnabled") ||
            startsWithIgnoreCase(name,"DriveReadAccess") || startsWithIgnoreCase(name,"DriveWriteAccess") ||
            startsWithIgnoreCase(name,"DriveRemovable")) {
            return;
        }

        addSetting(realSection, section, name, value, false);

        if ("ApplicationServers".equalsIgnoreCase(section)) {
            // Overwritten on each ApplicationServers line, so the last one read is the server that
            // getSetting and hasSetting fall back to.
            appServerName = name;
        }
    }

}
