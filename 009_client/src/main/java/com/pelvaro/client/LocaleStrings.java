package com.pelvaro.client;

import com.pelvaro.client.icaprofile.IcaProfile;

import java.awt.Component;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * LocaleStrings manages the currently running locale, and returns the proper String bundle to objects that ask for it.  This
 * class shouldn't be constructed, and doesn't really need to be.
 */
public final class LocaleStrings
{
    /**
     * Everything here is static, so no instances are needed.
     */
    private LocaleStrings()
	{
    }

    /**
     * The string bundle used by the engine.
     */
    public static ResourceBundle engineStrings;

    /**
     * The string bundle used by the configuration system.
     */
    public static ResourceBundle configStrings;

    /**
     * The string bundle used by the connection center.
     */
    public static ResourceBundle connectionStrings;

    /**
     * The cached locale for the current session.
     */
    private static Locale cachedLocale = null;

    /**
     * Loads the EngineStrings bundle for the given locale, falling back to English.
     */
    public static void loadEngineStrings(Locale locale)
	{
		// Unlike the config and connection bundles, this one is reloaded on every call, so a later
		// locale replaces the earlier one.
		try
		{
			LocaleStrings.engineStrings = ResourceBundle.getBundle("EngineStrings", locale);
		}
		catch (MissingResourceException usEngErr)
		{
			// The English fallback can itself throw MissingResourceException if no EngineStrings
			// bundle exists at all.
			LocaleStrings.engineStrings = ResourceBundle.getBundle("EngineStrings", Locale.ENGLISH);
		}
    }

    /**
     * Loads the ConfigStrings bundle for the given locale, falling back to English.
     */
    public static void loadConfigStrings(Locale locale)
	{
		// Loads only once, so the locale passed on the first call wins and later locales are
		// ignored.
		if (LocaleStrings.configStrings == null)
		{
			try
			{
				LocaleStrings.configStrings = ResourceBundle.getBundle("ConfigStrings", locale);
			}
			catch (MissingResourceException usConfigErr)
			{
				LocaleStrings.configStrings = ResourceBundle.getBundle("ConfigStrings", Locale.ENGLISH);
			}
		}
    }

    /**
     * Loads the ConnectionCenter bundle for the given locale, falling back to English.
     */
    public static void loadConnectionStrings(Locale locale)
	{
		// Same load-once rule as the config bundle.
		if (LocaleStrings.connectionStrings == null)
		{
		    try
		    {
			    LocaleStrings.connectionStrings = ResourceBundle.getBundle("ConnectionCenter", locale);
		    }
		    catch (MissingResourceException usConnectionErr)
		    {
			    LocaleStrings.connectionStrings = ResourceBundle.getBundle("ConnectionCenter", Locale.ENGLISH);
		    }
		}
    }

    /**
     * Resolves the current locale.
     *
     * @param profile The engine configuration (optional: null will be accepted)
     * @param component The GUI component (optional: null will be accepted)
     * @return The proper Locale, using in the following priority: config, GUI component, JVM default.
     */
    public static Locale resolveLocale(IcaProfile profile, Component component)
	{
		// The first resolved locale is cached for the whole session. Profile and component
		// arguments on later calls have no effect, and access is not synchronized.
		if (LocaleStrings.cachedLocale != null)
		{
			// Return cached value.
			return LocaleStrings.cachedLocale;
		}

		String language_i18n = (profile != null ? profile.getString("language", null) : null);
		String country_i18n = null;

		if (language_i18n != null)
		{
		    country_i18n = (profile != null ? profile.getString("country", null) : null);

		    if (country_i18n == null)
		    {
			    // A missing country gives a language-only locale.
			    country_i18n = "";
		    }

		    LocaleStrings.cachedLocale = new Locale(language_i18n, country_i18n);
		}
		else if (component != null)
		{
		    // AWT may throw IllegalComponentStateException here if the component has no locale and
		    // no parent.
		    LocaleStrings.cachedLocale = component.getLocale();
		}

		if (LocaleStrings.cachedLocale == null)
		{
		    LocaleStrings.cachedLocale = Locale.getDefault();
		}

		return LocaleStrings.cachedLocale;
    }

    /**
     * Returns the current locale.
     *
     * This method results in
     *     return resolveLocale(null, null);
     *
     * The locale is discovered by passing either the profile or our component to resolveLocale().
     */
    public static Locale getLocale()
	{
		// If this runs before any call with a profile or component, it fixes the cached locale to
		// the JVM default.
		return resolveLocale(null, null);
    }

    public static final String normalizeLanguage(String iso639_2)
	{
		// Any other value, including null, becomes "en".
		if (!("fr".equals(iso639_2) || "es".equals(iso639_2) || "de".equals(iso639_2) || "ja".equals(iso639_2)))
		{
			iso639_2 = "en";
		}

		return iso639_2;
    }

    static final boolean isJapanese()
	{
		Locale l = LocaleStrings.getLocale();

		// Only the language is compared, case-insensitively, so any Japanese country variant also
		// counts.
		return Locale.JAPANESE.getLanguage().equalsIgnoreCase(l.getLanguage());
    }
}

// EOF
