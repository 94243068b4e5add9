package com.pelvaro.client.Ui.j2settings;

import static com.pelvaro.client.Ui.WindowProbe.onEdt;
import static com.pelvaro.client.Ui.WindowProbe.waitFor;

import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.icaprofile.FileProfile;

import java.awt.Frame;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Swing dialog over a Japanese window: it loads its bundles for ja and adds the Japanese keys page. */
public class JapaneseDialogJobTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        WindowProbe.disposeAll();
    }

    @Test
    public void japaneseWindowGetsTheJapaneseKeysPage() throws Exception {
        final FileProfile profile = WindowProbe.profile(home.getRoot());
        Frame owner = onEdt(() -> {
            Frame f = new Frame();
            f.setLocale(Locale.JAPANESE);
            f.setVisible(true);
            SettingsDialog.showInstance(f, profile);
            return f;
        });
        waitFor(JapaneseHotkeysPanel.class, owner);
    }
}
