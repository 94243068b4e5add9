package com.pelvaro.client.Ui.j2settings;

import static com.pelvaro.client.Ui.WindowProbe.all;
import static com.pelvaro.client.Ui.WindowProbe.onEdt;
import static org.junit.Assert.assertEquals;

import com.pelvaro.client.icaprofile.FileProfile;

import java.io.File;

import javax.swing.JCheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules by which the Swing pages turn stored values into widgets and back. */
public class SettingsPagesTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private static String user(FileProfile p, String key) {
        return p.getStringWithDefault("user", "WFClient", key, null);
    }

    @Test
    public void cacheSizesAreClampedAndStoredInBytes() throws Exception {
        FileProfile p = DriveMappingJobTest.pageProfile(home.getRoot());
        p.setStringInSection("user", "WFClient", "PersistentCacheSize", "31457280", false);
        p.setStringInSection("user", "WFClient", "PersistentCacheMinBitmap", "100", false);
        onEdt(() -> {
            new CacheSettingsPanel(p).save();
            return null;
        });
        assertEquals("10485760", user(p, "PersistentCacheSize"));
        assertEquals("2057", user(p, "PersistentCacheMinBitmap"));
        assertEquals(new File(home.getRoot(), "Cache").getPath(), user(p, "PersistentCachePath"));
    }

    @Test
    public void keyAndKeyboardNamesAreStoredUntranslated() throws Exception {
        FileProfile p = DriveMappingJobTest.pageProfile(home.getRoot());
        p.setStringInSection("user", "WFClient", "Hotkey2Char", "plus", false);
        p.setStringInSection("user", "WFClient", "Hotkey2Shift", "Alt", false);
        p.setStringInSection("user", "WFClient", "KeyboardLayout", "German (IBM)", false);
        p.setStringInSection("user", "WFClient", "KeyboardType", "Klingon", false);
        p.setStringInSection("user", "WFClient", "HotkeyKanjiChar", "F5", false);
        onEdt(() -> {
            new HotkeyPanel(p).save();
            new JapaneseHotkeysPanel(p).save();
            new GeneralPanel(p).save();
            return null;
        });
        assertEquals("plus", user(p, "Hotkey2Char"));
        assertEquals("Alt", user(p, "Hotkey2Shift"));
        assertEquals("F2", user(p, "Hotkey3Char"));
        assertEquals("F5", user(p, "HotkeyKanjiChar"));
        assertEquals("(none)", user(p, "HotkeyKanjiShift"));
        assertEquals("German (IBM)", user(p, "KeyboardLayout"));
        assertEquals("(Default)", user(p, "KeyboardType"));
    }

    @Test
    public void storedClientNameComesBackWhenTheHostNameIsUnticked() throws Exception {
        FileProfile p = DriveMappingJobTest.pageProfile(home.getRoot());
        p.setStringInSection("client", "WFClient", "UseHostname", "yes", false);
        p.setStringInSection("client", "WFClient", "ClientName", "Desk7", false);
        onEdt(() -> {
            GeneralPanel page = new GeneralPanel(p);
            all(page, JCheckBox.class).get(0).setSelected(false);
            page.save();
            return null;
        });
        assertEquals("Desk7", p.getStringWithDefault("client", "WFClient", "ClientName", null));
    }
}
