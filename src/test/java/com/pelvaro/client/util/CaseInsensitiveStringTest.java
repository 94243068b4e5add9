package com.pelvaro.client.util;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.icaprofile.LightweightProfile;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * Profile keys match whatever their case, also in a locale whose upper case of 'i' is not 'I'.
 */
public class CaseInsensitiveStringTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void aKeyWithAnIMatchesItsOtherCaseInATurkishLocale() {
        Locale.setDefault(new Locale("tr", "TR"));
        LightweightProfile profile = new LightweightProfile();
        profile.setString("twimode", "on");
        assertEquals("on", profile.getString("TWIMode", null));
    }
}
