package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.FileProfile;
import com.pelvaro.client.icaprofile.ProfileFormatException;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IniHandler;
import com.pelvaro.client.icaprofile.IniReader;
import com.pelvaro.client.icaprofile.ProfileWrapper;
import com.pelvaro.client.util.HexCodec;
import com.pelvaro.client.widgets.Dialogs;

import java.applet.Applet;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * An ICA profile that combines properties from different sources: the local
 * settings, the applet parameters and the ICA files named by applet
 * parameters. Entries read from the ICA files are stored in the "user"
 * section of the wrapped settings.
 */
public final class AppletICAProfile extends ProfileWrapper implements IniHandler
{
    /**
     * Joins group, section and key into one parameter name, e.g. group "Foo" and key "Bar" give
     * "foo.bar" once lowercased.
     */
    private static final char SEPARATOR = '.';

    /** The applet to read the values from */
    private Applet applet = null;

    /**
     * The applet parameters read from the plugin's AppletViewer, or null if
     * they could not be read.
     */
    private Hashtable parameters = null;

    // the base settings
    private FileProfile settings;

    /**
     * The last key seen in an "ApplicationServers" section of the ICA files. It stays null until
     * such an entry is parsed, and it names the section under "user" for fallback lookups.
     */
    private String applicationServer = null;
    private boolean twiModeForced = false;

    // Reflection classes and methods to access internal plugin structures
	private static volatile Class viewerClass;
	/**
	 * Set together with viewerClass: when reflectionUnavailable is false, both are non-null.
	 */
	private static volatile Method getParametersMethod;
	/**
	 * When true, getAppletParameters always returns null and lookups fall back to
	 * Applet.getParameter.
	 */
	private static volatile boolean reflectionUnavailable;

	static
	{
		// Runs once when the class loads; constructors only read the result.
		initReflection();
	}

	/**
	 * This method tries to load the appletviewer class and access
	 * the getParameters method. The reflection variables are only
	 * set if ALL the lookups succeed.
	 */
	private static final void initReflection()
	{
		// No reflection lookup on the Microsoft JVM.
		if (PlatformInfo.isMicrosoftJvm())
		{
			reflectionUnavailable = true;
			return;
		}
		
		try
		{
			// A missing class or method throws ClassNotFoundException or NoSuchMethodException,
			// handled by the Exception clause below.
			viewerClass = Class.forName ("sun.plugin.AppletViewer");
			getParametersMethod = viewerClass.getMethod ("getParameters");
			reflectionUnavailable = false;
		}
		catch (ClassFormatError cfe)
		{
			// ClassFormatError is an Error, not an Exception, so it needs its own clause. All
			// three fields are reset so no half-set state remains.
			reflectionUnavailable = true;
			viewerClass = null;
			getParametersMethod = null;
		}
		catch (Exception e)
		{
			reflectionUnavailable = true;
			viewerClass = null;
			getParametersMethod = null;
		}
	}

    /**
     * Creates an ICAProfile with the given applet.
     * 
     * @param applet
     *            the applet, may not be null
     */
    public AppletICAProfile(Applet applet)
    {
        // 1. cascade the local profile to the wrapper
        this(new FileProfile());
        // Checked only after this(...), because a delegating constructor call must come first.
        if (applet == null)
            throw new IllegalArgumentException("Null applet in AppletICAProfile");

        // 2. Save our applet and its parameters
        this.applet = applet;
        // Must run before loadIcaFiles, which reads the ICAFile parameters through
        // lookupParameter.
        this.parameters = getAppletParameters(this.applet);

        // 3. Load local config data
        loadSettings();

        // 4. Load provided ica files
        loadIcaFiles();
    }

    /**
     * Creates an AppletICAProfile as <code>ProfileWrapper</code> wrapping the
     * given settings.
     * 
     * @param settings
     *            the <code>FileProfile</code> to wrap
     */
    private AppletICAProfile(FileProfile settings)
    {
        // The same FileProfile is wrapped by the superclass and kept here, so super calls and
        // loadAll act on one object.
        super(settings);
        this.settings = settings;
    }

