package com.pelvaro.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.junit.Test;

/**
 * Each language that LocaleManager accepts has its string bundles, holding every English key:
 * a start in that language otherwise fails on a missing bundle or key.
 */
public class LocaleBundlesTest {

    @Test
    public void everyAcceptedLanguageHasEveryEnglishString() throws Exception {
        Set<String> english = keys(new Locale("en"));
        for (String language : new String[] { "de", "es", "fr", "ja" }) {
            Locale locale = new Locale(language);
            assertTrue(language, LocaleManager.normalizeLanguage(language).equals(language));
            Set<String> keys = keys(locale);
            assertTrue(language + " lacks " + missing(english, keys), keys.containsAll(english));
        }
    }

    /** The keys of the engine and farm browser strings, loaded as the program loads them. */
    private static Set<String> keys(Locale locale) {
        LocaleManager.loadEngineStrings(locale);
        LocaleManager.loadPnStrings(locale);
        ResourceBundle engine = LocaleManager.engineStrings;
        ResourceBundle pn = LocaleManager.pnStrings;
        assertNotNull(locale + " engine strings", engine);
        assertNotNull(locale + " farm browser strings", pn);
        Set<String> keys = new java.util.HashSet<String>(Collections.list(engine.getKeys()));
        for (String key : Collections.list(pn.getKeys()))
            keys.add("pn." + key);
        return keys;
    }

    private static Set<String> missing(Set<String> all, Set<String> some) {
        Set<String> rest = new java.util.TreeSet<String>(all);
        rest.removeAll(some);
        return rest;
    }
}
