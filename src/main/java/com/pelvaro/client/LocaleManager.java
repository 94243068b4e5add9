package com.pelvaro.client;

import com.pelvaro.client.icaprofile.IcaProfileReader;

import java.awt.Component;
import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * The locale management class. This class is responsible for loading both the locales and
 * the strings properties files.
 *
 */
public final class LocaleManager
{
    // Engine string properties
    public static ResourceBundle engineStrings = null;

    // Configuration string properties
    public static ResourceBundle configStrings = null;

    // Connection center string properties
    public static ResourceBundle connectionCenterStrings = null;

    /** The farm browser's and help viewer's strings (the old LocaleManager.pnStrings). */
    public static ResourceBundle pnStrings = null;

    // The current platform locale
    private static Locale currentLocale = null;


    /**
     * Private Constructor
     */
    private LocaleManager()
    {
    }


    /**
     * Load the specified resource bundle for the specified locale
     *
     * @param base the base properties file name to load
     * @param locale the locale of the resource to load
     *
     * @return the specified ResourceBundle
     */
    private static ResourceBundle loadBundle(String base, Locale locale)
    {
        // Stays null if loading fails, so callers must handle a null bundle.
        PropertyResourceBundle properties = null;

        // Resolve the language
        String language = "en";

        // A null locale falls back to English.
        if (locale != null)
        {
            language = locale.getLanguage();
        }

        // Any language outside the supported set becomes "en", so a bundle file is always looked
        // up for a known language.
        language = normalizeLanguage(language);

        // Construct the resource bundle file name
        String bundleName =
            new StringBuffer().append("/").append(base).append("_").append(language).append(".properties").
                toString();

        // Example: base "EngineStrings" with a French locale resolves to
        // "/EngineStrings_fr.properties" at the root of the class path.
        try
        {
            // A missing resource gives a null stream, which makes the bundle constructor throw;
            // the catch below turns that into a null result.
            InputStream stream1 = LocaleManager.class.getResourceAsStream(bundleName);

            // Load the properties bundle/file from the stream
            properties = new PropertyResourceBundle(stream1);
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Failed to load properties file: ").append(bundleName).
                toString());

            // The failure is only printed, never rethrown, so startup continues without the
            // strings.
            ex.printStackTrace();
        }

        return properties;
    }


    /**
     * Load the engine strings for the given locale.
     *
     * @param locale the current locale
     */
    public static void loadEngineStrings(Locale locale)
    {
        // Engine strings are reloaded on every call, while the config and connection center
        // strings below load only once.
        engineStrings = loadBundle("EngineStrings", locale);
    }


    /**
     * Load the configuration strings for the given locale.
     *
     * @param locale the current locale
     */
    public static void loadConfigStrings(Locale locale)
    {
        // Once loaded, a later call with another locale does not replace the bundle; a failed load
        // leaves null, so a later call tries again.
        if (configStrings == null)
        {
            configStrings = loadBundle("ConfigStrings", locale);
        }
    }


    /**
     * Load the connection center strings for the given locale.
     *
     * @param locale the current locale
     */
    public static void loadConnectionCenterStrings(Locale locale)
    {
        if (connectionCenterStrings == null)
        {
            connectionCenterStrings = loadBundle("ConnectionCenter", locale);
        }
    }


    /**
     * Load the farm browser's strings for the given locale.
     *
     * @param locale the current locale
     */
    public static void loadPnStrings(Locale locale)
    {
        pnStrings = loadBundle("PnStrings", locale);
    }


    /**
     * Resolve the current locale and return it
     *
     * @param profile may be null if no configuration profile is available
     * @param component may be null if no component is available
     *
     * @return a Locale constructed from the current default locale and, optionally, the language
     *         and country.
     */
    public static Locale resolveLocale(IcaProfileReader profile, Component component)
    {
        // Return the already resolved locale
        if (currentLocale != null)
        {
            // The first resolved locale is cached for the life of the class, and later arguments
            // are ignored.
            return currentLocale;
        }

        String language = null;
        String country = null;

        if (null != profile)
        {
            language = profile.getString("language", null);
        }

        // A profile language wins over the component locale; the country is used only when a
        // language is set.
        if (language != null)
        {
            if (null != profile)
            {
                country = profile.getString("country", null);
            }

            if (country == null)
            {
                // A missing country becomes an empty string, since the Locale constructor rejects
                // null.
                country = "";
            }

            currentLocale = new Locale(language, country);
        }
        else if (component != null)
        {
            // The component locale is used only when the profile gives no language.
            currentLocale = component.getLocale();
        }

        // Otherwise the system default shall apply
        if (currentLocale == null)
        {
            // Guarantees a non-null result even when both arguments are null.
            currentLocale = Locale.getDefault();
        }

        return currentLocale;
    }


    /**
     * Return the locale previously registered by a call to resolveLocale(). If no locale
     * was previously registered the system default is returned.
     *
     * @return the currently registered locale
     */
    public static Locale getLocale()
    {
        // With both arguments null this returns the cached locale, or caches and returns the
        // system default.
        return resolveLocale((IcaProfileReader)null, (Component)null);
    }


    /**
     * Normalize the given language. The current normalization scheme is as follows:
     * "fr" (French), "es" (Spanish), "de" (German), "ja" (Japanese) and "en" (English).
     */
    public static final String normalizeLanguage(String language)
    {
        // The comparison is case-sensitive, so "FR" or null also become "en".
        if (!"fr".equals(language) && !"es".equals(language) && !"de".equals(language) &&
            !"ja".equals(language))
        {
            language = "en";
        }

        return language;
    }


    /**
     * Indicate if the registered language is Japanese
     *
     * @return true if the current language is Japanese, otherwise false
     */
    public final static boolean isJapanese()
    {
        Locale currentLocale = getLocale();

        // The language check ignores case, so a language set as "JA" still counts as Japanese.
        return (Locale.JAPANESE.getLanguage().equalsIgnoreCase(currentLocale.getLanguage()));
    }
}
