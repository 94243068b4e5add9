/*
 * Builds launch settings from command-line arguments and answers lookups by merging layers:
 * options from the command line, entries read from ICA profile files and a file-backed profile.
 * The first instance fills static layers that every later instance shares; later instances add
 * only their own command-line layer. Each argument is treated as an option, a profile file or a
 * server name. The server name becomes the session address and selects per-server entries in
 * lookups. Reads check the command line first, while every write and stream request goes only to
 * the file-backed profile.
 */
package com.pelvaro.client.Ui.application;

import com.pelvaro.client.Ui.IniHandler;
import com.pelvaro.client.Ui.IniReader;
import com.pelvaro.client.AppUtil;
import com.pelvaro.client.icaprofile.FileProfile;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.MutableProfile;
import com.pelvaro.client.icaprofile.MemoryProfile;
import com.pelvaro.client.ClientException;
import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.HexXorCodec;
import com.pelvaro.client.ModuleInfo;
import com.pelvaro.client.widgets.Dialogs;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Vector;

public final class LaunchConfig implements IniHandler, MutableProfile {

    private final static char optionPrefix = '-';
    private final static char valueSeparator = ':';

    private static final int initialFlags = ModuleInfo.getFlags();

    /**
     * Shared layers set up by the first instance: systemSettings holds parsed options,
     * fileSettings is the file-backed profile that also receives them, and userSettings holds
     * entries from ICA files.
     */
    private static MemoryProfile systemSettings;
    private static FileProfile fileSettings;
    private static MemoryProfile userSettings;
    /**
     * Non-null only while loadIcaFile parses, so that onEntry accepts that parse's callbacks.
     */
    private static IniReader iniParser;
    /**
     * Each constructor points this at the newest instance, so server names found in ICA files land
     * on that instance.
     */
    private static IniHandler settingsListener;

    private String serverName;
    private String serverNameLower;
    private MutableProfile selfRef;

    /**
     * Per-instance layer used after the first instance; it stays null for the first instance and
     * for later ones built without arguments.
     */
    private MemoryProfile commandLineSettings;
    private String[] arguments;

    // the final address for this session
    private String address;
    private boolean guiCmdLineRequested = false;

    /**
     * firstInit stays true until a first setup finishes or guicmdline is handled. uiShown lets
     * these paths open the launcher at most once. parsingEnabled, once false, turns off help and
     * guicmdline handling for good.
     */
    private static boolean firstInit = true;
    private static boolean uiShown = false;
    private static boolean parsingEnabled = true;

    public static LaunchConfig fromArgs(String[] args) {

        // The launcher is shown only for no arguments or exactly -CDMPromptAlways:false, with case
        // significant.
        boolean shouldShowUi = (args.length == 0 || (args[0].equals("-CDMPromptAlways:false") && args.length == 1));

        if (!shouldShowUi) {
            LaunchConfig lc = new LaunchConfig(args);

            // When guicmdline opened the launcher, the parsed instance is dropped and an empty one
            // is returned instead.
            if (lc.isGuiCmdLine() == false) {
                return lc;
            }
        }
        else if (!uiShown) {
            uiShown = true;
            createWithoutUi(args);

            LauncherFrame lc = new LauncherFrame();
            lc.setVisible(true);
        }

        // After a first setup, an instance with no arguments returns from the constructor at once,
        // so its address stays null and it only reads the shared layers.
        return new LaunchConfig(new String[0]);
    }

    public static LaunchConfig createWithoutUi(String[] args) {
        uiShown = true;
        parsingEnabled = false;
        return new LaunchConfig(args);
    }

    private LaunchConfig(String[] args) {
        selfRef = this;

        // Later instances leave the shared layers alone and parse into their own command-line
        // layer.
        if (!firstInit) {
            if (args.length == 0)
                return;

            commandLineSettings = new MemoryProfile();
            settingsListener = this;
            parseArgsInto(args, commandLineSettings);
            // An explicit server name wins; otherwise the address comes from the merged lookup,
            // which checks the command line first.
            address = (serverName != null) ? serverName : selfRef.getString("address", "");
            handleHelpFlags(commandLineSettings, args);
            return;
        }

        systemSettings = new MemoryProfile();
        userSettings   = new MemoryProfile();
        fileSettings   = new FileProfile();
        settingsListener = this;

        // Arguments are parsed twice, so each named ICA file is read twice and every option is
        // also set in the file-backed layer.
        parseArgsInto(args, systemSettings);
        parseArgsInto(args, fileSettings);

        // At this point hasOption sees only systemSettings, because the command-line layer is
        // still null.
        if (handleHelpFlags(this, args)) {
            return;
        }

        try {
            // A load failure shows an error and returns before firstInit is cleared, so the next
            // instance repeats the shared setup.
            fileSettings.load();
        }
        catch (ClientException ce) {
            Object[] objects = new Object[1];
            objects[0] = ce.getDetail();
            Dialogs.showError(null,
                              ResourceLocator.engineStrings.getString("ENG_ERROR_TITLE"),
                              MessageFormat.format(ResourceLocator.engineStrings.getString("ENG_BAD_FILE"), objects));
            return;
        }

        if (serverName != null) {               // if server specified, it is now the dominant one
            address = serverName;
        }
        else {
            address = getString("address", "");
        }
        firstInit = false;
    }

