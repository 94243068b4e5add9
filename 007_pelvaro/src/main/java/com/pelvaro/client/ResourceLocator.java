/*
 * Loads the engine and PN string bundles into shared static fields and works out the client
 * locale, caching it for every later call. Bundles are read as properties files from the
 * classpath, with a language suffix limited to a fixed set.
 */
package com.pelvaro.client;

import java.applet.Applet;
import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import netscape.security.PrivilegeManager;

public class ResourceLocator {
	public static ResourceBundle engineStrings;
	public static ResourceBundle pnStrings;
	private static ResourceLocator instance = null;
	private static Locale locale = null;

	public static void loadEngineStrings(Locale locale) {
		if (instance == null) {
			instance = new ResourceLocator();
		}
		engineStrings =
			instance.loadBundle("/com/pelvaro/client/EngineStrings", locale);
	}

	public static void loadPnStrings(Locale locale) {
		if (instance == null) {
			instance = new ResourceLocator();
		}
		pnStrings =
			instance.loadBundle("/com/pelvaro/client/PnStrings", locale);
	}

	// Only French, Spanish, German and Japanese bundles exist besides English.
	private ResourceBundle loadBundle(String baseName, Locale locale) {
		String bundleName = baseName;
		PropertyResourceBundle propertyResBundle = null;
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		if (lang != null && lang.length() != 0) {
			if (!"fr".equals(lang) && !"es".equals(lang)
				&& !"de".equals(lang) && !"ja".equals(lang)) {
				lang = "en";
			}
			// Example: German gives /com/pelvaro/client/EngineStrings_de.properties, Italian falls
			// back to _en, and an empty language adds no suffix.
			bundleName += "_" + lang;
		}
		String propsname = bundleName + ".properties";
		try {
			InputStream is = getClass().getResourceAsStream(propsname);
			propertyResBundle = new PropertyResourceBundle(is);
		} catch (Exception exp) {
			System.out.println("Propsname: " + propsname);
			exp.printStackTrace();
		}
		return propertyResBundle;
	}

	public static Locale resolveLocale(Applet instance) {
		// The first resolved locale is kept, so later calls ignore their argument.
		if (locale != null) {
			return locale;
		}
		String lang = null, country = null;
		if (!PrivilegeState.isPropertyReadDenied()) {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
			try {
				lang = System.getProperty("user.language");
				country = System.getProperty("user.region");
			} catch (SecurityException se) {
			}
		}
		// The parameter named instance shadows the static field, so this checks the applet; with
		// an applet, its language parameter replaces the system property even when absent.
		if (instance != null) {
			lang = instance.getParameter("language");
		}
		if (lang != null) {
			if (instance != null) {
				country = instance.getParameter("country");
			}
			if (country == null) {
				country = "";
			}
			locale = new Locale(lang, country);
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}
		return locale;
	}
}