	/**
	 * Returns the AppletViewer from an object necessary to access internal
	 * plugin classes.
	 * 
	 * @param applet
	 *            an instance to an applet
	 * @return the Component within the object hierarchy, or null.
	 */
	private Component findViewerComponent (Applet applet)
	{
		try
		{
			// Walks up the containment hierarchy from the applet itself to the first instance of
			// the viewer class.
			for (Component cp = applet; cp != null; cp = cp.getParent())
			{
				// viewerClass is non-null here because the only caller returns early when
				// reflectionUnavailable is set.
				if (viewerClass.isInstance (cp))
					return cp;
			}
		}
		catch (Exception e)
		{
		}
		catch (ClassFormatError cfe)
		{
		}
		// Null when no ancestor matches or the walk throws.
		return null;
	}

    /**
     * @return Hashtable of applet parameters, or null if unavailable.
     */
    private Hashtable getAppletParameters(Applet applet)
    {
		// Null parameters make lookupParameter use Applet.getParameter instead.
		if (reflectionUnavailable)
			return null;

		Component viewer = findViewerComponent (applet);
		try
		{
			// An invocation failure is swallowed and gives null, the same as when no viewer is
			// found.
			if (viewer == null)
				return null;
			else
				return (Hashtable) getParametersMethod.invoke (viewer);
		}
		catch (Exception e)
		{
		}
        return null;
    }

    /**
     * Makes TWIMode read as "Off", no matter what the other sources define.
     */
    public void forceTwiMode()
    {
        // Applies to every key starting with "TWIMode", ignoring case, in both string getters. It
        // cannot be switched off again.
        this.twiModeForced = true;
    }
    
    /** Loads the local config data */
    private void loadSettings()
    {
        try
        {
            // On failure a notice is shown, but construction goes on with whatever settings holds.
            settings.loadAll();
        }
        catch (ProfileFormatException exc)
        {
            // Not loadable INI file: error message box
            final String title = LocaleManager.engineStrings.getString("ERROR");
            final String message = LocaleManager.engineStrings.getString("INIFILE_ERROR");
            Dialogs.showNotice(StringUtils.getParentFrame(applet), title,
                    message);
        }
    }

    /**
     * This method loads the ica files named by the ICAFile parameter and,
     * if present, by the parameters ICAFile2, ICAFile3 etc.
     */
    private void loadIcaFiles()
    {
        URL docBase = applet.getDocumentBase();
        // The first name has no suffix; then "ICAFile2", "ICAFile3" and so on follow. Loading
        // stops at the first missing name, so ICAFile3 is never read without ICAFile2.
        int currentFileInd = 1;
        String currentFileParam = "ICAFile";

        // Check for and grab HttpCookie property.
        String httpCookie = null;
        // The Cookie header is only ever sent on Mac OS.
        if (PlatformInfo.isMacOs())
            httpCookie = lookupParameter("HttpCookie");

        // Parse and read ICA file debug flag as boolean.
        // If failed to get it from parameters, default to off
        final String icaDebug = lookupParameter("ICAFileDebug");
        // An absent or unparsable flag means debug is off.
        final boolean enableDebug = (icaDebug == null) ? false : StringUtils
                .parseBoolean(icaDebug, false);

        String param;

        // Loop while there are more ICA file parameters
        while ((param = lookupParameter(currentFileParam)) != null)
        {
            BufferedInputStream buffIs = null;
            try
            {
                // Relative names resolve against the page's document base; absolute URLs are used
                // as given.
                URL icaFile = new URL(docBase, param);

                // Open connection and set HTTP cookie
                URLConnection con = icaFile.openConnection();
                if (httpCookie != null)
                    con.setRequestProperty("Cookie", httpCookie);

                // Create buffered stream with detected encoding
                InputStream finis = con.getInputStream();
                buffIs = new BufferedInputStream(finis);
                // detectEncoding must not read past 2047 bytes, or reset() below may throw
                // IOException.
                buffIs.mark(2047);
                String encoding = IniReader.detectEncoding(buffIs);
                // Rewinds so the parser sees the stream from its first byte.
                buffIs.reset();

                // Create ini parser, attach this as the ".ini" handler, and parse it
                IniReader reader = new IniReader(buffIs, encoding, enableDebug);
                // Each entry comes back through onEntry and is stored in the "user" section.
                reader.parse(this);
                buffIs.close();
            }
            catch (MalformedURLException exc)
            {
                // invalid URL. Inform and continue
                final String title = LocaleManager.engineStrings.getString("ERROR");
                // Each failure only warns; the loop still advances to the next ICAFile index.
                final String message = LocaleManager.engineStrings.getString("ICAFILE_NOT_FOUND");
                Dialogs.showWarning(StringUtils.getParentFrame(applet), title,
                        message);
            }
            catch (IOException exc)
            {
                // IO errors (file not found, connection refused, etc.). 
                // Inform and continue
                final String title = LocaleManager.engineStrings.getString("ERROR");
                final String message = LocaleManager.engineStrings
                        .getString("ICAFILE_LOAD_ERROR");
                Dialogs.showWarning(StringUtils.getParentFrame(applet), title,
                        message);
            }
            catch (SecurityException exc)
            {
                // Access violation. Inform and continue
                final String title = LocaleManager.engineStrings.getString("ERROR");
                final String message = LocaleManager.engineStrings
                        .getString("ICAFILE_ACCESS_DENIED");
                Dialogs.showWarning(StringUtils.getParentFrame(applet), title,
                        message);
            }

            // E.g. after "ICAFile" comes "ICAFile2".
            currentFileParam = "ICAFile" + (++currentFileInd);
        }
    }