    /**
     * Returns true after showing the usage text or opening the launcher, which tells the caller to
     * stop; with parsing disabled it returns false.
     */
    private boolean handleHelpFlags(IcaProfile prof, String args[]) {
        if (!parsingEnabled)
            return false;

        if (prof.hasOption("?") || prof.hasOption("help") || prof.hasOption("h")) {
            Dialogs.showWarning(null,
                                ResourceLocator.engineStrings.getString("ENG_USAGE_TITLE"),
                                ResourceLocator.engineStrings.getString("ENG_USAGE_TEXT"));
            return true;
        }
        else if (prof.hasOption("guicmdline")) {
            showGuiWithArgs(args);
            // Clearing firstInit makes later instances skip the shared setup, including the
            // profile load that this path never reached.
            guiCmdLineRequested = true;
            firstInit = false;
            return true;
        }

        return false;
    }

    private void showGuiWithArgs(String args[]) {
        if (uiShown)
            return;

        // pass on every argument except the guicmdline option itself
        Vector temp = new Vector();
        String removePrefix = "guicmdline";
        for (int i = 0; i < args.length; i++) {
            String trimmed = args[i].trim();
            // Empty arguments are dropped too.
            if (trimmed.length() >= 1) {
                // An argument is dropped when its text from the second character starts with
                // guicmdline in any case, as in -GuiCmdLine or -guicmdline:yes; whitespace-only
                // arguments are dropped too.
                if (!trimmed.substring(1).trim().toLowerCase().startsWith(removePrefix))
                    temp.addElement(args[i]);
            }
        }

        String newArgs[] = new String[temp.size()];
        temp.copyInto(newArgs);

        uiShown = true;

        LauncherFrame lc = new LauncherFrame(newArgs);
        lc.show();
    }

    private boolean isGuiCmdLine() {
        return guiCmdLineRequested;
    }

    public void setArguments(String[] args) {
        arguments = args;
    }

    public String[] getArguments() {
        return arguments;
    }

    private static void loadIcaFile(String profileName) {

        try {
            FileInputStream fis = new FileInputStream(profileName);
            BufferedInputStream bis = new BufferedInputStream(fis);
            // The mark lets detectEncoding read ahead up to 2047 bytes, after which reset rewinds
            // the stream for the real parse.
            bis.mark(2047);
            String encoding = IniReader.detectEncoding(bis);
            bis.reset();

            // iniParser is set only for the duration of the parse, so onEntry recognises these
            // callbacks.
            iniParser = new IniReader(bis, encoding);
            iniParser.parse(settingsListener);
            iniParser = null;

        }
        catch (FileNotFoundException e) {
            // a missing file is ignored
        }
        catch (IOException e) {
            // read errors are ignored
        }
    }

    private void setServerName(String name) {

        serverName      = name;
        serverNameLower = name.toLowerCase();
    }

    public void onSection(IniReader ini, String section) {}

    /**
     * Acts only on entries from the parse that loadIcaFile is running. Entries in
     * ApplicationServers set the server name, the last one winning, and are not stored. Every
     * other entry goes to userSettings under the user section, with password values decoded by
     * HexXorCodec first.
     */
    public void onEntry(IniReader ini, String section, String entry, String value) {

        MemoryProfile target = null;
        String targetName = null;

        if (ini == iniParser) {
            target     = userSettings;
            targetName = "user";
            if ("ApplicationServers".equalsIgnoreCase(section)) {
                setServerName(entry);
            }
            else {
                if ("password".equalsIgnoreCase(entry)) {
                    value = HexXorCodec.decodeString(value);
                }
            }
        }
        if (target != null && targetName != null) {
            target.setOptionIn(targetName, section, entry, value, false);
        }
    }

    public String getAddress() {
        return address;
    }

