package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.LocaleResources;
import com.pelvaro.client.ProxyUtils;
import com.pelvaro.client.icaprofile.ForwardingProfile;
import com.pelvaro.client.icaprofile.IniReader;
import com.pelvaro.client.icaprofile.ProfileData;
import com.pelvaro.client.icaprofile.ProfileException;
import com.pelvaro.client.icaprofile.ProfileHandler;
import com.pelvaro.client.icaprofile.ProfileUtil;
import com.pelvaro.client.util.PasswordCodec;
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

/*
 * Wrapper for ICAIni that reads additional profile settings
 * from an applet's parameters.
 * The lookup order is: applet, ini file
 */
public final class AppletICAProfile
    extends ForwardingProfile
    implements ProfileHandler
{
    /**
     * Joins key parts, as in "section.prefix" or "region.subkey.var".
     */
    private static final char DOT_SEPARATOR = '.';
	// Applet object associated with profile
	private Applet applet = null;

	// Applet's parameters as retrieved from AppletViewer
	private Hashtable parameters  = null;
	
	private ProfileData profile;

	// Application name as read from the ApplicationServers entries
	private String userName = null;

	// When set, TWIMode lookups report "Off".
	private boolean twiMode = false;

	/* Dynamic reflection stuff */
	private static volatile Class appletViewerClass;
	private static volatile Method getParametersMethod;
	private static volatile boolean appletViewerUnavailable;

	static{
		initAppletViewerReflection();
	}

	/**
	 * Runs once, from the static initializer. Any failure marks the viewer unavailable, so
	 * parameter lookups fall back to applet.getParameter.
	 */
	private static final void initAppletViewerReflection()
	{
		try{
			appletViewerClass = Class.forName("sun.plugin.AppletViewer");
			getParametersMethod = appletViewerClass.getMethod("getParameters");
			appletViewerUnavailable = false;
		}
		catch(Exception e){
			appletViewerUnavailable = true;
			appletViewerClass = null;
			getParametersMethod = null;
		}
		catch(ClassFormatError e){
			appletViewerUnavailable = true;
			appletViewerClass = null;
			getParametersMethod = null;
		}
}
	
	/*
	 * Construct a profile that will read parameters from applet applet
	 * @param   applet	The applet whose parameters will be queried
	 */
	public AppletICAProfile(Applet applet) {
		// The private constructor makes the same ProfileData both the forwarding target and the
		// profile field.
		this(new ProfileData());
		if (applet == null)
			throw new IllegalArgumentException("Null applet in AppletICAProfile");
		this.applet = applet;
	    // Parameters must be fetched before loadIcaFiles, which reads the ICAFile names through
	    // getParameterValue.
	    parameters = lookupParameters(this.applet);
		loadProfile();
		loadIcaFiles();
	}

	private AppletICAProfile(ProfileData profile) {
		super(profile);
		this.profile = profile;
	}

	/*
	 * Walks up the component tree to find the plugin's AppletViewer, if any.
	 */
	private Component findViewer(Applet app){
		// Checks the applet itself, then each ancestor. Returns the first AppletViewer found, or
		// null when there is none or the check fails.
		try{
			Component parent = app;
			while(parent != null){
				if(appletViewerClass.isInstance(parent))
					return parent;
				parent = parent.getParent();
			}
		}
		catch(Exception ex){
			return null;
		}
		catch(ClassFormatError ex){
			return null;
		}
		return null;
	}

	/*
	 * returns hashtable of applet parms if possible.
	 */

	private Hashtable lookupParameters(Applet app){
		// A null result makes getParameterValue use applet.getParameter instead.
		if(!appletViewerUnavailable){
			Component viewer = findViewer(app);
			try{
				if( viewer != null){
					return (Hashtable)getParametersMethod.invoke(viewer);
				}
			}
			catch(Exception e){
				return null;
			}
		}
		return null;
	}

	void enableTwiMode(){
		twiMode = true;
	}
	
	/**
	 * A load failure only shows a warning; construction continues with whatever the ProfileData
	 * holds.
	 */
	private void loadProfile() {
		// Load the default ini settings.
		try {
			profile.load();
		}
		// If there is an error loading the ini file.
		catch (ProfileException e) {
			String title = LocaleResources.engineStrings.getString("ENG_ERROR_TITLE");
			String msg = LocaleResources.engineStrings.getString("INIFILE_ERROR");
			Dialogs.showWarning(ProxyUtils.getWindowOf(applet), title, msg);
		}
	}

	/* Load any file(s) that may be given in "ICAFile" paramater, if it's supported
	 * Usually, there should only be one ICAFile specified, but allow for multiple
	 * files to be applied in order.
	 */
	private void loadIcaFiles() {
		// Reads ICAFile, ICAFile2, ICAFile3 and so on, in order, and stops at the first name that
		// is absent. With ICAFile and ICAFile3 but no ICAFile2, ICAFile3 is never read.
		ProfileHandler handler = this;
		// Relative file names resolve against the page URL (document base), not the code base.
		URL codebase = applet.getDocumentBase();

		String icaFileString = "ICAFile";
		int count = 1;
		String cookie = null;
		String fileName = null;

		// The cookie is sent only when forwarding is enabled and an HttpCookie parameter exists.
		if (ClientFlags.isCookieForwardingEnabled())
			cookie = getParameterValue("HttpCookie");

		while ((fileName = getParameterValue(icaFileString)) != null) {
			try {
				URL icafile = new URL(codebase, fileName);
				URLConnection connection = icafile.openConnection();

				if (cookie != null)
					connection.setRequestProperty("Cookie", cookie);
				InputStream inStream = connection.getInputStream();
				//Rather, mark the file, detect encoding and then seek back to where we started.
				BufferedInputStream bufferedStream = new BufferedInputStream(inStream);
				// detectEncoding must read fewer than 2047 bytes, or reset() can fail with an
				// IOException.
				bufferedStream.mark(2047);
				String encoding = IniReader.detectEncoding(bufferedStream);
				bufferedStream.reset();
				IniReader ini = new IniReader(bufferedStream, encoding);
				ini.parse(handler);
				bufferedStream.close();
			} catch (MalformedURLException e) {
				String title =  LocaleResources.engineStrings.getString("ENG_ERROR_TITLE");
				String msg = LocaleResources.engineStrings.getString("ICAFILE_NOT_FOUND");
				Dialogs.showError(ProxyUtils.getWindowOf(applet), title, msg);
			} catch (IOException e) {
				String title =  LocaleResources.engineStrings.getString("ENG_ERROR_TITLE");
				String msg = LocaleResources.engineStrings.getString("ICAFILE_LOAD_ERROR");
				Dialogs.showError(ProxyUtils.getWindowOf(applet), title, msg);
			} catch (SecurityException e) {
				String title =  LocaleResources.engineStrings.getString("ENG_ERROR_TITLE");
				String msg = LocaleResources.engineStrings.getString("ICAFILE_ACCESS_DENIED");
				Dialogs.showError(ProxyUtils.getWindowOf(applet), title, msg);
			}
			// Check for additional ICA files
			icaFileString = "ICAFile" + ++count;
		}
	}

	/*
	    Retrieve a parameter value using strategy below:
		1. If we can retrieve parameters from viewer, then step 2 is skipped.
	    2. Existence in the web page will be checked with applet.getParameter
	 */
	private String getParameterValue(String subject) {
		if (subject == null) {
			return null;
		}

		if(parameters != null){
			// Viewer keys are looked up in lower case with Locale.ENGLISH, so the default locale
			// cannot alter letters such as "I". Only these values pass through normalizeValue; the
			// HTML fallback returns the raw value.
			return ProfileUtil.normalizeValue((String)parameters.get(subject.toLowerCase(Locale.ENGLISH)));
		}

		// Look in HTML parameters.
		if (applet != null)
			return applet.getParameter(subject);
		else
			return null;
	}

	// Direct access to the base profile's lookups.


	private String getBaseString(String section, String key) {
		return super.getValue(section, key);
	}

	private String getBaseValueWithDefault(String section, String key, String name, String dflt) {
		return super.getEntry(section, key, name, dflt);
	}

	// Appends the keys listed in the applet parameter to the profile's keys.

	public String[] getKeys(String section, String prefix) {
		// getKeys("S", "P") reads parameter "s.p". A value of "a;b,c" appends a, b and c after the
		// profile's keys. Duplicates are kept.
		String Key = section + DOT_SEPARATOR + prefix;
		String values = getParameterValue(Key.toLowerCase());
		String[] keys = super.getKeys(section, prefix);

		if (values != null) {
			StringTokenizer tok = new StringTokenizer(values, ";:,");
			String[] retVal = null;
			int keyCount = 0;
			int tokCount = tok.countTokens();

			if (keys != null) {
				retVal = new String[tokCount + keys.length];
				System.arraycopy(keys, 0, retVal, 0, keys.length);
				keyCount = keys.length;
			} else
				retVal = new String[tokCount];

			while (tok.hasMoreTokens()) {
				retVal[keyCount++] = tok.nextToken();
			}
			return retVal;
		}

		return keys;
	}

	/*
	 * Also checks applet parameters and the user entries.
	 */
	public boolean hasValue(String var) {
		// Sources are tried in order: base profile, applet parameter, base section lookup, then
		// the user entry for the application server.
		return
			super.hasValue(var)
				|| getParameterValue(var) != null
				|| getBaseString(var, null) != null
				|| hasEntry("user", userName, var);
	}

	/**
	 * If any part is null the result is false, so no key is ever built from a null part.
	 */
	public boolean hasEntry(String region, String subkey, String var) {
		if (region == null || subkey == null || var == null)
			return false;
		return (
			super.hasEntry(region, subkey, var)
				|| getParameterValue(region + DOT_SEPARATOR + subkey + DOT_SEPARATOR + var) != null
				|| getBaseValueWithDefault(region, subkey, var, null) != null);
	}

	/**
	 * CDMPromptAlways always yields the caller's default. In TWI mode, any name starting with
	 * TWIMode (ignoring case) reports "Off".
	 */
	public String getValue(String var, String dflt) {
		// Incoming variable should not be null
		if ( var != null ) {
			if ( var.equals( "CDMPromptAlways") )
				return dflt;

			if (twiMode && regionStartsWith(var, "TWIMode"))
				return "Off";
		}

		String temp;

		// SSLCommonName* is never taken from applet parameters, only from the base profile or user
		// entries.
		if (regionStartsWith(var, "SSLCommonName"))
			temp = null;
		else
			temp = getParameterValue(var);
		
		if (temp == null && "password".equalsIgnoreCase(var)) {
			temp = PasswordCodec.decode(getParameterValue("obfuscatedpassword"));
		}

		// The fallback order is applet parameter, base profile, then the user entry for the
		// application server with dflt.
		if (temp == null) {
			temp = super.getValue(var, null);
		}

		if (temp == null) {
			// userName stays null until an ApplicationServers entry is parsed. Until then getEntry
			// returns dflt.
			temp = getEntry("user", userName, var, dflt);
		}
		return temp;
	}

	public String getEntry(String region, String subkey, String var, String dflt) {
		if (region == null || subkey == null || var == null)
			return dflt;

		if (twiMode && regionStartsWith(var, "TWIMode"))
			return "Off";

		// This local entry is the applet parameter requested
		String localEntry;

		// These keys are never read from applet parameters. Apart from SSLCommonName, applySetting
		// also drops them from ICA files.
		if (regionStartsWith(var, "DrivePath")
			|| regionStartsWith(var, "DriveEnabled")
			|| regionStartsWith(var, "DriveReadAccess")
			|| regionStartsWith(var, "DriveWriteAccess")
			|| regionStartsWith(var, "DriveRemovable")
			|| regionStartsWith(var, "SSLCommonName")
			|| regionStartsWith(var, "PersistentCachePath")) {
			localEntry = null;
		} else
			localEntry =
				getParameterValue(region + DOT_SEPARATOR + subkey + DOT_SEPARATOR + var);

		if (localEntry == null && "password".equalsIgnoreCase(var)) {
			localEntry =
				PasswordCodec.decode(
					getParameterValue(
						(region
							+ DOT_SEPARATOR
							+ subkey
							+ DOT_SEPARATOR
							+ "obfuscatedpassword")));
		}
		if (localEntry == null && "password".equalsIgnoreCase(var)) {
			localEntry =
				getParameterValue(
					(region
						+ DOT_SEPARATOR
						+ subkey
						+ DOT_SEPARATOR
						+ "clearpassword"));
		}
		// Fall back to the base profile if not found yet
		if (localEntry == null)
			localEntry = super.getEntry(region, subkey, var, dflt);
		return localEntry;
	}

	/**
	 * Returns true if the string starts with the given sub-string. The
	 * comparison is case-insensitive.
	 *
	 * @param   var	String to check
	 * @param   prefix	The prefix we are checking for
	 */
	private boolean regionStartsWith(String var, String prefix) {
		// Case-insensitive. Returns false when var is shorter than prefix.
		return var.regionMatches(true, 0, prefix, 0, prefix.length());
	}


	// Section processor methods
	// Empty - sections are not reported to us as they are parsed
	public void onSection(IniReader ini, String section) {
	}


	// Process an entry in ICA file. Save it as user.region.var=value
	public void applySetting(IniReader ini, String region, String var, String value) {

		// Passwords from ICA files are stored already decoded by PasswordCodec.
		if (var.equalsIgnoreCase("password"))
			value = PasswordCodec.decode(value);
		if (!regionStartsWith(var, "DrivePath")
			&& !regionStartsWith(var, "DriveEnabled")
			&& !regionStartsWith(var, "DriveReadAccess")
			&& !regionStartsWith(var, "DriveWriteAccess")
			&& !regionStartsWith(var, "DriveRemovable")
			&& !regionStartsWith(var, "PersistentCachePath")) {
			// Stored under region "user", with the ICA section as the subkey.
			putValue("user", region, var, value, false);
			// Every entry in this section overwrites userName, so the last name listed wins.
			if ("ApplicationServers".equalsIgnoreCase(region)) {
				userName = var;
			}
		}
	}

	/**
	 * @return		the applicationserver name.
	 */
	public String getApplicationServer() {
		return userName;
	}

}