    /**
     * @param name
     *            the parameter name to get
     * @return the parameter as string or null
     */
	private String lookupParameter(final String name)
	{
        if (name == null)
            return null;

		// First check the parameters read from the viewer
		if (parameters != null)
			return IcaProfileHelper.fixEncoding((String) parameters.get(name.toLowerCase( Locale.ENGLISH )));

		// then check the applet methods
		if (applet != null)
		    return applet.getParameter(name);
		return null;
    }

    /* Delegates to the wrapped base class FileProfile */
    private String getBaseValue(final String key, final String def)
    {
        return super.getString(key, def);
    }

    /* Delegates to the wrapped base class FileProfile */
    private String getBaseSetting(final String group, final String section,
                                  final String key, final String def)
    {
        return super.getStringWithDefault(group, section, key, def);
    }

    /*
     * Regarding the two keys, the following cases are handled:
     * -- the parameters do not contain the requested entry; return the predefined one -- the parameters contain the
     * key with one or more values; append the values to the predefined ones and return -- no values at all; null
     */
    public String[] getValues(final String groupName, final String key)
    {
        String[] ica = null;
        // Lowercased here as well, since parameter names are stored lowercase.
        String icaVal = lookupParameter((groupName + SEPARATOR + key).toLowerCase());
        String[] predefined = super.getValues(groupName, key);

        if (icaVal != null)
        {
            // parameters contain further values
            StringTokenizer st = new StringTokenizer(icaVal, ";:,");

            // Parameter values are split on ';', ':' or ',' and placed after the predefined ones.
            // E.g. predefined {"a"} with "b;c" gives {"a","b","c"}.
            int startIndex = 0;
            if (predefined != null)
            {
                // also entries set in the parent
                ica = new String[predefined.length + st.countTokens()];

                // append in order to override earlier settings
                System.arraycopy(predefined, 0, ica, 0, predefined.length);
                startIndex = predefined.length;
            }
            else
            {
                // A value made only of separators yields an empty array, not null.
                ica = new String[st.countTokens()];
            }

            // fill up the array with the parameter values
            for (int i = startIndex; st.hasMoreTokens(); i++)
                ica[i] = st.nextToken();
        }
        else
            ica = predefined;

        // Null only when neither the parameters nor the parent define values.
        return ica;
    }
    
    /* Checks the parent profile, the applet parameters, the base settings and
     * the user section; returns true if any of them has the section
     */
    public boolean hasSection(final String groupName)
    {
        // Short-circuits in this order. With applicationServer still null, the last test is false.
        return super.hasSection(groupName) 
                || lookupParameter(groupName) != null 
                || getBaseValue(groupName, null) != null 
                || hasValue("user", applicationServer, groupName);
    }

    public boolean hasValue(final String groupName, final String section,
                            final String key)
    {
        // Any null part answers false.
        if (groupName == null || section == null || key == null)
            return false;

        return super.hasValue(groupName, section, key)
                || lookupParameter(groupName + SEPARATOR + section + SEPARATOR
                        + key) != null
                || getBaseSetting(groupName, section, key, null) != null;
    }