    /**
     * A leading dash marks an option even when the argument ends in .ica. Otherwise a .ica suffix
     * in any case loads a profile, and anything else becomes the server name, the last one
     * winning.
     */
    private void parseArgsInto(String[] args, MemoryProfile target) {

        for (int i = 0; i < args.length; ++i) {

            String arg = args[i].trim();
            if (arg.length() == 0) continue;

            // if the argument starts with '-', it is a -param:value option
            if (arg.charAt(0) == optionPrefix) {
                parseOption(arg, target);
            }
            else if (arg.toLowerCase().endsWith(".ica")) {
                loadIcaFile(arg);            // if the argument ends with .ica, it is a profile
            }
            else {
                setServerName(arg);         // else, it is a server name
            }
        }
    }

    // parse the -params
    public void parseOption(String arg, MemoryProfile target) {

        if (arg != null) arg = arg.trim();
        if (arg == null || arg.length() < 2) return;            // ignore invalid arguments

        arg = arg.substring(1).trim();

        String key, value;
        // find the index of ':'
        int i = arg.indexOf(valueSeparator);
        // A colon right after the dash leaves no key, so the option is dropped.
        if (i == 0) return;
        else if (i == -1) {                         // if no parameters after the '-param'
            // Keys without a colon are not lowercased, so -Verbose is stored as Verbose with an
            // empty value, while -Speed:Fast gives key speed and value Fast.
            key = arg;
            value = "";
        }
        else {
            key = arg.substring(0, i).trim().toLowerCase();
            if (i != arg.length() - 1) {
                value = arg.substring(i + 1).trim();
            }
            else {
                value = "";
            }
        }
        target.setOption(key, value);
    }

    /**
     * Writes and stream access from here down go only to the file-backed layer.
     */
    public void saveAll() {
        fileSettings.saveAll();
    }

    public void setOption(String name, String value) {
        fileSettings.setOption(name, value);
    }

    public void setOptionIn(String section1, String section2, String subsection, String name, boolean isMultiString) {
        fileSettings.setOptionIn(section1, section2, subsection, name, isMultiString);
    }

    public void removeOption(String name) {
        fileSettings.removeOption(name);
    }

    public void removeOptionIn(String section1, String section2, String section3, boolean isMultiString) {
        fileSettings.removeOptionIn(section1, section2, section3, isMultiString);
    }

    public String getOption(String name, String defval) {
        return fileSettings.getOption(name, defval);
    }

    public void deleteEntry(String name) {
        fileSettings.deleteEntry(name);
    }

    public OutputStream openOutputStream(String fileName){
        return fileSettings.openOutputStream(fileName);
    }

    public InputStream openInputStream(String fileName){
        return fileSettings.openInputStream(fileName);
    }

    /**
     * Unions the values of all layers in the order system, command line, user, file, keeping the
     * first copy of each; system {a,b} and file {b,c} give {a,b,c}. The result is null when no
     * value is found.
     */
    public String[] getOptionValues(String section, String subsection) {

        String sysArr[] = systemSettings.getOptionValues(section, subsection);
        String usrArr[] = userSettings.getOptionValues(section, subsection);
        String iniArr[] = fileSettings.getOptionValues(section, subsection);

        String retArr[];
        if (sysArr == null && usrArr == null && iniArr == null && commandLineSettings == null) {
            retArr = null;
        }
        else {
            Vector v = new Vector();
            if (sysArr != null) {
                for (int i = 0; i < sysArr.length; i++) {
                    String str = sysArr[i];
                    if (!v.contains(str)) {
                        v.addElement(str);
                    }
                }
            }

            if(commandLineSettings != null){
                String cmdArr[] = commandLineSettings.getOptionValues(section, subsection);
                for (int i = 0; cmdArr != null && i < cmdArr.length; i++) {
                    String str = cmdArr[i];
                    if (!v.contains(str)) {
                        v.addElement(str);
                    }
                }
            }

            if (usrArr != null) {
                for (int i = 0; i < usrArr.length; i++) {
                    String str = usrArr[i];
                    if (!v.contains(str)) {
                        v.addElement(str);
                    }
                }
            }

            if (iniArr != null) {
                for (int i = 0; i < iniArr.length; i++) {
                    String str = iniArr[i];
                    if (!v.contains(str)) {
                        v.addElement(str);
                    }
                }
            }

            if (v.size() == 0) {
                retArr = null;
            }
            else {
                retArr = new String[v.size()];
                v.copyInto(retArr);
            }
        }

        return retArr;
    }

