/*
 * Holds the process-wide resource bundles for engine and configuration strings and chooses the
 * locale they use. resolveLocale computes a locale once and caches it, so every later caller gets
 * that first result whatever applet it passes; this includes isJapanese and
 * Platform.isJapaneseLocale. The engine bundle is replaced on each load, while the config bundle
 * is loaded once, and later calls with another locale leave it unchanged.
 */
package com.pelvaro.client;

import java.applet.Applet;
import java.util.Locale;
import java.util.ResourceBundle;

import netscape.security.PrivilegeManager;

// ===========================================================================
// 
// 
// PUBLIC FINAL CLASS
// 
// <H3>ResourceBundles for Locale Specific Strings</H3>
// ===========================================================================
public final class LocaleStrings
{
    /**
     * Null until loadEngineStrings runs; callers such as the applet's initialize read keys from it
     * directly.
     */
    public static ResourceBundle engineStrings;
    
   // config strings
    public static ResourceBundle configStrings;
    
    private static Locale cachedLocale = null;
    // -------------------------------------------------------------------
    // hide constructor
    // -------------------------------------------------------------------
    private LocaleStrings() {
    }
    // -------------------------------------------------------------------
    // loadEngineStrings (public static method)
    // -------------------------------------------------------------------
    public static void loadEngineStrings(Locale locale) {
        // ResourceBundle.getBundle falls back through parent locales to the base bundle and throws
        // MissingResourceException if none exists.
        engineStrings = ResourceBundle.getBundle("EngineStrings", locale);
    }
    // -------------------------------------------------------------------
    // loadConfigStrings (public static method)
    // -------------------------------------------------------------------
    public static void loadConfigStrings(Locale locale) {
     // loaded only once
        if (configStrings == null) {
	       configStrings = ResourceBundle.getBundle("ConfigStrings", locale);
	    }
	}
    // -------------------------------------------------------------------
    // resolveLocale (public static method)
    // -------------------------------------------------------------------
    public static Locale resolveLocale(Applet applet) {
        // The first resolved locale wins for the life of the process.
        if (cachedLocale != null) return cachedLocale;

        String language = null;
        String country  = null;
        if (!Environment.isRestricted()) { // trusted applet or client
            if (Platform.needsLegacyWorkaround()) {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            }
            try {
                language = System.getProperty("user.language");
                country  = System.getProperty("user.region");
            } catch (SecurityException x) {}
        }
        // With a non-null applet the system-property language is discarded and only the applet's
        // "language" parameter counts; the country then also comes only from the applet.
        language = (applet != null) ? applet.getParameter("language") : language;
        if (language != null) {
            country  = (applet != null) ? applet.getParameter("country")  : country;
            // For example, language "de" with no country gives Locale("de", "").
            if (country == null) country = "";
            cachedLocale = new Locale(language, country);
        }
        // This is reached when no language was found, for example in restricted mode with no
        // applet parameter.
        if (cachedLocale == null) cachedLocale = Locale.getDefault();
        return cachedLocale;
    }
    // -------------------------------------------------------------------
    // normalizeLanguage (public static method)
    // -------------------------------------------------------------------
    public static final String normalizeLanguage(String language)
    {
        // Any other value, including null or "it", becomes "en".
        return ("fr".equals(language) || "es".equals(language) || 
                "de".equals(language) || "ja".equals(language)
            ) ? language : "en";
    }
    // -------------------------------------------------------------------
    // isJapanese (public static method)
    // -------------------------------------------------------------------
    public static final boolean isJapanese()
    {
        Locale locale = resolveLocale((Applet)null);
        return Locale.JAPANESE.getLanguage().equalsIgnoreCase(locale.getLanguage());
    }
}
