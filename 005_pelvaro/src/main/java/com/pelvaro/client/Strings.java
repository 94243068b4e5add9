/*
 * Loads the engine's strings into the shared static bundle from a properties file on the
 * classpath, chosen by the locale's language.
 */
package com.pelvaro.client;

import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This class is used to load the bundle for strings.
 *
 */
public class Strings {

    public static ResourceBundle bundle = null;

    public static void load(Locale locale) {
        Strings s = new Strings();
        bundle = s.findBundle("/com/pelvaro/client/EngineStrings", locale);
    }

    private ResourceBundle findBundle(String name, Locale locale) {
        PropertyResourceBundle engineBundle = null;
        String language = locale.getLanguage();
        String country = locale.getCountry();

        // Only fr, es, de and ja are kept, and any other language becomes en; for example Italian
        // loads EngineStrings_en.properties. An empty language loads EngineStrings.properties.
        if ((language != null) && (language.length() != 0)) {
            if (!"fr".equals(language) && !"es".equals(language) && !"de".equals(language) && !"ja".equals(language))
                language = "en";
            name += "_" + language;
        }
        name += ".properties";
        try {
            InputStream input = this.getClass().getResourceAsStream(name);
            engineBundle = new PropertyResourceBundle(input);
        } catch (Exception x) {
            engineBundle = null;
        }
        return engineBundle;
    }
}