    /**
     * The command-line and system layers are asked by plain name, but the user and file layers
     * only under the user section for the current server, so without a server name they are never
     * consulted.
     */
    public boolean hasOption(String name) {

        boolean ret = false;
        if(commandLineSettings != null){
            ret = commandLineSettings.hasOption(name);
        }
        if (ret || systemSettings.hasOption(name)) {
            return true;
        }
        if (serverNameLower != null) {
            ret = userSettings.hasOptionIn("user", serverNameLower, name) || fileSettings.hasOptionIn("user", serverNameLower, name);
            return ret;
        }
        return false;
    }

    public boolean hasOptionIn(String section, String subsection, String name) {

        if (commandLineSettings != null && commandLineSettings.hasOptionIn(section, subsection, name))
            return true;
        if (systemSettings.hasOptionIn(section, subsection, name))
            return true;
        return userSettings.hasOptionIn(section, subsection, name) || fileSettings.hasOptionIn(section, subsection, name);
    }

    /**
     * A command-line value wins outright. Otherwise system, user and file are tried in turn: first
     * user.<server>.<name>, then the Common Default Information subsection, then the plain name. A
     * value found one of the last two ways is returned at the next layer's check, after that
     * layer's per-server value may replace it. So system address=a plus user user.srv.address=b
     * gives b.
     */
    public String getString(String name, String defval) {

        String val = defval;
        // the cmd line settings have highest priority
        IcaProfile[] arr = { null, null, null };

        if(commandLineSettings != null){
            String cmdVals = commandLineSettings.getString(name, null);
            val = (cmdVals == null ) ? val : cmdVals;
        }

        arr[0] = systemSettings;
        arr[1] = userSettings;
        arr[2] = fileSettings;

        for (int i = 0; i < 3; ++i) {
            if (arr[i] == null)
                continue;
            String vals = null;

            // it will look for user.ServerName.name
            if (serverNameLower != null) {
                vals = arr[i].getString("user." + serverNameLower + "." + name, null);
                val = (vals == null) ? val : vals;
            }
            // This compares references, so it returns as soon as any value has been found, unless
            // that value is the defval object itself.
            if (val != defval)
                return val;
            vals = arr[i].getStringIn("user", "Common Default Information", name, null);
            if (vals != null) {
                val = vals;
            }
            else {
                vals = arr[i].getString(name, null);
                val = (vals == null) ? val : vals;
            }
        }
        return val;
    }

    /**
     * Returns the first non-null value from command line, system, user, then file; def reaches
     * only the file layer, which supplies it when nothing matches.
     */
    public String getStringIn(String section, String name, String property, String def) {

        String vals;
        vals = null;

        if (commandLineSettings != null) {
            vals = commandLineSettings.getStringIn(section, name, property, null);
            if (vals != null)
                return vals;
        }
        vals = systemSettings.getStringIn(section, name, property, null);
        if (vals != null)
            return vals;
        else {
            vals = userSettings.getStringIn(section, name, property, null);
            if (vals != null)
                return vals;
            else {
                vals = fileSettings.getStringIn(section, name, property, def);
                return vals;
            }
        }
    }

    public long getLongIn(String section, String name, String property, int radix, long def) {
        long l = def, ll;

        String val = getStringIn(section, name, property, null);
        if (val != null) {
            // A missing value returns def without parsing; otherwise def is passed on as
            // AppUtil.parseLong's fallback.
            ll = AppUtil.parseLong(val, radix, def);
            l = ll;
        }
        return l;
    }

    public long getLong(String name, int radix, long def) {
        long l = def;

        String val = getString(name, null);
        if (val != null) {
            l = AppUtil.parseLong(val, radix, def);
        }
        return l;
    }

    public int getInt(String name, int radix, int def) {
        // The long result is cast, so values outside the int range wrap rather than fail.
        return (int) getLong(name, radix, def);
    }

    public int getIntIn(String section, String name, String property, int radix, int def) {
        return (int) getLongIn(section, name, property, radix, def);
    }

    public boolean getBoolean(String name, boolean def) {
        boolean b = def;

        String val = getString(name, null);
        if (val != null) {
            // A missing value returns def; otherwise def is passed to AppUtil.parseBoolean as its
            // fallback.
            b = AppUtil.parseBoolean(val, def);
        }
        return b;
    }

    public boolean getBooleanIn(String section, String name, String property, boolean def) {
        boolean b = def;

        String val = getStringIn(section, name, property, null);
        if (val != null) {
            b = AppUtil.parseBoolean(val, def);
        }
        return b;
    }
}