    /**
     * Looks the key up in the applet parameters, then in the parent settings,
     * then in the user section of the application server.
     */
    public String getString(final String key, final String def)
    {
        // This exact, case-sensitive key always yields def, whatever the sources hold.
        if (key != null && 
                key.equals("CDMPromptAlways"))
            return def;

        // Forced TWI mode reads as "Off"
        if (twiModeForced && matchesKey(key, "TWIMode"))
            return "Off";

        // matchesKey is a case-insensitive prefix test, so e.g. "sslcommonname2" is also kept out
        // of the parameter lookup.
        String value = null;

        // the SSLCommonName is never taken from the parameters
        if (matchesKey(key, "SSLCommonName"))
            value = null;
        else
            // Next check the current parameters.
            value = lookupParameter(key);

        // check the local ini file
        if (value == null)
            value = super.getString(key, null);

        // else search "user", applServer
        if (value == null)
            value = getStringWithDefault("user",
                    applicationServer, key, def);

        // Order: parameters, then local settings, then "user" under applicationServer.
        return value;
    }

    public String getStringWithDefault(final String section,
                                       final String group, final String key,
                                       final String def)
    {
        // Any null part returns def without consulting any source.
        if (section == null || group == null || key == null)
            return def;

        // Forced TWI mode reads as "Off"
        if (twiModeForced && matchesKey(key, "TWIMode"))
            return "Off";

        String value = null;
        // Client drive items, the SSL common name and the persistent cache
        // path are never taken from the applet parameters, only from the
        // underlying config object.
        if (matchesKey(key, "DrivePath") ||
            matchesKey(key, "DriveEnabled") ||
            matchesKey(key, "DriveReadAccess") ||
            matchesKey(key, "DriveWriteAccess") ||
            matchesKey(key, "DriveRemovable") ||
            matchesKey(key, "SSLCommonName") ||
            matchesKey(key, "PersistentCachePath") ||
            matchesKey(key, "DriveMappingAutoDetectHome") ||
            matchesKey(key, "DriveMappingHomeDrive"))
        {
            // These keys, and any key starting with them, come only from the wrapped settings.
            value = null;
        }
        else
        {
            value = lookupParameter(section + SEPARATOR + group + SEPARATOR + key);
        }

        // A missing password falls back to the "clearpassword" parameter under the same section
        // and group.
        if (value == null && "password".equalsIgnoreCase(key))
        {
            value = lookupParameter(section + SEPARATOR + group + SEPARATOR
                                + "clearpassword");
        }

        if (value == null)
        {
            // def is handed down, so it is what comes back when nothing matches.
            value = super.getStringWithDefault(section, group, key, def);
        }

        return value;
    }

    /**
     * key must not be null. A key shorter than template never matches; "drivepath2" matches
     * "DrivePath".
     */
    private boolean matchesKey(String key, final String template)
    {
        return key.regionMatches(true, 0, template, 0, template.length());
    }

    // Sections need no handling
    public void onSection(final IniReader reader, final String sectionName)
    {
    }

    /**
     * We will store the data read from the ica file.
     */
    public void onEntry(final IniReader reader, final String sectionName,
                        final String key, String value)
    {
        // decode password
        if (key.equalsIgnoreCase("password"))
            value = HexCodec.decodeString(value);

        // Ignore drive mapping entries
        if (matchesKey(key, "DrivePath") ||
            matchesKey(key, "DriveEnabled") ||
            matchesKey(key, "DriveReadAccess") ||
            matchesKey(key, "DriveWriteAccess")||
            matchesKey(key, "DriveRemovable") ||
            matchesKey(key, "PersistentCachePath") ||
            matchesKey(key, "DriveMappingAutoDetectHome") ||
            matchesKey(key, "DriveMappingHomeDrive"))
            return;

        // store the entry as string in the "user" section
        this.setStringInSection("user", sectionName, key,
                                value, false);

        // Keep track of the application server
        if ("ApplicationServers".equalsIgnoreCase(sectionName))
            applicationServer = key;
    }

    /**
     * @return The application server from the ica file or null.
     */
    public String getApplicationServer()
    {
        // Set by onEntry to the most recent key of an "ApplicationServers" section.
        return applicationServer;
    }
}
