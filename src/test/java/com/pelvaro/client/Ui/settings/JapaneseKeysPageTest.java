package com.pelvaro.client.Ui.settings;

import static com.pelvaro.client.Ui.WindowProbe.onEdt;
import static com.pelvaro.client.Ui.WindowProbe.waitFor;

import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.icaprofile.FileProfile;

import java.awt.Frame;
import java.awt.Window;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A settings dialog opened over a Japanese window gets the Japanese keys page. */
public class JapaneseKeysPageTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void japaneseLocaleAddsTheJapaneseKeysPage() throws Exception {
        FileProfile profile = WindowProbe.profile(home.getRoot());
        Frame owner = onEdt(() -> {
            Frame f = new Frame();
            f.setLocale(Locale.JAPANESE);
            f.setVisible(true);
            SettingsDialog.showInstance(f, profile);
            return f;
        });
        Window dialog = waitFor(JapaneseHotkeyPanel.class, owner);
        onEdt(() -> {
            dialog.dispose();
            owner.dispose();
            return null;
        });
    }
}
