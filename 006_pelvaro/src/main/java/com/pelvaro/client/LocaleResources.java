package com.pelvaro.client;

import com.pelvaro.client.icaprofile.IcaProfile;

import java.awt.Component;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import netscape.security.PrivilegeManager;

/**
 * This class resolves all Locales for the product
 */
public final class LocaleResources
{

     /** Bundle containing localization strings for the client engine */
    public static ResourceBundle engineStrings;

    /** Bundle containing localization strings for the Config Applet */
    public static ResourceBundle configStrings;

    /** Bundle containing localization strings for the Connection Center Applet */
    public static ResourceBundle connectionCenterStrings;
        
    /**
     * The first resolved locale is kept for the life of the class. Later calls ignore their
     * arguments.
     */
    private static Locale cachedLocale = null;
    
    /** Default Constructor */
    private LocaleResources()
    {
    }

    public static void loadEngineStrings(Locale locale)
    {
        //Load Engine strings
        try
        {
            // Unlike the other bundles, engine strings are reloaded on every call, so the last
            // locale passed wins.
            engineStrings = ResourceBundle.getBundle("EngineStrings", locale);
        }
        catch (MissingResourceException mre)
        {
            //Default to English
            engineStrings = ResourceBundle.getBundle("EngineStrings", Locale.ENGLISH);
        }
    }

    public static void loadConfigStrings(Locale locale)
    {
        //Load the Config Applet strings into a static field
        if (configStrings == null)
        {
            try
            {
                configStrings = ResourceBundle.getBundle("ConfigStrings", locale);
            }
            catch (MissingResourceException mre)
            {
                //Default to English
                configStrings = ResourceBundle.getBundle("ConfigStrings", Locale.ENGLISH);
            }
        }
    }

    public static void loadConnectionCenterStrings(Locale locale)
    {
        //Load the Connection Center strings into a static field
        if (connectionCenterStrings == null)
        {
            try
            {
                connectionCenterStrings = ResourceBundle.getBundle("ConnectionCenter", locale);
            }
            catch (MissingResourceException mre)
            {
                //Default to English
                connectionCenterStrings = ResourceBundle.getBundle("ConnectionCenter", Locale.ENGLISH);
            }
        }
    }
    
    public static Locale resolveLocale(IcaProfile profile, Component component)
    {
        //If the cached locale exists
        if ( cachedLocale != null )
        {
            return cachedLocale;
        }

        String language = null;
        String country = null;

        // On the Netscape VM, reading the default locale's system properties may need this
        // privilege.
        if (ConnectionSettings.hasPropertyAccess() == false && ClientFlags.isNetscapeVm()) {
        	PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        }        
        
        //Use the language configured in the profile, if any
        language = (profile != null) ? profile.getValue("language", null) : null;

        if ( language != null )
        {
			if(profile != null) {
            	country = profile.getValue("country", null);
			}
			
			if(country == null) {
				country = "";
			}

            cachedLocale = new Locale(language, country);
        }
        else if ( component != null )
        {
            //Determine the Browser locale from the component
            cachedLocale = component.getLocale();
        }
        
        // Also covers a component that returned no locale.
        if ( cachedLocale == null )
        {
            //None located from before, use the local JRE's default
            cachedLocale = Locale.getDefault();
        }
        
        return cachedLocale ;
    }
    
    public static Locale getLocale()
    {
        return resolveLocale( null, null);
    }

     /**
     *   normalizeLanguage    Common location to force strings to the languages that we support.
     *   If the original string is not a match for a supported language, we default to English.
     *
     * @param language    original language string.
     * @return   final output, possibly the English default value.
     *
     */
    public static final String normalizeLanguage(String language )
    {
        // The check is case-sensitive and null-safe. null or "FR" both give "en".
        if ( ! "fr".equals(language) && 
             ! "es".equals(language) &&
             ! "de".equals(language) && 
             ! "ja".equals(language) ) {
            language = "en"; // default for everyone is English
        }
        return language;
    }
    
    
    static final boolean isJapanese()
    {
        Locale cLocale = getLocale();
        // This uses the cached locale, so it reflects the first resolution.
        if ( Locale.JAPANESE.getLanguage().equalsIgnoreCase( cLocale.getLanguage() ) )
        {
            return true;
        }
        return false;
    }
}
